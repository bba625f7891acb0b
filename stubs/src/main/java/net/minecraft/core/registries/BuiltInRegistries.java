// Stand-in for Minecraft's BuiltInRegistries: the block, item, entity type and block entity type
// registries, and the enchantments (data-driven in the game, fixed here).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>("minecraft:air");
    public static final Registry<Item> ITEM = new Registry<>("minecraft:air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(null);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new Registry<>(null);
    /** Stand-in only: the enchantments, reached through {@code RegistryAccess.lookupOrThrow}. */
    public static final Registry<Enchantment> ENCHANTMENT = new Registry<>(null);

    static {
        // Fills the registries (the blocks register their items last), whichever class comes first.
        Blocks.bootstrap();
        EntityType.bootstrap();
        Enchantments.bootstrap();
    }

    private BuiltInRegistries() {}

    /** Stand-in only: the registry under a registry key, or null. */
    public static Registry<?> byKey(ResourceKey<?> key) {
        if (key.equals(Registries.ITEM)) return ITEM;
        if (key.equals(Registries.ENCHANTMENT)) return ENCHANTMENT;
        return null;
    }
}
