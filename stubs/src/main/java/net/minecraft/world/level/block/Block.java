// Stand-in for Minecraft's Block: a registered block type with its state properties and the few
// physical traits Buildprint reads (solid, light dampening).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block {
    private StateDefinition<Block, BlockState> stateDefinition = new StateDefinition<>(this);
    boolean solid = true;
    int lightDampening = 15;

    /** Stand-in only: the block's properties, each defaulting to its first value. */
    public Block define(Property<?>... properties) {
        stateDefinition = new StateDefinition<>(this, properties);
        return this;
    }

    /** Stand-in only: not solid, and lets {@code lightDampening} of 15 light through. */
    public Block see(int lightDampening) {
        this.solid = false;
        this.lightDampening = lightDampening;
        return this;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState defaultBlockState() {
        return stateDefinition.any();
    }

    public boolean isSolid() {
        return solid;
    }

    public int getLightDampening() {
        return lightDampening;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
