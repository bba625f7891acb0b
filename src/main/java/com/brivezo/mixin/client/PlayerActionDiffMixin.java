package com.brivezo.mixin.client;

import com.brivezo.client.assist.AssistSync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Schedules an assist sync for the positions touched by the player's own placements
 * and breaks: the clicked block and its neighbour on the clicked face, or the broken block.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class PlayerActionDiffMixin {

    /**
     * RETURN runs whatever the result, so a failed use still schedules a sync. A placement can
     * land on the clicked block or on its neighbour across the clicked face, so both are
     * scheduled.
     */
    @Inject(method = "useItemOn", at = @At("RETURN"))
    private void buildprint$onUseItemOn(LocalPlayer player, InteractionHand hand,
            BlockHitResult hit, CallbackInfoReturnable<InteractionResult> cir) {
        Minecraft mc = Minecraft.getInstance();
        BlockPos clicked = hit.getBlockPos();
        AssistSync.schedule(mc, clicked);
        AssistSync.schedule(mc, clicked.relative(hit.getDirection()));
    }

    /**
     * Scheduled whether or not destroyBlock reported success.
     */
    @Inject(method = "destroyBlock", at = @At("RETURN"))
    private void buildprint$onDestroyBlock(BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        AssistSync.schedule(Minecraft.getInstance(), pos);
    }
}
