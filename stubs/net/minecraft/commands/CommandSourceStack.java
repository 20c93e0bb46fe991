/* Stand-in for Minecraft's CommandSourceStack: who typed a command. */
package net.minecraft.commands;

import net.minecraft.world.entity.player.Player;

public class CommandSourceStack {
    private final Player entity;

    public CommandSourceStack(Player entity) { this.entity = entity; }

    public Player getEntity() { return entity; }
}
