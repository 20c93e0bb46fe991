/* Stand-in for DirectAuth's LoginManager: who is signed in, and failed password attempts in a row. */
package com.marcp.directauth.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class LoginManager {
    private final Set<UUID> authenticated = new HashSet<>();
    private final Map<UUID, Integer> failedAttempts = new HashMap<>();

    public boolean isAuthenticated(ServerPlayer player) { return authenticated.contains(player.getUUID()); }

    public void setAuthenticated(ServerPlayer player, boolean value) {
        if (value) authenticated.add(player.getUUID());
        else authenticated.remove(player.getUUID());
    }

    public void recordLoginResult(ServerPlayer player, boolean success) {
        if (success) failedAttempts.remove(player.getUUID());
        else failedAttempts.merge(player.getUUID(), 1, Integer::sum);
    }
}
