/* Stand-in for Minecraft's Button: a label, bounds and an action that runs when the host presses it while active. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class Button {
    public boolean active = true;
    private final Component message;
    private final OnPress onPress;
    private final int x;
    private final int y;
    private final int width;

    private Button(Component message, OnPress onPress, int x, int y, int width) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    public Component getMessage() { return message; }

    public void onPress() { if (active) onPress.onPress(this); }

    /** The label in brackets, marked when the button is inactive. */
    public void render(GuiGraphics graphics) {
        graphics.drawCenteredString(Minecraft.getInstance().font, "[" + message.getString() + "]" + (active ? "" : " (nieaktywny)"),
            x + width / 2, y + 6, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        /**
         * Minecraft's builder defaults the width to 150, but here it stays 0 unless bounds is
         * called.
         */
        private int width;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * The height is ignored here, while Minecraft keeps it as the button's height.
         */
        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            return this;
        }

        public Button build() { return new Button(message, onPress, x, y, width); }
    }
}
