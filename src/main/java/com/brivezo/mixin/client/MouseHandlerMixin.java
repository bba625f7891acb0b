/*
 * Takes mouse input at the start of MouseHandler. Every button event is first recorded in
 * RawMouse. Then, with the mouse grabbed, edit mode claims all clicks and scrolls, while outside
 * edit mode build and destroy assist may take press events. The two onButton hooks exclude each
 * other through EditorMode.isActive.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.assist.BuildAssist;
import com.brivezo.client.assist.DestroyAssist;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.compat.Keys;
import com.brivezo.compat.RawMouse;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Mouse handling for the editor (clicks, scroll) and for build/destroy assist clicks. */
@Mixin(MouseHandler.class)
public class MouseHandlerMixin {

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void buildprint$editorClick(long window, MouseButtonInfo button, int action, CallbackInfo ci) {
        // This is recorded before any check, so RawMouse sees presses and releases even when edit
        // mode is off or the cursor is free.
        RawMouse.onButton(button.button(), action);
        if (!EditorMode.isActive()) {
            return;
        }
        if (!Minecraft.getInstance().mouseHandler.isMouseGrabbed()) {
            return;
        }
        // Both presses and releases are forwarded, and the event is always cancelled so vanilla
        // never acts on the click.
        EditorController.onMouseButton(button, action);
        ci.cancel();
    }

    @Inject(method = "onButton", at = @At("HEAD"), cancellable = true)
    private void buildprint$assistClick(long window, MouseButtonInfo button, int action, CallbackInfo ci) {
        if (EditorMode.isActive() || action != Keys.PRESS) {
            return;
        }
        if (!BuildAssist.enabled() && !DestroyAssist.enabled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (!mc.mouseHandler.isMouseGrabbed()) {
            return;
        }
        // Right button tries a placement, left starts a destroy, and middle picks a block. Each
        // cancels only when the assist reports it handled the click, so unhandled clicks keep
        // their vanilla behaviour.
        int b = button.button();
        if (b == Keys.MOUSE_BUTTON_RIGHT) {
            if (BuildAssist.tryPlace(mc)) {
                ci.cancel();
            }
        } else if (b == Keys.MOUSE_BUTTON_LEFT) {
            if (DestroyAssist.tryStart(mc)) {
                ci.cancel();
            }
        } else if (b == Keys.MOUSE_BUTTON_MIDDLE) {
            if (BuildAssist.pickBlock(mc)) {
                ci.cancel();
            }
        }
    }

    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void buildprint$editorScroll(long window, double xOffset, double yOffset, CallbackInfo ci) {
        if (!EditorMode.isActive()) {
            return;
        }
        if (!Minecraft.getInstance().mouseHandler.isMouseGrabbed()) {
            return;
        }
        // Only the vertical offset is forwarded; horizontal scroll is dropped along with the
        // cancelled event.
        EditorController.onScroll(yOffset);
        ci.cancel();
    }
}
