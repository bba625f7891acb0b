// Stand-in for Fabric API's LevelRenderEvents: the level render hooks Buildprint registers on.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    /** While the frame's submits are collected. */
    public static final Event<CollectSubmits> COLLECT_SUBMITS = new Event<>();
    /** Before the translucent terrain is drawn. */
    public static final Event<BeforeTranslucentTerrain> BEFORE_TRANSLUCENT_TERRAIN = new Event<>();
    /** Before the frame's gizmos are drawn. */
    public static final Event<BeforeGizmos> BEFORE_GIZMOS = new Event<>();
    /** After the level is drawn. */
    public static final Event<EndMain> END_MAIN = new Event<>();

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeTranslucentTerrain {
        void beforeTranslucentTerrain(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface BeforeGizmos {
        void beforeGizmos(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}
