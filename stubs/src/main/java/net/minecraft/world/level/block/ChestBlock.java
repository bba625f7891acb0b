// Stand-in for Minecraft's ChestBlock: the block family Buildprint tests with instanceof.
// Using a chest opens its menu.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlock extends Block implements EntityBlock {
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // A plain container here, while Minecraft makes a ChestBlockEntity.
        return new BaseContainerBlockEntity(pos, state, MenuType.GENERIC_9x3);
    }
}
