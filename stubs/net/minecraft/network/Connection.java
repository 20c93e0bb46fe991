/*
 * Stand-in for Minecraft's network Connection: joins the client and the server in this JVM, with no
 * socket. A payload goes through the sender's codec and the receiver's, and what is sent runs on the
 * other side's next tick, and only while still connected.
 */
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class Connection {
    /** The channels both sides registered with the same version. */
    public final Set<ResourceLocation> channels = new HashSet<>();
    public Player clientPlayer;
    public ServerPlayer serverPlayer;
    private final BlockableEventLoop client;
    private final MinecraftServer server;
    private boolean connected = true;

    public Connection(BlockableEventLoop client, MinecraftServer server) {
        this.client = client;
        this.server = server;
        client.payloads.forEach((id, channel) -> {
            PayloadRegistrar.Channel other = server.payloads.get(id);
            if (other != null && other.version().equals(channel.version())) channels.add(id);
        });
    }

    public boolean isConnected() { return connected; }

    public void disconnect() {
        if (!connected) return;
        connected = false;
        server.leave(serverPlayer);
    }

    /** Runs the work on the receiving side's next tick, unless the connection is closed by then. */
    public void deliver(boolean toServer, Runnable work) {
        (toServer ? server : client).execute(() -> { if (connected) work.run(); });
    }

    /** A payload on a channel the connection did not negotiate is refused. */
    @SuppressWarnings("unchecked")
    public void send(CustomPacketPayload payload, boolean toServer) {
        ResourceLocation id = payload.type().id();
        if (!channels.contains(id)) throw new UnsupportedOperationException("Payload " + id + " is not negotiated on this connection");
        BlockableEventLoop receiver = toServer ? server : client;
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        (toServer ? client : server).payloads.get(id).codec().encode(buffer, payload);
        Player player = toServer ? serverPlayer : clientPlayer;
        deliver(toServer, () -> {
            PayloadRegistrar.Channel channel = receiver.payloads.get(id);
            channel.handler().handle((CustomPacketPayload) channel.codec().decode(buffer), new Context(player, receiver));
        });
    }

    private record Context(Player player, BlockableEventLoop side) implements IPayloadContext {
        @Override public void enqueueWork(Runnable work) { side.execute(work); }
    }
}
