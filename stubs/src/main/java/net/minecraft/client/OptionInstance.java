// Stand-in for Minecraft's OptionInstance: one game option's current value.
package net.minecraft.client;

public class OptionInstance<T> {
    private volatile T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * Stores any value unchecked, whereas Minecraft's set validates the value and runs the
     * option's update callback.
     */
    public void set(T value) {
        this.value = value;
    }
}
