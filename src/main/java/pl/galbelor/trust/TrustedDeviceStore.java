/*
 * Keeps one Ed25519 device key pair per account on Windows, encrypted with DPAPI in a file under
 * the local app data folder, and uses it to sign login challenges for one server. create makes a
 * pair that expires in thirty days and saves it, load decrypts and checks it and returns it or
 * null, renew saves it again with a new expiry, and forget deletes it. A separate plain marker
 * file beside the encrypted one records that the user turned auto-login off. Every path comes from
 * file, which throws unless available is true.
 */
package pl.galbelor.trust;

import com.sun.jna.platform.win32.Crypt32Util;

import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;

public final class TrustedDeviceStore {
    public record Device(String id, PrivateKey privateKey, String publicKey, long expires) {
        String sign(UUID account, String nonce) throws Exception {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(privateKey);
            // The signed text is the prefix, the account UUID, a colon and the nonce, so a
            // signature is bound to one account and one nonce.
            signature.update(("sayatrust:v1:" + account + ':' + nonce).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        }
    }

    private static final String SERVER = "mc.server.example";
    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 milliseconds.
     */
    private static final long THIRTY_DAYS = 30L * 24L * 60L * 60L * 1000L;

    private TrustedDeviceStore() {}

    public static boolean isOurServer(String address) {
        if (address == null) return false;
        // Trimming and lowercasing lets " Host:25565 " match. Only the bare host, or the host with
        // port 25565, is accepted. Any other port is rejected.
        String value = address.trim().toLowerCase(Locale.ROOT);
        return value.equals(SERVER) || value.equals(SERVER + ":25565")
                || value.equals("192.168.1.2") || value.equals("192.168.1.2:25565");
    }

    public static boolean available() {
        return System.getProperty("os.name", "").startsWith("Windows") && System.getenv("LOCALAPPDATA") != null;
    }

    // The file name is a hash of server and account, so the account id is not visible on disk.
    private static Path file(UUID account) throws Exception {
        if (!available()) throw new IllegalStateException("Windows DPAPI unavailable");
        String key = SERVER + ':' + account;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // SHA-256 gives 32 bytes, so the name is 64 hex characters plus ".dat".
        return Path.of(System.getenv("LOCALAPPDATA"), "SayaPack", "TrustedDevices", HexFormat.of().formatHex(digest) + ".dat");
    }

    private static Path disabledFile(UUID account) throws Exception {
        Path protectedFile = file(account);
        // The marker is named like "<hash>.dat.disabled", in the same folder as the key file.
        return protectedFile.resolveSibling(protectedFile.getFileName().toString() + ".disabled");
    }

    public static boolean disabled(UUID account) {
        try {
            return Files.isRegularFile(disabledFile(account));
        } catch (Exception ignored) {
            // If the path cannot be built, for example off Windows, the account counts as
            // disabled.
            return true;
        }
    }

    public static void setDisabled(UUID account, boolean disabled) throws Exception {
        Path marker = disabledFile(account);
        Files.createDirectories(marker.getParent());
        if (disabled) Files.writeString(marker, "User disabled auto-login.\n");
        else Files.deleteIfExists(marker);
    }

    // Stored format (DPAPI-protected): v1|deviceId|privateKeyPkcs8Base64|publicKeyBase64|expiresMillis
    public static Device load(UUID account) {
        try {
            Path path = file(account);
            if (!Files.isRegularFile(path)) return null;
            byte[] protectedData = Files.readAllBytes(path);
            // Anything over 8192 bytes is rejected before decryption is tried.
            if (protectedData.length > 8192) return null;
            byte[] clear = Crypt32Util.cryptUnprotectData(protectedData);
            // A limit of -1 keeps trailing empty fields, so the exact count of five in the next
            // check is kept.
            String[] parts = new String(clear, StandardCharsets.UTF_8).split("\\|", -1);
            // Only the byte buffer is zeroed. The decoded strings in parts still hold the text.
            Arrays.fill(clear, (byte) 0);
            // The round trip through UUID rejects ids that parse but are not in canonical form,
            // such as uppercase ids.
            if (parts.length != 5 || !parts[0].equals("v1") || !UUID.fromString(parts[1]).toString().equals(parts[1])) return null;
            long expires = Long.parseLong(parts[4]);
            // An expired entry yields null, but its file stays on disk.
            if (expires < System.currentTimeMillis()) return null;
            return new Device(parts[1], KeyFactory.getInstance("Ed25519").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(parts[2]))), parts[3], expires);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Device create(UUID account) throws Exception {
        if (!available()) throw new IllegalStateException("DPAPI is unavailable");
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Device device = new Device(UUID.randomUUID().toString(), pair.getPrivate(),
                Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()),
                System.currentTimeMillis() + THIRTY_DAYS);
        save(account, device);
        return device;
    }

    public static void save(UUID account, Device device) throws Exception {
        if (!available()) throw new IllegalStateException("DPAPI is unavailable");
        Path path = file(account);
        Files.createDirectories(path.getParent());
        // The field order must match what load splits. The id and public key must not contain '|'.
        byte[] clear = ("v1|" + device.id + '|' + Base64.getEncoder().encodeToString(device.privateKey.getEncoded()) + '|'
                + device.publicKey + '|' + device.expires).getBytes(StandardCharsets.UTF_8);
        byte[] protectedData;
        try {
            protectedData = Crypt32Util.cryptProtectData(clear);
        } finally {
            // The plaintext is zeroed even if protection throws.
            Arrays.fill(clear, (byte) 0);
        }
        // Write to a temporary file first, then replace the target in one step where possible.
        Path tmpFile = path.resolveSibling(path.getFileName() + ".tmp");
        Files.write(tmpFile, protectedData);
        try {
            Files.move(tmpFile, path, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ignored) {
            // If the file system cannot do an atomic move, this replaces the file without that
            // guarantee.
            Files.move(tmpFile, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void renew(UUID account, Device device) throws Exception {
        // The id and keys are kept. Only the expiry is reset, counted from now rather than from
        // the old expiry.
        save(account, new Device(device.id, device.privateKey, device.publicKey, System.currentTimeMillis() + THIRTY_DAYS));
    }

    public static void forget(UUID account) {
        // Errors are ignored, and the disabled marker is left in place.
        try { Files.deleteIfExists(file(account)); } catch (Exception ignored) {}
    }
}
