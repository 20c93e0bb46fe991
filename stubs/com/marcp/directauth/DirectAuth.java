/*
 * Stand-in for the DirectAuth password sign-in mod: its managers, its join and leave handling and
 * its own login, l, register, reg and logout commands. A joining player is restricted and the place
 * it stood is kept until it signs in; leaving signs it out.
 */
package com.marcp.directauth;

import com.marcp.directauth.auth.LoginManager;
import com.marcp.directauth.auth.PositionManager;
import com.marcp.directauth.data.DatabaseManager;
import com.marcp.directauth.events.PlayerRestrictionHandler;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class DirectAuth {
    private static final LoginManager LOGIN_MANAGER = new LoginManager();
    private static final DatabaseManager DATABASE = new DatabaseManager();
    private static final PositionManager POSITION_MANAGER = new PositionManager();

    private DirectAuth() {}

    public static LoginManager getLoginManager() { return LOGIN_MANAGER; }
    public static DatabaseManager getDatabase() { return DATABASE; }
    public static PositionManager getPositionManager() { return POSITION_MANAGER; }

    @SubscribeEvent public static void joined(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        PlayerRestrictionHandler.restrict(player);
        POSITION_MANAGER.savePosition(player);
    }

    @SubscribeEvent public static void left(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) LOGIN_MANAGER.setAuthenticated(player, false);
    }

    /** Runs one of DirectAuth's commands, typed with or without the slash. */
    public static void performCommand(ServerPlayer player, String command) {
        String[] words = command.replaceFirst("^/", "").split(" ");
        String name = player.getGameProfile().getName();
        DatabaseManager.User user = DATABASE.getUserAsync(name).join();
        String password = words.length > 1 ? words[1] : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "login", "l" -> {
                if (LOGIN_MANAGER.isAuthenticated(player)) reply(player, "You are already logged in");
                else if (user == null) reply(player, "Not registered. Use /register <password>");
                else if (!user.matches(password)) {
                    LOGIN_MANAGER.recordLoginResult(player, false);
                    reply(player, "Wrong password");
                } else signIn(player, "Authenticated successfully");
            }
            case "register", "reg" -> {
                if (user != null) reply(player, "Account already registered. Use /login <password>");
                else if (password.isEmpty()) reply(player, "Usage: /register <password>");
                else {
                    DATABASE.saveUser(name, password);
                    signIn(player, "Account registered successfully");
                }
            }
            case "logout" -> {
                LOGIN_MANAGER.setAuthenticated(player, false);
                PlayerRestrictionHandler.restrict(player);
                POSITION_MANAGER.savePosition(player);
                reply(player, "Logged out successfully");
            }
            default -> reply(player, "Unknown command");
        }
    }

    private static void signIn(ServerPlayer player, String message) {
        LOGIN_MANAGER.recordLoginResult(player, true);
        LOGIN_MANAGER.setAuthenticated(player, true);
        POSITION_MANAGER.restorePosition(player);
        PlayerRestrictionHandler.release(player);
        reply(player, message);
    }

    private static void reply(ServerPlayer player, String message) { player.sendSystemMessage(Component.literal(message)); }
}
