// Stand-in for Minecraft's InventoryMenu: the player's own menu (id 0). Slots 0-8 are the crafting and
// armour slots, which the stand-in keeps empty; 9-35 the main inventory and 36-44 the hotbar.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        addSlots(new SimpleContainer(9), 0, 9);
        // No offhand slot 45 here, unlike Minecraft's menu.
        addPlayerSlots(inventory);
    }
}
