/*
 * Tests ModConfig.load against a real config/tminus.toml, deleting it before each test so each
 * load starts from no file or from the text a test writes. Covers writing and rereading the
 * default file, the two places flags and exit codes may sit, the handling of bad values, and the
 * fallbacks a schedule entry takes.
 */
package com.renvovan.tminus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ModConfigTest {
    /**
     * A relative path, resolved against the JVM working directory, the same file ServerTestBase
     * uses.
     */
    private static final Path CONFIG = Path.of("config", "tminus.toml");

    @BeforeEach
    void removeConfig() throws IOException {
        // The folder must exist before the first write; createDirectories does nothing once it
        // does.
        Files.createDirectories(CONFIG.getParent());
        Files.deleteIfExists(CONFIG);
    }

    private static ModConfig load(String text) throws IOException {
        Files.writeString(CONFIG, text);
        return ModConfig.load();
    }

    private static List<Object> entry(ModConfig.ScheduleEntry entry) {
        return List.of(entry.date, entry.time, entry.timezone, entry.repeatHours);
    }

    @Test
    void firstLoadWritesDefaultFileWhichReadsBackAsDefaultsWithSampleSchedule() {
        // The first load writes the file but returns an empty shutdown schedule, while reading the
        // file back gives sample entries, so the samples exist only in the written text.
        ModConfig first = ModConfig.load();
        assertTrue(Files.exists(CONFIG));
        assertTrue(first.shutdownSchedule.isEmpty());

        ModConfig second = ModConfig.load();
        // The kick message is compared with the first load's value rather than a literal, so only
        // the round trip is checked.
        assertEquals(List.of(true, 4, "BOTH", "§r[Server] §r", false, false, 0, 1, first.messages.shutdownKickMessage),
                List.of(second.enabled, second.opLevel, second.outputMode, second.textPrefix, second.shutdownScheduleEnabled,
                        second.restartScheduleEnabled, second.shutdownExitCode, second.restartExitCode,
                        second.messages.shutdownKickMessage));
        assertEquals(first.announcements.hoursIntervals, second.announcements.hoursIntervals);
        assertEquals(List.of("everyday", "04:00", "0", 0), entry(second.shutdownSchedule.get(0)));
        assertEquals(List.of("everyday", "16:00", "0", 0), entry(second.restartSchedule.get(0)));
    }

    @Test
    void flagsAndExitCodesAreReadAtTopLevelAndUnderAnnouncements() throws IOException {
        ModConfig config = load("""
                shutdownScheduleEnabled = true
                shutdownExitCode = 5
                [announcements]
                restartScheduleEnabled = true
                restartExitCode = 7
                """);
        assertEquals(List.of(true, true, 5, 7), List.of(config.shutdownScheduleEnabled, config.restartScheduleEnabled,
                config.shutdownExitCode, config.restartExitCode));
    }

    @Test
    void badValuesFallBackOrEmptyAndMissingKeysKeepDefaults() throws IOException {
        ModConfig config = load("""
                enabled = yes
                opLevel = "abc"
                countdownSecondsTrigger = 1.5
                [announcements]
                seconds = [3, x, "2"]
                minutes = 5
                """);
        // "yes" is not a boolean and gives false, not the default true, while "abc" and 1.5 fall
        // back to 4 and 10.
        assertFalse(config.enabled);
        assertEquals(4, config.opLevel);
        assertEquals(10, config.countdownSecondsTrigger);
        // In a list, bad items are dropped and the quoted "2" is taken as 2; a scalar where a list
        // belongs gives an empty list, and the absent hours key keeps its 10 defaults.
        assertEquals(List.of(3, 2), config.announcements.secondsIntervals);
        assertTrue(config.announcements.minutesIntervals.isEmpty());
        assertEquals(10, config.announcements.hoursIntervals.size());
        assertEquals("BOTH", config.outputMode);
    }

    @Test
    void scheduleEntriesTakeFallbacksForMissingKeys() throws IOException {
        ModConfig config = load("""
                [[restartSchedule]]
                repeatHours = x
                [[restartSchedule]]
                date = "2030-01-01"
                time = "01:00"
                timezone = -3
                repeatHours = 2
                """);
        // A table with only a bad repeatHours takes every fallback; the fallback offset is "+0",
        // while the written sample uses "0".
        assertEquals(List.of("everyday", "00:00", "+0", 0), entry(config.restartSchedule.get(0)));
        // The unquoted -3 is kept as the text "-3".
        assertEquals(List.of("2030-01-01", "01:00", "-3", 2), entry(config.restartSchedule.get(1)));
        assertTrue(config.shutdownSchedule.isEmpty());
    }
}
