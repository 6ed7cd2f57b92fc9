/*
 * Stand-in for Brigadier's Command: what a node runs when the input ends at it.
 */
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context);
}
