// Stand-in for Minecraft's Gizmos: debug shapes added for the current frame. The stand-in accepts
// them and draws nothing yet.
package net.minecraft.gizmos;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private Gizmos() {}

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        return new GizmoProperties();
    }

    public static GizmoProperties rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) {
        return new GizmoProperties();
    }

    public static GizmoProperties line(Vec3 from, Vec3 to, int argb, float width) {
        return new GizmoProperties();
    }

    public static GizmoProperties arrow(Vec3 from, Vec3 to, int argb, float width) {
        return new GizmoProperties();
    }

    public static GizmoProperties point(Vec3 pos, int argb, float size) {
        return new GizmoProperties();
    }

    public static GizmoProperties billboardText(String text, Vec3 pos, TextGizmo.Style style) {
        return new GizmoProperties();
    }

    /** The scope in which added gizmos go to one collection; closing it ends the scope. */
    public static final class TemporaryCollection implements AutoCloseable {
        @Override
        public void close() {
        }
    }
}
