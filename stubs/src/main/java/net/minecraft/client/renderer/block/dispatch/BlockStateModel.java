// Stand-in for Minecraft's BlockStateModel: the stand-in renderer draws every state as one cube
// part, textured by the block id and all of its property values.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateModel {
    private final BlockState state;

    public BlockStateModel(BlockState state) {
        this.state = state;
    }

    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        if (state.isAir()) return;
        String texture = state.toString();
        parts.add(side -> List.of(texture + (side == null ? "" : "@" + side.getName())));
    }
}
