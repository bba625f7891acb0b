/*
 * Cancels FirstPersonHandsAndItemsRenderer.submitHandsWithItems at its start while EditorMode is
 * active, so the first-person hands and held item are not submitted. Outside edit mode the method
 * runs untouched.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.edit.EditorMode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hide the first-person hands and held item while the editor is active.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
public class HandRendererMixin263 {

    /**
     * This target takes prepared render states rather than the live player. The handler mirrors
     * that signature exactly, because Mixin matches the injector's parameters to the target's.
     */
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void buildprint$hideHandInEditor(float partialTick, PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector, PlayerRenderState player,
            FirstPersonHandsAndItemsRenderState firstPersonHandsAndItemsRenderState, CallbackInfo ci) {
        if (EditorMode.isActive()) {
            ci.cancel();
        }
    }
}
