// Stand-in for Minecraft's KeyboardHandler: key presses (to the open screen, else the game), and
// the system clipboard through the game window (GLFW).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

public class KeyboardHandler {
    public void setClipboard(String text) {
        GLFW.glfwSetClipboardString(Minecraft.getInstance().getWindow().handle(), text);
    }

    public String getClipboard() {
        String text = GLFW.glfwGetClipboardString(Minecraft.getInstance().getWindow().handle());
        return text == null ? "" : text;
    }

    /** A key pressed, repeated or released in {@code window}. */
    public void keyPress(long window, int action, KeyEvent event) {
        if (Mixins.fire(this, "keyPress", "HEAD", window, action, event)) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.gui.screen() == null || action == InputConstants.RELEASE) KeyMapping.set(event.key(), action != InputConstants.RELEASE);
        if (action == InputConstants.PRESS && mc.gui.screen() != null) {
            mc.gui.screen().keyPressed(event);
            return;
        }
        // Number keys pick the hotbar slot here on press, whatever the bindings; the game does
        // this during its tick from the hotbar key mappings.
        int slot = event.key() - InputConstants.KEY_1;
        if (action == InputConstants.PRESS && mc.player != null && mc.gui.screen() == null && slot >= 0 && slot < 9) {
            mc.player.getInventory().setSelectedSlot(slot);
        }
    }
}
