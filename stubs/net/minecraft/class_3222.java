/*
 * Stand-in for the game's ServerPlayerEntity (intermediary name class_3222): an online player,
 * who prints what the server sends.
 */
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    /** networkHandler. */
    public class_3244 field_13987;
    private final String name;

    public class_3222(MinecraftServer server, String name) {
        this.name = name;
        this.field_13987 = new class_3244(server, this);
    }

    /** getName. */
    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    /** sendMessage: a chat message. */
    public void method_64398(class_2561 message) {
        System.out.println(name + " [chat] " + message.getString());
    }

    /** sendMessage(text, overlay): on the action bar when overlay is true. */
    public void method_43502(class_2561 message, boolean overlay) {
        System.out.println(name + (overlay ? " [action bar] " : " [chat] ") + message.getString());
    }
}
