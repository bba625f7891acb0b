// Stand-in for Minecraft's gizmo properties: the per-gizmo switches set after adding a gizmo.
package net.minecraft.gizmos;

public final class GizmoProperties {
    private boolean alwaysOnTop;

    public GizmoProperties setAlwaysOnTop() {
        alwaysOnTop = true;
        return this;
    }
}
