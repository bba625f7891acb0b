// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity whose block opens a menu when used.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.state.BlockState;

public class BaseContainerBlockEntity extends BlockEntity implements MenuProvider {
    private final MenuType<?> menuType;

    public BaseContainerBlockEntity(BlockPos pos, BlockState state, MenuType<?> menuType) {
        super(pos, state);
        this.menuType = menuType;
    }

    @Override
    public MenuType<?> menuType() {
        return menuType;
    }
}
