// Stand-in for Brigadier's CommandDispatcher: keeps the command trees registered on it and runs a
// typed line through them, one literal word per node.
package com.mojang.brigadier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new CopyOnWriteArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        // Appends even a duplicate literal; Brigadier merges it into its root node and returns
        // that node.
        roots.add(command);
    }

    /**
     * Runs the command a line names (without its slash): each word picks the child literal of that
     * name, and the last node's command runs with {@code source}; its result is returned.
     */
    public int execute(String input, S source) {
        List<LiteralArgumentBuilder<S>> nodes = roots;
        LiteralArgumentBuilder<S> node = null;
        for (String word : input.trim().split(" +")) {
            node = nodes.stream().filter(n -> n.getLiteral().equals(word)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Unknown or incomplete command: " + input));
            nodes = node.children();
        }
        if (node == null || node.getCommand() == null) {
            // Throws IllegalArgumentException here, where Brigadier throws CommandSyntaxException.
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }

    /** Stand-in only: the registered top-level commands, in order. */
    public List<LiteralArgumentBuilder<S>> roots() {
        return roots;
    }
}
