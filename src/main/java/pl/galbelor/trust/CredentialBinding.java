/*
 * Derives a lowercase hex SHA-256 fingerprint from a password hash with a fixed prefix, and
 * compares two such fingerprints in constant time, but only when both have the expected
 * 64-hex-character shape.
 */
package pl.galbelor.trust;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

public final class CredentialBinding {
    private CredentialBinding() {}

    public static String fingerprint(String passwordHash) {
        // Null or blank input returns null instead of a fingerprint, and validFingerprint rejects
        // that null.
        if (passwordHash == null || passwordHash.isBlank()) return null;
        try {
            // Because of the fixed prefix, the result differs from a plain SHA-256 of the same
            // hash string.
            byte[] data = ("sayatrust:credential:v1:" + passwordHash).getBytes(StandardCharsets.UTF_8);
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            // Only the temporary byte copy is zeroed; the passwordHash String itself is left
            // unchanged.
            Arrays.fill(data, (byte) 0);
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    public static boolean validFingerprint(String value) {
        // A 32-byte digest printed by HexFormat.of() is always 64 lowercase hex characters, so
        // uppercase input fails.
        return value != null && value.matches("[0-9a-f]{64}");
    }

    public static boolean matches(String expected, String actual) {
        // Both values are shape-checked first, so null never reaches getBytes, and isEqual
        // compares without exiting early.
        return validFingerprint(expected) && validFingerprint(actual)
            && MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
                                     actual.getBytes(StandardCharsets.US_ASCII));
    }
}
