/* Stand-in for NeoForge's NetworkRegistry: answers which channels a connection negotiated. */
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.resources.ResourceLocation;

public final class NetworkRegistry {
    private NetworkRegistry() {}

    /**
     * Gives false for any non-PLAY protocol, unlike NeoForge.
     */
    public static boolean hasChannel(Connection connection, ConnectionProtocol protocol, ResourceLocation id) {
        return protocol == ConnectionProtocol.PLAY && connection.channels.contains(id);
    }
}
