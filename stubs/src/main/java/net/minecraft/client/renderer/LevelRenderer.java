// Stand-in for Minecraft's LevelRenderer: keeps the gizmos collected for the frame being drawn.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.Gizmos;

public class LevelRenderer {
    private final List<GizmoProperties> frameGizmos = new ArrayList<>();

    /** Gizmos added while the returned collection is open belong to this frame. */
    public Gizmos.TemporaryCollection collectPerFrameRenderThreadGizmos() {
        return new Gizmos.TemporaryCollection(frameGizmos);
    }

    /** Stand-in only: the gizmos collected since the last call, which the frame draws. */
    List<GizmoProperties> takeFrameGizmos() {
        List<GizmoProperties> out = List.copyOf(frameGizmos);
        frameGizmos.clear();
        return out;
    }
}
