// Stand-in for Minecraft's Blocks: the blocks Buildprint names, plus a few common building blocks
// with their state properties. Every block also gets its block item.
package net.minecraft.world.level.block;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.*;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class Blocks {
    public static final Block AIR = reg("air", new Block().see(0));
    public static final Block CAVE_AIR = reg("cave_air", new Block().see(0));
    public static final Block VOID_AIR = reg("void_air", new Block().see(0));
    public static final Block STONE = reg("stone", new Block());
    public static final Block GRANITE = reg("granite", new Block());
    public static final Block DIORITE = reg("diorite", new Block());
    public static final Block ANDESITE = reg("andesite", new Block());
    public static final Block DEEPSLATE = reg("deepslate", new Block());
    public static final Block TUFF = reg("tuff", new Block());
    public static final Block CALCITE = reg("calcite", new Block());
    public static final Block BASALT = reg("basalt", new Block());
    public static final Block BLACKSTONE = reg("blackstone", new Block());
    public static final Block DIRT = reg("dirt", new Block());
    public static final Block COARSE_DIRT = reg("coarse_dirt", new Block());
    public static final Block ROOTED_DIRT = reg("rooted_dirt", new Block());
    public static final Block CLAY = reg("clay", new Block());
    public static final Block GRAVEL = reg("gravel", new Block());
    public static final Block SAND = reg("sand", new Block());
    public static final Block RED_SAND = reg("red_sand", new Block());
    public static final Block SANDSTONE = reg("sandstone", new Block());
    public static final Block END_STONE = reg("end_stone", new Block());
    public static final Block NETHERRACK = reg("netherrack", new Block());
    public static final Block OBSIDIAN = reg("obsidian", new Block());
    public static final Block SNOW_BLOCK = reg("snow_block", new Block());
    public static final Block PACKED_ICE = reg("packed_ice", new Block());
    public static final Block COBBLESTONE = reg("cobblestone", new Block());
    public static final Block OAK_PLANKS = reg("oak_planks", new Block());
    public static final Block BRICKS = reg("bricks", new Block());
    public static final Block STONE_BRICKS = reg("stone_bricks", new Block());
    public static final Block GLASS = reg("glass", new Block().see(0));
    public static final Block ICE = reg("ice", new Block().see(1));
    public static final Block GRASS_BLOCK = reg("grass_block", new SpreadingSnowyBlock().define(SNOWY));
    public static final Block MYCELIUM = reg("mycelium", new SpreadingSnowyBlock().define(SNOWY));
    public static final Block PODZOL = reg("podzol", new SnowyBlock().define(SNOWY));
    public static final Block DIRT_PATH = reg("dirt_path", new Block());
    public static final Block FARMLAND = reg("farmland", new FarmlandBlock().define(MOISTURE));
    public static final Block WHEAT = reg("wheat", new CropBlock().define(AGE_7).see(0));
    public static final Block CARROTS = reg("carrots", new CropBlock().define(AGE_7).see(0));
    public static final Block POTATOES = reg("potatoes", new CropBlock().define(AGE_7).see(0));
    public static final Block BEETROOTS = reg("beetroots", new CropBlock().define(AGE_3).see(0));
    public static final Block TORCHFLOWER_CROP = reg("torchflower_crop", new CropBlock().define(AGE_3).see(0));
    /**
     * Minecraft's pitcher crop has AGE_4 and a lower and an upper half, not AGE_3 alone.
     */
    public static final Block PITCHER_CROP = reg("pitcher_crop", new CropBlock().define(AGE_3).see(0));
    public static final Block MELON_STEM = reg("melon_stem", new StemBlock().define(AGE_7).see(0));
    public static final Block PUMPKIN_STEM = reg("pumpkin_stem", new StemBlock().define(AGE_7).see(0));
    /**
     * Minecraft's cocoa ages from 0 to 2 through AGE_2, not AGE_3.
     */
    public static final Block COCOA = reg("cocoa", new CocoaBlock().define(HORIZONTAL_FACING, AGE_3).see(0));
    public static final Block NETHER_WART = reg("nether_wart", new NetherWartBlock().define(AGE_3).see(0));
    public static final Block SWEET_BERRY_BUSH = reg("sweet_berry_bush", new SweetBerryBushBlock().define(AGE_3).see(0));
    public static final Block SHORT_GRASS = reg("short_grass", new VegetationBlock().see(0).replaceable());
    public static final Block FERN = reg("fern", new VegetationBlock().see(0).replaceable());
    public static final Block DEAD_BUSH = reg("dead_bush", new VegetationBlock().see(0).replaceable());
    public static final Block SEAGRASS = reg("seagrass", new VegetationBlock().see(0).replaceable());
    public static final Block TALL_GRASS = reg("tall_grass", new DoublePlantBlock().define(DOUBLE_BLOCK_HALF).see(0).replaceable());
    public static final Block LARGE_FERN = reg("large_fern", new DoublePlantBlock().define(DOUBLE_BLOCK_HALF).see(0).replaceable());
    public static final Block TALL_SEAGRASS = reg("tall_seagrass", new DoublePlantBlock().define(DOUBLE_BLOCK_HALF).see(0).replaceable());
    public static final Block WATER = reg("water", new LiquidBlock().define(LEVEL).see(1).replaceable());
    public static final Block LAVA = reg("lava", new LiquidBlock().define(LEVEL).see(0).replaceable());
    public static final Block SNOW = reg("snow", new SnowLayerBlock().define(LAYERS).see(0));
    public static final Block REDSTONE_WIRE = reg("redstone_wire", new Block().define(NORTH_REDSTONE, EAST_REDSTONE, SOUTH_REDSTONE, WEST_REDSTONE, POWER).see(0));
    public static final Block OAK_LOG = reg("oak_log", new Block().define(AXIS));
    public static final Block STRIPPED_OAK_LOG = reg("stripped_oak_log", new Block().define(AXIS));
    public static final Block OAK_STAIRS = reg("oak_stairs", new StairBlock().define(HORIZONTAL_FACING, HALF, STAIRS_SHAPE, WATERLOGGED).partial());
    public static final Block OAK_SLAB = reg("oak_slab", new SlabBlock().define(SLAB_TYPE, WATERLOGGED).partial());
    public static final Block OAK_FENCE = reg("oak_fence", new CrossCollisionBlock().define(NORTH, EAST, SOUTH, WEST, WATERLOGGED).partial());
    public static final Block OAK_FENCE_GATE = reg("oak_fence_gate", new FenceGateBlock().define(HORIZONTAL_FACING, IN_WALL, OPEN, POWERED).partial());
    public static final Block OAK_LEAVES = reg("oak_leaves", new LeavesBlock().define(DISTANCE, PERSISTENT, WATERLOGGED).see(1));
    public static final Block CHEST = reg("chest", new ChestBlock().define(HORIZONTAL_FACING, CHEST_TYPE, WATERLOGGED).partial());
    /**
     * Minecraft's crafter also has a CRAFTING property.
     */
    public static final Block CRAFTER = reg("crafter", new CrafterBlock().define(ORIENTATION, TRIGGERED));
    public static final Block FURNACE = reg("furnace", new AbstractFurnaceBlock().define(HORIZONTAL_FACING, LIT));
    public static final Block OAK_SIGN = reg("oak_sign", new SignBlock().define(ROTATION_16, WATERLOGGED).see(0));
    public static final Block OAK_WALL_SIGN = reg("oak_wall_sign", new SignBlock().define(HORIZONTAL_FACING, WATERLOGGED).see(0));
    public static final Block TORCH = reg("torch", new TorchBlock().see(0));
    public static final Block WALL_TORCH = reg("wall_torch", new TorchBlock().define(HORIZONTAL_FACING).see(0));
    public static final Block NETHER_PORTAL = reg("nether_portal", new NetherPortalBlock().define(HORIZONTAL_AXIS).see(0));

    static {
        for (String color : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink",
                "gray", "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            reg(color + "_wool", new Block());
            reg(color + "_concrete", new Block());
        }
        Items.bootstrap();
    }

    private Blocks() {}

    /** Stand-in only: makes sure every block is registered. */
    public static void bootstrap() {}

    private static Block reg(String id, Block block) {
        BuiltInRegistries.BLOCK.register("minecraft:" + id, block);
        if (block instanceof EntityBlock) BlockEntityType.registerFor(block);
        return block;
    }
}
