/*
 * Stand-in for Brigadier's CommandDispatcher, which is served by no registry here: it holds the
 * registered command trees and runs a line of input through them.
 */
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /**
     * Walks the input word by word down the nodes that the source may reach and runs the command
     * of the node where it ends. Input that matches no node, or ends at a node without a command,
     * throws IllegalArgumentException.
     */
    public int execute(String input, S source) {
        Map<String, String> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        int position = 0;
        while (position < input.length()) {
            ArgumentBuilder<S, ?> matched = null;
            for (ArgumentBuilder<S, ?> candidate : candidates) {
                int end = candidate.getRequirement().test(source) ? candidate.parse(input, position, arguments) : -1;
                if (end >= 0) {
                    matched = candidate;
                    // Skips the space that separates two words.
                    position = end + 1;
                    break;
                }
            }
            if (matched == null) {
                throw new IllegalArgumentException("Unknown command: " + input);
            }
            node = matched;
            candidates = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new IllegalArgumentException("Incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
