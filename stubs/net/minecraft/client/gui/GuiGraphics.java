/* Stand-in for Minecraft's GuiGraphics: no renderer; it keeps the text drawn, in order, so the host can print a screen. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

public class GuiGraphics {
    public final List<String> lines = new ArrayList<>();

    public void fill(int x1, int y1, int x2, int y2, int colour) {}

    public void drawCenteredString(Font font, String text, int x, int y, int colour) { lines.add(text); }
}
