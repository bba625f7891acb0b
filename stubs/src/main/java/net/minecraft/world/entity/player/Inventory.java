// Stand-in for Minecraft's player Inventory: 36 slots (0-8 the hotbar, 9-35 the main inventory) and
// the selected hotbar slot.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    private int selected;

    public Inventory() {
        // Holds 36 slots here; Minecraft's also counts armour and offhand.
        super(36);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }

    public ItemStack getSelectedItem() {
        return getItem(selected);
    }
}
