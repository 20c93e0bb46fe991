/*
 * Stand-in for the Minecraft client: one player on one connection, the screen shown and the client
 * tick. The host connects it to a stand-in server in this JVM; nothing is rendered.
 */
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft extends BlockableEventLoop {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Font font = new Font();
    public LocalPlayer player;
    public Screen screen;
    private ServerData currentServer;
    private ClientPacketListener connection;

    public static Minecraft getInstance() { return INSTANCE; }

    public ServerData getCurrentServer() { return currentServer; }
    public ClientPacketListener getConnection() { return connection; }

    /** Opens the screen at 854×480 and posts ScreenEvent.Init.Post; null closes it. */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen == null) return;
        screen.init(this, 854, 480);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
    }

    public void tick() {
        runAllTasks();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Each connection is a new object; the server sees the player join at once. */
    public ServerPlayer connect(MinecraftServer server, String address, GameProfile profile) {
        disconnect();
        Connection link = new Connection(this, server);
        player = new LocalPlayer(profile);
        link.clientPlayer = player;
        connection = new ClientPacketListener(link);
        currentServer = new ServerData(address);
        return server.join(profile, link);
    }

    public void disconnect() {
        if (connection != null) connection.getConnection().disconnect();
        player = null;
        screen = null;
        currentServer = null;
        connection = null;
    }
}
