// Stand-in for Minecraft's InputConstants: the key, mouse and action codes Buildprint reads (GLFW's
// codes), and whether a key is held in a window.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int PRESS = 1;
    public static final int RELEASE = 0;
    public static final int MOD_SHIFT = 1;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;
    public static final int MOUSE_BUTTON_MIDDLE = 2;
    public static final int KEY_1 = 49;
    public static final int KEY_B = 66;
    public static final int KEY_H = 72;
    public static final int KEY_M = 77;
    public static final int KEY_N = 78;
    public static final int KEY_COMMA = 44;
    public static final int KEY_PERIOD = 46;
    public static final int KEY_DELETE = 261;
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_LBRACKET = 91;
    public static final int KEY_RBRACKET = 93;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RCONTROL = 345;

    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {}

    /**
     * Reads only the keys set through Window.setKeyDown in this stub; the game's InputConstants
     * asks GLFW for the key's state in the native window instead.
     */
    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    /** A key code. */
    public static final class Key {
        private final int value;

        public Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
