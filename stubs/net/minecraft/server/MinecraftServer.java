/*
 * Stand-in for the game's dedicated server, which is not rebuilt here: a server thread that runs
 * queued work and fires the Fabric tick and lifecycle events, and a player list.
 */
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_3324;

public class MinecraftServer {
    private final class_3324 playerManager = new class_3324();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread = Thread.currentThread();
    private volatile boolean running = true;

    /** getPlayerManager. */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** stop: the server thread ends after the current tick. */
    public void method_3747(boolean waitForShutdown) {
        running = false;
    }

    /** isOnThread: whether the caller is the server thread. */
    public boolean method_18854() {
        return Thread.currentThread() == thread;
    }

    /** Queues work for the server thread. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * One tick: the queued work, then END_SERVER_TICK. Like a dedicated server, it pauses ticking
     * while no player is online; queued work still runs.
     */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        if (!playerManager.method_14571().isEmpty()) {
            ServerTickEvents.END_SERVER_TICK.invoke(listener -> listener.accept(this));
        }
    }

    /** The server thread: started, 20 ticks a second until stopped, then stopping and stopped. */
    public void run() throws InterruptedException {
        thread = Thread.currentThread();
        ServerLifecycleEvents.SERVER_STARTED.invoke(listener -> listener.accept(this));
        while (running) {
            tick();
            Thread.sleep(50L);
        }
        ServerLifecycleEvents.SERVER_STOPPING.invoke(listener -> listener.accept(this));
        ServerLifecycleEvents.SERVER_STOPPED.invoke(listener -> listener.accept(this));
    }
}
