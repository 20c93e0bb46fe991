/* Stand-in for Minecraft's LocalPlayer: prints what the game would show the player. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(GameProfile profile) { super(profile); }

    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[pasek akcji] " : "[czat] ") + message.getString());
    }
}
