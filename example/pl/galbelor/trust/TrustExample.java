/*
 * The host's stand-in. NeoForge cannot be had here, so this example loads SayaTrustMod as the loader
 * would, on a stand-in dedicated server and on a stand-in Windows client, each on its own mod bus,
 * and plays one player: password sign-in, automatic sign-in on reconnect, the account screen (F9)
 * and logout of this device. Arguments: player name and the password it types. README gives the
 * command, with the Windows host (os.name, LOCALAPPDATA) it needs.
 */
package pl.galbelor.trust;

import com.marcp.directauth.DirectAuth;
import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.thread.BlockableEventLoop;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import org.lwjgl.glfw.GLFW;
import pl.galbelor.minecraft.SayaPasswordScreen;

public final class TrustExample {
    /** The password of the one account the example registers. */
    public static final String PASSWORD = "zielona-nora";
    private static MinecraftServer server;

    private TrustExample() {}

    /** Builds both sides once per JVM, with DirectAuth on the game bus, and starts the server on the world folder. */
    public static synchronized MinecraftServer start(Path world) {
        if (server != null) return server;
        server = new MinecraftServer(world);
        load(Dist.DEDICATED_SERVER, server);
        load(Dist.CLIENT, Minecraft.getInstance());
        NeoForge.EVENT_BUS.register(DirectAuth.class);
        server.start();
        return server;
    }

    private static void load(Dist dist, BlockableEventLoop side) {
        IEventBus modBus = BusBuilder.builder().build();
        FMLEnvironment.dist = dist;
        new SayaTrustMod(modBus);
        modBus.post(new RegisterPayloadHandlersEvent(side.payloads));
        if (dist == Dist.CLIENT) modBus.post(new RegisterKeyMappingsEvent());
    }

    public static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    /** Joins the client to mc.server.example; the modpack's password screen opens, as on a real join. */
    public static ServerPlayer connect(String name) {
        ServerPlayer player = Minecraft.getInstance().connect(server, "mc.server.example", new GameProfile(offlineId(name), name));
        Minecraft.getInstance().setScreen(new SayaPasswordScreen());
        return player;
    }

    /** Ticks the server, then the client, until done holds or 400 ticks pass; a millisecond apart, so database answers arrive. */
    public static boolean runUntil(BooleanSupplier done) throws InterruptedException {
        for (int tick = 0; tick < 400 && !done.getAsBoolean(); tick++) {
            server.tick();
            Minecraft.getInstance().tick();
            Thread.sleep(1);
        }
        return done.getAsBoolean();
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "Alicja";
        String typed = args.length > 1 ? args[1] : PASSWORD;
        Path world = Path.of("target", "example-world");
        Path devices = world.resolve("serverconfig").resolve("sayatrust-devices.properties");
        Files.deleteIfExists(devices);
        UUID id = offlineId(name);
        // A fresh device: no key and no opt-out left from an earlier run.
        TrustedDeviceStore.forget(id);
        TrustedDeviceStore.setDisabled(id, false);
        start(world);
        DirectAuth.getDatabase().saveUser(name, PASSWORD);
        Minecraft minecraft = Minecraft.getInstance();

        System.out.println("== 1. " + name + " łączy się z mc.server.example i wpisuje /login");
        ServerPlayer player = connect(name);
        minecraft.tick();
        minecraft.getConnection().sendCommand("login " + typed);
        runUntil(() -> TrustedDeviceStore.load(id) != null && SayaTrustClient.status().contains("zapamiętane"));
        report(player, devices, id);

        System.out.println("== 2. Rozłącza się i łączy ponownie");
        minecraft.disconnect();
        ServerPlayer again = connect(name);
        runUntil(() -> DirectAuth.getLoginManager().isAuthenticated(again) && SayaTrustClient.loggedIn());
        report(again, devices, id);

        System.out.println("== 3. Naciska F9");
        KeyMapping.click(GLFW.GLFW_KEY_F9);
        runUntil(() -> minecraft.screen instanceof SayaTrustScreen);
        if (minecraft.screen instanceof SayaTrustScreen screen) {
            GuiGraphics graphics = new GuiGraphics();
            screen.render(graphics, 0, 0, 0);
            graphics.lines.forEach(line -> System.out.println("  | " + line));
        } else System.out.println("  ekran konta się nie otworzył");

        System.out.println("== 4. Naciska \"Wyloguj i zapomnij urządzenie\"");
        Button logout = minecraft.screen == null ? null : minecraft.screen.renderables.stream()
            .filter(button -> button.getMessage().getString().equals("Wyloguj i zapomnij urządzenie")).findFirst().orElse(null);
        if (logout != null && logout.active) {
            logout.onPress();
            runUntil(() -> !DirectAuth.getLoginManager().isAuthenticated(again));
        } else System.out.println("  przycisk nieaktywny");
        report(again, devices, id);
        minecraft.disconnect();
        server.stop();
    }

    private static void report(ServerPlayer player, Path devices, UUID id) throws Exception {
        System.out.println("  status: " + SayaTrustClient.status());
        System.out.println("  serwer: " + (DirectAuth.getLoginManager().isAuthenticated(player) ? "zalogowany" : "niezalogowany"));
        System.out.println("  plik urządzeń serwera: " + (Files.exists(devices) ? Files.readAllLines(devices).stream().filter(line -> !line.startsWith("#")).toList() : "brak"));
        TrustedDeviceStore.Device device = TrustedDeviceStore.load(id);
        System.out.println("  klucz lokalny: " + (device == null ? "brak" : "urządzenie " + device.id()));
    }
}
