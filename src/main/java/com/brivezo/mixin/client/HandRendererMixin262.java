/*
 * Cancels ItemInHandRenderer.submitHandsWithItems at its start whenever EditorMode is active, so
 * no first-person hand or held item is submitted for that frame. Otherwise the method runs
 * normally.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.edit.EditorMode;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hide the first-person hands and held item while the editor is active.
 */
@Mixin(targets = "net.minecraft.client.renderer.ItemInHandRenderer")
public class HandRendererMixin262 {

    /**
     * The target is named by a string, and this parameter list must match that method's so Mixin
     * can bind the handler.
     */
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"), cancellable = true)
    private void buildprint$hideHandInEditor(float partialTick, PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector, LocalPlayer player, int combinedLight,
            CallbackInfo ci) {
        if (EditorMode.isActive()) {
            ci.cancel();
        }
    }
}
