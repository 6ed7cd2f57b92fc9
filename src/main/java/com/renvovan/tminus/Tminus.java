/*
 * Connects the mod to the Fabric server lifecycle. It loads the configuration, registers commands,
 * drives ShutdownManager and RestartScheduler from the server tick, and ends the JVM with a
 * configured exit code once the server has stopped. A daemon thread watches the time of the last
 * tick; if ticks stall for over two seconds, it calls the same tick and schedule checks itself, so
 * countdowns keep running. Both managers are shared static instances.
 */
package com.renvovan.tminus;

import java.util.Optional;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tminus implements ModInitializer {
    public static final String MOD_ID = "tminus";
    public static final Logger LOGGER = LoggerFactory.getLogger("T-Minus");

    public static ModConfig getConfig() {
        return config;
    }

    public static ShutdownManager getShutdownManager() {
        return shutdownManager;
    }

    /**
     * Replaced whole on each loadModConfig call, so code holding an older reference keeps the
     * older values.
     */
    private static ModConfig config;
    private static final ShutdownManager shutdownManager = new ShutdownManager();
    private static final RestartScheduler autoRestartScheduler = new RestartScheduler();
    /**
     * Volatile because the server thread writes it and the fallback thread reads it. The fallback
     * also waits for the server to be set, so it cannot act before startup.
     */
    private static volatile long lastMainTickMillis = System.currentTimeMillis();

    @Override
    public void onInitialize() {
        LOGGER.info("[T-Minus]: 3...");

        loadModConfig();

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                TminusCommands.registerCommands(dispatcher));

        LOGGER.info("[T-Minus]: 2...");
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            lastMainTickMillis = System.currentTimeMillis();
            shutdownManager.tick();
            // Paces checkSchedules to once every 20 ticks, about once a second at the normal tick
            // rate.
            autoRestartScheduler.tickCounter++;
            if (autoRestartScheduler.tickCounter >= 20) {
                autoRestartScheduler.tickCounter = 0;
                autoRestartScheduler.checkSchedules();
            }
        });

        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // Refreshing the heartbeat keeps startup time from counting as a stall, and setting
            // the server lets tick and broadcast start working.
            lastMainTickMillis = System.currentTimeMillis();
            shutdownManager.server = server;
        });
        LOGGER.info("[T-Minus]: 1...");
        // With the server cleared, tick, broadcast and the fallback thread do nothing while the
        // server shuts down.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> shutdownManager.server = null);

        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            ModConfig cfg = Tminus.getConfig();
            if (cfg == null || !cfg.enabled) {
                return;
            }
            boolean isRestart = shutdownManager.isRestart();
            // isRestart still reports the last task that ran out, because expiry clears active but
            // not restart; a stop that was never scheduled, or whose countdown was cancelled,
            // uses false.
            int exitCode = isRestart ? cfg.restartExitCode : cfg.shutdownExitCode;

            // Pro běžné vypnutí se pokusíme ukončit rodičovský proces (útěk z automatické smyčky restartů).
            if (!isRestart) {
                LOGGER.info("T-Minus: Scheduled shutdown requested. Attempting to terminate parent process to break any automatic restart loop...");
                try {
                    Optional<ProcessHandle> parent = ProcessHandle.current().parent();
                    if (parent.isPresent()) {
                        long pid = parent.get().pid();
                        LOGGER.info("T-Minus: Found parent process with PID " + pid + ". Terminating...");
                        // If there is no parent, nothing is done; any exception is only logged,
                        // and the halt below still runs.
                        parent.get().destroy();
                    }
                } catch (Exception e) {
                    LOGGER.error("T-Minus: Failed to terminate parent process", e);
                }
            }

            LOGGER.info("T-Minus: Exiting JVM with exit code: " + exitCode);
            // halt ends the JVM at once without running shutdown hooks.
            Runtime.getRuntime().halt(exitCode);
        });

        LOGGER.info("[T-Minus]: Start!");

        // Spustíme záložní vlákno, které zajistí odpočítávání i při zamrzlém ticku hlavního serveru.
        Thread fallbackThread = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000L);
                    long timeSinceLastTick = System.currentTimeMillis() - lastMainTickMillis;
                    // A running server refreshes the heartbeat every tick, so only a stall longer
                    // than two seconds lets this thread step in; it then calls checkSchedules on
                    // every pass without using tickCounter.
                    if (timeSinceLastTick > 2000L) {
                        // Pokud hlavní tick nereaguje více než 2 sekundy,
                        // řídíme plánovač serveru sami.
                        if (shutdownManager.server != null) {
                            shutdownManager.tick();
                            autoRestartScheduler.checkSchedules();
                        }
                    }
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    LOGGER.error("Error in T-Minus background scheduler thread", e);
                }
            }
        });
        // As a daemon, this endless loop does not keep the JVM alive; it stops only when
        // interrupted.
        fallbackThread.setDaemon(true);
        fallbackThread.setName("T-Minus-Scheduler-Thread");
        fallbackThread.start();
    }

    public static void loadModConfig() {
        config = ModConfig.load();
    }
}
