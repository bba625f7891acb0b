/*
 * Adds the local player's render state to the level's entity list at the end of
 * LevelExtractor.extractVisibleEntities when edit mode is on and the camera entity is not the
 * player. The shadowed extractEntity is the target's own method, so the body is built the same way
 * as any other extracted entity.
 */
package com.brivezo.mixin.client;

import com.brivezo.client.edit.EditorMode;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * In edit mode, while the camera is detached from the player, also extracts the player
 * entity in {@code extractVisibleEntities} so its body stays visible.
 */
@Mixin(LevelExtractor.class)
public abstract class LevelExtractorMixin {

    @Shadow
    protected abstract EntityRenderState extractEntity(Entity entity, float partialTick);

    /**
     * TAIL runs after the vanilla pass has filled state.entityRenderStates, so the player is
     * appended to the end of that list.
     */
    @Inject(method = "extractVisibleEntities", at = @At("TAIL"))
    private void buildprint$showFrozenBody(Camera camera, Frustum frustum, DeltaTracker deltaTracker,
            LevelRenderState state, CallbackInfo ci) {
        if (!EditorMode.isActive()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.getCameraEntity() == mc.player) {
            return; // only detached cameras need the body
        }
        try {
            // The partial tick comes from the same deltaTracker this extraction pass received. A
            // null result is skipped rather than added.
            EntityRenderState extracted = this.extractEntity(mc.player, deltaTracker.getGameTimeDeltaPartialTick(false));
            if (extracted != null) {
                state.entityRenderStates.add(extracted);
            }
        } catch (Throwable ignored) {
            // rendering must never break
        }
    }
}
