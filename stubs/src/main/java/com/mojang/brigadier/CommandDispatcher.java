// Stand-in for Brigadier's CommandDispatcher: keeps the command trees registered on it.
package com.mojang.brigadier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

public class CommandDispatcher<S> {
    private final List<LiteralArgumentBuilder<S>> roots = new CopyOnWriteArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Stand-in only: the registered top-level commands, in order. */
    public List<LiteralArgumentBuilder<S>> roots() {
        return roots;
    }
}
