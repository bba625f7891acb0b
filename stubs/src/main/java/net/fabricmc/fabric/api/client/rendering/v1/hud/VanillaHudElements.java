// Stand-in for Fabric API's VanillaHudElements: the ids of the game's own HUD elements Buildprint names.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    public static final Identifier HOTBAR = id("hotbar");
    public static final Identifier HEALTH_BAR = id("health_bar");
    public static final Identifier FOOD_BAR = id("food_bar");
    public static final Identifier AIR_BAR = id("air_bar");
    public static final Identifier ARMOR_BAR = id("armor_bar");
    public static final Identifier MOUNT_HEALTH = id("mount_health");
    public static final Identifier EXPERIENCE_LEVEL = id("experience_level");
    public static final Identifier HELD_ITEM_TOOLTIP = id("held_item_tooltip");
    public static final Identifier INFO_BAR = id("info_bar");
    public static final Identifier CROSSHAIR = id("crosshair");
    public static final Identifier OVERLAY_MESSAGE = id("overlay_message");

    private VanillaHudElements() {}

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
