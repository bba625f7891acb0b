package com.brivezo.compat;

import com.brivezo.Buildprint;
import com.mojang.blaze3d.platform.InputConstants;

/**
 * Key and mouse constants read from {@link InputConstants} by name, with fallback codes for when a
 * name is missing on the running Minecraft version.
 */
public final class Keys {

    // Each constant is resolved by name at class-init, so a version that lacks a name gets its
    // fallback here rather than a NoSuchFieldError.
    public static final int PRESS;
    public static final int RELEASE;
    public static final int MOD_SHIFT;
    public static final int MOUSE_BUTTON_LEFT;
    public static final int MOUSE_BUTTON_RIGHT;
    public static final int MOUSE_BUTTON_MIDDLE;
    public static final int KEY_1;
    public static final int KEY_B;
    public static final int KEY_H;
    public static final int KEY_M;
    public static final int KEY_N;
    public static final int KEY_COMMA;
    public static final int KEY_PERIOD;
    public static final int KEY_DELETE;
    public static final int KEY_ESCAPE;
    public static final int KEY_LBRACKET;
    public static final int KEY_RBRACKET;
    public static final int KEY_LCONTROL;
    public static final int KEY_RCONTROL;
    public static final int KEY_UNBOUND;

    static {
        // A fallback is used only when its field is missing or inaccessible, and each use is
        // logged.
        PRESS              = lookup("PRESS",              1);
        RELEASE            = lookup("RELEASE",            0);
        MOD_SHIFT          = lookup("MOD_SHIFT",          1);
        MOUSE_BUTTON_LEFT  = lookup("MOUSE_BUTTON_LEFT",  0);
        MOUSE_BUTTON_RIGHT = lookup("MOUSE_BUTTON_RIGHT", 1);
        MOUSE_BUTTON_MIDDLE = lookup("MOUSE_BUTTON_MIDDLE", 2);
        KEY_1           = lookup("KEY_1",           49);
        KEY_B           = lookup("KEY_B",           66);
        KEY_H           = lookup("KEY_H",           72);
        KEY_M           = lookup("KEY_M",           77);
        KEY_N           = lookup("KEY_N",           78);
        KEY_COMMA       = lookup("KEY_COMMA",       44);
        KEY_PERIOD      = lookup("KEY_PERIOD",      46);
        KEY_DELETE      = lookup("KEY_DELETE",      261);
        KEY_ESCAPE      = lookup("KEY_ESCAPE",      256);
        KEY_LBRACKET    = lookup("KEY_LBRACKET",    91);
        KEY_RBRACKET    = lookup("KEY_RBRACKET",    93);
        KEY_LCONTROL    = lookup("KEY_LCONTROL",    341);
        KEY_RCONTROL    = lookup("KEY_RCONTROL",    345);
        // Read from InputConstants.UNKNOWN rather than from a named int field.
        KEY_UNBOUND     = unbound();
    }

    private Keys() {}

    /**
     * Hotbar-select slot for a raw key code: 0–8 for the 1–9 number row, or -1 for anything else.
     */
    public static int numberRowSlot(int keyCode) {
        // Assumes KEY_1..KEY_9 are consecutive codes: with KEY_1 = 49, code 57 gives slot 8, and
        // 48 or 58 give -1.
        int slot = keyCode - KEY_1;
        return (slot >= 0 && slot <= 8) ? slot : -1;
    }

    // Read an InputConstants int field by name; the fallback is the 26.2 code.
    private static int lookup(String name, int fallback) {
        try {
            // getInt(null) reads a static field. Only ReflectiveOperationException falls back;
            // other failures escape class init.
            return InputConstants.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            Buildprint.LOGGER.error("Buildprint: InputConstants.{} missing on Minecraft {} — falling back to the 26.2 code {}", name, McVersion.raw(), fallback);
            return fallback;
        }
    }

    // The key code that stands for "not bound".
    private static int unbound() {
        try {
            // Any Throwable, including a linkage error for a missing UNKNOWN, yields -1.
            return InputConstants.UNKNOWN.getValue();
        } catch (Throwable t) {
            return -1;
        }
    }
}
