/*
 * Checks RestartScheduler.secondsUntil against a fixed clock of 10:00:30 UTC, so each expected
 * count can be worked out by hand, and checks how formatOffset signs offset text.
 */
package com.renvovan.tminus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.ZonedDateTime;

import org.junit.jupiter.api.Test;

class RestartSchedulerTest {
    private static final ZonedDateTime NOW = ZonedDateTime.parse("2026-06-15T10:00:30Z");

    private static long secondsUntil(String date, String time, String timezone, int repeatHours) {
        return RestartScheduler.secondsUntil(new ModConfig.ScheduleEntry(date, time, timezone, repeatHours), NOW);
    }

    @Test
    void everydayIsTodayBeforeTheMinuteAndTomorrowAfterIt() {
        // 10:05 UTC is 4m 30s ahead, which is 270; 12:05 at +2 is the same instant; 10:00 has just
        // passed, so tomorrow's gives 86400 - 30 = 86370.
        assertEquals(270, secondsUntil("everyday", "10:05", "0", 0));
        assertEquals(270, secondsUntil("everyday", "12:05", "+2", 0));
        assertEquals(86370, secondsUntil("everyday", "10:00", "0", 0));
    }

    @Test
    void datedEntryCountsToItsDayAndPassedDateGivesMinusOne() {
        // 5:00 at -5 is 10:00 UTC on the 16th, one day minus 30 seconds away.
        assertEquals(86370, secondsUntil("2026-06-16", "5:00", "-5", 0));
        assertEquals(-1, secondsUntil("2026-06-14", "10:00", "0", 0));
    }

    @Test
    void repeatingEntryTakesNextSlotAfterPastAnchorOrFutureAnchorItself() {
        // A past anchor 06:00 every 6h next fires at 12:00, which is 7170; 09:00 every 4h next
        // fires at 13:00, which is 10770; the future anchor is used as it stands.
        assertEquals(7170, secondsUntil("2026-06-15", "06:00", "0", 6));
        assertEquals(10770, secondsUntil("everyday", "09:00", "0", 4));
        assertEquals(5 * 86400 - 14430, secondsUntil("2026-06-20", "06:00", "0", 6));
    }

    @Test
    void badTimeOrOffsetGivesMinusOne() {
        // Hour 25, a time without minutes, a prefixed offset and an unknown date word each give -1
        // rather than throwing.
        assertEquals(-1, secondsUntil("everyday", "25:00", "0", 0));
        assertEquals(-1, secondsUntil("everyday", "10", "0", 0));
        assertEquals(-1, secondsUntil("everyday", "10:05", "UTC+2", 0));
        assertEquals(-1, secondsUntil("someday", "10:05", "0", 0));
    }

    @Test
    void formatOffsetSignsPositiveNumbersOnly() {
        // Spaces are trimmed and non-negative numbers get +, so -0 becomes +0; other text passes
        // unchanged.
        assertEquals("+3", RestartScheduler.formatOffset(" 3 "));
        assertEquals("+0", RestartScheduler.formatOffset("-0"));
        assertEquals("-5", RestartScheduler.formatOffset("-5"));
        assertEquals("abc", RestartScheduler.formatOffset("abc"));
        assertEquals("", RestartScheduler.formatOffset(null));
    }
}
