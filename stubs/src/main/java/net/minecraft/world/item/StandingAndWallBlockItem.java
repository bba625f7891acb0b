// Stand-in for Minecraft's StandingAndWallBlockItem: the item of a block that has a standing form
// (its own block) and a wall form.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
    private final Block wallBlock;

    public StandingAndWallBlockItem(Block block, Block wallBlock) {
        super(block);
        this.wallBlock = wallBlock;
        // No attachment direction is taken here, unlike Minecraft's constructor.
        BY_BLOCK.put(wallBlock, this);
    }

    /** Stand-in only: the block placed on a wall (a side face). */
    public Block wallBlock() {
        return wallBlock;
    }
}
