/* Stand-in for Minecraft's ServerPlayer: a position, a connection and system messages to its client. */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

public class ServerPlayer extends Player {
    /** The world spawn, where a new player starts and a player without a respawn point respawns. */
    public static final Vec3 SPAWN = new Vec3(0.5, 64, 0.5);
    public final ServerGamePacketListenerImpl connection;
    public ServerLevel level;
    public double x = SPAWN.x;
    public double y = SPAWN.y;
    public double z = SPAWN.z;
    public float yRot;
    public float xRot;
    private final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, GameProfile profile, ServerGamePacketListenerImpl connection) {
        super(profile);
        this.server = server;
        this.connection = connection;
        this.level = server.overworld();
    }

    public MinecraftServer getServer() { return server; }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public DimensionTransition findRespawnPositionAndUseSpawnBlock(boolean keepInventory, DimensionTransition.PostDimensionTransition after) {
        return new DimensionTransition(server.overworld(), SPAWN, 0, 0);
    }

    /** Shown in the client's chat on its next tick, through ClientChatReceivedEvent.System. */
    public void sendSystemMessage(Component message) {
        connection.getConnection().deliver(false, () -> {
            System.out.println("[czat] " + message.getString());
            NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message));
        });
    }
}
