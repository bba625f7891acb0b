// Stand-in for Minecraft's FallingBlock: a block that falls when the cell below is free.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class FallingBlock extends Block {
    /** Whether a falling block would fall into a cell holding {@code state}: air or fluid. */
    public static boolean isFree(BlockState state) {
        // Unlike Minecraft, fire and replaceable blocks don't count as free here.
        return state.isAir() || state.getBlock() instanceof LiquidBlock;
    }
}
