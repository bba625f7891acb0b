// Stand-in for Minecraft's Enchantments: the keys of the enchantments Buildprint looks up.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch");

    private Enchantments() {}

    private static ResourceKey<Enchantment> register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        BuiltInRegistries.ENCHANTMENT.register(id.toString(), new Enchantment());
        return ResourceKey.create(id);
    }

    /** Stand-in only: makes sure every enchantment is registered. */
    public static void bootstrap() {}
}
