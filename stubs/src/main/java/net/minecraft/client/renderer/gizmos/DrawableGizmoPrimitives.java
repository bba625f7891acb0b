// Stand-in for Minecraft's DrawableGizmoPrimitives: only the nested type Buildprint names.
package net.minecraft.client.renderer.gizmos;

public final class DrawableGizmoPrimitives {
    private DrawableGizmoPrimitives() {}

    /** A group of gizmo primitives drawn together. */
    public static final class Group {
    }
}
