/*
 * Registers the /tminus command tree with Brigadier and turns each subcommand into calls on the
 * ShutdownManager and ModConfig that Tminus holds. The stop and restart handlers follow one path:
 * read the config, refuse if the mod is disabled, parse the seconds word into a positive int,
 * refuse if a countdown is already active, then schedule with a restart flag and report a
 * templated message. The cancel, reload and status handlers read or change that same shared state.
 * The status handler also asks RestartScheduler how far each configured schedule entry is from a
 * single UTC instant. Every handler returns 1 on success and 0 when it stops early.
 */
package com.renvovan.tminus;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/**
 * Holds only static members. registerCommands must be called with the dispatcher before any
 * subcommand can run. The handlers fetch the config and the manager from Tminus on each call, so
 * they always use whatever Tminus holds at that moment.
 */
public final class TminusCommands {
    
    // Register command callback
    public static void registerCommands(CommandDispatcher<class_2168> dispatcher) {
        // Register root command 'tminus'
        dispatcher.register(class_2170.method_9247("tminus")
            .requires(source -> {
                // Check OP level from config
                ModConfig config = Tminus.getConfig();
                // The permission check can run before any config is loaded, so it falls back to
                // level 4 instead of reading from null. Because getConfig is called on every
                // check, the level follows whatever config Tminus holds at that time.
                if (config == null) {
                    return source.method_9259(4); // Default to op level 4 if config not loaded yet
                }
                return source.method_9259(config.opLevel);
            })
            .then(class_2170.method_9247("stop")
                .executes(context -> {
                    // No parameter: show usage message
                    ModConfig config = Tminus.getConfig();
                    // Reached when /tminus stop is typed with nothing after it. Nothing is
                    // scheduled, and returning 0 marks the command as not carried out.
                    context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorMissingSecondsStop));
                    return 0;
                })
                .then(class_2170.method_9244("seconds", StringArgumentType.word())
                    .executes(TminusCommands::scheduleShutdown)
                    .then(class_2170.method_9244("reason", StringArgumentType.greedyString())
                        .executes(TminusCommands::scheduleShutdownWithReason))))
            .then(class_2170.method_9247("restart")
                .executes(context -> {
                    // No parameter: show usage message
                    ModConfig config = Tminus.getConfig();
                    // Restart counterpart of the stop usage message, with its own missing-seconds
                    // text.
                    context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorMissingSecondsRestart));
                    return 0;
                })
                .then(class_2170.method_9244("seconds", StringArgumentType.word())
                    .executes(TminusCommands::scheduleRestart)
                    .then(class_2170.method_9244("reason", StringArgumentType.greedyString())
                        .executes(TminusCommands::scheduleRestartWithReason))))
            .then(class_2170.method_9247("cancel")
                .executes(TminusCommands::cancelShutdown))
            .then(class_2170.method_9247("reload")
                .executes(TminusCommands::reloadConfig))
            .then(class_2170.method_9247("status")
                .executes(TminusCommands::showStatus)));
    }
    
    // /tminus stop <seconds> command
    private static int scheduleShutdown(CommandContext<class_2168> context) {
        // Unlike the permission check, this handler reads config with no null fallback, so it
        // relies on the config being loaded by the time the command can run.
        ModConfig config = Tminus.getConfig();
        
        // Check if mod is disabled
        if (!config.enabled) {
            // A disabled mod rejects the command before any argument is read, so even malformed
            // input reports only the disabled message.
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.modDisabledError));
            return 0;
        }
        
        String input = null;
        int seconds = 0;
        
        // Get input
        try {
            // The seconds argument is read as a plain word rather than an integer argument, so
            // text like abc reaches this handler and gets the configured error below instead of a
            // parser error. The catch covers a context that has no seconds argument at all.
            input = StringArgumentType.getString(context, "seconds");
        } catch (IllegalArgumentException e) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorMissingSecondsStop));
            return 0;
        }
        
        // Parse seconds
        try {
            // Three outcomes are possible here. An input of 30 schedules. Inputs of 0 or -5 parse
            // but fail the positive check and get errorNegativeNumber. Inputs of abc or 3000000000
            // (above the int range) throw and get errorInvalidNumber. In both error cases, %input%
            // is replaced by the raw text that was typed.
            seconds = Integer.parseInt(input);
            if (seconds <= 0) {
                context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorNegativeNumber.replace("%input%", input)));
                return 0;
            }
        } catch (NumberFormatException e) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorInvalidNumber.replace("%input%", input)));
            return 0;
        }
        
        // Call ShutdownManager to schedule shutdown
        String reason = config.messages.defaultShutdownReason;
        // The active check comes after parsing, so a bad number is reported even while a countdown
        // runs. These handlers never schedule a second countdown on top of an active one.
        ShutdownManager shutdownManager = Tminus.getShutdownManager();
        if (shutdownManager.isActive()) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.alreadyRunning));
            return 0;
        }
        // The false flag marks a plain shutdown. The restart handlers pass true, and status later
        // reads that flag back through isRestart.
        shutdownManager.schedule(seconds, reason, false);
        
        // Broadcast message
        String message = config.messages.shutdownInitiatedCommand
            .replace("%time%", String.valueOf(seconds))
            .replace("%reason%", reason);
        // The lambda captures the prebuilt message string. %time% is replaced before %reason%, so
        // a reason that contains the text %time% stays literal in the output.
        context.getSource().method_9226(() -> class_2561.method_43470(config.textPrefix + message), true);
        return 1;
    }
    
    // /tminus stop <seconds> <reason> command
    private static int scheduleShutdownWithReason(CommandContext<class_2168> context) {
        // Same steps as scheduleShutdown, except the reason comes from the greedy reason argument,
        // which takes the rest of the line including spaces. For example, /tminus stop 60 server
        // update gives the reason "server update".
        ModConfig config = Tminus.getConfig();
        
        // Check if mod is disabled
        if (!config.enabled) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.modDisabledError));
            return 0;
        }
        
        String input = null;
        int seconds = 0;
        
        // Get input
        try {
            input = StringArgumentType.getString(context, "seconds");
        } catch (IllegalArgumentException e) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorMissingSecondsStop));
            return 0;
        }
        
        // Parse seconds
        try {
            seconds = Integer.parseInt(input);
            if (seconds <= 0) {
                context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorNegativeNumber.replace("%input%", input)));
                return 0;
            }
        } catch (NumberFormatException e) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorInvalidNumber.replace("%input%", input)));
            return 0;
        }
        
        // Get reason and schedule shutdown
        String reason = StringArgumentType.getString(context, "reason");
        // The typed reason is passed to schedule and into the message as it is, with no default
        // substituted. It is read before the active check, so it is fetched even when the command
        // is then refused.
        ShutdownManager shutdownManager = Tminus.getShutdownManager();
        if (shutdownManager.isActive()) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.alreadyRunning));
            return 0;
        }
        shutdownManager.schedule(seconds, reason, false);
        String message = config.messages.shutdownInitiatedCommand
            .replace("%time%", String.valueOf(seconds))
            .replace("%reason%", reason);
        context.getSource().method_9226(() -> class_2561.method_43470(config.textPrefix + message), true);
        return 1;
    }
    
    // /tminus restart <seconds> command
    private static int scheduleRestart(CommandContext<class_2168> context) {
        // Mirrors scheduleShutdown but uses the restart messages and defaultRestartReason, and
        // passes true to schedule. The two paths differ only in wording and that flag.
        ModConfig config = Tminus.getConfig();
        
        // Check if mod is disabled
        if (!config.enabled) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.modDisabledError));
            return 0;
        }
        
        String input = null;
        int seconds = 0;
        
        // Get input
        try {
            input = StringArgumentType.getString(context, "seconds");
        } catch (IllegalArgumentException e) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorMissingSecondsRestart));
            return 0;
        }
        
        // Parse seconds
        try {
            seconds = Integer.parseInt(input);
            if (seconds <= 0) {
                context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorNegativeNumber.replace("%input%", input)));
                return 0;
            }
        } catch (NumberFormatException e) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorInvalidNumber.replace("%input%", input)));
            return 0;
        }
        
        // Call ShutdownManager to schedule restart
        String reason = config.messages.defaultRestartReason;
        ShutdownManager shutdownManager = Tminus.getShutdownManager();
        if (shutdownManager.isActive()) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.alreadyRunning));
            return 0;
        }
        // The true flag is what makes showStatus report restartActive instead of shutdownActive
        // while this countdown runs.
        shutdownManager.schedule(seconds, reason, true);
        
        // Broadcast message
        String message = config.messages.restartInitiatedCommand
            .replace("%time%", String.valueOf(seconds))
            .replace("%reason%", reason);
        context.getSource().method_9226(() -> class_2561.method_43470(config.textPrefix + message), true);
        return 1;
    }
    
    // /tminus restart <seconds> <reason> command
    private static int scheduleRestartWithReason(CommandContext<class_2168> context) {
        // Restart counterpart of scheduleShutdownWithReason. A missing seconds argument reports
        // the restart usage text rather than the stop one.
        ModConfig config = Tminus.getConfig();
        
        // Check if mod is disabled
        if (!config.enabled) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.modDisabledError));
            return 0;
        }
        
        String input = null;
        int seconds = 0;
        
        // Get input
        try {
            input = StringArgumentType.getString(context, "seconds");
        } catch (IllegalArgumentException e) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorMissingSecondsRestart));
            return 0;
        }
        
        // Parse seconds
        try {
            seconds = Integer.parseInt(input);
            if (seconds <= 0) {
                context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorNegativeNumber.replace("%input%", input)));
                return 0;
            }
        } catch (NumberFormatException e) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.errorInvalidNumber.replace("%input%", input)));
            return 0;
        }
        
        // Get reason and schedule restart
        String reason = StringArgumentType.getString(context, "reason");
        ShutdownManager shutdownManager = Tminus.getShutdownManager();
        if (shutdownManager.isActive()) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.alreadyRunning));
            return 0;
        }
        shutdownManager.schedule(seconds, reason, true);
        String message = config.messages.restartInitiatedCommand
            .replace("%time%", String.valueOf(seconds))
            .replace("%reason%", reason);
        context.getSource().method_9226(() -> class_2561.method_43470(config.textPrefix + message), true);
        return 1;
    }
    
    // /tminus cancel command
    private static int cancelShutdown(CommandContext<class_2168> context) {
        ModConfig config = Tminus.getConfig();
        
        // Check if mod is disabled
        if (!config.enabled) {
            context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.modDisabledError));
            return 0;
        }
        
        // Check if active
        ShutdownManager shutdownManager = Tminus.getShutdownManager();
        // Cancelling happens only while a countdown is active, and this handler sends no message
        // of its own on success. When nothing is active, it reports noActiveTask and returns 0.
        if (shutdownManager.isActive()) {
            shutdownManager.cancel();
            return 1;
        }
        context.getSource().method_9213(class_2561.method_43470(config.textPrefix + config.messages.noActiveTask));
        return 0;
    }
    
    // /tminus reload command
    private static int reloadConfig(CommandContext<class_2168> context) {
        // Reload runs without the enabled check, so it works while the mod is disabled. The config
        // is fetched again after loading, so the confirmation uses the new prefix and message
        // text.
        Tminus.loadModConfig();
        ModConfig config = Tminus.getConfig();
        context.getSource().method_9226(() -> class_2561.method_43470(config.textPrefix + config.messages.configReloaded), true);
        return 1;
    }
    
    // /tminus status command
    private static int showStatus(CommandContext<class_2168> context) {
        // Status also skips the enabled check and sends one line per call. Unlike the other
        // handlers, none of its lines carry textPrefix.
        ShutdownManager shutdownManager = Tminus.getShutdownManager();
        ModConfig config = Tminus.getConfig();
        
        // Show config information
        context.getSource().method_9226(() -> class_2561.method_43470(config.messages.statusHeader), false);
        context.getSource().method_9226(() -> class_2561.method_43470(config.enabled ? config.messages.statusEnabled : config.messages.statusDisabled), false);
        context.getSource().method_9226(() -> class_2561.method_43470(config.messages.statusOpLevel.replace("%level%", String.valueOf(config.opLevel))), false);
        context.getSource().method_9226(() -> class_2561.method_43470(config.messages.statusOutputMode.replace("%mode%", config.outputMode)), false);
        // These two labels are fixed text rather than config messages, so only the exit code
        // values follow the loaded config.
        context.getSource().method_9226(() -> class_2561.method_43470("§6Shutdown Exit Code: §e" + config.shutdownExitCode), false);
        context.getSource().method_9226(() -> class_2561.method_43470("§6Restart Exit Code: §e" + config.restartExitCode), false);
        context.getSource().method_9226(() -> class_2561.method_43470(
            config.messages.statusCountdownTrigger.replace("%seconds%", config.announcements.secondsIntervals.toString())
                .replace("%minutes%", config.announcements.minutesIntervals.toString())
                .replace("%hours%", config.announcements.hoursIntervals.toString())), false);
        context.getSource().method_9226(() -> class_2561.method_43470(config.shutdownScheduleEnabled ? config.messages.statusShutdownScheduleEnabled : config.messages.statusShutdownScheduleDisabled), false);
        context.getSource().method_9226(() -> class_2561.method_43470(config.restartScheduleEnabled ? config.messages.statusRestartScheduleEnabled : config.messages.statusRestartScheduleDisabled), false);
        
        // Show countdown status
        if (shutdownManager.isActive()) {
            // The state text is chosen once into a local, so the lambda captures a fixed string.
            String state = shutdownManager.isRestart() ? config.messages.restartActive : config.messages.shutdownActive;
            context.getSource().method_9226(() -> class_2561.method_43470(state), false);
            context.getSource().method_9226(() -> class_2561.method_43470(config.messages.timeRemaining.replace("%time%", String.valueOf(shutdownManager.getSecondsRemaining()))), false);
            context.getSource().method_9226(() -> class_2561.method_43470(config.messages.currentReason.replace("%reason%", shutdownManager.getReason())), false);
        } else {
            context.getSource().method_9226(() -> class_2561.method_43470(config.messages.waitingForTask), false);
        }
        
        // Show schedule information
        context.getSource().method_9226(() -> class_2561.method_43470(config.messages.upcomingShutdowns), false);
        
        // One UTC instant is taken and shared by both schedule lists, so every remaining time
        // shown is measured from the same moment.
        ZonedDateTime time = Instant.now().atZone(ZoneOffset.UTC);
        boolean shutdownScheduleFound = false;
        
        // Check shutdown schedule
        if (config.shutdownScheduleEnabled && config.shutdownSchedule != null && !config.shutdownSchedule.isEmpty()) {
            for (ModConfig.ScheduleEntry entry : config.shutdownSchedule) {
                long seconds = RestartScheduler.secondsUntil(entry, time);
                // Entries whose secondsUntil is zero or less are skipped. The found flag becomes
                // true only when some entry gives a positive number of seconds.
                if (seconds > 0) {
                    shutdownScheduleFound = true;
                    String remaining = formatDuration(seconds);
                    // The repeat suffix is added only for a positive repeatHours. For example,
                    // 172800 seconds with repeatHours 24 gives "2d 0h 0m 0s" followed by
                    // repeatsEveryFormat with %hours% set to 24.
                    if (entry.repeatHours > 0) {
                        remaining += config.messages.repeatsEveryFormat.replace("%hours%", String.valueOf(entry.repeatHours));
                    }
                    String timezone = RestartScheduler.formatOffset(entry.timezone);
                    String message = config.messages.scheduledTaskFormat
                        .replace("%date%", entry.date)
                        .replace("%time%", entry.time)
                        .replace("%timezone%", timezone)
                        .replace("%remaining%", remaining);
                    // The message is built into its own loop-local variable so the lambda captures
                    // an effectively final value for each entry.
                    context.getSource().method_9226(() -> class_2561.method_43470(message), false);
                }
            }
        }
        
        // This also prints when the shutdown schedule is disabled or null, so those cases look the
        // same as a schedule with no future entries.
        if (!shutdownScheduleFound) {
            context.getSource().method_9226(() -> class_2561.method_43470(config.messages.noUpcomingTasks), false);
        }
        
        // Show restart schedule
        context.getSource().method_9226(() -> class_2561.method_43470(config.messages.upcomingRestarts), false);
        boolean restartScheduleFound = false;
        
        // Check restart schedule
        if (config.restartScheduleEnabled && config.restartSchedule != null && !config.restartSchedule.isEmpty()) {
            for (ModConfig.ScheduleEntry entry : config.restartSchedule) {
                long seconds = RestartScheduler.secondsUntil(entry, time);
                if (seconds > 0) {
                    restartScheduleFound = true;
                    String remaining = formatDuration(seconds);
                    if (entry.repeatHours > 0) {
                        remaining += config.messages.repeatsEveryFormat.replace("%hours%", String.valueOf(entry.repeatHours));
                    }
                    String timezone = RestartScheduler.formatOffset(entry.timezone);
                    String message = config.messages.scheduledTaskFormat
                        .replace("%date%", entry.date)
                        .replace("%time%", entry.time)
                        .replace("%timezone%", timezone)
                        .replace("%remaining%", remaining);
                    context.getSource().method_9226(() -> class_2561.method_43470(message), false);
                }
            }
        }
        
        if (!restartScheduleFound) {
            context.getSource().method_9226(() -> class_2561.method_43470(config.messages.noUpcomingTasks), false);
        }
        return 1;
    }
    
    // Format seconds into duration string
    private static String formatDuration(long seconds) {
        // Negative input returns Unknown. showStatus passes only positive values, so this branch
        // is not reached from there.
        if (seconds < 0) {
            return "Unknown";
        }
        // Each unit is taken from the remainder of the next larger one, and seconds % 3600 gives
        // the minutes part directly because a day is a whole number of hours. For 90061: 1 day,
        // 3661 left gives 1 hour, 61 left gives 1 minute, then 1 second, so "1d 1h 1m 1s".
        long days = seconds / 86400;
        long hours = (seconds % 86400) / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append("d ");
        }
        // Once a larger unit is shown, every smaller one is shown too, even when it is zero. For
        // example, 3605 gives "1h 0m 5s", while 45 gives only "45s".
        if (hours > 0 || days > 0) {
            sb.append(hours).append("h ");
        }
        if (minutes > 0 || hours > 0 || days > 0) {
            sb.append(minutes).append("m ");
        }
        // Seconds are always appended, so an input of 0 gives "0s" rather than an empty string.
        sb.append(secs).append("s");
        return sb.toString();
    }
}
