// Stand-in for Minecraft's MouseHandler: whether the game holds the cursor (no screen open).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.input.MouseButtonInfo;

public class MouseHandler {
    private volatile boolean mouseGrabbed;

    public boolean isMouseGrabbed() {
        return mouseGrabbed;
    }

    /** Stand-in only: the host grabs the cursor in game and releases it for a screen. */
    public void setMouseGrabbed(boolean grabbed) {
        mouseGrabbed = grabbed;
    }

    /** A button pressed or released in {@code window}. */
    public void onButton(long window, MouseButtonInfo button, int action) {
        if (Mixins.fire(this, "onButton", "HEAD", window, button, action)) return;
        Minecraft mc = Minecraft.getInstance();
        if (action != InputConstants.PRESS || !mouseGrabbed || mc.player == null) return;
        switch (button.button()) {
            case InputConstants.MOUSE_BUTTON_LEFT -> mc.startAttack();
            case InputConstants.MOUSE_BUTTON_RIGHT -> mc.startUseItem();
            case InputConstants.MOUSE_BUTTON_MIDDLE -> mc.pickBlockOrEntity();
            default -> { }
        }
    }

    /** The wheel turned in {@code window}: one hotbar slot per step, up selects the one before. */
    public void onScroll(long window, double xOffset, double yOffset) {
        if (Mixins.fire(this, "onScroll", "HEAD", window, xOffset, yOffset)) return;
        Minecraft mc = Minecraft.getInstance();
        if (!mouseGrabbed || mc.player == null || yOffset == 0) return;
        var inventory = mc.player.getInventory();
        // Only the sign of yOffset is used, so a scroll of any size moves one slot and the
        // sensitivity and discrete-scroll options play no part, unlike Minecraft, which applies
        // them before choosing the slot.
        inventory.setSelectedSlot(Math.floorMod(inventory.getSelectedSlot() - (int) Math.signum(yOffset), 9));
    }
}
