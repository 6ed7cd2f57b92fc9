/*
 * Exercises the mod end to end through ServerTestBase. Commands go through the shared dispatcher
 * at a chosen permission level, and the recorded player's chat, action-bar and kick lines and the
 * console lines are compared as exact formatted text. Countdowns advance only when a test ticks
 * the server by hand. writeConfig also runs the reload command, so a reload line lands on the
 * console, which is why some tests clear it before comparing. The last tests launch a separate JVM
 * under sh to observe the real exit status and whether the parent shell receives a TERM.
 */
package com.renvovan.tminus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of ../shared/JOBS.md, in its order. */
class JobsTest extends ServerTestBase {
    /**
     * Taken when each test instance is built; ServerTestBase cancels any countdown on it after
     * each test, so no countdown carries over to the next test.
     */
    private final ShutdownManager manager = Tminus.getShutdownManager();

    @Test
    void loadRegistersCommandsListenersAndFallbackThread() {
        // The scheduler thread must be a daemon so it cannot keep the JVM alive after the server
        // ends.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("T-Minus-Scheduler-Thread") && thread.isDaemon()));
        // The dispatcher returns the command's own result: these tests treat 1 as done and 0 as
        // refused.
        assertEquals(1, run("tminus status"));
        manager.broadcast("hello");
        // The default textPrefix goes in front of the text; the default BOTH mode also sends an
        // action-bar copy, which this check does not look at.
        assertTrue(received("chat: §r[Server] §rhello"));
    }

    @Test
    void configFileKeysReplaceDefaultsAndBrokenFileGivesDefaults() throws IOException {
        writeConfig("""
                enabled = true
                opLevel = 2
                outputMode = "CHAT"
                textPrefix = "[T] "
                countdownSecondsTrigger = 30
                [announcements]
                seconds = [5, 1]
                minutes = [2]
                hours = [3]
                shutdownScheduleEnabled = true
                restartScheduleEnabled = true
                shutdownExitCode = 3
                restartExitCode = 4
                [[restartSchedule]]
                date = "2030-01-02"
                time = "05:30"
                timezone = "+2"
                repeatHours = 12
                [messages]
                countdownSeconds = "%time% left"
                """);
        ModConfig config = Tminus.getConfig();
        // The flags and exit codes sit under [announcements] in the file yet are expected as
        // top-level settings; comparing one list reports every mismatched value in a single
        // failure.
        assertEquals(List.of(2, "CHAT", "[T] ", 30, List.of(5, 1), List.of(2), List.of(3), true, true, 3, 4, "%time% left"),
                List.of(config.opLevel, config.outputMode, config.textPrefix, config.countdownSecondsTrigger,
                        config.announcements.secondsIntervals, config.announcements.minutesIntervals,
                        config.announcements.hoursIntervals, config.shutdownScheduleEnabled,
                        config.restartScheduleEnabled, config.shutdownExitCode, config.restartExitCode,
                        config.messages.countdownSeconds));
        ModConfig.ScheduleEntry entry = config.restartSchedule.get(0);
        assertEquals(List.of("2030-01-02", "05:30", "+2", 12), List.of(entry.date, entry.time, entry.timezone, entry.repeatHours));

        // A scalar where a list of schedule tables belongs is expected to make the whole file
        // unreadable, so even the valid opLevel 2 is dropped and the default 4 returns.
        writeConfig("opLevel = 2\nshutdownSchedule = [1]\n");
        assertEquals(4, Tminus.getConfig().opLevel);
    }

    @Test
    void stopStartsShutdownCountdownAndAnswersSender() {
        // The console source gets the confirmation, while the player gets the notice on both chat
        // and bar under the default BOTH mode.
        assertEquals(1, run("tminus stop 30 Planned update"));
        String message = "§r[Server] §r§cServer is shutting down in §630s§c for: §ePlanned update§r";
        assertEquals(List.of("chat: " + message, "bar: " + message), alice.received);
        assertEquals(List.of("§r[Server] §r§cInitiated shutdown in §630 seconds.§c Reason: §ePlanned update§r"), console);
        assertTrue(manager.isActive());
        assertFalse(manager.isRestart());
    }

    @Test
    void restartStartsRestartCountdownWithDefaultReason() {
        assertEquals(1, run("tminus restart 90"));
        // Players see 90 seconds as 1m 30s, while the console confirmation keeps raw seconds;
        // Restart is the reason when none is typed.
        assertTrue(received("chat: §r[Server] §r§eServer is restarting in §61m 30s§e for: §6Restart§r"));
        assertEquals(List.of("§r[Server] §r§eInitiated restart in §690 seconds.§e Reason: §6Restart§r"), console);
        assertTrue(manager.isRestart());
    }

