package com.renvovan.tminus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

/**
 * Loads the mod once per test JVM the way the stand-in server's start does, and gives each test a
 * started server with Alice online, the default config and a console at permission level 4. The
 * server thread is the test's own thread; a test ticks the server itself.
 */
abstract class ServerTestBase {
    static final CommandDispatcher<class_2168> DISPATCHER = loadMod();
    static final Path CONFIG = Path.of("config", "tminus.toml");

    final List<String> console = new CopyOnWriteArrayList<>();
    volatile boolean stopped;
    MinecraftServer server;
    RecordingPlayer alice;

    private static CommandDispatcher<class_2168> loadMod() {
        try {
            return Main.loadMod();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeEach
    void startServer() throws IOException {
        resetConfig();
        server = new MinecraftServer() {
            @Override
            public void method_3747(boolean waitForShutdown) {
                stopped = true;
                super.method_3747(waitForShutdown);
            }
        };
        alice = new RecordingPlayer(server, "Alice");
        server.method_3760().method_14571().add(alice);
        ServerLifecycleEvents.SERVER_STARTED.invoke(listener -> listener.accept(server));
    }

    @AfterEach
    void cancelCountdown() throws IOException {
        resetConfig();
        Tminus.getShutdownManager().cancel();
    }

    private static void resetConfig() throws IOException {
        Files.deleteIfExists(CONFIG);
        Tminus.loadModConfig();
    }

    int run(String command) {
        return run(command, 4);
    }

    int run(String command, int permissionLevel) {
        return DISPATCHER.execute(command, new class_2168(permissionLevel, console::add));
    }

    /** Writes config/tminus.toml and reloads it by command. */
    void writeConfig(String text) throws IOException {
        Files.writeString(CONFIG, text);
        run("tminus reload");
    }

    /** Ticks the server 20 times a second, as its thread does, until done or the seconds pass. */
    void tickUntil(BooleanSupplier done, double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            server.tick();
            Thread.sleep(50L);
        }
    }

    boolean received(String text) {
        return alice.received.stream().anyMatch(line -> line.contains(text));
    }

    /** A player that records what reaches it: chat, action bar and kick, each marked so. */
    static final class RecordingPlayer extends class_3222 {
        final List<String> received = new CopyOnWriteArrayList<>();

        RecordingPlayer(MinecraftServer server, String name) {
            super(server, name);
            field_13987 = new class_3244(server, this) {
                @Override
                public void method_52396(class_2561 reason) {
                    received.add("kick: " + reason.getString());
                    super.method_52396(reason);
                }
            };
        }

        @Override
        public void method_64398(class_2561 message) {
            received.add("chat: " + message.getString());
        }

        @Override
        public void method_43502(class_2561 message, boolean overlay) {
            received.add("bar: " + message.getString());
        }
    }
}
