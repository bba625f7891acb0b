// Stand-in for Minecraft's CrafterMenu: the crafter's nine slots (0-8), then the player's 9-35
// inventory and 36-44 hotbar.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class CrafterMenu extends AbstractContainerMenu {
    public CrafterMenu(int containerId, Inventory inventory, Container container) {
        super(containerId);
        addSlots(container, 0, 9);
        // No result slot follows here, unlike Minecraft's menu.
        addPlayerSlots(inventory);
    }
}
