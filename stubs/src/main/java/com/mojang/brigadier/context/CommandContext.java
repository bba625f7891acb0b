// Stand-in for Brigadier's CommandContext: only what Buildprint calls.
package com.mojang.brigadier.context;

public class CommandContext<S> {
    private final S source;

    /**
     * Brigadier's context also carries parsed arguments; here only the source.
     */
    public CommandContext(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
