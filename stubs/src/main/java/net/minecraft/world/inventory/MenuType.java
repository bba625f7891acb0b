// Stand-in for Minecraft's MenuType: a kind of menu the server opens, which makes its client menu.
package net.minecraft.world.inventory;

import java.util.function.BiFunction;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<CrafterMenu> CRAFTER_3x3 = new MenuType<>(CrafterMenu::new);
    /** A chest's: its 27 slots (0-26), then the player's. */
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = new MenuType<>((id, inventory) ->
            new AbstractContainerMenu(id) {
                {
                    addSlots(new SimpleContainer(27), 0, 27);
                    addPlayerSlots(inventory);
                }
            });

    private final BiFunction<Integer, Inventory, T> factory;

    private MenuType(BiFunction<Integer, Inventory, T> factory) {
        this.factory = factory;
    }

    public T create(int containerId, Inventory inventory) {
        return factory.apply(containerId, inventory);
    }
}
