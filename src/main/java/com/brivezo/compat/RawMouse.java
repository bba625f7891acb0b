package com.brivezo.compat;

import net.minecraft.client.Minecraft;

/**
 * Our own record of raw mouse button state, one bit per button.
 */
public final class RawMouse {

    private static int down;

    private RawMouse() {}

    public static void onButton(int button, int action) {
        // The state is one int, so only buttons 0–31 are tracked.
        if (button < 0 || button >= 32) return;
        // Actions other than PRESS and RELEASE leave the state unchanged.
        if (action == Keys.PRESS) down |= 1 << button;
        else if (action == Keys.RELEASE) down &= ~(1 << button);
    }

    public static boolean isDown(int button) {
        if (button < 0 || button >= 32) return false;
        Minecraft mc = Minecraft.getInstance();
        // While the mouse isn't grabbed, releases may go unseen, so the recorded state is dropped.
        if (mc.mouseHandler == null || !mc.mouseHandler.isMouseGrabbed()) { down = 0; return false; }
        return (down & (1 << button)) != 0;
    }

    public static void clear() {
        down = 0;
    }
}
