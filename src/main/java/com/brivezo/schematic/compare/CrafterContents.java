package com.brivezo.schematic.compare;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;

/**
 * Reads a crafter block entity's stored contents through the
 * {@link RegistryAccess} so namespaced item ids resolve correctly
 * (works for any item, not just vanilla).
 */
public final class CrafterContents {
    private static final String CRAFTER_ID = "minecraft:crafter";
    private static final int SLOTS = 9; // a crafter holds 9

    private CrafterContents() {}

    /** Contents of one crafter slot. */
    public record Entry(int slot, ItemStack stack) {}

    /**
     * Decode a crafter block entity's stored items, in stored order.
     * Empty for non-crafters or crafter data without an "Items" list.
     * Empty slots are dropped.
     */
    public static List<Entry> read(CompoundTag nbt, RegistryAccess registries) {
        if (!isCrafter(nbt)) return List.of();
        // A missing "Items" tag, or one that is not a list, gives null here and then an empty
        // result.
        ListTag items = nbt.getList("Items").orElse(null);
        if (items == null || items.isEmpty()) return List.of();

        // The RegistryOps let the codec resolve registry-backed item data.
        RegistryOps<Tag> ops =
                RegistryOps.create(NbtOps.INSTANCE, registries);

        List<Entry> out = new ArrayList<>(items.size());
        for (Tag tag : items) {
            // ItemStackWithSlot keeps each entry's slot index.
            ItemStackWithSlot.CODEC.parse(ops, tag)
                    .result()
                    .ifPresent(entry -> {
                        // Slots outside the crafter's 9 are rejected, as are empty stacks.
                        if (!entry.isValidInContainer(SLOTS) || entry.stack().isEmpty()) return;
                        out.add(new Entry(entry.slot(), entry.stack()));
                    });
        }
        return out;
    }

    /** Whether the block entity data belongs to a crafter. */
    public static boolean isCrafter(CompoundTag nbt) {
        // A missing "id" gives null, so this returns false instead of throwing.
        return CRAFTER_ID.equals(nbt.getString("id").orElse(null));
    }

    /**
     * Total counts of the items stored in every crafter of the schematic,
     * keyed by item id.
     */
    public static Map<String, Integer> extras(Schematic schematic, RegistryAccess registries) {
        Map<String, Integer> out = new HashMap<>();
        for (BlockEntityData be : schematic.blockEntities()) {
            for (Entry entry : read(be.nbt(), registries)) {
                String idStr = BuiltInRegistries.ITEM
                        .getKey(entry.stack().getItem()).toString();
                // Counts are summed across every crafter and slot. For example, two crafters with
                // 3 of one item each give 6.
                out.merge(idStr, entry.stack().getCount(), Integer::sum);
            }
        }
        return out;
    }
}
