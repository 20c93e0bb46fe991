/*
 * Stand-in for a Minecraft dedicated server: a world folder, the players online, a tick counter and
 * typed commands. The host calls start, tick and stop; nothing of the world itself is simulated.
 */
package net.minecraft.server;

import com.marcp.directauth.DirectAuth;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.ParseResults;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer extends BlockableEventLoop {
    private final Path world;
    private final PlayerList players = new PlayerList();
    private final ServerLevel overworld = new ServerLevel();
    private int tickCount;

    public MinecraftServer(Path world) { this.world = world; }

    public int getTickCount() { return tickCount; }
    public PlayerList getPlayerList() { return players; }
    public ServerLevel overworld() { return overworld; }
    public Path getWorldPath(LevelResource resource) { return world.resolve(resource.id()); }

    /**
     * Only ServerStartedEvent is posted here, while NeoForge's server posts
     * ServerAboutToStartEvent and ServerStartingEvent before it.
     */
    public void start() { NeoForge.EVENT_BUS.post(new ServerStartedEvent(this)); }
    /**
     * Only ServerStoppedEvent is posted here, while NeoForge posts ServerStoppingEvent before it.
     */
    public void stop() { NeoForge.EVENT_BUS.post(new ServerStoppedEvent()); }

    public void tick() {
        tickCount++;
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    public ServerPlayer join(GameProfile profile, Connection connection) {
        ServerPlayer player = new ServerPlayer(this, profile, new ServerGamePacketListenerImpl(connection));
        connection.serverPlayer = player;
        players.add(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    public void leave(ServerPlayer player) {
        players.remove(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    /** CommandEvent comes first, as before any typed command; the only commands here are DirectAuth's. */
    public void performCommand(ServerPlayer player, String command) {
        NeoForge.EVENT_BUS.post(new CommandEvent(new ParseResults<>(new CommandSourceStack(player), command)));
        DirectAuth.performCommand(player, command);
    }
}
