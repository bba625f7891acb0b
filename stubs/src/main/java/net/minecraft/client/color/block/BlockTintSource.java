// Stand-in for Minecraft's BlockTintSource: the tint colour of a state's tinted quads.
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);
}
