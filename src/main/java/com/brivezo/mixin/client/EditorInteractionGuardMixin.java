/*
 * Blocks the client's attack, continued mining, item-use and pick actions at their entry points
 * whenever EditorMode is active. Outside edit mode every hook returns without touching the call.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.edit.EditorMode;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Edit mode is navigation, not building: no breaking, placing, or pick-block. */
@Mixin(Minecraft.class)
public class EditorInteractionGuardMixin {

    @Inject(method = "startAttack", at = @At("HEAD"), cancellable = true)
    private void buildprint$noAttack(CallbackInfoReturnable<Boolean> cir) {
        if (EditorMode.isActive()) {
            // Setting a return value also cancels the call, so startAttack reports that no attack
            // happened.
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "continueAttack", at = @At("HEAD"), cancellable = true)
    private void buildprint$noContinueAttack(boolean leftClick, CallbackInfo ci) {
        if (EditorMode.isActive()) {
            ci.cancel();
        }
    }

    /**
     * One handler serves both targets because each takes no arguments besides the callback.
     */
    @Inject(method = {"startUseItem", "pickBlockOrEntity"}, at = @At("HEAD"), cancellable = true)
    private void buildprint$noUseOrPick(CallbackInfo ci) {
        if (EditorMode.isActive()) {
            ci.cancel();
        }
    }
}
