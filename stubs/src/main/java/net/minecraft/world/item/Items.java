// Stand-in for Minecraft's Items: air and a block item for every stand-in block.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.register("minecraft:air", new Item());

    static {
        for (Block block : BuiltInRegistries.BLOCK.values()) {
            if (block.defaultBlockState().isAir()) continue;
            BlockItem item = BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(block).toString(),
                    new BlockItem(block));
            block.setItem(item);
        }
        Blocks.AIR.setItem(AIR);
    }

    private Items() {}

    /** Stand-in only: makes sure every item is registered. */
    public static void bootstrap() {}
}
