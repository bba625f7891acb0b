// Stand-in for Minecraft's AbstractContainerMenu: an open menu's id and its slots.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final List<Slot> slots = new ArrayList<>();
    /** The stack held on the cursor. */
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    protected void addSlots(Container container, int from, int to) {
        for (int i = from; i < to; i++) slots.add(new Slot(container, i));
    }

    /** The player's slots after the menu's own: main inventory 9-35, then the hotbar 0-8. */
    protected void addPlayerSlots(Inventory inventory) {
        addSlots(inventory, 9, 36);
        addSlots(inventory, 0, 9);
    }
}
