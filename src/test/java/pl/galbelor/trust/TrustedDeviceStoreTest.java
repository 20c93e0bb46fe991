/*
 * Exercises the client-side key store directly. A saved key loads only while it is unexpired,
 * under the size limit and in the store's own protected form. Off Windows the store reports itself
 * unavailable and counts a random account as disabled. The server check accepts only the modpack
 * host on the default port.
 */
package pl.galbelor.trust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TrustedDeviceStoreTest {
    @Test void loadRefusesAnExpiredOversizedOrForeignKeyFile() throws Exception {
        UUID account = UUID.randomUUID();
        TrustedDeviceStore.Device device = TrustedDeviceStore.create(account);
        assertEquals(device.id(), TrustedDeviceStore.load(account).id());
        // The key file sits in the local app data folder and is named by the hex SHA-256 of the
        // server host, a colon and the account UUID. That gives one file per server and account.
        Path file = Path.of(System.getenv("LOCALAPPDATA"), "SayaPack", "TrustedDevices", HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-256").digest(("mc.server.example:" + account).getBytes(StandardCharsets.UTF_8))) + ".dat");
        long future = System.currentTimeMillis() + 60_000;

        TrustedDeviceStore.save(account, new TrustedDeviceStore.Device(device.id(), device.privateKey(), device.publicKey(), System.currentTimeMillis() - 1));
        assertNull(TrustedDeviceStore.load(account));
        // Saving an oversized public key succeeds, but loading it back gives null.
        TrustedDeviceStore.save(account, new TrustedDeviceStore.Device(device.id(), device.privateKey(), "A".repeat(8200), future));
        assertNull(TrustedDeviceStore.load(account));
        // A record in plain text is refused, even though it has the expected prefix and the right
        // device id.
        Files.writeString(file, "v1|" + device.id() + "|not protected by DPAPI");
        assertNull(TrustedDeviceStore.load(account));
    }

    @Test void offWindowsNothingIsAvailableAndEveryAccountCountsAsDisabled() {
        String osName = System.getProperty("os.name");
        // os.name is restored in finally, so later tests in the same JVM still see Windows.
        System.setProperty("os.name", "Linux");
        try {
            assertFalse(TrustedDeviceStore.available());
            assertTrue(TrustedDeviceStore.disabled(UUID.randomUUID()));
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    @Test void isOurServerTakesOnlyTheHostWithNoPortOrPort25565() {
        // Surrounding spaces and letter case are ignored, and an explicit 25565 counts the same as
        // no port.
        assertTrue(TrustedDeviceStore.isOurServer(" MC.Server.Example:25565 "));
        assertTrue(TrustedDeviceStore.isOurServer("mc.server.example"));
        assertFalse(TrustedDeviceStore.isOurServer("mc.server.example:25566"));
        assertFalse(TrustedDeviceStore.isOurServer("other.example"));
        assertFalse(TrustedDeviceStore.isOurServer(null));
    }
}
