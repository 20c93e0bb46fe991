/*
 * Mod entry point that registers one optional, bidirectional payload type at version "1" and runs
 * the client or server setup according to the distribution. Received frames run on the main thread
 * through enqueueWork. They go to the server handler when the context player is a ServerPlayer,
 * and to the client handler otherwise.
 */
package pl.galbelor.trust;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@Mod(SayaTrustMod.MOD_ID)
public final class SayaTrustMod {
    public static final String MOD_ID = "sayatrust";

    public SayaTrustMod(IEventBus bus) {
        bus.addListener(SayaTrustMod::registerPayloads);
        // In a client distribution only the client setup runs, even when that client hosts a
        // world.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SayaTrustClient.setup(bus);
        } else {
            SayaTrustServer.setup();
        }
    }

    private static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // optional() lets connections proceed when the other side lacks this payload.
        event.registrar("1").optional()
            .playBidirectional(TrustFrame.TYPE, TrustFrame.CODEC, (frame, context) -> context.enqueueWork(() -> {
                if (context.player() instanceof ServerPlayer player) SayaTrustServer.onFrame(player, frame);
                else SayaTrustClient.onFrame(frame);
            }));
    }
}
