/*
 * Checks the tminus replies sent to the console source for argument errors, a second task and a
 * disabled mod; every reply starts with PREFIX.
 */
package com.renvovan.tminus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class TminusCommandsTest extends ServerTestBase {
    private static final String PREFIX = "§r[Server] §r";

    @Test
    void argumentErrorsAreReportedAndScheduleNothing() {
        // These return 0 instead of throwing, so the stop and restart nodes carry a command of
        // their own that reports the missing argument.
        assertEquals(0, run("tminus stop"));
        assertEquals(0, run("tminus restart"));
        assertEquals(0, run("tminus stop abc"));
        // 0 and -5 parse but fail the check for at least 1, while abc fails parsing.
        assertEquals(0, run("tminus restart 0 why"));
        assertEquals(0, run("tminus stop -5 why"));
        assertEquals(List.of(
                PREFIX + "§cError: Missing required argument 'seconds'! Usage: §6/tminus stop <seconds> [reason]§r",
                PREFIX + "§cError: Missing required argument 'seconds'! Usage: §6/tminus restart <seconds> [reason]§r",
                PREFIX + "§cError: Invalid number format for 'seconds'! Must be a positive integer, got: §6'abc'§r",
                PREFIX + "§cError: 'seconds' must be a positive integer (1 or more)! Got: §6'0'§r",
                PREFIX + "§cError: 'seconds' must be a positive integer (1 or more)! Got: §6'-5'§r"), console);
        assertFalse(Tminus.getShutdownManager().isActive());
    }

    @Test
    void secondTaskIsRefusedWhileOneRuns() {
        run("tminus stop 30");
        assertEquals(0, run("tminus restart 30 later"));
        // Index 0 holds the first stop's confirmation.
        assertEquals(PREFIX + "§cA task is already running! Cancel it first.§r", console.get(1));
        assertFalse(Tminus.getShutdownManager().isRestart());
    }

    @Test
    void disabledModRefusesCommandsButStillReportsStatus() throws IOException {
        writeConfig("enabled = false\n");
        console.clear();
        // Stop and cancel each print the disabled line and return 0, while status still runs; the
        // header comes at index 2 and Mod Status at index 3.
        assertEquals(0, run("tminus stop 5"));
        assertEquals(0, run("tminus cancel"));
        assertEquals(1, run("tminus status"));
        String disabled = PREFIX + "§7T-Minus mod is currently §cdisabled§7 in the configuration!§r";
        assertEquals(List.of(disabled, disabled), console.subList(0, 2));
        assertEquals("§6Mod Status: §cDisabled§r", console.get(3));
    }
}
