/*
 * Holds a single countdown to a server restart or shutdown and carries it out. schedule arms the
 * deadline and announces it, and cancel disarms it. tick runs on every server tick, or from the
 * fallback thread when ticks stall; it announces the remaining time at configured marks and, once
 * the deadline passes, disconnects everyone and stops the server. State is guarded by the object's
 * monitor, and work that touches the server is queued with server.execute when the caller is not
 * on the server's own thread.
 */
package com.renvovan.tminus;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

public class ShutdownManager {

    /**
     * Set and cleared directly by Tminus on server start and stopping; while it is null, tick and
     * broadcast do nothing.
     */
    public MinecraftServer server;

    // --- Shutdown state ---
    private boolean active = false;
    private boolean restart = false;
    private long deadlineMillis = 0;
    private String reason = "";
    /**
     * Last whole-second count seen by tick, so each second is handled once even though tick runs
     * many times per second; -1 means none yet.
     */
    private int lastSecondsLeft = -1;

    private void setServer(MinecraftServer server) {
        this.server = server;
    }

    private MinecraftServer getServer() {
        return server;
    }

    public final synchronized boolean isActive() {
        return active;
    }

    public final synchronized boolean isRestart() {
        return restart;
    }

    public final synchronized int getSecondsRemaining() {
        if (!active) {
            return 0;
        }
        long diff = deadlineMillis - System.currentTimeMillis();
        // Rounds up, so 1.2 s left reads as 2, and a passed deadline reads as 0.
        return Math.max(0, (int) Math.ceil(diff / 1000.0));
    }

    public final synchronized String getReason() {
        return reason;
    }

    public final synchronized void schedule(int seconds, String reason, boolean isRestart) {
        ModConfig config = Tminus.getConfig();
        if (!config.enabled) {
            return;
        }

        // A call while a countdown is active replaces it with the new deadline, reason and mode.
        // The long factor 1000L keeps seconds * 1000 from overflowing int, for example with
        // 3,000,000 seconds.
        this.deadlineMillis = System.currentTimeMillis() + seconds * 1000L;
        this.reason = reason;
        this.restart = isRestart;
        this.active = true;
        // Seeding with the full count stops the first tick from announcing that same second again
        // right after the scheduled message.
        this.lastSecondsLeft = seconds;

        Tminus.LOGGER.info("T-Minus: " + (isRestart ? "Restart" : "Shutdown") + " scheduled in " + seconds + " seconds. Reason: " + reason);

        String template = isRestart ? config.messages.restartInitiated : config.messages.shutdownInitiated;
        // formatDuration renders the time, so 90 becomes 1m 30s.
        broadcast(template.replace("%time%", formatDuration(seconds)).replace("%reason%", reason));
    }

    public final synchronized void cancel() {
        // With no active countdown there is nothing to cancel and no message is sent.
        if (!active) {
            return;
        }

        ModConfig config = Tminus.getConfig();
        String template = restart ? config.messages.restartCancelled : config.messages.shutdownCancelled;

        Tminus.LOGGER.info("T-Minus: Active task cancelled by administrator.");
        active = false;
        restart = false;
        deadlineMillis = 0;
        lastSecondsLeft = -1;

        broadcast(template);
    }

    // Interní metoda, kterou volá server tick nebo záložní vlákno.
    public final synchronized void tick() {
        ModConfig config = Tminus.getConfig();
        if (!config.enabled) {
            if (active) {
                // Turning the mod off in the config cancels a running countdown on the next tick
                // and broadcasts the cancel message.
                cancel();
            }
            return;
        }

        if (!active || server == null) {
            return;
        }

        long nowMillis = System.currentTimeMillis();
        long diffMillis = deadlineMillis - nowMillis;

        if (diffMillis > 0) {
            // Only a change in the rounded-up count, such as 61 to 60, reaches announceRemaining.
            int secondsLeft = (int) Math.ceil(diffMillis / 1000.0);
            if (secondsLeft != lastSecondsLeft) {
                lastSecondsLeft = secondsLeft;
                announceRemaining(secondsLeft);
            }
        } else {
            // Clearing active before the stop work is queued keeps later ticks from queuing it a
            // second time.
            active = false;

            if (server != null) {
                Runnable runnable = () -> {
                    if (server == null) {
                        return;
                    }

                    Tminus.LOGGER.info("T-Minus: Executing server " + (restart ? "restart" : "shutdown") + "...");
                    ModConfig currentConfig = Tminus.getConfig();

                    String disconnectTemplate = restart ? currentConfig.messages.restartKickMessage : currentConfig.messages.shutdownKickMessage;
                    class_5250 disconnectMsg = class_2561.method_43470(disconnectTemplate.replace("%reason%", reason));

                    if (server.method_3760() != null) {
                        // Iterates over a copy so the disconnects cannot disturb the loop. A
                        // failure for one entry is logged, and the rest are still processed.
                        for (class_3222 player : List.copyOf(server.method_3760().method_14571())) {
                            try {
                                player.field_13987.method_52396(disconnectMsg);
                            } catch (Exception e) {
                                Tminus.LOGGER.error("Failed to disconnect player " + player.method_5477().getString(), e);
                            }
                        }
                    }
                    server.method_3747(false);
                };

                // Check if we are on the main thread access level through the server instance
                if (server.method_18854()) {
                    runnable.run();
                } else {
                    server.execute(runnable);
                }
            }
        }
    }

