/* Stand-in for Minecraft's PlayerList: the players online, by UUID. */
package net.minecraft.server.players;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new HashMap<>();

    public ServerPlayer getPlayer(UUID id) { return players.get(id); }
    public void add(ServerPlayer player) { players.put(player.getUUID(), player); }
    /**
     * Only unmaps the player, unlike Minecraft's, which also saves its data and tells other
     * clients.
     */
    public void remove(ServerPlayer player) { players.remove(player.getUUID(), player); }
}
