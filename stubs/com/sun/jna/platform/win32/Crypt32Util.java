/*
 * Stand-in for JNA's Crypt32Util, Windows DPAPI. This is NO encryption: the data is kept in clear
 * behind a marker and its SHA-256, so it gives back what it protected and refuses anything else.
 */
package com.sun.jna.platform.win32;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public final class Crypt32Util {
    private static final byte[] MARKER = "DPAPI stand-in, not encrypted\n".getBytes(StandardCharsets.US_ASCII);
    private static final int HEADER = MARKER.length + 32;

    private Crypt32Util() {}

    public static byte[] cryptProtectData(byte[] data) {
        byte[] result = Arrays.copyOf(MARKER, HEADER + data.length);
        System.arraycopy(sha256(data), 0, result, MARKER.length, 32);
        System.arraycopy(data, 0, result, HEADER, data.length);
        return result;
    }

    public static byte[] cryptUnprotectData(byte[] data) {
        if (data.length < HEADER || !Arrays.equals(data, 0, MARKER.length, MARKER, 0, MARKER.length)) throw new IllegalStateException("The data is invalid");
        byte[] clear = Arrays.copyOfRange(data, HEADER, data.length);
        if (!MessageDigest.isEqual(sha256(clear), Arrays.copyOfRange(data, MARKER.length, HEADER))) throw new IllegalStateException("The data is invalid");
        return clear;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
