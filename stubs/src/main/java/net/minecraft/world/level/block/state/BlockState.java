// Stand-in for Minecraft's BlockState: a block with one value per property. Rotating and mirroring
// turn every direction-valued property, the 16-step rotation, the axis, the per-side connection
// properties, and swap left and right handed values on a mirror.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final StateDefinition<?, ?> definition;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values, StateDefinition<?, ?> definition) {
        this.block = block;
        this.values = values;
        this.definition = definition;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean isAir() {
        return block == Blocks.AIR || block == Blocks.CAVE_AIR || block == Blocks.VOID_AIR;
    }

    public boolean isSolid() {
        return block.isSolid();
    }

    /** Stand-in blocks are full cubes when solid and shapeless otherwise. */
    public boolean canOcclude() {
        return block.isSolid();
    }

    public VoxelShape getFaceOcclusionShape(Direction face) {
        return canOcclude() ? Shapes.block() : Shapes.empty();
    }

    /** Solid blocks are full cubes, except partial ones (a double slab is full). */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return block.isSolid() && (!block.isPartial()
                || hasProperty(BlockStateProperties.SLAB_TYPE) && getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE);
    }

    /** The stand-in blocks have no support rules: any block survives anywhere. */
    public boolean canSurvive(BlockGetter level, BlockPos pos) {
        return true;
    }

    public boolean canBeReplaced() {
        return isAir() || block.isReplaceable();
    }

    /** The block entity at {@code pos} when it offers a menu, else null. */
    public MenuProvider getMenuProvider(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof MenuProvider menu ? menu : null;
    }

    public int getLightDampening() {
        return block.getLightDampening();
    }

    public FluidState getFluidState() {
        if (block instanceof LiquidBlock) {
            return new FluidState(block == Blocks.LAVA ? Fluids.LAVA : Fluids.WATER, getValue(BlockStateProperties.LEVEL) == 0);
        }
        return hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED)
                ? new FluidState(Fluids.WATER, true) : FluidState.EMPTY;
    }

    public Collection<Property<?>> getProperties() {
        return definition.properties();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return (T) v;
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        }
        if (values.get(property).equals(value)) return this;
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        next.put(property, value);
        return definition.state(next);
    }

    public Stream<Property.Value<?>> getValues() {
        return values.keySet().stream().map(this::valueOf);
    }

    private <T extends Comparable<T>> Property.Value<T> valueOf(Property<T> p) {
        return new Property.Value<>(p, getValue(p));
    }

    /**
     * Minecraft leaves rotation to each block, whose default keeps the state; here one shared rule
     * turns every block's properties.
     */
    public BlockState rotate(Rotation rotation) {
        if (rotation == Rotation.NONE) return this;
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        values.forEach((p, v) -> {
            if (v instanceof Direction d && d.getAxis() != Direction.Axis.Y) next.put(p, rotation.rotate(d));
            else if (v instanceof Direction.Axis a && a != Direction.Axis.Y && rotation != Rotation.CLOCKWISE_180) {
                next.put(p, a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            } else if (p == BlockStateProperties.ROTATION_16) next.put(p, rotation.rotate((Integer) v, 16));
            Direction side = side(p);
            if (side != null) put(next, rotation.rotate(side), v);
        });
        return definition.state(next);
    }

    public BlockState mirror(Mirror mirror) {
        if (mirror == Mirror.NONE) return this;
        Map<Property<?>, Comparable<?>> next = new HashMap<>(values);
        values.forEach((p, v) -> {
            if (v instanceof Direction d) next.put(p, mirror.mirror(d));
            else if (p == BlockStateProperties.ROTATION_16) next.put(p, mirror.mirror((Integer) v, 16));
            else if (v instanceof StringRepresentable s) {
                String name = s.getSerializedName();
                String other = name.endsWith("left") ? name.substring(0, name.length() - 4) + "right"
                        : name.endsWith("right") ? name.substring(0, name.length() - 5) + "left" : null;
                if (other != null) p.getValue(other).ifPresent(o -> next.put(p, o));
            }
            Direction side = side(p);
            if (side != null) put(next, mirror.mirror(side), v);
        });
        return definition.state(next);
    }

    /** The horizontal side a per-side connection property (north, east, ...) stands for. */
    private static Direction side(Property<?> p) {
        for (Direction d : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            if (d.getName().equals(p.getName())) return d;
        }
        return null;
    }

    private void put(Map<Property<?>, Comparable<?>> next, Direction side, Comparable<?> v) {
        Property<?> target = definition.getProperty(side.getName());
        if (target != null) next.put(target, v);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}");
        if (!values.isEmpty()) {
            sb.append('[');
            getValues().forEach(v -> sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
                    .append(v.property().getName()).append('=').append(v.valueName()));
            sb.append(']');
        }
        return sb.toString();
    }
}
