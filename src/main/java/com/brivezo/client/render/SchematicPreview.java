package com.brivezo.client.render;

import com.brivezo.schematic.model.Schematic;

/**
 * Mutable view state for the enlarged in-panel preview: yaw/pitch/zoom/pan plus the schematic being shown. Held globally so the
 * open panel's drag/scroll input and the per-frame renderer share state — pure client state, nothing persisted.
 */
public final class SchematicPreview {

    /** Default view angles. */
    private static final float DEF_YAW = -35f;
    private static final float DEF_PITCH = 25f;

    /**
     * Volatile, so a write from one thread is seen by the next read on any thread.
     */
    private static volatile Schematic schematic;
    /** Whether the preview panel is open. */
    private static volatile boolean panelOpen;

    private static float yaw = DEF_YAW;
    private static float pitch = DEF_PITCH;
    private static float zoom = 1f;
    private static float panX, panY;

    private SchematicPreview() {
    }

    public static void setActive(boolean v) { panelOpen = v; }

    /** Show {@code s} in the preview. */
    public static void show(Schematic s) {
        schematic = s;
    }

    /** Mark the preview panel as closed. */
    public static void hide() {
        // Only the open flag is cleared. The schematic and view angles are kept, so reopening
        // shows the same view.
        panelOpen = false;
    }

    public static void resetView() {
        yaw = DEF_YAW;
        pitch = DEF_PITCH;
        zoom = 1f;
        panX = 0f;
        panY = 0f;
    }

    /** Orbit by a drag delta (degrees-scale units), clamping pitch short of the poles. */
    public static void orbit(double dx, double dy) {
        // Yaw is not wrapped and can grow past 360; the renderer only passes it through toRadians.
        yaw += (float) dx;
        // Clamped at ±89 so pitch never reaches straight up or straight down.
        pitch = Math.max(-89f, Math.min(89f, pitch + (float) dy));
    }

    public static void zoom(double amount) {
        // Only the sign of amount counts, and 0 zooms out. Each step multiplies or divides by 1.15
        // within 0.2..16. From 1, five steps in give about 2.01.
        zoom = (float) Math.max(0.2, Math.min(16.0, zoom * (amount > 0 ? 1.15 : 1 / 1.15)));
    }

    public static void pan(double dx, double dy) {
        panX += (float) dx;
        panY += (float) dy;
    }

    public static Schematic currentSchematic() { return schematic; }
    public static boolean isActive() { return panelOpen; }
    public static float yaw() { return yaw; }
    public static float pitch() { return pitch; }
    public static float zoomLevel() { return zoom; }
    public static float panX() { return panX; }
    public static float panY() { return panY; }
}
