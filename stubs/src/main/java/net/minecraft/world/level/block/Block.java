// Stand-in for Minecraft's Block: a registered block type with its state properties and the few
// physical traits Buildprint reads (solid, light dampening, replaceable).
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

public class Block extends BlockBehaviour implements ItemLike {
    private StateDefinition<Block, BlockState> stateDefinition = new StateDefinition<>(this);
    boolean solid = true;
    int lightDampening = 15;
    boolean replaceable;
    boolean partial;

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

    /** Stand-in only: the block is solid but less than a full cube (a stair, a fence, a single slab). */
    public Block partial() {
        this.partial = true;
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

    /**
     * The placed state, by plain rules: a horizontal facing turns to the player, a facing points out
     * of the clicked face, an orientation fronts the player (up when looking down, down when looking
     * up; its top up, else the way the player looks), an axis runs along the clicked face's direction, a 16-step
     * rotation turns to the player, and a half or slab type is the top one when clicked on an
     * underside or the upper half of a side.
     */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Minecraft's base Block returns just the default state, and each of its block classes
        // does its own placement, while here these shared rules serve every block.
        BlockState state = defaultBlockState();
        Direction face = context.getClickedFace();
        boolean top = face == Direction.DOWN
                || face != Direction.UP && context.getClickLocation().y - context.getClickedPos().getY() > 0.5;
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, context.getHorizontalDirection().getOpposite());
        }
        if (state.hasProperty(BlockStateProperties.FACING)) state = state.setValue(BlockStateProperties.FACING, face);
        if (state.hasProperty(BlockStateProperties.ORIENTATION)) {
            float pitch = context.getPitch();
            Direction front = pitch > 45 ? Direction.UP : pitch < -45 ? Direction.DOWN : context.getHorizontalDirection().getOpposite();
            Direction up = front.getAxis() == Direction.Axis.Y ? context.getHorizontalDirection() : Direction.UP;
            state = state.setValue(BlockStateProperties.ORIENTATION,
                    BlockStateProperties.Orientation.valueOf((front.getName() + "_" + up.getName()).toUpperCase(java.util.Locale.ROOT)));
        }
        if (state.hasProperty(BlockStateProperties.AXIS)) state = state.setValue(BlockStateProperties.AXIS, face.getAxis());
        if (state.hasProperty(BlockStateProperties.ROTATION_16)) {
            state = state.setValue(BlockStateProperties.ROTATION_16, Math.floorMod(Math.round((context.getRotation() + 180) / 22.5F), 16));
        }
        if (state.hasProperty(BlockStateProperties.HALF)) state = state.setValue(BlockStateProperties.HALF, top ? Half.TOP : Half.BOTTOM);
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)) {
            state = state.setValue(BlockStateProperties.SLAB_TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
        }
        return state;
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

    /** Stand-in only: read by BlockState.isCollisionShapeFullBlock. */
    public boolean isPartial() {
        return partial;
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
