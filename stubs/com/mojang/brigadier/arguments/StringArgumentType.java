/*
 * Stand-in for Brigadier's StringArgumentType: a single word, or the rest of the line.
 */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /**
     * Returns where the text starting at start ends: at the next space for a word, at the end of
     * the line for a greedy string; -1 when there is no text.
     */
    public int parse(String input, int start) {
        int space = input.indexOf(' ', start);
        int end = greedy || space < 0 ? input.length() : space;
        return end > start ? end : -1;
    }
}
