// Stand-in for Minecraft's Block: a registered block type with its state properties and the few
// physical traits Buildprint reads (solid, light dampening, replaceable).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    private StateDefinition<Block, BlockState> stateDefinition = new StateDefinition<>(this);
    boolean solid = true;
    int lightDampening = 15;
    boolean replaceable;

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

    /** Stand-in only: placing a block into this one's cell replaces it. */
    public Block replaceable() {
        this.replaceable = true;
        return this;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    public BlockState defaultBlockState() {
        return stateDefinition.any();
    }

    /** The stand-in has no placement rules yet: a placed block takes its default state. */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    @Override
    public Item asItem() {
        return Item.byBlock(this);
    }

    public Component getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath());
    }

    public boolean isSolid() {
        return solid;
    }

    public int getLightDampening() {
        return lightDampening;
    }

    /** Stand-in only: read by BlockState.canBeReplaced. */
    public boolean isReplaceable() {
        return replaceable;
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
