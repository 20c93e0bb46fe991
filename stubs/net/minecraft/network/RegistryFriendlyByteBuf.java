/*
 * Stand-in for Minecraft's RegistryFriendlyByteBuf over a Netty buffer. A string is its UTF-8 byte
 * length as a VarInt, then the bytes. Writing or reading a string over its character limit throws.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public class RegistryFriendlyByteBuf {
    private final ByteBuf source;

    public RegistryFriendlyByteBuf(ByteBuf source) { this.source = source; }

    public RegistryFriendlyByteBuf writeUtf(String value, int maxLength) {
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int length = bytes.length;
        // VarInt: seven bits a byte, the high bit set while more bytes follow.
        while ((length & ~0x7F) != 0) { source.writeByte(length & 0x7F | 0x80); length >>>= 7; }
        source.writeByte(length);
        source.writeBytes(bytes);
        return this;
    }

    public String readUtf(int maxLength) {
        int length = 0;
        for (int shift = 0, next = 0x80; (next & 0x80) != 0; shift += 7) {
            if (shift > 28) throw new IllegalArgumentException("VarInt too big");
            next = source.readByte();
            length |= (next & 0x7F) << shift;
        }
        // A UTF-8 character takes at most three bytes per Java char.
        if (length < 0 || length > maxLength * 3) throw new IllegalArgumentException("String too big (" + length + " bytes, max " + maxLength + " characters)");
        String value = source.readCharSequence(length, StandardCharsets.UTF_8).toString();
        if (value.length() > maxLength) throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
        return value;
    }
}
