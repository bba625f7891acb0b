// Stand-in for Blaze3D's Window: the game window's size, GUI scale and held keys; the native window
// is a real, hidden GLFW window (it needs a display: DISPLAY, e.g. Xvfb's), opened on first use.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

import org.lwjgl.PointerBuffer;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWDropCallback;
import org.lwjgl.system.MemoryStack;

public class Window {
    private final int width;
    private final int height;
    private final Set<Integer> keysDown = new HashSet<>();
    private long handle;

    /** Stand-in only: the game's default window size. */
    public Window() {
        this(854, 480);
    }

    /** Stand-in only: a window of {@code width} x {@code height} framebuffer pixels. */
    public Window(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The native window handle; the window is opened on the first call. */
    public synchronized long handle() {
        if (handle != 0L) return handle;
        if (!GLFW.glfwInit()) {
            throw new IllegalStateException("GLFW cannot start: no display (set DISPLAY, e.g. run under xvfb-run)");
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft 26.2", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("GLFW could not open the game window");
        return handle;
    }

    /**
     * Stand-in only: files dropped on the window. GLFW hands a drop to the window's drop callback
     * as a count and a native array of UTF-8 paths, valid during the call; so does this.
     */
    public void drop(String... paths) {
        long window = handle();
        // GLFW has no getter: swapping the callback out and back in reads the one installed.
        GLFWDropCallback callback = GLFW.glfwSetDropCallback(window, null);
        GLFW.glfwSetDropCallback(window, callback);
        if (callback == null) return;
        try (MemoryStack stack = MemoryStack.stackPush()) {
            PointerBuffer names = stack.mallocPointer(paths.length);
            for (String path : paths) names.put(stack.UTF8(path));
            callback.invoke(window, paths.length, names.flip().address());
        }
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
