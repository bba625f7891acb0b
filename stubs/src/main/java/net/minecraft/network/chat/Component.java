// Stand-in for Minecraft's Component: literal or translatable text; translations come from the
// assets/<namespace>/lang/en_us.json files on the classpath.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    String getString();

    MutableComponent copy();

    /** The text as one line ready to draw. */
    default FormattedCharSequence getVisualOrderText() {
        // The text is fixed at this call and carries no style, unlike Minecraft's styled sequence.
        String text = getString();
        return () -> text;
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
