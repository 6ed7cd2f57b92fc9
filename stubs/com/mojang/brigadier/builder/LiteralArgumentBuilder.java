/*
 * Stand-in for Brigadier's LiteralArgumentBuilder: a node that matches one fixed word.
 */
package com.mojang.brigadier.builder;

import java.util.Map;

import com.mojang.brigadier.arguments.StringArgumentType;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    /**
     * Public here; Brigadier keeps this constructor protected.
     */
    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    @Override
    public int parse(String input, int start, Map<String, String> values) {
        int end = StringArgumentType.word().parse(input, start);
        return end >= 0 && input.substring(start, end).equals(literal) ? end : -1;
    }
}
