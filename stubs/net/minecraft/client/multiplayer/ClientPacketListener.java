/* Stand-in for Minecraft's ClientPacketListener: the client's end of its connection. */
package net.minecraft.client.multiplayer;

import net.minecraft.network.Connection;

public class ClientPacketListener {
    private final Connection connection;

    public ClientPacketListener(Connection connection) { this.connection = connection; }

    public Connection getConnection() { return connection; }

    /** Typed without the slash; the server runs it on its next tick. */
    public void sendCommand(String command) {
        connection.deliver(true, () -> connection.serverPlayer.getServer().performCommand(connection.serverPlayer, command));
    }
}
