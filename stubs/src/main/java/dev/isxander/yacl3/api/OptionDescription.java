// Stand-in for YACL's OptionDescription: the text shown for an option.
package dev.isxander.yacl3.api;

import net.minecraft.network.chat.Component;

public final class OptionDescription {
    private final Component text;

    private OptionDescription(Component text) {
        this.text = text;
    }

    /**
     * One text only; YACL's of is varargs.
     */
    public static OptionDescription of(Component text) {
        return new OptionDescription(text);
    }

    public Component text() {
        return text;
    }
}
