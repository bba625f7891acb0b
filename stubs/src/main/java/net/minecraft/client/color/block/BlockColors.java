// Stand-in for Minecraft's BlockColors: the tint source of each block's tint index. The stand-in's
// block models have no tinted quads, so no block has a tint source.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        return null;
    }
}
