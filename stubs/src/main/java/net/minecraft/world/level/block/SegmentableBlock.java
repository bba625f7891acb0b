// Stand-in for Minecraft's SegmentableBlock: a block placed as one to four segments in one cell.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public interface SegmentableBlock {
    default IntegerProperty getSegmentAmountProperty() {
        return BlockStateProperties.SEGMENT_AMOUNT;
    }
}
