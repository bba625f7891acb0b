// Stand-in for Blaze3D's Window: the game window's size, GUI scale and held keys; no native window.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class Window {
    private final int width;
    private final int height;
    private final Set<Integer> keysDown = new HashSet<>();

    /** Stand-in only: the game's default window size. */
    public Window() {
        this(854, 480);
    }

    /** Stand-in only: a window of {@code width} x {@code height} framebuffer pixels. */
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The native window handle; 0 as the stand-in opens no native window. */
    public long handle() {
        return 0L;
    }

    /** The largest scale that leaves at least 320 x 240 GUI pixels (at least 1). */
    public double getGuiScale() {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / getGuiScale());
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / getGuiScale());
    }

    /** Stand-in only: the player's input presses or releases a key. */
    public void setKeyDown(int key, boolean down) {
        if (down) keysDown.add(key);
        else keysDown.remove(key);
    }

    boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