    @Test
    void cancelStopsCountdownAndTellsPlayers() {
        run("tminus stop 30");
        assertEquals(1, run("tminus cancel"));
        assertTrue(received("chat: §r[Server] §r§aServer shutdown cancelled by administrator!§r"));
        assertFalse(manager.isActive());
        // With nothing running, a second cancel returns 0 and explains why on the console.
        assertEquals(0, run("tminus cancel"));
        assertEquals("§r[Server] §r§7There is no active shutdown or restart process.§r", console.get(console.size() - 1));
    }

    @Test
    void reloadReadsFileAgainAndConfirms() throws IOException {
        writeConfig("opLevel = 2\ntextPrefix = \"[T] \"\n");
        // The confirmation already carries the new textPrefix, so the file is read before the
        // message is built.
        assertEquals(List.of("[T] §aT-Minus configuration reloaded successfully!§r"), console);
        assertEquals(2, Tminus.getConfig().opLevel);
    }

    @Test
    void statusShowsSettingsRunningTaskAndUpcomingSchedule() throws IOException {
        // The flag under [announcements] still enables restarts; the unsigned timezone 2 is shown
        // as UTC+2 in the status.
        writeConfig("""
                [announcements]
                restartScheduleEnabled = true
                [[restartSchedule]]
                date = "2099-01-01"
                time = "06:00"
                timezone = "2"
                repeatHours = 6
                """);
        // Clearing after the restart command leaves only the status lines to compare.
        run("tminus restart 90 Update");
        console.clear();
        run("tminus status");
        // OP level 4, BOTH, exit codes 0 and 1 and the interval lists are defaults, since the file
        // did not set them.
        assertEquals(List.of("§6--=={ §eT-Minus Status§6 }==--§r",
                "§6Mod Status: §aEnabled§r",
                "§6Required OP Level: §e4§r",
                "§6Output Mode: §eBOTH§r",
                "§6Shutdown Exit Code: §e0",
                "§6Restart Exit Code: §e1",
                "§6Announcements: Sec: §e[10, 9, 8, 7, 6, 5, 4, 3, 2, 1]§6 | Min: §e[30, 15, 10, 5, 1]§6 | Hours: §e[10, 9, 8, 7, 6, 5, 4, 3, 2, 1]§r",
                "§6Scheduled Shutdowns: §cDisabled§r",
                "§6Scheduled Restarts: §aEnabled§r",
                "§6Active task: §eRestart§r",
                "§cTime remaining: §690 sec.§r",
                "§cReason: §eUpdate§r",
                "§6Upcoming Scheduled Shutdowns:§r",
                "§7  No upcoming scheduled tasks.§r",
                "§6Upcoming Scheduled Restarts:§r"), console.subList(0, 15));
        // Sixteen lines means exactly one upcoming restart; its countdown depends on the clock, so
        // that line is matched by pattern.
        assertEquals(16, console.size());
        assertTrue(console.get(15).matches("§6  - Date: §e2099-01-01§6, Time: §e06:00§6 \\(§eUTC\\+2\\)§6 -> triggering in "
                + "§e\\d+d \\d+h \\d+m \\d+s §6\\(Repeats every §e6h§6\\)§r§r"), console.get(15));
    }

    @Test
    void countdownAnnouncesSecondsThenKicksEveryoneAndStopsServer() throws InterruptedException {
        // Two seconds at 50 ms per tick is about 40 ticks; tickUntil returns once the overridden
        // method_3747 sets stopped, or after 5 seconds.
        run("tminus stop 2 Test");
        tickUntil(() -> stopped, 5);
        // With 1 second left, the 1 mark in the default seconds list [10..1] is announced on both
        // chat and bar.
        assertTrue(received("chat: §r[Server] §r§cTime remaining: §61 sec!§c Reason: §eTest§r"));
        assertTrue(received("bar: §r[Server] §r§cTime remaining: §61 sec!§c Reason: §eTest§r"));
        assertTrue(received("kick: §cServer is shutting down for maintenance.\n§cReason: §6Test§r"));
        assertTrue(stopped);
        // The list that ServerTestBase.startServer added the recorded player to must be empty
        // after the kick.
        assertTrue(server.method_3760().method_14571().isEmpty());
    }

