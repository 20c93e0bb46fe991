/*
 * Client side of remembered-device sign-in, driven by static state that onTick resets whenever the
 * connection object changes. Each connection sends at most one "ready" frame when a device is
 * remembered and the player is not yet authenticated. Server "challenge" frames are answered with
 * a signed "proof", and "ok" or "fail" frames update status, renew the stored device or clear it.
 * System chat messages are matched by phrase to mark sign-in, trigger enrollment or forget the
 * local key. logout sends a revoke frame, then waits up to 5 seconds for confirmation before
 * finishing anyway; F9 and a pause-menu button open SayaTrustScreen.
 */
package pl.galbelor.trust;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class SayaTrustClient {
    private static final KeyMapping ACCOUNT_KEY = new KeyMapping(
        "key.sayatrust.account", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_F9, "key.categories.sayatrust");
    /**
     * Holds the last seen connection, compared by reference on every tick to detect joining,
     * leaving or reconnecting.
     */
    private static Object lastConnection;
    private static boolean readySent;
    private static boolean authenticated;
    /**
     * Set by logout and cleared by finishLogout, by a connection change, or by the "logged out
     * successfully" message.
     */
    private static boolean logoutPending;
    /**
     * Wall-clock milliseconds when logout began, used for the 5-second timeout in onTick.
     */
    private static long logoutStarted;
    private static String status = "Zaloguj się, aby zapamiętać urządzenie";

    static void setup(IEventBus bus) {
        bus.addListener(SayaTrustClient::registerKeys);
        // The instance goes on the game event bus so its @SubscribeEvent methods run, while the
        // key mapping registers on the mod bus passed in.
        NeoForge.EVENT_BUS.register(new SayaTrustClient());
    }

    private static void registerKeys(RegisterKeyMappingsEvent event) { event.register(ACCOUNT_KEY); }

    /**
     * Returns null unless a player exists and the current server passes isOurServer, and every
     * per-account action below stops on null.
     */
    static UUID account() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.getCurrentServer() == null
                || !TrustedDeviceStore.isOurServer(minecraft.getCurrentServer().ip)) return null;
        return minecraft.player.getUUID();
    }

    static boolean loggedIn() { return authenticated; }
    static String status() { return status; }
    static boolean canRemember() {
        UUID account = account();
        return account != null && TrustedDeviceStore.available() && !TrustedDeviceStore.disabled(account);
    }
    static boolean remembered() {
        UUID account = account();
        return account != null && TrustedDeviceStore.load(account) != null && !TrustedDeviceStore.disabled(account);
    }

    static void onFrame(TrustFrame frame) {
        UUID account = account();
        if (account == null) return;
        switch (frame.kind()) {
            case "challenge" -> {
                // When remembering is not allowed or no device is stored, nothing is sent in reply
                // to the challenge.
                if (!canRemember()) return;
                TrustedDeviceStore.Device device = TrustedDeviceStore.load(account);
                if (device == null) return;
                try {
                    // The proof carries the device id and a signature computed over the account
                    // and the challenge data.
                    PacketDistributor.sendToServer(new TrustFrame("proof", device.id(),
                        device.sign(account, frame.data())));
                } catch (Exception ex) {
                    // A signing or sending failure only changes the status text, and no frame is
                    // retried.
                    status = "Nie udało się potwierdzić klucza; wpisz hasło";
                }
            }
            case "ok" -> {
                if ("signed-in".equals(frame.device())) {
                    authenticated = true;
                    status = "Zalogowano automatycznie";
                    TrustedDeviceStore.Device device = TrustedDeviceStore.load(account);
                    // Renewal runs only when the server sends data "30", and its failures are
                    // ignored so sign-in still completes.
                    if (device != null && "30".equals(frame.data())) {
                        try { TrustedDeviceStore.renew(account, device); } catch (Exception ignored) {}
                    }
                    Minecraft minecraft = Minecraft.getInstance();
                    // The check is on the exact class name string, so any other screen, including
                    // a subclass, stays open.
                    if (minecraft.screen != null && minecraft.screen.getClass().getName()
                            .equals("pl.galbelor.minecraft.SayaPasswordScreen")) {
                        minecraft.setScreen(null);
                    }
                    info("Zalogowano automatycznie — zaufane urządzenie");
                } else if ("enrolled".equals(frame.device())) {
                    status = "To urządzenie zostało zapamiętane";
                    info("Zaufane urządzenie aktywne przez 30 dni");
                } else if ("revoked".equals(frame.device())) {
                    // This is the server's confirmation of revocation, and finishLogout ignores it
                    // unless a logout is pending.
                    finishLogout(true);
                }
            }
            case "fail" -> {
                if ("device-limit".equals(frame.device())) {
                    status = "Limit 5 urządzeń — wyloguj inne urządzenie";
                    info(status);
                } else if ("storage".equals(frame.device()) || "database".equals(frame.device())) {
                    status = "Brak potwierdzenia serwera — użyj hasła";
                    // A storage or database failure during a pending logout ends it at once as
                    // unconfirmed instead of waiting for the timeout.
                    if (logoutPending) finishLogout(false);
                    info(status);
                } else if ("credentials-changed".equals(frame.device())) {
                    TrustedDeviceStore.forget(account);
                    try { TrustedDeviceStore.setDisabled(account, true); } catch (Exception ignored) {}
                    authenticated = false;
                    status = "Hasło konta zmienione — zaloguj się ponownie";
                    info(status);
                } else if ("manual-login-required".equals(frame.device())) {
                    status = "Zapamiętanie wymaga świeżego logowania hasłem";
                }
            }
        }
    }

    @SubscribeEvent
    public void onSystemMessage(ClientChatReceivedEvent.System event) {
        UUID account = account();
        if (account == null) return;
        // Lowercasing with Locale.ROOT makes matching independent of the default locale, and
        // phrases match anywhere as substrings.
        String text = event.getMessage().getString().toLowerCase(Locale.ROOT);
        boolean signedIn = text.contains("authenticated successfully")
            || text.contains("account registered successfully");
        boolean restored = text.contains("session restored automatically")
            || text.contains("automatically authenticated (online mode)");
        if (signedIn || restored) {
            authenticated = true;
            status = "Zalogowano";
            // Only a password login or registration enrolls, while a restored session just marks
            // authenticated. For example, "Authenticated successfully." with canRemember true
            // calls enroll.
            if (signedIn && canRemember()) enroll(account);
        } else if (text.contains("password updated successfully")
                || text.contains("password of this account was changed")
                || text.contains("administrator reset your password")
                || text.contains("account has been deleted")) {
            // Password changes forget and disable the local key but leave the authenticated flag
            // as it was.
            TrustedDeviceStore.forget(account);
            try { TrustedDeviceStore.setDisabled(account, true); } catch (Exception ignored) {}
            status = "Hasło zmienione — ponownie zaloguj się, aby zapamiętać urządzenie";
            info(status);
        } else if (text.contains("logged out successfully")) {
            authenticated = false;
            // The flag is cleared directly rather than through finishLogout, so no second logout
            // command is sent.
            logoutPending = false;
            TrustedDeviceStore.forget(account);
            try { TrustedDeviceStore.setDisabled(account, true); } catch (Exception ignored) {}
            status = "Wylogowano; lokalny klucz urządzenia usunięty";
        }
    }

    private static void enroll(UUID account) {
        try {
            TrustedDeviceStore.Device device = TrustedDeviceStore.load(account);
            // An existing stored device is reused; otherwise one is created. Any Throwable, errors
            // included, only sets the status text.
            if (device == null) device = TrustedDeviceStore.create(account);
            PacketDistributor.sendToServer(new TrustFrame("enroll", device.id(), device.publicKey()));
        } catch (Throwable ex) {
            status = "Zapamiętywanie nie jest dostępne; hasło działa nadal";
        }
    }

    static void rememberAgain() {
        UUID account = account();
        if (account == null) return;
        try {
            // The disabled flag is cleared first. If the player is not authenticated, enrollment
            // waits for the next password sign-in message.
            TrustedDeviceStore.setDisabled(account, false);
            if (authenticated) enroll(account);
            else status = "Włączono zapamiętywanie — zaloguj się hasłem";
        } catch (Exception ex) {
            status = "Nie udało się włączyć zapamiętywania";
        }
    }

    static void logout(boolean all) {
        UUID account = account();
        Minecraft minecraft = Minecraft.getInstance();
        // Without an account on our server or a live connection, nothing happens, not even
        // forgetting the local key.
        if (account == null || minecraft.getConnection() == null) return;
        TrustedDeviceStore.Device current = TrustedDeviceStore.load(account);
        // Revoking all devices needs no local device, but a single revoke needs the stored device
        // id.
        if (all) {
            PacketDistributor.sendToServer(new TrustFrame("revoke-all", "", ""));
        } else if (current != null) {
            PacketDistributor.sendToServer(new TrustFrame("revoke", current.id(), ""));
        }
        // The local key is forgotten right away, before any server reply, so it is gone even if
        // revocation fails.
        TrustedDeviceStore.forget(account);
        try { TrustedDeviceStore.setDisabled(account, true); } catch (Exception ignored) {}
        // A pending logout ends on a "revoked" ok, a storage or database fail, or the 5-second
        // timeout in onTick.
        logoutPending = true;
        logoutStarted = System.currentTimeMillis();
        status = all ? "Wylogowywanie wszystkich urządzeń" : "Wylogowywanie";
        // When nothing was sent to the server, no confirmation can arrive, so the logout finishes
        // at once as unconfirmed.
        if (!all && current == null) finishLogout(false);
    }

    private static void finishLogout(boolean confirmedByServer) {
        // The guard makes repeated calls harmless; a timeout after confirmation does nothing.
        if (!logoutPending) return;
        logoutPending = false;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getConnection() != null) {
            // Besides revoking the key, this sends the server's logout command over the
            // connection.
            minecraft.getConnection().sendCommand("logout");
        }
        authenticated = false;
        status = confirmedByServer ? "Wylogowano — klucz unieważniony także na serwerze"
            : "Wylogowano lokalnie; odwołanie klucza na serwerze niepotwierdzone";
        info(status);
    }

    private static void info(String text) {
        Minecraft minecraft = Minecraft.getInstance();
        // Passing true shows the text on the action bar above the hotbar rather than in chat.
        if (minecraft.player != null) minecraft.player.displayClientMessage(Component.literal(text), true);
    }

    @SubscribeEvent
    public void onTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // A change in either direction, including to null, resets every per-connection flag and
        // the status text.
        if (minecraft.getConnection() != lastConnection) {
            lastConnection = minecraft.getConnection();
            readySent = false;
            authenticated = false;
            logoutPending = false;
            status = "Zaloguj się, aby zapamiętać urządzenie";
        }
        if (minecraft.player == null || minecraft.getConnection() == null) return;
        if (!readySent && remembered() && !authenticated) {
            try {
                PacketDistributor.sendToServer(new TrustFrame("ready", "", ""));
                // readySent is set only after the send succeeds, so a thrown send is retried on
                // the next tick.
                readySent = true;
            } catch (RuntimeException ignored) {}
        }
        // Example: a logout started at 1000 ms with no reply is finished as unconfirmed on the
        // first tick after 6000 ms.
        if (logoutPending && System.currentTimeMillis() - logoutStarted > 5_000) {
            finishLogout(false);
        }
        // The loop drains every queued press, and each press opens the screen over the current one
        // when the account is ours.
        while (ACCOUNT_KEY.consumeClick()) {
            if (account() != null) minecraft.setScreen(new SayaTrustScreen(minecraft.screen));
        }
    }

    @SubscribeEvent
    public void onPauseScreen(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof PauseScreen pauseScreen) || account() == null) return;
        event.addListener(Button.builder(Component.literal("Konto / Wyloguj"),
                button -> Minecraft.getInstance().setScreen(new SayaTrustScreen(pauseScreen)))
            .bounds(Math.max(0, pauseScreen.width - 125), 7, 118, 20).build());
    }
}
