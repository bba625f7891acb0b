/*
 * Feeds DiffService each position named by single-block and section block-update packets, after
 * the client's own handler has run. Both hooks do nothing without a loaded level, and both swallow
 * any error so diff work cannot interrupt packet processing.
 */
package com.brivezo.mixin.client;

import com.brivezo.schematic.compare.DiffService;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSectionBlocksUpdatePacket;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Event-driven block-diff updates. Injects at the {@link ClientPacketListener}
 * packet handlers so the diff refiles each changed position as its update arrives.
 */
@Mixin(ClientPacketListener.class)
public abstract class BlockUpdateMixin {

    /**
     * At TAIL the handler body has finished, so any state change it applies is in place before
     * DiffService looks at the position.
     */
    @Inject(method = "handleBlockUpdate", at = @At("TAIL"))
    private void buildprint$onBlockUpdate(ClientboundBlockUpdatePacket packet, CallbackInfo ci) {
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

    @Inject(method = "handleChunkBlocksUpdate", at = @At("TAIL"))
    private void buildprint$onSectionUpdate(ClientboundSectionBlocksUpdatePacket packet, CallbackInfo ci) {
        Level level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        try {
            // Visits each changed position in the section. immutable() gives each call its own
            // position in case the visited one is a mutable object reused for the next entry. A
            // throw mid-loop skips the remaining positions.
            packet.runUpdates((pos, state) -> DiffService.onBlockChanged(level, pos.immutable()));
        } catch (Throwable ignored) {
            // see above
        }
    }
}
