/* Stand-in for NeoForge's PayloadRegistrar: records each payload's version, codec and handler for one side. */
package net.neoforged.neoforge.network.registration;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PayloadRegistrar {
    /** One registered payload on one side. */
    @SuppressWarnings("rawtypes")
    public record Channel(String version, StreamCodec codec, IPayloadHandler handler) {}

    private final String version;
    private final Map<ResourceLocation, Channel> channels;

    public PayloadRegistrar(String version, Map<ResourceLocation, Channel> channels) {
        this.version = version;
        this.channels = channels;
    }

    /** Every channel here is optional: a connection is never refused for lacking one. */
    public PayloadRegistrar optional() { return this; }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        channels.put(type.id(), new Channel(version, codec, handler));
        return this;
    }
}
