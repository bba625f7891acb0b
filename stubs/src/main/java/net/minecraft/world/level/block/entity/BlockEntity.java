// Stand-in for Minecraft's BlockEntity: the extra data of a block, saved as NBT with its type id
// (the block's id) and position.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    /** Stand-in only: the block entity's own data (items, ...). */
    public final CompoundTag data = new CompoundTag();

    public BlockEntity(BlockPos pos, BlockState state) {
        this.pos = pos.immutable();
        this.state = state;
    }

    protected String typeId() {
        return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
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
