/* Stand-in for NeoForge's ScreenEvent: Init.Post follows a screen's init and may add widgets to it. */
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.bus.api.Event;

public abstract class ScreenEvent extends Event {
    private final Screen screen;

    protected ScreenEvent(Screen screen) { this.screen = screen; }

    public Screen getScreen() { return screen; }

    public abstract static class Init extends ScreenEvent {
        protected Init(Screen screen) { super(screen); }

        public void addListener(Button widget) { getScreen().renderables.add(widget); }

        public static class Post extends Init {
            public Post(Screen screen) { super(screen); }
        }
    }
}
