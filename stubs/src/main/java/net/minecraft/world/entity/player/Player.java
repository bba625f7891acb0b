// Stand-in for Minecraft's Player: a named living entity with an inventory, its menus and a game mode.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

public class Player extends LivingEntity {
    private final String name;
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    /** Stand-in only: whether the player is in creative mode. */
    public boolean creative;

    public Player(String name) {
        super("minecraft:player");
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public boolean isCreative() {
        return creative;
    }

    /** How far the player reaches to use or break a block. */
    public double blockInteractionRange() {
        // Fixed here; Minecraft reads the block interaction range attribute, which defaults to 4.5
        // and gains 0.5 in creative.
        return creative ? 5.0 : 4.5;
    }

    @Override
    public ItemStack getMainHandItem() {
        return inventory.getSelectedItem();
    }
}
