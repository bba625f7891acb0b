// Stand-in for Minecraft's Items: air and an item for every stand-in block, under the block's id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public final class Items {
    public static final Item AIR = BuiltInRegistries.ITEM.register("minecraft:air", new Item());

    static {
        for (Block block : BuiltInRegistries.BLOCK.values()) {
            if (block.defaultBlockState().isAir()) continue;
            BuiltInRegistries.ITEM.register(BuiltInRegistries.BLOCK.getKey(block).toString(), new Item());
        }
    }

    private Items() {}

    /** Stand-in only: makes sure every item is registered. */
    public static void bootstrap() {}
}
