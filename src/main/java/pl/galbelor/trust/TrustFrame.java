/*
 * Carries every trust message, in both directions, as three strings: a kind, a device UUID and a
 * payload.
 */
package pl.galbelor.trust;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Small client <-> server trust-device protocol frame. */
public record TrustFrame(String kind, String device, String data) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<TrustFrame> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(SayaTrustMod.MOD_ID, "frame"));
	/**
	 * Strings are written and read in the order kind, device, data, with maximum lengths 20, 64
	 * and 1024. A longer string fails to encode or decode.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, TrustFrame> CODEC = StreamCodec.of((buf, frame) -> { buf.writeUtf(frame.kind, 20); buf.writeUtf(frame.device, 64); buf.writeUtf(frame.data, 1024); }, buf -> new TrustFrame(buf.readUtf(20), buf.readUtf(64), buf.readUtf(1024)));
	@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }

}
