/*
 * Stand-in for Brigadier's RequiredArgumentBuilder: a node that takes a named string argument.
 */
package com.mojang.brigadier.builder;

import java.util.Map;

import com.mojang.brigadier.arguments.StringArgumentType;

public class RequiredArgumentBuilder<S> extends ArgumentBuilder<S, RequiredArgumentBuilder<S>> {
    private final String name;
    private final StringArgumentType type;

    /**
     * Public and string-only here; Brigadier's constructor is private and takes any ArgumentType.
     */
    public RequiredArgumentBuilder(String name, StringArgumentType type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public int parse(String input, int start, Map<String, String> values) {
        int end = type.parse(input, start);
        if (end >= 0) {
            values.put(name, input.substring(start, end));
        }
        return end;
    }
}
