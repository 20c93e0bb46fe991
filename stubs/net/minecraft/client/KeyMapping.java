/* Stand-in for Minecraft's KeyMapping: a bound mapping counts its key's presses until they are consumed. */
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

public class KeyMapping {
    private static final Map<Integer, KeyMapping> BOUND = new HashMap<>();
    private final int key;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) { this.key = key; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public static void bind(KeyMapping mapping) { BOUND.put(mapping.key, mapping); }

    /** A press of a GLFW key from the host's keyboard; an unbound key does nothing. */
    public static void click(int key) {
        KeyMapping mapping = BOUND.get(key);
        if (mapping != null) mapping.clickCount++;
    }
}
