// Stand-in for Minecraft's Gizmos: debug shapes added for the current frame; each goes to the
// collection open at the time, and is dropped when none is.
package net.minecraft.gizmos;

import java.util.List;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class Gizmos {
    private static TemporaryCollection open;

    private Gizmos() {}

    public static GizmoProperties cuboid(AABB box, GizmoStyle style) {
        // Only the kind and one colour are recorded; the box, points, widths, sizes and text are
        // ignored here, while the game draws them.
        return add("cuboid", style);
    }

    public static GizmoProperties rect(Vec3 a, Vec3 b, Vec3 c, Vec3 d, GizmoStyle style) {
        return add("rect", style);
    }

    public static GizmoProperties line(Vec3 from, Vec3 to, int argb, float width) {
        return add("line", argb);
    }

    public static GizmoProperties arrow(Vec3 from, Vec3 to, int argb, float width) {
        return add("arrow", argb);
    }

    public static GizmoProperties point(Vec3 pos, int argb, float size) {
        return add("point", argb);
    }

    public static GizmoProperties billboardText(String text, Vec3 pos, TextGizmo.Style style) {
        return add("text", style.color());
    }

    private static GizmoProperties add(String kind, GizmoStyle style) {
        return add(kind, style.stroke() != 0 ? style.stroke() : style.fill());
    }

    private static synchronized GizmoProperties add(String kind, int color) {
        GizmoProperties gizmo = new GizmoProperties(kind, color);
        if (open != null) open.into.add(gizmo);
        return gizmo;
    }

    /** The scope in which added gizmos go to one collection; closing it ends the scope. */
    public static final class TemporaryCollection implements AutoCloseable {
        private final List<GizmoProperties> into;
        private final TemporaryCollection outer;

        /** Stand-in only: gizmos added until this is closed go to {@code into}. */
        public TemporaryCollection(List<GizmoProperties> into) {
            this.into = into;
            synchronized (Gizmos.class) {
                outer = open;
                open = this;
            }
        }

        @Override
        public void close() {
            synchronized (Gizmos.class) {
                open = outer;
            }
        }
    }
}
