// Stand-in for Minecraft's gizmo properties: one gizmo added to a frame (its kind and colour) and
// the switches set after adding it.
package net.minecraft.gizmos;

public final class GizmoProperties {
    private final String kind;
    private final int color;
    private boolean alwaysOnTop;

    GizmoProperties(String kind, int color) {
        this.kind = kind;
        this.color = color;
    }

    public GizmoProperties setAlwaysOnTop() {
        alwaysOnTop = true;
        return this;
    }

    /** Stand-in only: "cuboid", "line", "rect", "arrow", "point" or "text". */
    public String kind() {
        return kind;
    }

    /** Stand-in only: the ARGB colour: the stroke, or the fill of a shape without one. */
    public int color() {
        return color;
    }

    @Override
    public String toString() {
        return kind + String.format(" #%08X", color) + (alwaysOnTop ? " on top" : "");
    }
}
