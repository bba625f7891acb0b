// Stand-in for Minecraft's KeyMapping: a named binding to a key code, held down or not, counting presses;
// the keyboard's keys reach every mapping bound to them.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** The key code of no key (unbound). */
    private static final int UNBOUND = -1;
    /** Every mapping made, the game's and the mods'. */
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final Category category;
    private int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, Category category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    /** Stand-in only: the keyboard's key {@code key} went down or up, for every mapping bound to it. */
    public static void set(int key, boolean down) {
        for (KeyMapping mapping : ALL) {
            if (mapping.key == key) mapping.setDown(down);
        }
    }

    /** Stand-in only: every mapping made, in order (for the saved options). */
    public static List<KeyMapping> all() {
        return ALL;
    }

    /** Stand-in only: the name the saved options know the mapping by. */
    public String getName() {
        return name;
    }

    /** Stand-in only: binds another key, as the controls screen or the saved options do. */
    public void setKey(int key) {
        this.key = key;
    }

    public boolean isDown() {
        return down;
    }

    /** Stand-in only: the host presses or releases the key; each press counts one click. */
    public void setDown(boolean down) {
        // Counts a click only when the key goes from up to down, so set(key, true) counts one too;
        // the game counts clicks in a separate click call on each press.
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    /** True once per press not yet consumed. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isUnbound() {
        return key == UNBOUND;
    }

    /** The bound key's name: the character for a printable key, otherwise its code. */
    public Component getTranslatedKeyMessage() {
        return Component.literal(key > 32 && key < 127 ? String.valueOf((char) key) : "key " + key);
    }

    /** A heading the key lists group bindings under. */
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
