// Stand-in for Minecraft's DataComponents: the item data components Buildprint reads.
package net.minecraft.core.component;

import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    /**
     * These types are plain objects here, where Minecraft registers each one in its data component
     * type registry.
     */
    public static final DataComponentType<ItemContainerContents> CONTAINER = new DataComponentType<>("container");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = new DataComponentType<>("bundle_contents");

    private DataComponents() {}
}
