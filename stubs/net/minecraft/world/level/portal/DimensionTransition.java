/* Stand-in for Minecraft's DimensionTransition: where a respawn puts a player. */
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public record DimensionTransition(ServerLevel newLevel, Vec3 pos, float yRot, float xRot) {
    public static final PostDimensionTransition DO_NOTHING = player -> {};

    public interface PostDimensionTransition {
        void onTransition(ServerPlayer player);
    }
}
