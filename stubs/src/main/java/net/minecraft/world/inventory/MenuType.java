// Stand-in for Minecraft's MenuType: a kind of menu the server opens, which makes its client menu.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<CrafterMenu> CRAFTER_3x3 = new MenuType<>(9, CrafterMenu::new);
    /** A chest's: its 27 slots (0-26), then the player's. */
    public static final MenuType<AbstractContainerMenu> GENERIC_9x3 = new MenuType<>(27, (id, inventory, container) ->
            new AbstractContainerMenu(id) {
                {
                    // An anonymous menu here, where Minecraft makes a ChestMenu.
                    addSlots(container, 0, 27);
                    addPlayerSlots(inventory);
                }
            });

    private final int size;
    private final Factory<T> factory;

    private MenuType(int size, Factory<T> factory) {
        this.size = size;
        this.factory = factory;
    }

    /** The client's menu: its own slots empty until the server fills them. */
    public T create(int containerId, Inventory inventory) {
        return create(containerId, inventory, new SimpleContainer(size));
    }

    /** Stand-in only: the server's menu, over the block's own container. */
    public T create(int containerId, Inventory inventory, Container container) {
        return factory.create(containerId, inventory, container);
    }

    /** Stand-in only: how many slots of its own the menu has. */
    public int size() {
        return size;
    }

    private interface Factory<T> {
        T create(int containerId, Inventory inventory, Container container);
    }
}
