// Stand-in for Minecraft's LevelRenderer: only what Buildprint calls.
package net.minecraft.client.renderer;

import net.minecraft.gizmos.Gizmos;

public class LevelRenderer {
    /** Gizmos added while the returned collection is open belong to this frame. */
    public Gizmos.TemporaryCollection collectPerFrameRenderThreadGizmos() {
        return new Gizmos.TemporaryCollection();
    }
}
