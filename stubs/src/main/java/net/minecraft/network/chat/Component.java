// Stand-in for Minecraft's Component: literal or translatable text; translations come from the
// assets/<namespace>/lang/en_us.json files on the classpath.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }
}
