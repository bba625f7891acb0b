// Stand-in for Minecraft's LightEngine: blocks are treated as full cubes, so the light dampening
// into a block is its own.
package net.minecraft.world.level.lighting;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public final class LightEngine {
    private LightEngine() {}

    public static int getLightDampeningInto(BlockState from, BlockState to, Direction direction, int toDampening) {
        // Minecraft gives 16 where the two faces occlude; this never does.
        return toDampening;
    }
}
