// Stand-in for Minecraft's CrafterBlock: the block family Buildprint tests with instanceof.
// Using a crafter opens its menu; its block entity keeps the slots turned off (disabled_slots).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CrafterBlock extends Block implements EntityBlock {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Minecraft returns a CrafterBlockEntity; this stub returns a generic container entity.
        return new BaseContainerBlockEntity(pos, state, MenuType.CRAFTER_3x3);
    }
}
