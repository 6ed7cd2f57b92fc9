/*
 * Stand-in for Brigadier's ArgumentBuilder: one node of a command tree, with its children, its
 * command and the requirement a source must meet to reach it.
 */
package com.mojang.brigadier.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.mojang.brigadier.Command;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Command<S> command;
    private Predicate<S> requirement = source -> true;

    public T then(ArgumentBuilder<S, ?> child) {
        arguments.add(child);
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public List<ArgumentBuilder<S, ?>> getArguments() {
        return arguments;
    }

    public Command<S> getCommand() {
        return command;
    }

    public Predicate<S> getRequirement() {
        return requirement;
    }

    /**
     * Returns where this node's match in input, starting at start, ends, or -1 if it does not
     * match there; an argument stores the text it took under its name.
     */
    public abstract int parse(String input, int start, Map<String, String> values);

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }
}