    @Test
    void timetableWarnsAtMarksThenStartsCountdownWithScheduledReason() throws Exception {
        // The scheduled minute lies 60 to 120 seconds ahead: at 10:00:30 it is "10:02", 90 seconds
        // away.
        String time = LocalTime.now(ZoneOffset.UTC).plusMinutes(2).format(DateTimeFormatter.ofPattern("HH:mm"));
        // Marks 11 through 180 cover every whole second of that window above the trigger, so a
        // warning falls within the 2 seconds of ticking.
        String marks = IntStream.rangeClosed(11, 180).mapToObj(String::valueOf).collect(Collectors.joining(", "));
        String schedule = "shutdownScheduleEnabled = true\n[[shutdownSchedule]]\ndate = \"everyday\"\ntime = \"" + time + "\"\ntimezone = \"0\"\n";
        String reason = "Scheduled Shutdown (" + time + " UTC+0)§r";
        writeConfig("countdownSecondsTrigger = 10\n[announcements]\nseconds = [" + marks + "]\n" + schedule);
        tickUntil(() -> received(reason), 2);
        assertTrue(received(" sec!§c Reason: §e" + reason));
        // The trigger of 10 seconds is still far off, so the marks only warn and no countdown
        // starts.
        assertFalse(manager.isActive());

        // A trigger of 200 exceeds the at most 120 seconds left, so the schedule starts the
        // countdown on the next ticks.
        writeConfig("countdownSecondsTrigger = 200\n[announcements]\n" + schedule);
        tickUntil(manager::isActive, 2);
        // A scheduled countdown's reason names the time and the offset formatted as UTC+0.
        assertEquals(reason, manager.getReason());
        assertTrue(received("Server is shutting down in §6"));
    }

    @Test
    void exitCodeTellsStopFromRestartAndShutdownEndsParent(@TempDir Path dir) throws Exception {
        // Each run is a fresh JVM started in dir, so the exit status and the shell trap are
        // observed from outside the test JVM.
        String stop = startServer(dir, "tminus stop 2", "Alice");
        assertTrue(stop.contains("Alice was disconnected"), stop);
        // sh runs the trap only after the foreground java exits, so "parent ended" comes right
        // before exit=0; a stop is expected to signal the parent, and a restart is not.
        assertTrue(stop.contains("parent ended\nexit=0"), stop);
        String restart = startServer(dir, "tminus restart 2", "Alice");
        assertTrue(restart.contains("exit=1"), restart);
        assertFalse(restart.contains("parent ended"), restart);
        // Cancelling the restart and then typing stop is expected to end like a shutdown: exit 0
        // with the parent signalled.
        String cancelled = startServer(dir, "tminus restart 30\ntminus cancel\nstop", "Alice");
        assertTrue(cancelled.contains("parent ended\nexit=0"), cancelled);
    }

    @Test
    void fallbackThreadDrivesCountdownWhileTicksPause(@TempDir Path dir) throws Exception {
        // Here no player joins and the console line carries a leading slash; the restart must
        // still finish with exit status 1.
        String output = startServer(dir, "/tminus restart 2");
        assertTrue(output.contains("Executing server restart"), output);
        assertTrue(output.contains("exit=1"), output);
    }

    @Test
    void commandNeedsConfiguredOpLevel() throws IOException {
        // The default opLevel 4 makes the requirement fail for a level 3 source, so the dispatcher
        // finds no node and throws rather than returning 0.
        assertThrows(IllegalArgumentException.class, () -> run("tminus status", 3));
        writeConfig("opLevel = 3\n");
        assertEquals(1, run("tminus status", 3));
        // After the level is lowered to 3, level 2 still fails it.
        assertThrows(IllegalArgumentException.class, () -> run("tminus cancel", 2));
    }

    /**
     * Starts the stand-in server as a user does, in dir, under a shell that reports a TERM sent to
     * it and then the server's exit status; types the console lines and returns all it printed.
     */
    private static String startServer(Path dir, String line, String... players) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The test JVM's own classpath is passed on so the child loads the same classes.
        String start = java + " -cp '" + System.getProperty("java.class.path") + "' net.minecraft.server.Main " + String.join(" ", players);
        // The trap prints a marker if sh is sent TERM; $? after the java command is the server's
        // exit status.
        Process process = new ProcessBuilder("sh", "-c", "trap 'echo parent ended' TERM; " + start + "; echo exit=$?")
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Closing the stream after writing the lines gives the server end of input.
        try (OutputStream console = process.getOutputStream()) {
            console.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // The 30 second cap makes a hung child fail the test instead of blocking it; stderr is
        // merged into the output read after exit.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the server did not end");
        return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
