// Stand-in for Minecraft's ItemStackWithSlot: a stack in a container slot, read from NBT
// ({Slot, id, count}).
package net.minecraft.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record ItemStackWithSlot(int slot, ItemStack stack) {
    public static final Codec<ItemStackWithSlot> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<ItemStackWithSlot> parse(DynamicOps<T> ops, T input) {
            if (!(input instanceof CompoundTag tag)) return DataResult.error("Not a compound: " + input);
            Identifier id = tag.getString("id").map(Identifier::tryParse).orElse(null);
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return DataResult.error("Unknown item " + tag);
            // A missing Slot reads as slot 0 here, where Minecraft's codec rejects the entry.
            // Components and other stack data are dropped.
            return DataResult.success(new ItemStackWithSlot(tag.getByte("Slot").orElse((byte) 0) & 0xFF,
                    new ItemStack(BuiltInRegistries.ITEM.getValue(id), tag.getInt("count").orElse(1))));
        }
    };

    public boolean isValidInContainer(int size) {
        return slot >= 0 && slot < size;
    }
}
