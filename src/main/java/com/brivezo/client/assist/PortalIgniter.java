package com.brivezo.client.assist;

import com.brivezo.config.ConfigManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.PortalShape;

/** Lights a nether portal instead of placing its portal blocks. */
final class PortalIgniter {
    private PortalIgniter() {}

    static boolean wants(BlockState desired) {
        return desired.getBlock() instanceof NetherPortalBlock;
    }

    static Item requiredItem(BlockState desired) {
        // AIR means no item is needed.
        return wants(desired) ? Items.FLINT_AND_STEEL : Items.AIR;
    }

    static PlaceExecutor.Result light(Minecraft mc, BlockPos pos, BlockState desired) {
        LocalPlayer p = mc.player;
        Level level = mc.level;
        if (!ConfigManager.get().assistIgnitePortals || p == null || level == null) return PlaceExecutor.Result.NO_SPOT;
        // desired must be a nether portal state (see wants); the axis is read from it without a
        // check.
        Direction.Axis axis = desired.getValue(NetherPortalBlock.AXIS);
        // Only light when pos lies inside a complete, empty portal frame on the desired axis.
        if (PortalShape.findEmptyPortalShape(level, pos, axis).isEmpty()) return PlaceExecutor.Result.NO_SPOT;
        BlockPos floor = obsidianBelow(level, pos);
        if (floor == null) return PlaceExecutor.Result.NO_SPOT;
        if (!BlockAdjuster.canGetTool(p, ToolKind.FLINT_AND_STEEL)) return PlaceExecutor.Result.MISSING_ITEM;
        // The flint and steel is used on the obsidian floor below, not on pos itself.
        BlockAdjuster.applyTool(mc, floor, ToolKind.FLINT_AND_STEEL); // clicks the floor to light it
        // AssistSync is given pos, the requested cell, not the clicked floor.
        AssistSync.schedule(mc, pos);
        return PlaceExecutor.Result.PLACED;
    }

    /** The first non-air block up to 21 below the portal interior, if it is obsidian - the frame's floor. */
    private static BlockPos obsidianBelow(Level level, BlockPos pos) {
        for (int d = 1; d <= 21; d++) {
            BlockPos below = pos.below(d);
            BlockState state = level.getBlockState(below);
            // Only the first non-air block counts. Anything other than obsidian there gives null,
            // and so do 21 blocks of air.
            if (!state.isAir()) return state.is(Blocks.OBSIDIAN) ? below : null;
        }
        return null;
    }
}
