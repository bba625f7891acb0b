// Stand-in for Minecraft's BlockEntity: the extra data of a block, saved as NBT with its type id
// (the block's id) and position, and loaded back from that NBT.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private Level level;
    /** Stand-in only: the block entity's own data (items, ...). */
    public final CompoundTag data = new CompoundTag();

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.immutable();
        this.state = state;
    }

    /** A block entity of the type {@code tag} names, with its data; null for an unknown type. */
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        // Minecraft also catches a failure while loading, logs it and returns null; here such
        // failures propagate.
        Identifier id = Identifier.tryParse(tag.getString("id").orElse(""));
        BlockEntityType<?> type = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null) return null;
        BlockEntity be = type.create(pos, state);
        be.loadAdditional(tag);
        return be;
    }

    public BlockState getBlockState() {
        return state;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    /** The stand-in keeps no dirty flag: data is always current. */
    public void setChanged() {}

    protected String typeId() {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    /**
     * Minecraft's default loads and saves nothing; here every key except the id and position is
     * kept in data.
     */
    protected void loadAdditional(CompoundTag tag) {
        for (String key : tag.keySet()) {
            if (!key.equals("id") && !key.equals("x") && !key.equals("y") && !key.equals("z")) data.put(key, tag.get(key).copy());
        }
    }

    protected void saveAdditional(CompoundTag tag) {
        for (String key : data.keySet()) tag.put(key, data.get(key).copy());
    }

    public CompoundTag saveWithFullMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag);
        tag.putString("id", typeId());
        tag.putInt("x", pos.getX());
        tag.putInt("y", pos.getY());
        tag.putInt("z", pos.getZ());
        return tag;
    }
}
