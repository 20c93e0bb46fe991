/*
 * Drives the trust mod end to end through TrustExample's host, with one server and client built
 * once for the whole class. Each test registers its own account in DirectAuth's database, then
 * plays commands, key presses and button presses on the client while server and client are ticked
 * in turn. Because every test uses a different name, its records in the server's device file are
 * told apart by the player UUID prefix. The @AfterEach hook undoes any swap of the client's frame
 * handler. Tests that rewrite the device file call SERVER.start() again to make the server read
 * it.
 */
package pl.galbelor.trust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pl.galbelor.trust.TrustExample.PASSWORD;
import static pl.galbelor.trust.TrustExample.offlineId;
import static pl.galbelor.trust.TrustExample.runUntil;

import com.marcp.directauth.DirectAuth;
import com.marcp.directauth.events.PlayerRestrictionHandler;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Both sides' jobs through the example's host: the mod built once, a stand-in server and Windows client. */
class SayaTrustJobsTest {
    /**
     * Built when the class loads. TrustExample.start returns the server it already made on any
     * later call, so the mod is registered once per JVM and the temporary folder is used only the
     * first time.
     */
    static final MinecraftServer SERVER = start();
    static final Minecraft CLIENT = Minecraft.getInstance();
    static final ResourceLocation FRAME = TrustFrame.TYPE.id();
    /**
     * The handler the mod registered on the client for TrustFrame, captured once so tests can wrap
     * it and later put it back.
     */
    static final PayloadRegistrar.Channel CLIENT_FRAME_CHANNEL = CLIENT.payloads.get(FRAME);
    /**
     * Derived from the running server's world rather than the temporary folder, so it still points
     * at the right file if TrustExample.start had already been called elsewhere.
     */
    static final Path DEVICES = SERVER.getWorldPath(LevelResource.ROOT).resolve("serverconfig").resolve("sayatrust-devices.properties");

    static MinecraftServer start() {
        // A static initialiser cannot throw the checked IOException from createTempDirectory, so
        // it is rethrown unchecked.
        try { return TrustExample.start(Files.createTempDirectory("sayatrust-world")); } catch (Exception ex) { throw new IllegalStateException(ex); }
    }

    /**
     * recordFramesToClient replaces this entry and the join test removes it outright. Without
     * restoring it, a later test would get no frames on the client, or an earlier test's recorder.
     */
    @AfterEach void restoreClientChannel() { CLIENT.payloads.put(FRAME, CLIENT_FRAME_CHANNEL); }

    /** A registered DirectAuth account whose client starts as a new device. */
    static UUID account(String name) throws Exception {
        DirectAuth.getDatabase().saveUser(name, PASSWORD);
        // Clearing both the stored key and the opt-out makes the next password sign-in enrol this
        // client as a brand new device.
        TrustedDeviceStore.forget(offlineId(name));
        TrustedDeviceStore.setDisabled(offlineId(name), false);
        return offlineId(name);
    }

    /** Connects; one client tick lets the client notice the new connection. */
    static ServerPlayer join(String name) {
        ServerPlayer player = TrustExample.connect(name);
        CLIENT.tick();
        return player;
    }

