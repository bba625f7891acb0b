// Stand-in for Minecraft's MenuProvider: something that opens a menu when used.
package net.minecraft.world;

import net.minecraft.world.inventory.MenuType;

public interface MenuProvider {
    /** Stand-in only: the kind of menu it opens. */
    MenuType<?> menuType();
}
