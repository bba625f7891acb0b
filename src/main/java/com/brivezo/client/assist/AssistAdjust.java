package com.brivezo.client.assist;

import com.brivezo.DebugFlags;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Nudges what the player places to match the schematic's state, then runs
 * the bone-meal growth step. A debug flag picks between the vanilla fast
 * paths and the generic adjuster.
 */
final class AssistAdjust {
    private AssistAdjust() {}

    static boolean canAdjust(BlockState held, BlockState desired) {
        // A player-specific transform counts as adjustable whichever adjuster the debug flag
        // selects.
        if (transform(Minecraft.getInstance(), held, desired) != null) return true;
        return DebugFlags.useVanillaFastPaths()
                ? BlockAdjuster.canAdjust(held, desired)
                : GenericAdjuster.canAdjust(held, desired);
    }

    static void adjust(Minecraft mc, BlockPos pos, BlockState desired) {
        if (mc.level != null) {
            // The transform is computed from the block actually in the world now, not from the
            // held state.
            BlockAdjuster.Transform tf = transform(mc, mc.level.getBlockState(pos), desired);
            if (tf != null) {
                BlockAdjuster.applyTransform(mc, pos, tf);
            }
        }
        // The flag-selected adjuster still runs after any transform, and the growth step always
        // runs last.
        if (DebugFlags.useVanillaFastPaths()) {
            BlockAdjuster.adjust(mc, pos, desired);
        } else {
            GenericAdjuster.adjust(mc, pos, desired);
        }
        BoneMealSupport.afterPlace(mc, pos, desired);
    }

    private static BlockAdjuster.Transform transform(Minecraft mc, BlockState held, BlockState desired) {
        return mc.player == null ? null : BlockAdjuster.transformFor(mc.player, held, desired);
    }
}