    /**
     * Joins and signs in with the password, then waits for the status saying the device was
     * remembered. runUntil gives up after 400 ticks and returns false, which fails the test.
     */
    static ServerPlayer remembered(String name) throws Exception {
        ServerPlayer player = join(name);
        command("login " + PASSWORD);
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("To urządzenie zostało zapamiętane")));
        return player;
    }

    /** Logs out through DirectAuth (the client forgets its key) and back in with the password. */
    static void relogin() throws Exception {
        // Afterwards the client holds no key (the tests check that load gives null), while the
        // server record is kept. So the next enrolment comes only from rememberAgain or the
        // screen's button.
        command("logout");
        assertTrue(runUntil(() -> SayaTrustClient.status().startsWith("Wylogowano")));
        command("login " + PASSWORD);
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("Zalogowano")));
    }

    static void command(String command) { CLIENT.getConnection().sendCommand(command); }
    static boolean signedIn(ServerPlayer player) { return DirectAuth.getLoginManager().isAuthenticated(player); }

    /**
     * Uses the same server-then-client order as runUntil but runs a fixed count. Tests use it
     * where the exact number of server ticks matters, or where there is no condition to wait for.
     */
    static void ticks(int count) throws InterruptedException {
        for (int tick = 0; tick < count; tick++) {
            SERVER.tick();
            CLIENT.tick();
            Thread.sleep(1);
        }
    }

    static Properties devices() throws Exception {
        Properties properties = new Properties();
        // A missing file gives empty Properties, so an expected empty set passes whether the file
        // has no matching records or does not exist.
        if (Files.exists(DEVICES)) try (InputStream stream = Files.newInputStream(DEVICES)) { properties.load(stream); }
        return properties;
    }

    static Set<String> deviceIds(UUID player) throws Exception {
        // Record keys take the form "<player uuid>.<device id>", so the prefix with its dot picks
        // out one player's devices.
        return devices().stringPropertyNames().stream().filter(id -> id.startsWith(player + ".")).collect(Collectors.toSet());
    }

    static Button button(String label) {
        // Assumes a screen is open; a label that is not shown fails the test with
        // NoSuchElementException.
        return CLIENT.screen.renderables.stream().filter(button -> button.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    /** Frames that reach the client, still handed on to the mod. */
    static List<TrustFrame> recordFramesToClient() {
        List<TrustFrame> frames = new ArrayList<>();
        // Each frame is recorded and then still passed to the mod's own handler, so the client
        // behaves exactly as it would without the recorder.
        IPayloadHandler<TrustFrame> recorder = (frame, context) -> {
            frames.add(frame);
            CLIENT_FRAME_CHANNEL.handler().handle(frame, context);
        };
        // Keeps the registered version and codec and swaps only the handler. The returned list
        // fills as frames arrive during later ticks.
        CLIENT.payloads.put(FRAME, new PayloadRegistrar.Channel(CLIENT_FRAME_CHANNEL.version(), CLIENT_FRAME_CHANNEL.codec(), recorder));
        return frames;
    }

    static String newPublicKey() throws Exception {
        // Encodes a fresh Ed25519 public key in its standard encoding as Base64, the same form the
        // device file stores in its first field.
        return Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded());
    }

    @Test void passwordSignInRemembersTheDeviceOnBothSides() throws Exception {
        UUID id = account("Enrol");
        remembered("Enrol");
        TrustedDeviceStore.Device device = TrustedDeviceStore.load(id);
        // Exactly one server record exists, and its key ends with the id of the device kept on the
        // client.
        assertEquals(Set.of(id + "." + device.id()), deviceIds(id));
    }

    @Test void reconnectSignsInWithTheKeyAndRenewsIt() throws Exception {
        UUID id = account("Auto");
        remembered("Auto");
        long expires = TrustedDeviceStore.load(id).expires();
        ServerPlayer player = join("Auto");
        // Moves the player away from where DirectAuth saved it on join. The later x check shows
        // that key sign-in restores the saved place just as password sign-in does.
        player.teleportTo(player.level, 100, 70, 100, 0, 0);
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("Zalogowano automatycznie")));
        assertTrue(signedIn(player));
        assertFalse(PlayerRestrictionHandler.isRestricted(player));
        assertEquals(ServerPlayer.SPAWN.x, player.x);
        // The password screen that connect opens must be closed by the automatic sign-in.
        assertNull(CLIENT.screen);
        assertTrue(TrustedDeviceStore.load(id).expires() > expires);
    }

    @Test void accountScreenOpensFromF9AndThePauseMenuOnlyOnTheModsServer() {
        join("Screen");
        KeyMapping.click(GLFW.GLFW_KEY_F9);
        CLIENT.tick();
        assertInstanceOf(SayaTrustScreen.class, CLIENT.screen);
        CLIENT.setScreen(new PauseScreen());
        button("Konto / Wyloguj").onPress();
        assertInstanceOf(SayaTrustScreen.class, CLIENT.screen);

        // Same server under port 25566. The client judges by the address it joined, so this counts
        // as a different server, and the test expects no pause-menu button and F9 to have no
        // effect.
        CLIENT.connect(SERVER, "mc.server.example:25566", new GameProfile(offlineId("Screen"), "Screen"));
        CLIENT.setScreen(new PauseScreen());
        assertTrue(CLIENT.screen.renderables.isEmpty());
        KeyMapping.click(GLFW.GLFW_KEY_F9);
        CLIENT.tick();
        assertInstanceOf(PauseScreen.class, CLIENT.screen);
    }

    @Test void logoutOfThisDeviceRevokesItForgetsItAndSignsOut() throws Exception {
        UUID id = account("OutOne");
        ServerPlayer player = remembered("OutOne");
        CLIENT.setScreen(new SayaTrustScreen(null));
        // The test expects the server record revoked, the local key forgotten, and the account
        // disabled, so that a later password sign-in does not enrol it again.
        button("Wyloguj i zapomnij urządzenie").onPress();
        assertTrue(runUntil(() -> !signedIn(player)));
        assertEquals(Set.of(), deviceIds(id));
        assertNull(TrustedDeviceStore.load(id));
        assertTrue(TrustedDeviceStore.disabled(id));
    }

    @Test void rememberAgainAddsADeviceAndLogoutOfAllRevokesEvery() throws Exception {
        UUID id = account("OutAll");
        ServerPlayer player = remembered("OutAll");
        // The DirectAuth logout forgets only the client key, so the first server record survives.
        // The button then enrols a second device id, giving two records.
        relogin();
        assertNull(TrustedDeviceStore.load(id));
        CLIENT.setScreen(new SayaTrustScreen(null));
        button("Zapamiętaj urządzenie").onPress();
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("To urządzenie zostało zapamiętane")));
        assertEquals(2, deviceIds(id).size());
        CLIENT.setScreen(new SayaTrustScreen(null));
        button("Wyloguj ze wszystkich urządzeń").onPress();
        assertTrue(runUntil(() -> !signedIn(player)));
        assertEquals(Set.of(), deviceIds(id));
    }

    @Test void aSixthDeviceIsRefusedButAReEnrolledOneIsNotCounted() throws Exception {
        UUID id = account("Limit");
        remembered("Limit");
        // Each round drops the local key but keeps its server record, and rememberAgain enrols a
        // new id. Starting from one device, this reaches five records.
        for (int device = 2; device <= 5; device++) {
            relogin();
            SayaTrustClient.rememberAgain();
            assertTrue(runUntil(() -> SayaTrustClient.status().equals("To urządzenie zostało zapamiętane")));
        }
        TrustedDeviceStore.Device fifth = TrustedDeviceStore.load(id);
        relogin();
        // Re-enrols the fifth device's own id and key while five records already exist. It is
        // accepted, so a known id is not counted against the limit.
        PacketDistributor.sendToServer(new TrustFrame("enroll", fifth.id(), fifth.publicKey()));
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("To urządzenie zostało zapamiętane")));
        relogin();
        // A new device id at five records is refused with the limit message, and the count stays
        // at 5.
        SayaTrustClient.rememberAgain();
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("Limit 5 urządzeń — wyloguj inne urządzenie")));
        assertEquals(5, deviceIds(id).size());
    }

    @Test void aChangedPasswordRemovesTheOutdatedKeyOnBothSides() throws Exception {
        UUID id = account("Changed");
        remembered("Changed");
        // saveUser stores a new salted hash. The test expects the key remembered under the old
        // password to be refused on the next join and removed from both sides.
        DirectAuth.getDatabase().saveUser("Changed", "nowe-haslo");
        ServerPlayer player = join("Changed");
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("Hasło konta zmienione — zaloguj się ponownie")));
        assertFalse(signedIn(player));
        assertEquals(Set.of(), deviceIds(id));
        assertNull(TrustedDeviceStore.load(id));
        // Disabled until "Zapamiętaj urządzenie": a password sign-in enrols nothing.
        command("login nowe-haslo");
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("Zalogowano")));
        assertNull(TrustedDeviceStore.load(id));
    }

    @Test void passwordChangeMessageForgetsAndDisablesTheKey() throws Exception {
        UUID id = account("Message");
        ServerPlayer player = remembered("Message");
        // The client reacts to DirectAuth's reply text itself: a system message alone, with no
        // command sent, is enough.
        player.sendSystemMessage(Component.literal("Password updated successfully"));
        assertTrue(runUntil(() -> SayaTrustClient.status().startsWith("Hasło zmienione")));
        assertNull(TrustedDeviceStore.load(id));
        assertTrue(TrustedDeviceStore.disabled(id));
    }

    @Test void enrolmentNeedsAFreshPasswordSignIn() throws Exception {
        UUID id = account("Fresh");
        remembered("Fresh");
        // Joins while the key is still stored. The wrong password typed here must not stop the key
        // sign-in that follows.
        join("Fresh");
        // A wrong password typed before the key signs in opens no enrolment window.
        command("login zle-haslo");
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("Zalogowano automatycznie")));
        // An enrolment after a key sign-in is refused, and the server still holds only the one
        // record.
        PacketDistributor.sendToServer(new TrustFrame("enroll", UUID.randomUUID().toString(), newPublicKey()));
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("Zapamiętanie wymaga świeżego logowania hasłem")));
        assertEquals(1, deviceIds(id).size());

        UUID restored = account("Restored");
        // This message makes the client show a signed-in status, but the test expects no key to be
        // created from it.
        join("Restored").sendSystemMessage(Component.literal("Session restored automatically"));
        assertTrue(runUntil(() -> SayaTrustClient.status().equals("Zalogowano")));
        assertNull(TrustedDeviceStore.load(restored));
    }

    @Test void joinChallengeComesSixtyTicksLaterAndNeverWithoutTheChannel() throws Exception {
        UUID id = account("Join");
        remembered("Join");
        // A disabled key sends no "ready", so only the join timer can challenge.
        TrustedDeviceStore.setDisabled(id, true);
        List<TrustFrame> frames = recordFramesToClient();
        join("Join");
        // With no "ready" frame, nothing reaches the client for 59 ticks, and the 60th tick brings
        // the challenge as the first frame.
        ticks(59);
        assertEquals(List.of(), frames);
        ticks(1);
        assertEquals("challenge", frames.get(0).kind());

        CLIENT.disconnect();
        // The client no longer has the frame channel registered. 401 ticks is one more than
        // runUntil ever waits, and the test expects the player to stay signed out.
        CLIENT.payloads.remove(FRAME);
        TrustedDeviceStore.setDisabled(id, false);
        ServerPlayer player = join("Join");
        ticks(401);
        assertFalse(signedIn(player));
    }

    @Test void aNonceAllowsOneAttemptAndAWrongSignatureSignsNobodyIn() throws Exception {
        UUID id = account("Nonce");
        remembered("Nonce");
        TrustedDeviceStore.Device device = TrustedDeviceStore.load(id);
        TrustedDeviceStore.setDisabled(id, true);
        List<TrustFrame> frames = recordFramesToClient();
        ServerPlayer player = join("Nonce");
        ticks(60);
        // The challenge's data is the nonce to be signed.
        String nonce = frames.get(0).data();
        // The first proof signs the wrong text. The correct proof sent right after it must still
        // fail, because the first attempt already spent the nonce.
        PacketDistributor.sendToServer(new TrustFrame("proof", device.id(), device.sign(id, nonce + "x")));
        PacketDistributor.sendToServer(new TrustFrame("proof", device.id(), device.sign(id, nonce)));
        ticks(100);
        assertFalse(signedIn(player));
    }

    @Test void startLoadsTheDeviceFileAndDropsExpiredKeys() throws Exception {
        UUID owner = UUID.randomUUID();
        String live = owner + "." + UUID.randomUUID();
        String expired = owner + "." + UUID.randomUUID();
        long now = System.currentTimeMillis();
        // The device file's values take the form "public key|expiry in milliseconds|credential
        // fingerprint". Here one record expires a minute ahead and the other expired one
        // millisecond ago.
        String tail = "|" + now + "|" + CredentialBinding.fingerprint("hash");
        Properties properties = new Properties();
        properties.setProperty(live, newPublicKey() + "|" + (now + 60_000) + tail);
        properties.setProperty(expired, newPublicKey() + "|" + (now - 1) + tail);
        Files.createDirectories(DEVICES.getParent());
        try (OutputStream stream = Files.newOutputStream(DEVICES)) { properties.store(stream, null); }
        SERVER.start();
        account("Loaded");
        // The file is read only after this enrolment, so the expired record must be gone from what
        // the server writes back while the live one stays.
        remembered("Loaded");
        assertEquals(Set.of(live), deviceIds(owner));
    }

    @Test void aDamagedDeviceFileTurnsStorageOffAndIsNeverOverwritten() throws Exception {
        Files.createDirectories(DEVICES.getParent());
        // A line that is not a valid record makes the test expect device storage to be off.
        // Password sign-in still works, but the client gets no server confirmation.
        Files.writeString(DEVICES, "damaged=record\n");
        try {
            SERVER.start();
            UUID id = account("Damaged");
            join("Damaged");
            command("login " + PASSWORD);
            assertTrue(runUntil(() -> SayaTrustClient.status().equals("Brak potwierdzenia serwera — użyj hasła")));
            assertEquals("damaged=record\n", Files.readString(DEVICES));
        } finally {
            // Deletes the damaged file and restarts, so later tests start with empty, working
            // storage.
            Files.delete(DEVICES);
            SERVER.start();
        }
    }

    @Test void logoutEndsAtOnceWithoutAKeyAndUnconfirmedAfterFiveSeconds() throws Exception {
        UUID id = account("NoKey");
        ServerPlayer player = join("NoKey");
        // Disabled after joining but before signing in, so the password sign-in enrols nothing and
        // the client holds no key.
        TrustedDeviceStore.setDisabled(id, true);
        command("login " + PASSWORD);
        assertTrue(runUntil(() -> signedIn(player)));
        SayaTrustClient.logout(false);
        // Checked straight after the call, with no ticks in between: without a key, logout
        // finishes at once.
        assertEquals("Wylogowano lokalnie; odwołanie klucza na serwerze niepotwierdzone", SayaTrustClient.status());

        account("Silent");
        ServerPlayer silent = remembered("Silent");
        // The server no longer counts the player as signed in, so the revoke gets no reply.
        DirectAuth.getLoginManager().setAuthenticated(silent, false);
        SayaTrustClient.logout(false);
        ticks(20);
        assertEquals("Wylogowywanie", SayaTrustClient.status());
        // Twenty ticks leave the status at logging out, so the five-second limit is measured in
        // wall-clock time, and one tick after it passes changes the status.
        Thread.sleep(5_000);
        CLIENT.tick();
        assertEquals("Wylogowano lokalnie; odwołanie klucza na serwerze niepotwierdzone", SayaTrustClient.status());
    }
}
