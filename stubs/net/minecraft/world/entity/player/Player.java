/* Stand-in for Minecraft's Player, the common type of the local and the server player. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public abstract class Player {
    private final GameProfile profile;

    protected Player(GameProfile profile) { this.profile = profile; }

    public UUID getUUID() { return profile.id(); }
    public GameProfile getGameProfile() { return profile; }
}
