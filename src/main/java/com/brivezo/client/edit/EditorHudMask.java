package com.brivezo.client.edit;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.resources.Identifier;

/**
 * Hides vanilla HUD elements while the editor is active by replacing each with a delegate that only
 * draws when the editor is off, and lifts the overlay message so it stays clear of the editor toolbar.
 */
public final class EditorHudMask {

    /** Vanilla elements hidden while editing. */
    private static final Identifier[] HIDDEN = {
        VanillaHudElements.HOTBAR,            VanillaHudElements.HEALTH_BAR,
        VanillaHudElements.FOOD_BAR,          VanillaHudElements.AIR_BAR,
        VanillaHudElements.ARMOR_BAR,         VanillaHudElements.MOUNT_HEALTH,
        VanillaHudElements.EXPERIENCE_LEVEL,  VanillaHudElements.HELD_ITEM_TOOLTIP,
        VanillaHudElements.INFO_BAR,          VanillaHudElements.CROSSHAIR
    };

    /** Distance of the overlay message's position above the bottom of the screen. */
    private static final int OVERLAY_ANCHOR    = 68;
    /** Space the overlay message takes below its position. */
    private static final int OVERLAY_BELOW     = 12;
    /** Gap kept between the overlay message and the toolbar text. */
    private static final int OVERLAY_CLEARANCE = 6;

    private EditorHudMask() {}

    public static void install() {
        for (Identifier id : HIDDEN) {
            // Each wrapper calls the element it replaced, and only while the editor is off.
            HudElementRegistry.replaceElement(id, prev -> (ctx, delta) -> {
                if (!EditorMode.isActive()) {
                    prev.extractRenderState(ctx, delta);
                }
            });
        }
        HudElementRegistry.replaceElement(VanillaHudElements.OVERLAY_MESSAGE, prev -> (ctx, delta) -> {
            if (!EditorMode.isActive()) {
                prev.extractRenderState(ctx, delta);
                return;
            }
            int lift = liftFor(ctx.guiHeight());
            // Push and pop keep the lift from shifting any element drawn after this one.
            ctx.pose().pushMatrix();
            ctx.pose().translate(0, lift);
            prev.extractRenderState(ctx, delta);
            ctx.pose().popMatrix();
        });
    }

    /** Pixels to shift the overlay message by (zero or negative, i.e. upwards) to clear the toolbar. */
    private static int liftFor(int sh) {
        int wanted = EditorToolbar.textTop(sh) - OVERLAY_CLEARANCE - OVERLAY_BELOW;
        // For example, with a screen height of 240 and toolbar text at 150: wanted = 150 - 6 - 12
        // = 132, and the message sits at 240 - 68 = 172, giving a lift of -40. The result is never
        // positive, so the message is never pushed down.
        return Math.min(0, wanted - (sh - OVERLAY_ANCHOR));
    }
}
