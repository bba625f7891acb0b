package com.brivezo.client.assist;

import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.compare.MaterialList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Plant handling for assist placement. With the
 * {@linkplain com.brivezo.config.BuildprintConfig#assistUseBoneMeal bone-meal toggle} on, tall grass,
 * large ferns and tall seagrass can be placed as their short counterpart and then grown with bone meal.
 * Crops are placed through the item that plants them.
 */
public final class BoneMealSupport {
    private BoneMealSupport() {
    }

    /** Grown block -> the short block bone meal grows it from. */
    private static final Map<Block, Block> GROWN_FROM = Map.of(
            Blocks.TALL_GRASS, Blocks.SHORT_GRASS,
            Blocks.LARGE_FERN, Blocks.FERN,
            Blocks.TALL_SEAGRASS, Blocks.SEAGRASS);

    /** Crop block -> the item that plants it. */
    private static final Map<Block, Item> PLANTED_FROM = Map.ofEntries(
            Map.entry(Blocks.WHEAT, Items.WHEAT_SEEDS),
            Map.entry(Blocks.CARROTS, Items.CARROT),
            Map.entry(Blocks.POTATOES, Items.POTATO),
            Map.entry(Blocks.BEETROOTS, Items.BEETROOT_SEEDS),
            Map.entry(Blocks.TORCHFLOWER_CROP, Items.TORCHFLOWER_SEEDS),
            Map.entry(Blocks.PITCHER_CROP, Items.PITCHER_POD),

            Map.entry(Blocks.MELON_STEM, Items.MELON_SEEDS),
            Map.entry(Blocks.PUMPKIN_STEM, Items.PUMPKIN_SEEDS),

            Map.entry(Blocks.SWEET_BERRY_BUSH, Items.SWEET_BERRIES),
            Map.entry(Blocks.COCOA, Items.COCOA_BEANS),
            Map.entry(Blocks.NETHER_WART, Items.NETHER_WART)
    );

    /**
     * Every item that may place {@code desired}, in order: the block's own item, then its source plant in
     * bone-meal mode, then its planting item. Upper halves of grown or planted blocks yield nothing.
     */
    public static List<Item> placementItems(BlockState desired) {
        // The top cell of a grown or planted block comes from placing or growing its lower half,
        // so it offers no item of its own.
        if (isGrownUpperHalf(desired)) return List.of();
        List<Item> out = new ArrayList<>(2);
        Item own = desired.getBlock().asItem();
        // asItem returns AIR for blocks without an item; such blocks rely on the source-plant or
        // planting-item entries below.
        if (own != Items.AIR) {
            out.add(own);
        }
        Block plant = plantSource(desired);
        // Present only in bone-meal mode, and skipped when the short plant itself has no item.
        if (plant != null && plant.asItem() != Items.AIR) out.add(plant.asItem());
        Item seed = PLANTED_FROM.get(desired.getBlock());
        if (seed != null) out.add(seed);
        return out;
    }

    /**
     * The short plant to place-then-bonemeal for a grown block in bone-meal mode, else {@code null}. Also
     * null for an upper half.
     */
    static Block plantSource(BlockState desired) {
        // In direct mode no source plant is offered, so grown blocks need their own item.
        if (!ConfigManager.get().assistUseBoneMeal || isUpperHalf(desired)) return null;
        return GROWN_FROM.get(desired.getBlock());
    }

    /** The item that plants a crop, else {@code null}; always null for an upper half. */
    static Item seedItem(BlockState desired) {
        if (isUpperHalf(desired)) return null;
        return PLANTED_FROM.get(desired.getBlock());
    }

    /** True for the upper half of a grown or planted block. */
    static boolean isGrownUpperHalf(BlockState desired) {
        Block b = desired.getBlock();
        return isUpperHalf(desired) && (GROWN_FROM.containsKey(b) || PLANTED_FROM.containsKey(b));
    }

    /** True for any double-block's upper half, tall plant or not. */
    private static boolean isUpperHalf(BlockState state) {
        return state.hasProperty(DoublePlantBlock.HALF)
                && state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.UPPER;
    }

    /** True when the block above {@code pos} can be replaced, leaving room for the upper half. */
    static boolean hasRoomToGrow(Level level, BlockPos pos) {
        // The grown form needs the cell above for its upper half. A replaceable block there, such
        // as air, counts as room.
        return level.getBlockState(pos.above()).canBeReplaced();
    }

    /**
     * Bone-meals a just-placed short plant into its grown form. No-op unless this is a grown lower half
     * being placed in bone-meal mode.
     */
    static void afterPlace(Minecraft mc, BlockPos pos, BlockState desired) {
        if (mc.player == null || mc.level == null) return;
        if (!ConfigManager.get().assistUseBoneMeal) return; // direct mode: placed as-is, nothing to grow
        Block plant = GROWN_FROM.get(desired.getBlock());
        if (plant == null || isUpperHalf(desired)) return; // not grown, or the top half
        // Bone meal is used only when the short plant actually landed here and has room above.
        // Otherwise the bone meal would go onto some other block.
        if (!mc.level.getBlockState(pos).is(plant) || !hasRoomToGrow(mc.level, pos)) return; // nothing to grow
        BlockAdjuster.applyItem(mc, pos, Items.BONE_MEAL);
    }

    /** True when bone-meal mode is on and the player can get bone meal. */
    static boolean canGetBoneMeal(Player player) {
        return ConfigManager.get().assistUseBoneMeal && BlockAdjuster.canGetItem(player, Items.BONE_MEAL);
    }

    /**
     * Extra items for plants: for grown blocks in bone-meal mode one source plant and one bone meal per two cells, for crops
     * their planting item (one per two cells for double-block crops).
     */
    public static Map<String, Integer> extras(MaterialList list) {
        Map<String, Integer> out = new LinkedHashMap<>();
        Map<String, Integer> required = new HashMap<>();
        // Entries with the same block id are summed so each plant's total is seen once.
        for (MaterialList.Entry e : list.allEntries()) required.merge(e.blockId(), e.required(), Integer::sum);
        for (var e : GROWN_FROM.entrySet()) {
            int cells = required.getOrDefault(id(e.getKey()), 0);
            if (cells <= 0 || !ConfigManager.get().assistUseBoneMeal) continue;
            // The list counts both halves, so 6 tall-grass cells need 3 short grass and 3 bone
            // meal. 5 cells floor to 2, and a single cell still needs 1.
            int plants = Math.max(1, cells / 2);
            out.merge(id(e.getValue()), plants, Integer::sum);
            out.merge("minecraft:bone_meal", plants, Integer::sum);
        }
        for (var e : PLANTED_FROM.entrySet()) {
            int cells = required.getOrDefault(id(e.getKey()), 0);
            if (cells <= 0) continue;
            // Only crops whose block is a DoublePlantBlock take two cells per planting item: 4
            // cells give 2 items. Other crops need one item per cell.
            int seeds = e.getKey() instanceof DoublePlantBlock ? Math.max(1, cells / 2) : cells;
            out.merge(itemId(e.getValue()), seeds, Integer::sum);
        }
        return out;
    }

    private static String id(Block block) { return BuiltInRegistries.BLOCK.getKey(block).toString(); }
    private static String itemId(Item item) { return BuiltInRegistries.ITEM.getKey(item).toString(); }
}
