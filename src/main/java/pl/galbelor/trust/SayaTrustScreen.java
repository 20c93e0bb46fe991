/*
 * Account screen drawn as a centered 310×210 panel with a remember button, two logout buttons and
 * a back button. Button labels and enabled states are read from SayaTrustClient once in init,
 * while the status line is re-read on every frame in render. Remembering rebuilds the screen so
 * its state refreshes, both logout buttons close all screens, and Back or Escape return to the
 * screen this one was opened over.
 */
package pl.galbelor.trust;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SayaTrustScreen extends Screen {
    private final Screen previous;
    private int panelX;
    private int panelY;

    public SayaTrustScreen(Screen previous) {
        super(Component.literal("Green Burrow — konto"));
        this.previous = previous;
    }

    @Override protected void init() {
        // The panel is centered: a width of 854 gives panelX 272, and screens narrower than 310
        // give a negative offset.
        panelX = (width - 310) / 2;
        panelY = (height - 210) / 2;
        boolean signedIn = SayaTrustClient.loggedIn();
        boolean remembered = SayaTrustClient.remembered();

        Button remember = Button.builder(Component.literal(remembered ? "Urządzenie zapamiętane ✓"
                        : "Zapamiętaj urządzenie"),
                button -> {
                    SayaTrustClient.rememberAgain();
                    // A fresh instance re-runs init, so the label and enabled state reflect the
                    // change just made.
                    minecraft.setScreen(new SayaTrustScreen(previous));
                })
            .bounds(panelX + 24, panelY + 70, 262, 20).build();
        // The button is enabled only when signed in and no device is remembered yet.
        remember.active = signedIn && !remembered;
        addRenderableWidget(remember);

        Button logoutDevice = Button.builder(Component.literal("Wyloguj i zapomnij urządzenie"),
                button -> {
                    SayaTrustClient.logout(false);
                    // Closing every screen leaves the logout outcome to the action-bar messages
                    // sent by SayaTrustClient.
                    minecraft.setScreen(null);
                })
            .bounds(panelX + 24, panelY + 99, 262, 20).build();
        logoutDevice.active = signedIn;
        addRenderableWidget(logoutDevice);

        Button logoutAll = Button.builder(Component.literal("Wyloguj ze wszystkich urządzeń"),
                button -> {
                    SayaTrustClient.logout(true);
                    minecraft.setScreen(null);
                })
            .bounds(panelX + 24, panelY + 127, 262, 20).build();
        logoutAll.active = signedIn;
        addRenderableWidget(logoutAll);

        addRenderableWidget(Button.builder(Component.literal("Wróć"), button -> minecraft.setScreen(previous))
            .bounds(panelX + 82, panelY + 169, 146, 20).build());
    }

    @Override public void onClose() { minecraft.setScreen(previous); }
    /**
     * Returning false keeps a single-player game running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }

    @Override public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        // The translucent outer fill shows as a 2-pixel border around the opaque inner fill.
        graphics.fill(panelX, panelY, panelX + 310, panelY + 210, 0xEE111B28);
        graphics.fill(panelX + 2, panelY + 2, panelX + 308, panelY + 208, 0xFF1E2A38);
        graphics.drawCenteredString(font, "GREEN BURROW — KONTO", width / 2, panelY + 15, 0xFFE8C778);
        graphics.drawCenteredString(font, SayaTrustClient.status(), width / 2, panelY + 43, 0xFFE2E7F0);
        graphics.drawCenteredString(font, "Klucz lokalny chroniony przez Windows DPAPI",
            width / 2, panelY + 153, 0xFFA8B6C6);
        // Calling super.render last draws the widgets above the panel background.
        super.render(graphics, mouseX, mouseY, partialTick);
    }
}
