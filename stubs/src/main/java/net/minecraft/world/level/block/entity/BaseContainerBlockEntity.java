// Stand-in for Minecraft's BaseContainerBlockEntity: a block entity whose block opens a menu when used,
// and whose slots hold the items kept in its data ("Items": {Slot, id, count}).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BaseContainerBlockEntity extends BlockEntity implements MenuProvider, Container {
    private final MenuType<?> menuType;

    public BaseContainerBlockEntity(BlockPos pos, BlockState state, MenuType<?> menuType) {
        super(pos, state);
        this.menuType = menuType;
    }

    @Override
    public MenuType<?> menuType() {
        return menuType;
    }

    @Override
    public int getContainerSize() {
        return menuType.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        // Items are parsed from the stored NBT on each call, and any slot without an entry gives
        // an empty stack.
        for (Tag tag : items()) {
            ItemStackWithSlot item = ItemStackWithSlot.CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(null);
            if (item != null && item.slot() == slot) return item.stack();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        ListTag items = new ListTag();
        for (Tag tag : items()) {
            if (!(tag instanceof CompoundTag c) || (c.getByte("Slot").orElse((byte) 0) & 0xFF) != slot) items.add(tag);
        }
        if (!stack.isEmpty()) {
            CompoundTag item = new CompoundTag();
            item.putByte("Slot", (byte) slot);
            item.putString("id", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            item.putInt("count", stack.getCount());
            items.add(item);
        }
        data.put("Items", items);
    }

    private ListTag items() {
        return data.getList("Items").orElseGet(ListTag::new);
    }
}