    private void announceRemaining(int seconds) {
        if (seconds <= 0) {
            return;
        }

        ModConfig config = Tminus.getConfig();

        // Check hours intervals
        if (seconds % 3600 == 0) {
            int hours = seconds / 3600;
            if (config.announcements.hoursIntervals.contains(hours)) {
                broadcast(config.messages.countdownHours.replace("%time%", String.valueOf(hours)).replace("%reason%", reason));
                return;
            }
        }

        // Check minutes intervals
        if (seconds % 60 == 0) {
            int minutes = seconds / 60;
            if (config.announcements.minutesIntervals.contains(minutes)) {
                broadcast(config.messages.countdownMinutes.replace("%time%", String.valueOf(minutes)).replace("%reason%", reason));
                return;
            }
        }

        // Check seconds intervals
        if (config.announcements.secondsIntervals.contains(seconds)) {
            broadcast(config.messages.countdownSeconds.replace("%time%", String.valueOf(seconds)).replace("%reason%", reason));
        }
    }

    /**
     * The config is captured at call time, so a queued message uses that config's prefix and
     * outputMode even if the config is reloaded before the message runs.
     */
    public final void broadcast(String text) {
        if (server == null) return;
        ModConfig config = Tminus.getConfig();

        class_5250 msg = class_2561.method_43470(config.textPrefix + text);

        Runnable runnable = () -> {
            if (server == null || server.method_3760() == null) return;
            String mode = config.outputMode.toUpperCase();

            for (class_3222 player : server.method_3760().method_14571()) {
                // outputMode is compared in upper case, so chat works too; any value other than
                // CHAT or ACTIONBAR calls both send methods.
                switch (mode) {
                    case "CHAT":
                        player.method_64398(msg);
                        break;
                    case "ACTIONBAR":
                        player.method_43502(msg, true);
                        break;
                    case "BOTH":
                    default:
                        player.method_64398(msg);
                        player.method_43502(msg, true);
                        break;
                }
            }
        };

        if (server.method_18854()) {
            runnable.run();
        } else {
            server.execute(runnable);
        }
    }

    private void execute() {
        this.active = false;
        if (server == null) return;

        Runnable runnable = () -> {
            if (server == null) return;

            Tminus.LOGGER.info("T-Minus: Executing server " + (restart ? "restart" : "shutdown") + "...");
            ModConfig config = Tminus.getConfig();

            String disconnectTemplate = restart ? config.messages.restartKickMessage : config.messages.shutdownKickMessage;
            class_5250 disconnectMsg = class_2561.method_43470(disconnectTemplate.replace("%reason%", reason));

            if (server.method_3760() != null) {
                for (class_3222 player : List.copyOf(server.method_3760().method_14571())) {
                    try {
                        player.field_13987.method_52396(disconnectMsg);
                    } catch (Exception e) {
                        Tminus.LOGGER.error("Failed to disconnect player " + player.method_5477().getString(), e);
                    }
                }
            }
            server.method_3747(false);
        };

        if (server.method_18854()) {
            runnable.run();
        } else {
            server.execute(runnable);
        }
    }

    /**
     * Minutes are never folded into hours, so 3725 gives 62m 5s and 120 gives 2m.
     */
    private static String formatDuration(int seconds) {
        if (seconds < 60) {
            return seconds + "s";
        }

        int minutes = seconds / 60;
        int remainder = seconds % 60;

        if (remainder == 0) {
            return minutes + "m";
        }
        return minutes + "m " + remainder + "s";
    }
}
