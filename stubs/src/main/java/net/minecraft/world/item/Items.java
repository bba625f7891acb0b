// Stand-in for Minecraft's Items: air, the items Buildprint names, and the block item of every other
// stand-in block under the block's id (a wall block's item is its standing block's; liquids have none).
package net.minecraft.world.item;

import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class Items {
    public static final Item AIR = reg("air", new Item());
    public static final Item BONE_MEAL = reg("bone_meal", new Item());
    public static final Item BUCKET = reg("bucket", new Item());
    public static final Item WATER_BUCKET = reg("water_bucket", new Item());
    public static final Item FLINT_AND_STEEL = reg("flint_and_steel", new Item().durability(64));
    // Tools are the right ones for the blocks whose id names what they are made of.
    public static final Item IRON_AXE = reg("iron_axe", new Item().durability(250)
            .tool(named("oak_", "_log", "planks", "chest", "crafter")));
    public static final Item IRON_SHOVEL = reg("iron_shovel", new Item().durability(250)
            .tool(named("dirt", "grass_block", "podzol", "mycelium", "farmland", "sand", "gravel", "clay", "snow")));
    public static final Item IRON_HOE = reg("iron_hoe", new Item().durability(250).tool(named("leaves")));
    // Crops are planted from an item of another name.
    public static final Item WHEAT_SEEDS = reg("wheat_seeds", new BlockItem(Blocks.WHEAT));
    public static final Item CARROT = reg("carrot", new BlockItem(Blocks.CARROTS));
    public static final Item POTATO = reg("potato", new BlockItem(Blocks.POTATOES));
    public static final Item BEETROOT_SEEDS = reg("beetroot_seeds", new BlockItem(Blocks.BEETROOTS));
    public static final Item TORCHFLOWER_SEEDS = reg("torchflower_seeds", new BlockItem(Blocks.TORCHFLOWER_CROP));
    public static final Item PITCHER_POD = reg("pitcher_pod", new BlockItem(Blocks.PITCHER_CROP));
    public static final Item MELON_SEEDS = reg("melon_seeds", new BlockItem(Blocks.MELON_STEM));
    public static final Item PUMPKIN_SEEDS = reg("pumpkin_seeds", new BlockItem(Blocks.PUMPKIN_STEM));
    public static final Item COCOA_BEANS = reg("cocoa_beans", new BlockItem(Blocks.COCOA));
    public static final Item SWEET_BERRIES = reg("sweet_berries", new BlockItem(Blocks.SWEET_BERRY_BUSH));
    public static final Item NETHER_WART = reg("nether_wart", new BlockItem(Blocks.NETHER_WART));

    static {
        BuiltInRegistries.ITEM.tag(ItemTags.AXES, IRON_AXE);
        BuiltInRegistries.ITEM.tag(ItemTags.SHOVELS, IRON_SHOVEL);
        BuiltInRegistries.ITEM.tag(ItemTags.HOES, IRON_HOE);
        // Wall forms first, so that their standing block's item is the pair's.
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            String path = id.getPath();
            String standing = path.startsWith("wall_") ? path.substring(5) : path.replace("_wall_", "_");
            if (standing.equals(path)) continue;
            Identifier floorId = Identifier.fromNamespaceAndPath(id.getNamespace(), standing);
            Block floor = BuiltInRegistries.BLOCK.getOptional(floorId).orElse(null);
            if (floor != null && !Item.BY_BLOCK.containsKey(floor)) {
                // Every wall and standing pair gets this plain class here; Minecraft uses
                // subclasses of it, such as SignItem and BannerItem, for some pairs.
                BuiltInRegistries.ITEM.register(floorId.toString(), new StandingAndWallBlockItem(floor, block));
            }
        }
        for (Block block : BuiltInRegistries.BLOCK) {
            if (block.defaultBlockState().isAir() || block instanceof LiquidBlock || Item.BY_BLOCK.containsKey(block)) {
                continue;
            }
            // Every remaining block gets an item here, whereas in Minecraft some blocks, such as
            // fire, have none, so Item.byBlock gives air for them.
            BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(block).toString(), new BlockItem(block));
        }
    }

    private Items() {}

    /** Stand-in only: makes sure every item is registered. */
    public static void bootstrap() {}

    private static Predicate<BlockState> named(String... parts) {
        return state -> {
            // Here the block's id is matched by substring; Minecraft decides by the mineable block
            // tags in each tool's tool component.
            String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
            for (String part : parts) if (path.contains(part)) return true;
            return false;
        };
    }

    private static Item reg(String name, Item item) {
        return BuiltInRegistries.ITEM.register("minecraft:" + name, item);
    }
}
