/*
 * Stand-in for the game's ServerCommandSource (intermediary name class_2168): who runs a command,
 * with a permission level and a place where its answers go.
 */
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
    private final int level;
    private final Consumer<String> output;

    public class_2168(int level, Consumer<String> output) {
        this.level = level;
        this.output = output;
    }

    /** hasPermissionLevel. */
    public boolean method_9259(int required) {
        return level >= required;
    }

    /** sendError. */
    public void method_9213(class_2561 message) {
        output.accept(message.getString());
    }

    /** sendFeedback. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.accept(feedback.get().getString());
    }
}
