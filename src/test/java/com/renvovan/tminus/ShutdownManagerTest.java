/*
 * Drives ShutdownManager through commands and hand ticking. Checks hour and minute announcements,
 * how outputMode routes a broadcast, how a countdown's length is worded, and that disabling the
 * mod stops a running countdown.
 */
package com.renvovan.tminus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShutdownManagerTest extends ServerTestBase {
    private final ShutdownManager manager = Tminus.getShutdownManager();

    @Test
    void hourAndMinuteMarksAreAnnounced() throws InterruptedException {
        // After about one second of ticks, 3601 becomes 3600, the 1-hour mark; 61 likewise reaches
        // the 1-minute mark.
        run("tminus restart 3601 Update");
        tickUntil(() -> received("hr."), 3);
        assertTrue(received("chat: §r[Server] §r§cTime remaining: §61 hr.§c Reason: §eUpdate§r"));
        run("tminus cancel");
        run("tminus restart 61 Update");
        tickUntil(() -> received("min."), 3);
        assertTrue(received("chat: §r[Server] §r§cTime remaining: §61 min.§c Reason: §eUpdate§r"));
    }

    @Test
    void outputModeChoosesChatActionBarOrBoth() throws IOException {
        for (String mode : List.of("chat", "ACTIONBAR", "other")) {
            writeConfig("outputMode = \"" + mode + "\"\n");
            alice.received.clear();
            manager.broadcast("x");
            // The mode is matched case-insensitively, and an unknown value sends to both, chat
            // first.
            assertEquals(switch (mode) {
                case "chat" -> List.of("chat: §r[Server] §rx");
                case "ACTIONBAR" -> List.of("bar: §r[Server] §rx");
                default -> List.of("chat: §r[Server] §rx", "bar: §r[Server] §rx");
            }, alice.received);
        }
    }

    @Test
    void scheduledMessageShowsSecondsMinutesOrBoth() {
        // Under a minute only seconds are shown, and whole minutes show only minutes; minutes may
        // pass 59 (3725 s is 62m 5s), with no hours part.
        for (String[] duration : new String[][] {{"45", "45s"}, {"120", "2m"}, {"3725", "62m 5s"}}) {
            run("tminus stop " + duration[0]);
            assertTrue(received("shutting down in §6" + duration[1] + "§c"), duration[1]);
            run("tminus cancel");
        }
    }

    @Test
    void disablingTheModCancelsRunningCountdownOnNextTick() throws Exception {
        run("tminus stop 30");
        // The reload only changes the config; the running countdown is expected to notice on the
        // next tick and cancel with the administrator message.
        writeConfig("enabled = false\n");
        tickUntil(() -> !manager.isActive(), 1);
        assertFalse(manager.isActive());
        assertTrue(received("chat: §r[Server] §r§aServer shutdown cancelled by administrator!§r"));
    }
}
