/*
 * Stand-in for the game's Text (intermediary name class_2561): a piece of text sent to a player
 * or a command source.
 */
package net.minecraft;

public interface class_2561 {
    /** Text.literal. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    String getString();
}
