/*
 * Stand-in for Minecraft's BlockableEventLoop, the base of the client and the server: work handed
 * to a side from any thread runs on that side's next tick. It also keeps the side's payload channels.
 */
package net.minecraft.util.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public abstract class BlockableEventLoop {
    public final Map<ResourceLocation, PayloadRegistrar.Channel> payloads = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued work, including work that it queues itself. */
    protected void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
