// Stand-in for Minecraft's StandingAndWallBlockItem: the item of a block that has a standing form
// (its own block) and a wall form.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class StandingAndWallBlockItem extends BlockItem {
    public StandingAndWallBlockItem(Block block, Block wallBlock) {
        super(block);
        BY_BLOCK.put(wallBlock, this);
    }
}
