/*
 * Stand-in for the start of a Fabric dedicated server: loads the mod named by fabric.mod.json,
 * registers its commands, puts the players named on the command line online, runs the server
 * thread and runs console lines as commands at permission level 4; `stop` stops the server.
 */
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_3222;

public final class Main {
    public static void main(String[] args) throws Exception {
        CommandDispatcher<class_2168> dispatcher = loadMod();
        MinecraftServer server = new MinecraftServer();
        // The game's own stop command, for stopping the server by hand.
        dispatcher.register(class_2170.method_9247("stop").executes(context -> {
            server.method_3747(false);
            return 1;
        }));
        for (String name : args) {
            server.method_3760().method_14571().add(new class_3222(server, name));
        }
        class_2168 console = new class_2168(4, System.out::println);
        Thread consoleReader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line.trim().replaceFirst("^/", "");
                    server.execute(() -> runCommand(dispatcher, console, command));
                }
            } catch (IOException e) {
                System.out.println("Console closed: " + e.getMessage());
            }
        }, "Server console handler");
        consoleReader.setDaemon(true);
        consoleReader.start();
        server.run();
    }

    /**
     * Creates the class of the main entrypoint in fabric.mod.json, calls onInitialize, then fires
     * CommandRegistrationCallback with a new dispatcher and returns it.
     */
    public static CommandDispatcher<class_2168> loadMod() throws IOException, ReflectiveOperationException {
        String json;
        try (InputStream in = Main.class.getResourceAsStream("/fabric.mod.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher entrypoint = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
        if (!entrypoint.find()) {
            throw new IllegalStateException("fabric.mod.json names no main entrypoint");
        }
        ModInitializer mod = (ModInitializer) Class.forName(entrypoint.group(1)).getDeclaredConstructor().newInstance();
        mod.onInitialize();
        CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
        CommandRegistrationCallback.EVENT.invoke(listener -> listener.register(dispatcher, null, null));
        return dispatcher;
    }

    /** Runs one console line; an unknown or incomplete command is printed. */
    private static void runCommand(CommandDispatcher<class_2168> dispatcher, class_2168 source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
    }
}
