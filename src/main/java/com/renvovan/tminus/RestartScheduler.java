/*
 * Turns the configured shutdown and restart timetables into countdowns. checkSchedules runs about
 * once a second. For each entry it computes the seconds until the next occurrence in the entry's
 * UTC offset, then either sends an early warning at a configured hour, minute or second mark or,
 * once inside countdownSecondsTrigger, hands the event to ShutdownManager to count down and
 * execute. Two key sets record which events and warnings have fired, so repeated passes never act
 * twice.
 */
package com.renvovan.tminus;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

public class RestartScheduler {
    /**
     * Advanced and reset by the tick handler in Tminus; it only paces checkSchedules.
     */
    public int tickCounter = 0;
    /**
     * Keys are only ever added here, never removed.
     */
    private final Set<String> firedKeys = new HashSet<>();
    private final Set<String> firedWarnings = new HashSet<>();

    @SuppressWarnings("unused")
    private void onTick() {
        tickCounter++;
        // Každých 20 ticků = 1 sekunda
        if (tickCounter < 20) return;
        tickCounter = 0;
        checkSchedules();
    }

    public final synchronized void checkSchedules() {
        ModConfig config = Tminus.getConfig();
        if (!config.enabled) {
            return;
        }

        // Every entry in a pass is measured from this one instant.
        ZonedDateTime nowUtc = Instant.now().atZone(ZoneOffset.UTC);

        // Shutdown entries run first, so if both kinds fall due in the same pass, the shutdown
        // claims the manager and the restart is not started while that countdown is active.
        if (config.shutdownScheduleEnabled && config.shutdownSchedule != null) {
            for (ModConfig.ScheduleEntry entry : config.shutdownSchedule) {
                processEntry(entry, false, nowUtc);
            }
        }

        if (config.restartScheduleEnabled && config.restartSchedule != null) {
            for (ModConfig.ScheduleEntry entry : config.restartSchedule) {
                processEntry(entry, true, nowUtc);
            }
        }
    }

    /**
     * Zformátuje posun časové zóny na standardizovaný vizuální tvar (např. „+2“, „-5“, „+0“).
     */
    public static String formatOffset(String raw) {
        if (raw == null) return "";
        String trimmed = raw.trim();
        // Signed text is returned as written, and only positive unsigned numbers gain a '+': 3
        // gives +3, -0 gives +0, and non-numeric text comes back trimmed.
        if (trimmed.equals("0") || trimmed.equals("-0") || trimmed.equals("+0")) {
            return "+0";
        }
        if (trimmed.startsWith("+") || trimmed.startsWith("-")) {
            return trimmed;
        }
        try {
            int val = Integer.parseInt(trimmed);
            if (val > 0) {
                return "+" + val;
            }
            return trimmed;
        } catch (Exception e) {
            return trimmed;
        }
    }

