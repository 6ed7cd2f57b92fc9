/*
 * Stand-in for the game's ServerPlayNetworkHandler (intermediary name class_3244): a player's
 * connection.
 */
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3244 {
    private final MinecraftServer server;
    private final class_3222 player;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    /** disconnect: shows the player the reason and takes them off the player list. */
    public void method_52396(class_2561 reason) {
        System.out.println(player.method_5477().getString() + " was disconnected: " + reason.getString());
        server.method_3760().method_14571().remove(player);
    }
}
