// Stand-in for Minecraft's GizmoStyle: the ARGB stroke, stroke width and ARGB fill of a gizmo
// (a zero colour draws nothing of that kind).
package net.minecraft.gizmos;

public record GizmoStyle(int stroke, float strokeWidth, int fill) {
    public static GizmoStyle stroke(int argb, float width) {
        return new GizmoStyle(argb, width, 0);
    }

    public static GizmoStyle fill(int argb) {
        return new GizmoStyle(0, 0, argb);
    }

    public static GizmoStyle strokeAndFill(int strokeArgb, float width, int fillArgb) {
        return new GizmoStyle(strokeArgb, width, fillArgb);
    }
}
