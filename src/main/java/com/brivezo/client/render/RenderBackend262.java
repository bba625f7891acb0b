/*
 * Hooks the schematic renderers into the Fabric level-render events at the stages each one needs.
 * Gizmo outlines, the overlay fallback, hints and markers run before gizmos; ghost blocks and
 * entities run when submits are collected. GPU ghost and overlay draws run before translucent
 * terrain, and a deferred overlay draw runs at END_MAIN. Most callbacks return early while
 * OverlayMute is active and time themselves with Profiler under a fixed key. A client resource
 * reload listener tells the ghost, entity and overlay renderers to drop their caches.
 */
package com.brivezo.client.render;

import com.brivezo.client.debug.Profiler;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffScanner;

import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.AABB;

public final class RenderBackend262 implements SchematicRenderBackend {

    private static final int ACCENT_RGB = 0x4C9EFF;

    @Override
    public void init() {
        LevelRenderEvents.BEFORE_GIZMOS.register(c -> {
            if (OverlayMute.muted()) return;
            long t = Profiler.start();
            drawOutlines(c.levelRenderer());
            Profiler.stop("render.gizmo.outlines", t);
        });
        LevelRenderEvents.BEFORE_GIZMOS.register(c -> {
            if (OverlayMute.muted()) return;
            long t = Profiler.start();
            // Only the fallback is called here; OverlayGpuRenderer's batched draw is registered at
            // BEFORE_TRANSLUCENT_TERRAIN below.
            OverlayGpuRenderer.renderFallback(c); // gizmo overlay only when GPU path is off
            Profiler.stop("render.overlay.status", t);
        });
        LevelRenderEvents.BEFORE_GIZMOS.register(c -> {
            if (OverlayMute.muted()) return;
            long t = Profiler.start();
            NextBlockHint.render(c.levelRenderer());
            Profiler.stop("render.hint.nextBlock", t);
        });
        LevelRenderEvents.BEFORE_GIZMOS.register(c -> {
            if (OverlayMute.muted()) return;
            long t = Profiler.start();
            ExtraMarkerRenderer.render(c.levelRenderer());
            Profiler.stop("render.marker.extra", t);
        });
        // Editor-placed markers: drawn even while the overlay is muted.
        LevelRenderEvents.BEFORE_GIZMOS.register(c -> {
            long t = Profiler.start();
            EditorGizmoRenderer.render(c.levelRenderer());
            Profiler.stop("render.gizmo.editor", t);
        });
        // Ghost blocks: submit-time pass.
        LevelRenderEvents.COLLECT_SUBMITS.register(c -> {
            if (OverlayMute.muted()) return;
            long t = Profiler.start();
            SchematicGhostRenderer.render(c);
            Profiler.stop("render.ghost.submit", t);
        });
        // Schematic entities, submitted every frame.
        LevelRenderEvents.COLLECT_SUBMITS.register(c -> {
            if (OverlayMute.muted()) return;
            long t = Profiler.start();
            SchematicEntityRenderer.render(c);
            Profiler.stop("render.entities", t);
        });
        // Next-block hint frame capture (runs regardless of mute).
        LevelRenderEvents.COLLECT_SUBMITS.register(NextBlockHint::captureFrame);
        // GPU-direct draws before translucent terrain.
        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.register(c -> {
            if (OverlayMute.muted()) return;
            long t = Profiler.start();
            SchematicGhostRenderer.gpuRender(c);
            Profiler.stop("render.ghost.gpu", t);
        });
        LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.register(c -> {
            if (OverlayMute.muted()) return;
            long t = Profiler.start();
            // The END_MAIN call below is not gated by mute, but drawAfterLevel only draws a view
            // stored by renderBatched and clears it after each use, so muting stops that draw too.
            OverlayGpuRenderer.renderBatched(c);
            Profiler.stop("render.overlay.batched", t);
        });
        // With shaders active the overlay is drawn after the level.
        LevelRenderEvents.END_MAIN.register(c -> OverlayGpuRenderer.drawAfterLevel());
        // The 3D previews' picture-in-picture renderer.
        SpecialGuiElementRegistry.register(context -> new SchematicPipRenderer());
        // Drop GPU caches on resource reload.
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public Identifier getFabricId() {
                        // One fixed id covers the one listener, which resets all three renderers
                        // together.
                        return Identifier.fromNamespaceAndPath("buildprint", "ghost_caches");
                    }

                    @Override
                    public void onResourceManagerReload(ResourceManager manager) {
                        SchematicGhostRenderer.onResourceReload();
                        SchematicEntityRenderer.onResourceReload();
                        OverlayGpuRenderer.onResourceReload();
                    }
                });
    }

    private void drawOutlines(LevelRenderer levelRenderer) {
        // With no schematics loaded, no gizmo collection is opened at all.
        if (SchematicManager.count() == 0) return;
        // Try-with-resources closes the per-frame collection once every visible schematic's box
        // has been added.
        try (Gizmos.TemporaryCollection gizmos = levelRenderer.collectPerFrameRenderThreadGizmos()) {
            for (LoadedSchematic loaded : SchematicManager.all()) {
                // Hidden schematics get no outline but still keep the collection open for the
                // others.
                if (!loaded.isVisible()) continue;
                DiffScanner.WorldBounds wb = DiffScanner.worldBounds(loaded);
                // The max corner gets +1 so the box covers the last block; bounds 0 to 9 give a
                // box from 0 to 10.
                AABB box = new AABB(
                        wb.minX(), wb.minY(), wb.minZ(),
                        wb.maxX() + 1, wb.maxY() + 1, wb.maxZ() + 1);
                // Accent colour: opaque stroke, alpha-0x14 fill.
                GizmoStyle style = GizmoStyle.strokeAndFill(0xFF4C9EFF, 2.0f, 0x144C9EFF);
                Gizmos.cuboid(box, style);
            }
        }
    }
}
