/* Stand-in for NeoForge's PacketDistributor: sends a payload over the client's or a player's connection. */
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only two single-target sends; NeoForge also has broadcasts like sendToAllPlayers.
 */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        if (Minecraft.getInstance().getConnection() == null) throw new IllegalStateException("Not connected");
        Minecraft.getInstance().getConnection().getConnection().send(payload, true);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.getConnection().send(payload, false);
    }
}
