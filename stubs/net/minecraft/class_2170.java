/*
 * Stand-in for the game's CommandManager (intermediary name class_2170): the builders of command
 * tree nodes.
 */
package net.minecraft;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public final class class_2170 {
    /** literal. */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    /** argument. */
    public static RequiredArgumentBuilder<class_2168> method_9244(String name, StringArgumentType type) {
        return new RequiredArgumentBuilder<>(name, type);
    }
}