    private void processEntry(ModConfig.ScheduleEntry entry, boolean isRestart, ZonedDateTime nowUtc) {
        try {
            ModConfig config = Tminus.getConfig();
            long secondsUntil = secondsUntil(entry, nowUtc);
            // -1 marks an entry that failed to parse or a passed one-off date, and 0 means the
            // moment is now; both are skipped.
            if (secondsUntil <= 0) return;

            String formattedOffset = formatOffset(entry.timezone);
            String reason = isRestart ? config.messages.scheduledRestartReason : config.messages.scheduledShutdownReason;
            reason = reason.replace("%time%", entry.time).replace("%timezone%", formattedOffset);

            // Unikátní klíč pro danou plánovanou událost
            ZonedDateTime target = nowUtc.plusSeconds(secondsUntil);
            // Ending the key with the target time in epoch minutes gives each occurrence of a
            // daily or repeating entry its own key, while repeated passes over one occurrence
            // share it.
            String eventKey = (isRestart ? "restart_" : "shutdown_") + entry.date + "_" + entry.time + "_" + (target.toInstant().getEpochSecond() / 60);

            ShutdownManager manager = Tminus.getShutdownManager();

            // If another countdown is active, the key is not recorded, so the event is retried on
            // later passes while it is still ahead.
            if (secondsUntil <= config.countdownSecondsTrigger) {
                if (!manager.isActive() && !firedKeys.contains(eventKey)) {
                    firedKeys.add(eventKey);
                    Tminus.LOGGER.info("T-Minus: Starting scheduled task " + eventKey + " in " + secondsUntil + " seconds.");
                    manager.schedule((int) secondsUntil, reason, isRestart);
                }
            } else {
                // Blížící se odpočet hodin, minut nebo vteřin
                if (secondsUntil % 3600 == 0) {
                    int h = (int) (secondsUntil / 3600);
                    if (config.announcements.hoursIntervals.contains(h)) {
                        String warnKey = eventKey + "_h" + h;
                        // Warning keys add the unit and count to the event key, such as _h2, so
                        // each mark is sent once.
                        if (!firedWarnings.contains(warnKey)) {
                            firedWarnings.add(warnKey);
                            manager.broadcast(config.messages.countdownHours.replace("%time%", String.valueOf(h)).replace("%reason%", reason));
                        }
                    }
                }

                if (secondsUntil % 60 == 0) {
                    int m = (int) (secondsUntil / 60);
                    if (config.announcements.minutesIntervals.contains(m)) {
                        String warnKey = eventKey + "_m" + m;
                        if (!firedWarnings.contains(warnKey)) {
                            firedWarnings.add(warnKey);
                            manager.broadcast(config.messages.countdownMinutes.replace("%time%", String.valueOf(m)).replace("%reason%", reason));
                        }
                    }
                }

                int s = (int) secondsUntil;
                if (config.announcements.secondsIntervals.contains(s)) {
                    String warnKey = eventKey + "_s" + s;
                    if (!firedWarnings.contains(warnKey)) {
                        firedWarnings.add(warnKey);
                        manager.broadcast(config.messages.countdownSeconds.replace("%time%", String.valueOf(s)).replace("%reason%", reason));
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    public static long secondsUntil(ModConfig.ScheduleEntry entry, ZonedDateTime nowUtc) {
        try {
            // The offset must be whole hours, such as +2 or -5, and the time must be H:mm;
            // anything else makes the method return -1.
            String tz = entry.timezone.trim();
            int offsetHours = tz.startsWith("+") ? Integer.parseInt(tz.substring(1)) : Integer.parseInt(tz);
            ZoneOffset configOffset = ZoneOffset.ofHours(offsetHours);
            ZonedDateTime nowWithOffset = nowUtc.withZoneSameInstant(configOffset);

            String[] parts = entry.time.trim().split(":");
            if (parts.length != 2) return -1;
            LocalTime targetTime = LocalTime.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));

            ZonedDateTime target;
            if (entry.repeatHours > 0) {
                LocalDate anchorDate;
                if ("everyday".equalsIgnoreCase(entry.date.trim())) {
                    // For a repeating everyday entry, the anchor is yesterday at the given time,
                    // so it always lies in the past.
                    anchorDate = nowWithOffset.toLocalDate().minusDays(1);
                } else {
                    anchorDate = LocalDate.parse(entry.date.trim());
                }
                ZonedDateTime anchor = ZonedDateTime.of(anchorDate, targetTime, configOffset).withSecond(0).withNano(0);
                if (anchor.isBefore(nowWithOffset)) {
                    // Elapsed whole hours pick the slot. With anchor 06:00, repeatHours 6 and now
                    // 13:30, the gap is 7 h, so n is 1 and the target is 06:00 + 12 h = 18:00. The
                    // loop moves on only if that slot is not after now.
                    long diffHours = Duration.between(anchor, nowWithOffset).toHours();
                    long n = diffHours / entry.repeatHours;
                    target = anchor.plusHours((n + 1) * entry.repeatHours);
                    while (!target.isAfter(nowWithOffset)) {
                        n++;
                        target = anchor.plusHours((n + 1) * entry.repeatHours);
                    }
                } else {
                    // A future anchor is used as it stands, so a dated repeating entry first fires
                    // at its start.
                    target = anchor;
                }
            } else if ("everyday".equalsIgnoreCase(entry.date.trim())) {
                // Today's time in the offset is used, moving to tomorrow once that minute has
                // passed.
                target = nowWithOffset.with(targetTime).withSecond(0).withNano(0);
                if (target.isBefore(nowWithOffset)) {
                    target = target.plusDays(1);
                }
            } else {
                target = ZonedDateTime.of(LocalDate.parse(entry.date.trim()), targetTime, configOffset).withSecond(0).withNano(0);
                if (target.isBefore(nowWithOffset)) return -1;
            }
            // toSeconds truncates, so 59.9 s ahead reads as 59.
            return Duration.between(nowWithOffset, target).toSeconds();
        } catch (Exception ignored) {
            return -1;
        }
    }

    @SuppressWarnings("unused")
    private static int computeWarningThreshold(ModConfig config) {
        int max = 300;
        if (config.announcements == null) return max;
        if (config.announcements.secondsIntervals != null) {
            for (int v : config.announcements.secondsIntervals) if (v > max) max = v;
        }
        if (config.announcements.minutesIntervals != null) {
            for (int v : config.announcements.minutesIntervals) if (v * 60 > max) max = v * 60;
        }
        if (config.announcements.hoursIntervals != null) {
            for (int v : config.announcements.hoursIntervals) if (v * 3600 > max) max = v * 3600;
        }
        return max;
    }
}
