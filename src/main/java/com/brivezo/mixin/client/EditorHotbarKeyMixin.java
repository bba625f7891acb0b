/*
 * Intercepts key presses at the start of KeyboardHandler.keyPress while edit mode is on, and
 * routes Delete, the bracket keys, H and the number-row keys to EditorController. A handled key is
 * cancelled so vanilla bindings never see it; other keys and non-press actions pass through
 * unchanged.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.compat.Keys;

import net.minecraft.client.KeyboardHandler;
import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Edit-mode tool keys: number row selects a tool, Delete deletes the active region,
 *  [ ] cycle targets, H toggles the controls card. */
@Mixin(KeyboardHandler.class)
public class EditorHotbarKeyMixin {

    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void buildprint$toolKeys(long window, int action, KeyEvent event, CallbackInfo ci) {
        if (!EditorMode.isActive() || action != Keys.PRESS) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Only events for the game window count, and only while the mouse is grabbed, so keys
        // pressed while the cursor is free reach vanilla as usual.
        if (mc.getWindow().handle() != window || !mc.mouseHandler.isMouseGrabbed()) {
            return;
        }
        int key = event.key();
        if (key == Keys.KEY_DELETE) {
            EditorController.deleteActiveRegion();
            ci.cancel();
        } else if (key == Keys.KEY_LBRACKET) {
            EditorController.cycleTarget(-1);
            ci.cancel();
        } else if (key == Keys.KEY_RBRACKET) {
            EditorController.cycleTarget(1);
            ci.cancel();
        } else if (key == Keys.KEY_H) {
            EditorController.toggleControlsCard();
            ci.cancel();
        } else {
            int slot = Keys.numberRowSlot(key);
            // A negative slot means the key is not on the number row. The +1 turns the zero-based
            // slot into a tool number, so slot 0 asks for tool 1. The event is cancelled only when
            // selectToolByNumber accepts the number; otherwise vanilla handles the key.
            if (slot >= 0 && EditorController.selectToolByNumber(slot + 1)) {
                ci.cancel();
            }
        }
    }
}
