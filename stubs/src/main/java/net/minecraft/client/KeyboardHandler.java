// Stand-in for Minecraft's KeyboardHandler: the system clipboard, here a plain string.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private volatile String clipboard = "";

    public void setClipboard(String text) {
        clipboard = text;
    }

    public String getClipboard() {
        return clipboard;
    }

    /** A key pressed, repeated or released in {@code window}. */
    public void keyPress(long window, int action, KeyEvent event) {
        if (Mixins.fire(this, "keyPress", "HEAD", window, action, event)) return;
        Minecraft mc = Minecraft.getInstance();
        int slot = event.key() - InputConstants.KEY_1;
        if (action == InputConstants.PRESS && mc.player != null && mc.gui.screen() == null && slot >= 0 && slot < 9) {
            mc.player.getInventory().setSelectedSlot(slot);
        }
    }
}
