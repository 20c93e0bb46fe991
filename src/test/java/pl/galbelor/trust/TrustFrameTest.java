/*
 * Round-trips a TrustFrame through its codec with each field at its maximum length, and expects
 * one character over a limit to be refused both when encoding and when decoding.
 */
package pl.galbelor.trust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import org.junit.jupiter.api.Test;

class TrustFrameTest {
    @Test void codecKeepsEachFieldAndRefusesOneOverItsLimit() {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        // The data field is 1024 two-byte characters, so its limit counts characters rather than
        // bytes.
        TrustFrame frame = new TrustFrame("k".repeat(20), "d".repeat(64), "ż".repeat(1024));
        TrustFrame.CODEC.encode(buffer, frame);
        assertEquals(frame, TrustFrame.CODEC.decode(buffer));

        assertThrows(IllegalArgumentException.class, () -> TrustFrame.CODEC.encode(new RegistryFriendlyByteBuf(Unpooled.buffer()), new TrustFrame("ok", "d".repeat(65), "")));
        RegistryFriendlyByteBuf tooLong = new RegistryFriendlyByteBuf(Unpooled.buffer());
        tooLong.writeUtf("k".repeat(21), 100).writeUtf("", 64).writeUtf("", 1024);
        assertThrows(IllegalArgumentException.class, () -> TrustFrame.CODEC.decode(tooLong));
    }
}
