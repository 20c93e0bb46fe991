/*
 * Stand-in for DirectAuth's DatabaseManager: accounts in memory, each with a salted SHA-256 password
 * hash. Lookups answer on another thread, as a database would.
 */
package com.marcp.directauth.data;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseManager {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, User> users = new ConcurrentHashMap<>();

    public CompletableFuture<User> getUserAsync(String name) {
        return CompletableFuture.supplyAsync(() -> users.get(name.toLowerCase(Locale.ROOT)));
    }

    /** Creates the account or sets a new password for it; a new hash every time. */
    public void saveUser(String name, String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        String saltHex = HexFormat.of().formatHex(salt);
        users.put(name.toLowerCase(Locale.ROOT), new User(name, saltHex + "$" + hash(saltHex, password)));
    }

    private static String hash(String salt, String password) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public record User(String name, String passwordHash) {
        public String getPasswordHash() { return passwordHash; }

        public boolean matches(String password) {
            String salt = passwordHash.substring(0, passwordHash.indexOf('$'));
            return MessageDigest.isEqual(passwordHash.getBytes(StandardCharsets.US_ASCII),
                (salt + "$" + hash(salt, password)).getBytes(StandardCharsets.US_ASCII));
        }
    }
}
