// Stand-in for Minecraft's Item: a registered item, with its durability; block items are found by block.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class Item implements ItemLike {
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private int maxDamage;
    private Predicate<BlockState> toolFor = state -> false;

    /** Stand-in only: the item wears out after {@code maxDamage} uses. */
    public Item durability(int maxDamage) {
        this.maxDamage = maxDamage;
        return this;
    }

    /** Stand-in only: the item is the right tool to break the blocks {@code toolFor} accepts. */
    public Item tool(Predicate<BlockState> toolFor) {
        this.toolFor = toolFor;
        return this;
    }

    /** The item that places {@code block}, or air when it has none. */
    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // Only the predicate from tool decides here, and the stack is ignored; Minecraft reads the
        // rules of the stack's tool component.
        return toolFor.test(state);
    }

    public Component getName() {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return Component.translatable("item." + id.getNamespace() + "." + id.getPath());
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }
}
