/* Stand-in for DirectAuth's position manager: keeps where a player stood until it signs in. */
package com.marcp.directauth.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public class PositionManager {
    private final Map<UUID, Vec3> saved = new HashMap<>();

    public void savePosition(ServerPlayer player) { saved.put(player.getUUID(), new Vec3(player.x, player.y, player.z)); }

    /** Moves the player back to the kept place; false when none was kept. */
    public boolean restorePosition(ServerPlayer player) {
        Vec3 position = saved.remove(player.getUUID());
        if (position == null) return false;
        player.teleportTo(player.level, position.x, position.y, position.z, player.yRot, player.xRot);
        return true;
    }
}
