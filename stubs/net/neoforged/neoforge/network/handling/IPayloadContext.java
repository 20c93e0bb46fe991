/* Stand-in for NeoForge's IPayloadContext: who sent a payload, and the side's main thread. */
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Runs the work on the receiving side's tick. */
    void enqueueWork(Runnable work);

    /** The server's player on the server, the local player on the client. */
    Player player();
}
