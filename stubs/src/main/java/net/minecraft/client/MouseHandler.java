// Stand-in for Minecraft's MouseHandler: whether the game holds the cursor (no screen open).
package net.minecraft.client;

public class MouseHandler {
    private volatile boolean mouseGrabbed;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    /** Stand-in only: the host grabs the cursor in game and releases it for a screen. */
    public void setMouseGrabbed(boolean grabbed) {
        mouseGrabbed = grabbed;
    }
}
