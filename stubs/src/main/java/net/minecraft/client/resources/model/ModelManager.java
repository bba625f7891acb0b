// Stand-in for Minecraft's ModelManager: hands out the stand-in block models.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public final class ModelManager {
    public ModelSet getBlockStateModelSet() {
        return BlockStateModel::new;
    }

    public interface ModelSet {
        BlockStateModel get(BlockState state);
    }
}
