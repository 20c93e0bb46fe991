/* Stand-in for Minecraft's ServerData: the address the player typed. */
package net.minecraft.client.multiplayer;

public class ServerData {
    public final String ip;

    public ServerData(String ip) { this.ip = ip; }
}
