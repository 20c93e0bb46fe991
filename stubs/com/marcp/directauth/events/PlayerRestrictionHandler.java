/* Stand-in for DirectAuth's PlayerRestrictionHandler: which players are held until they sign in. */
package com.marcp.directauth.events;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public final class PlayerRestrictionHandler {
    private static final Set<UUID> RESTRICTED = new HashSet<>();

    private PlayerRestrictionHandler() {}

    public static void restrict(ServerPlayer player) { RESTRICTED.add(player.getUUID()); }
    public static void release(ServerPlayer player) { RESTRICTED.remove(player.getUUID()); }
    public static boolean isRestricted(ServerPlayer player) { return RESTRICTED.contains(player.getUUID()); }
}
