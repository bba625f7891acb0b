/*
 * After the client finishes handling a block-entity data packet, this reports the packet's
 * position to DiffService so the schematic diff can re-examine it. Nothing happens while no level
 * is loaded, and any failure inside the diff code is swallowed.
 */
package com.brivezo.mixin.client;

import com.brivezo.schematic.compare.DiffService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Event-driven diff updates for block-entity changes.
 */
@Mixin(ClientPacketListener.class)
public abstract class BlockEntityDataMixin {

    /**
     * TAIL runs after the handler's own body, so the packet's data is already applied when the
     * diff is told.
     */
    @Inject(method = "handleBlockEntityData", at = @At("TAIL"))
    private void buildprint$onBlockEntityData(ClientboundBlockEntityDataPacket packet, CallbackInfo ci) {
        Level level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        try {
            DiffService.onBlockChanged(level, packet.getPos());
        } catch (Throwable ignored) {
            // Diff bookkeeping failed — never break packet handling.
        }
    }
}
