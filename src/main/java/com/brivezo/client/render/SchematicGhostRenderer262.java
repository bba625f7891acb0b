package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.brivezo.client.PerformanceGuardian;
import com.brivezo.client.debug.Profiler;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.SpriteCoordinateExpander;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Renders loaded schematics as translucent ghost blocks. Blocks are baked per
 * 16x16x16 section into CPU quad lists, uploaded into per-section GPU buffers
 * (and later consolidated into one buffer per layer), or submitted through
 * submitCustomGeometry when the GPU path is unavailable.
 */
public final class SchematicGhostRenderer262 {

    /**
     * Packed light coordinates given to every ghost vertex, so ghosts are drawn at full brightness
     * and never pick up world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    // Sections baked per frame; actual progress is further bounded by the
    // wall-clock deadlines below.
    private static final int BUILD_SECTIONS_PER_FRAME = 24;
    /** Max wall-clock time spent BAKING sections each frame. */
    private static final long BAKE_BUDGET_NANOS = 4_000_000L;   // 4 ms/frame
    /** Extra wall-clock time past the bake deadline for UPLOADING baked sections. */
    private static final long UPLOAD_BUDGET_NANOS = 2_000_000L; // 2 ms/frame
    /** Consolidate per-section buffers into one per layer once stable for this many frames. */
    private static final int CONSOLIDATE_AFTER_FRAMES = 40;

    // Liquid sprite tints.
    private static final int WATER_RGB = 0x3F76E4;
    private static final int WATER_ALPHA = 150;
    private static final int LAVA_RGB = 0xFFFFFF;
    private static final int LAVA_ALPHA = 235;
    /** Full cube whose baked faces supply the fluid face geometry. */
    private static final BlockStateRef FLUID_STANDIN = new BlockStateRef("minecraft:white_concrete");
    private static TextureAtlasSprite waterSprite;
    private static TextureAtlasSprite lavaSprite;

    private static final boolean GPU_CACHE = true;
    // True while the GPU buffer path is used (no shader pack active); false
    // falls back to per-section submitCustomGeometry.
    private static boolean gpuOn = true;
    /**
     * Vertex format the current meshes were baked against. When the translucent moving-block
     * format differs, render() drops every mesh, because uploaded buffers use the old layout.
     */
    private static VertexFormat bakedFormat;
    private static final int UPLOADS_PER_FRAME = 16;
    /**
     * Settings the current meshes were baked with. onResourceReload sets lastOpacity to -1 so that
     * the next render() sees a change and rebakes.
     */
    private static int lastOpacity = -1;
    private static boolean lastShading = true;
    private static boolean lastOcclusion = true;
    private static boolean lastFancyLeaves = true;
    private static boolean lastBlueTint = true;

    /**
     * Fog read in render() and applied again in gpuRender(). gpuRender() saves the fog that is
     * current when it runs and restores it in its finally block.
     */
    private static GpuBufferSlice worldFog;

    /**
     * One shared source for model part selection. Because the results are cached per ref or state,
     * a block with random model variants keeps the variant drawn on its first bake until the
     * caches are cleared.
     */
    private static final RandomSource RANDOM = RandomSource.create();
    /**
     * Seven quad buckets per schematic ref (see bakeQuads). This cache and STATE_QUADS_CACHE are
     * cleared only by onResourceReload.
     */
    private static final Map<BlockStateRef, BakedQuad[][]> QUADS_CACHE = new ConcurrentHashMap<>();
    /** Keyed by the placed BlockState (used when mirror/rotation is applied). */
    private static final Map<BlockState, BakedQuad[][]> STATE_QUADS_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by LoadedSchematic id. Every removal path closes the Mesh first, so its GPU buffers
     * are released.
     */
    private static final Map<Integer, Mesh> MESHES = new ConcurrentHashMap<>();
    private static RenderPipeline depthPipeline;
    /**
     * Set after a failed clone so that the build is not retried every frame. The opaque pass then
     * keeps the translucent pipeline.
     */
    private static boolean depthPipelineFailed;

    private SchematicGhostRenderer262() {}

    // Cull beyond the configured render distance, floored for close-in use and
    // shrunk further by the performance guardian.
    private static final int GHOST_MIN_DIST = 48;
    /**
     * Example: a render distance of 12 gives 12*16+16 = 208 blocks. A detail scale of 0.5 brings
     * that to 104. A scale of 0.2 would give 41, which is raised to the floor of 48.
     */
    private static int ghostMaxDist(Minecraft mc) {
        int full = mc.options.renderDistance().get() * 16 + 16;
        return Math.max(GHOST_MIN_DIST, (int) (full * PerformanceGuardian.detailScale()));
    }

    // ------------------------------------------------------------------ reload

    /** Drops the baked-quad caches, all meshes and the fluid sprites after a resource reload. */
    public static void onResourceReload() {
        QUADS_CACHE.clear();
        STATE_QUADS_CACHE.clear();
        // Meshes are closed before the map is cleared so that their per-section and batch GPU
        // buffers are freed.
        MESHES.values().forEach(Mesh::close);
        MESHES.clear();
        waterSprite = null; lavaSprite = null;  // re-resolve against the new atlas
        lastOpacity = -1; // force a full rebake
    }

    // ------------------------------------------------------------------ render

    public static void render(LevelRenderContext ctx) {
        // Called before the early returns, so it runs on every frame even when no schematic is
        // loaded.
        ShaderCompat.beginFrame();
        if (SchematicManager.count() == 0) {
            // With no schematics loaded, all GPU state is released rather than kept for later.
            if (!MESHES.isEmpty()) { MESHES.values().forEach(Mesh::close); MESHES.clear(); }
            return;
        }

        // The GPU buffer path is used only while no shader pack is active; a
        // switch or a vertex format change drops all meshes.
        boolean gpu = !ShaderCompat.shadersActive();
        VertexFormat fmt = RenderTypes.translucentMovingBlock().format();
        // Meshes built for one path or vertex layout cannot be reused on the other, so both checks
        // share one full reset.
        if (gpu != gpuOn || fmt != bakedFormat) {
            MESHES.values().forEach(Mesh::close);
            MESHES.clear();
            gpuOn = gpu;
            bakedFormat = fmt;
        }

        // If opacity, shading, occlusion, leaves or tint changed since the
        // last bake, throw away all meshes so they rebake with the new settings.
        int opacity = ConfigManager.get().ghostOpacity;
        boolean shading = ConfigManager.get().vanillaShading;
        boolean occlusion = ConfigManager.get().occlusionCulling;
        boolean fancyLeaves = Minecraft.getInstance().options.cutoutLeaves().get();
        // Maps the 0..100 opacity to a byte and clamps it. For example, 60 gives (int) 153.0 =
        // 153, and 100 gives 255.
        int alpha = Math.max(0, Math.min(255, (int) (opacity / 100.0 * 255.0)));
        boolean blueTint = ConfigManager.get().ghostBlueTint;
        // The comparison uses the raw opacity, not alpha, so any opacity change causes a rebake
        // even when it maps to the same alpha.
        if (lastOpacity != opacity || lastShading != shading || lastOcclusion != occlusion
                || lastFancyLeaves != fancyLeaves || lastBlueTint != blueTint) {
            MESHES.values().forEach(Mesh::close);
            MESHES.clear();
            lastOpacity = opacity; lastShading = shading; lastOcclusion = occlusion;
            lastFancyLeaves = fancyLeaves; lastBlueTint = blueTint;
        }
        // This runs after the settings comparison, so changing the opacity to 0 still drops the
        // meshes. With alpha 0 nothing is baked, uploaded or drawn.
        if (alpha <= 0) return;

        Minecraft mc = Minecraft.getInstance();
        CameraRenderState cameraState = ctx.levelState().cameraRenderState;
        // No camera position means no distance or frustum tests are possible, so the whole frame
        // is skipped.
        if (cameraState == null || cameraState.pos == null) return;
        Vec3 cam = cameraState.pos;
        int maxDist = ghostMaxDist(mc);
        double maxDistSq = (double) maxDist * maxDist;
        // Used to skip off-screen schematics and sections.
        Frustum frustum = cameraState.cullFrustum;

        // Sprites must be resolved before any fluid face is emitted or uploaded. If they are null,
        // fluid faces are skipped rather than drawn.
        ensureFluidSprites(mc);
        worldFog = RenderSystem.getShaderFog();

        int buildBudget = BUILD_SECTIONS_PER_FRAME;
        int uploadBudget = UPLOADS_PER_FRAME;
        // One deadline is shared by all schematics this frame, so later schematics get whatever
        // time the earlier ones leave.
        long bakeDeadline = System.nanoTime() + BAKE_BUDGET_NANOS;
        // The first mesh that actually consolidates uses this frame's slot. Meshes after it do not
        // call maybeConsolidate, so they do not advance their stableFrames on that frame.
        boolean consolidated = false; // at most one consolidation per frame
        // The submit path is needed while anything is still CPU-side (always on the fallback path).
        boolean anySubmitWork = !gpuOn;

        // Track live schematic ids so meshes of removed schematics are dropped below.
        Set<Integer> live = new HashSet<>();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            live.add(loaded.id());
            // EXTRA needs no geometry.
            ShowFilter show = loaded.showFilter();
            Mesh existing = MESHES.get(loaded.id());
            if (show == ShowFilter.EXTRA) {
                // The mesh is closed and removed rather than kept, so switching back from EXTRA
                // rebakes from scratch.
                if (existing != null) { existing.close(); MESHES.remove(loaded.id()); }
                continue;
            }
            // Shape or view changed since this mesh was baked -> rebake from scratch.
            if (existing != null
                    && (existing.bakedShapeVersion != loaded.placement().shapeVersion()
                        || existing.bakedViewVersion != loaded.viewVersion())) {
                existing.close();
                MESHES.remove(loaded.id());
                existing = null;
            }
            // computeIfAbsent also covers the case where the mesh was just removed above.
            Mesh mesh = existing != null ? existing
                    : MESHES.computeIfAbsent(loaded.id(), id -> new Mesh(loaded));

            // Sections whose diff generation changed are dropped and rebaked.
            mesh.refreshDirty(DiffCache.get(loaded));
            if (buildBudget > 0) {
                // The section budget is shared across schematics in SchematicManager.all() order,
                // so earlier schematics get first claim.
                buildBudget -= mesh.buildSome(mc, buildBudget, cam, maxDistSq, bakeDeadline);
            }
            // Sections baked in buildSome already have the origin applied. This call only matters
            // when the origin moved since the last sync.
            mesh.syncOrigin();
            if (gpuOn) {
                // Uploads may run a little past the bake deadline.
                if (uploadBudget > 0) {
                    // Uploads run only on the GPU path. On the fallback path sections keep their
                    // CPU quads for the submit callback.
                    uploadBudget -= mesh.uploadSome(alpha, uploadBudget,
                            bakeDeadline + UPLOAD_BUDGET_NANOS);
                }
                if (!consolidated) consolidated = mesh.maybeConsolidate();
            }
            // Any section still CPU-side, awaiting upload or failed, keeps the submit path active
            // for this frame.
            if (mesh.awaitingUpload > 0 || !mesh.pending.isEmpty() || mesh.hasFailedUploads) anySubmitWork = true;
        }
        // Meshes of schematics no longer in the manager are closed here, which frees their GPU
        // buffers.
        MESHES.entrySet().removeIf(e -> {
            if (live.contains(e.getKey())) return false;
            e.getValue().close();
            return true;
        });

        if (Profiler.ENABLED) {
            int secs = 0, pend = 0, up = 0;
            for (Mesh m : MESHES.values()) { secs += m.sections.size(); pend += m.pending.size();
                for (Section s : m.sections) if (s.uploaded) up++; }
            Profiler.gauge("ghost.sectionsBaked", secs);
            Profiler.gauge("ghost.sectionsUploaded", up);
            Profiler.gauge("ghost.sectionsPending", pend);
        }

        // GPU path draws in gpuRender(); nothing left for the submit path.
        if (!anySubmitWork) return;

        // Submit path for sections not (yet) on the GPU. Quads are emitted
        // relative to the camera, offset by the placement origin.
        QuadInstance qi = new QuadInstance();
        qi.setLightCoords(FULL_BRIGHT);
        qi.setOverlayCoords(0);
        float camX = (float) cam.x, camY = (float) cam.y, camZ = (float) cam.z;

        SubmitNodeCollector collector = ctx.submitNodeCollector();
        // The callback walks SchematicManager and MESHES itself, so it sees the state of those
        // maps at the time it runs.
        collector.submitCustomGeometry(ctx.poseStack(), RenderTypes.translucentMovingBlock(),
                (pose, consumer) -> {
                    // A null expander makes emitFluids skip that fluid's faces.
                    SpriteCoordinateExpander waterExp =
                            waterSprite == null ? null : new SpriteCoordinateExpander(consumer, waterSprite);
                    SpriteCoordinateExpander lavaExp =
                            lavaSprite == null ? null : new SpriteCoordinateExpander(consumer, lavaSprite);
                    for (LoadedSchematic drawLoaded : SchematicManager.all()) {
                        if (!drawLoaded.isVisible()) continue;
                        Mesh drawMesh = MESHES.get(drawLoaded.id());
                        // On the GPU path, a mesh with nothing pending, awaiting
                        // upload or failed is fully drawn by gpuRender().
                        if (drawMesh == null
                                || gpuOn && drawMesh.awaitingUpload == 0 && drawMesh.pending.isEmpty() && !drawMesh.hasFailedUploads) continue;
                        Placement p = drawLoaded.placement();
                        // Skip the whole schematic if its bounding box is
                        // off-screen or out of range.
                        if (buildOutOfView(DiffScanner.worldBounds(drawLoaded), cam, maxDistSq, frustum)) continue;
                        // Quads hold placement-local positions. Subtracting (camera - origin)
                        // makes them camera-relative. Example: origin x 100, camera x 105.5, quad
                        // x 3 gives 3 - 5.5 = -2.5, the same as world 103 minus 105.5.
                        float sx = camX - p.originX, sy = camY - p.originY, sz = camZ - p.originZ;
                        for (Section section : drawMesh.sections) {
                            // Per-section range + frustum test (absolute world coords).
                            if (section.uploaded || culled(section, cam, maxDistSq, frustum, p.originX, p.originY, p.originZ)) continue;
                            if (section.opaqueQuads != null) emitQuads(consumer, section.opaqueQuads, sx, sy, sz, alpha, qi);
                            if (section.cutoutQuads != null) emitQuads(consumer, section.cutoutQuads, sx, sy, sz, alpha, qi);
                            if (section.transparentQuads != null) emitQuads(consumer, section.transparentQuads, sx, sy, sz, alpha, qi);
                            if (section.fluids != null) emitFluids(waterExp, lavaExp, section.fluids, sx, sy, sz);
                        }
                    }
                });
    }

    /**
     * Draws every mesh's uploaded GPU buffers, one pass per layer (opaque,
     * cutout, translucent), with the model-view matrix translated to the
     * placement origin relative to the camera.
     */
    public static void gpuRender(LevelRenderContext ctx) {
        if (!gpuOn || MESHES.isEmpty()) return;
        CameraRenderState cameraState = ctx.levelState().cameraRenderState;
        if (cameraState == null || cameraState.pos == null) return;
        Vec3 cam = cameraState.pos;
        Minecraft mc = Minecraft.getInstance();
        int maxDist = ghostMaxDist(mc);
        double maxDistSq = (double) maxDist * maxDist;
        Frustum frustum = cameraState.cullFrustum;

        // The model-view stack is pushed here and popped in finally, so an exception in a draw
        // cannot leave the per-schematic translation on the stack.
        Matrix4fStack ms = RenderSystem.getModelViewStack();
        ms.pushMatrix();
        GpuBufferSlice skyFog = RenderSystem.getShaderFog();
        if (worldFog != null) RenderSystem.setShaderFog(worldFog);
        try {
            // Sequential quad indices are shared by every draw. A buffer is requested with enough
            // indices for each call.
            RenderSystem.AutoStorageIndexBuffer indices =
                    RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            int drawCalls = 0;
            for (LoadedSchematic loaded : SchematicManager.all()) {
                if (!loaded.isVisible()) continue;
                Mesh mesh = MESHES.get(loaded.id());
                if (mesh == null) continue;
                Placement p = loaded.placement();
                if (buildOutOfView(DiffScanner.worldBounds(loaded), cam, maxDistSq, frustum)) continue;

                boolean anyVisible = false;
                for (Section s : mesh.sections) {
                    // The visibility computed here is what drawPass reads through Section.visible,
                    // both for batch ranges and for per-section buffers.
                    s.visible = !culled(s, cam, maxDistSq, frustum, p.originX, p.originY, p.originZ);
                    anyVisible |= s.visible;
                }
                if (!anyVisible) continue;

                // Buffer coords are placement-local; the model-view matrix
                // carries the origin offset relative to the camera.
                ms.set(new Matrix4f(cameraState.viewRotationMatrix).translate(
                        (float) (p.originX - cam.x), (float) (p.originY - cam.y),
                        (float) (p.originZ - cam.z)));

                PreparedRenderType base = RenderTypes.translucentMovingBlock().prepare();
                // Opaque layer writes depth; cutout and translucent use their own render types.
                PreparedRenderType opaque = opaquePrepared(base);
                PreparedRenderType cutout = RenderTypes.cutoutMovingBlock().prepare();
                // Layer numbers 0, 1 and 2 match Section.layerBuf and mesh.batches. Opaque is
                // drawn first, so that with the depth-write pipeline it can hide cutout and
                // translucent ghosts behind it.
                drawCalls += drawPass(opaque, indices, 0, mesh);
                drawCalls += drawPass(cutout, indices, 1, mesh);
                drawCalls += drawPass(base, indices, 2, mesh);
            }
            if (Profiler.ENABLED) Profiler.gauge("ghost.drawCalls", drawCalls);
        } catch (Throwable t) {
            Buildprint.LOGGER.error("GPU draw failed", t);
        } finally {
            RenderSystem.setShaderFog(skyFog);
            ms.popMatrix();
        }
    }

    /**
     * Draw layer {@code layer} of a mesh. Consolidated sections are drawn from
     * the shared {@link Batch} buffer, coalescing adjacent visible ranges into
     * one call. Per-section buffers are drawn whenever there is no batch or it
     * has changed since it was built.
     */
    private static int drawPass(PreparedRenderType prepared, RenderSystem.AutoStorageIndexBuffer indices,
                                int layer, Mesh mesh) {
        int draws = 0;
        // Layer batches can be null individually when that layer had no geometry at the last
        // consolidation.
        Batch batch = mesh.batches == null ? null : mesh.batches[layer];
        if (batch != null) {
            GpuBuffer idxBuf = null;
            int runFirst = -1, runCount = 0; // coalesce adjacent visible ranges
            for (Batch.Range r : batch.ranges()) {
                Section s = r.section();
                // Sections dropped by refreshDirty keep their byte range in the batch until the
                // next consolidation, so this flag must be checked before drawing.
                boolean visible = !s.removed && s.visible; // removed ranges are stale holes
                // Adjacent visible ranges merge into one draw. Example: ranges at index 0 (600)
                // and 600 (300), both visible, become one draw of 900 indices from 0. If the
                // second range were hidden, there would be one draw of 600.
                if (visible && runFirst >= 0 && runFirst + runCount == r.firstIndex()) {
                    runCount += r.indexCount();
                    continue;
                }
                if (runFirst >= 0) {
                    // Fetched once, sized to the batch total, so it covers every run of this
                    // batch.
                    if (idxBuf == null)
                        idxBuf = indices.getBuffer(batch.totalIndexCount());
                    prepared.drawFromBuffer(batch.buf(), idxBuf, indices.type(), 0, runFirst, runCount);
                    draws++;
                }
                // An invisible range ends the current run and starts none. A visible one starts a
                // new run that later ranges can extend.
                runFirst = visible ? r.firstIndex() : -1;
                runCount = visible ? r.indexCount() : 0;
            }
            if (runFirst >= 0) {
                if (idxBuf == null)
                    idxBuf = indices.getBuffer(batch.totalIndexCount());
                prepared.drawFromBuffer(batch.buf(), idxBuf, indices.type(), 0, runFirst, runCount);
                draws++;
            }
        }
        // Sections not in the batch still have their own buffers.
        if (mesh.batches == null || mesh.batchChanges != 0) {
            for (Section section : mesh.sections) {
                GpuBuffer buf = section.layerBuf(layer);
                if (buf == null || !section.visible) continue;
                int idx = section.layerIdx(layer);
                // Per-section buffers start at vertex 0, so each draw uses indices 0..idx of a
                // sequential buffer of that size.
                prepared.drawFromBuffer(buf, indices.getBuffer(idx),
                        indices.type(), 0, 0, idx);
                draws++;
            }
        }
        return draws;
    }

    /** Opaque ghost blocks use a clone of the translucent pipeline that writes depth. */
    private static PreparedRenderType opaquePrepared(PreparedRenderType base) {
        RenderPipeline pipeline = depthWritePipeline();
        // When the clone could not be built, opaque ghosts use the translucent pipeline unchanged.
        if (pipeline == null) return base;
        return new PreparedRenderType(pipeline, base.outputTarget(),
                base.dynamicTransforms(), base.scissorState(), base.textures());
    }

    /**
     * Copies every setting of the translucent moving-block pipeline except depth writes, which are
     * forced on. The result is built at most once.
     */
    private static RenderPipeline depthWritePipeline() {
        if (depthPipeline == null && !depthPipelineFailed) {
            try {
                RenderPipeline o = RenderTypes.translucentMovingBlock().pipeline();
                RenderPipeline.Builder b = RenderPipeline.builder()
                        .withLocation(Identifier.fromNamespaceAndPath("buildprint", "ghost_opaque"))
                        .withVertexShader(o.getVertexShader())
                        .withFragmentShader(o.getFragmentShader())
                        .withVertexBinding(0, o.getVertexFormatBinding(0))
                        .withPrimitiveTopology(o.getPrimitiveTopology())
                        .withColorTargetState(o.getColorTargetState())
                        .withDepthStencilState(new DepthStencilState(
                                o.getDepthStencilState().depthTest(), true))
                        .withPolygonMode(o.getPolygonMode())
                        .withCull(o.isCull());
                for (BindGroupLayout layout : o.getBindGroupLayouts()) b.withBindGroupLayout(layout);
                depthPipeline = b.build();
            } catch (Throwable t) {
                Buildprint.LOGGER.error("depth-write pipeline clone failed; opaque pass falls back to translucent", t);
                depthPipelineFailed = true;
            }
        }
        return depthPipeline;
    }

    /** True if the section's center is past the render distance or its box is outside the frustum. */
    private static boolean culled(Section s, Vec3 cam, double maxDistSq, Frustum frustum, int ox, int oy, int oz) {
        // Distance uses the section's content center plus the origin, not its nearest point, so a
        // large section can be culled while its edge is still within range.
        double dx = s.cx + ox - cam.x, dy = s.cy + oy - cam.y, dz = s.cz + oz - cam.z;
        if (dx*dx + dy*dy + dz*dz > maxDistSq) return true;
        return frustum != null && !frustum.isVisible(s.worldBounds);
    }

    /**
     * True when the schematic's bounding box is entirely past the render distance
     * or entirely outside the frustum (cheap whole-build reject).
     */
    private static boolean buildOutOfView(DiffScanner.WorldBounds wb, Vec3 cam, double maxDistSq,
            Frustum frustum) {
        // Bounds are inclusive block coordinates, so +1 turns the last block into a box edge.
        // Example: blocks 0..9 become a box from 0 to 10.
        AABB box = new AABB(wb.minX(), wb.minY(), wb.minZ(),
                wb.maxX() + 1, wb.maxY() + 1, wb.maxZ() + 1);
        // Per-axis gap between the camera and the box. It is 0 when the camera is within the box
        // on that axis, so a camera inside the build is never rejected by distance.
        double dx = cam.x < box.minX ? box.minX - cam.x : cam.x > box.maxX ? cam.x - box.maxX : 0;
        double dy = cam.y < box.minY ? box.minY - cam.y : cam.y > box.maxY ? cam.y - box.maxY : 0;
        double dz = cam.z < box.minZ ? box.minZ - cam.z : cam.z > box.maxZ ? cam.z - box.maxZ : 0;
        if (dx * dx + dy * dy + dz * dz > maxDistSq) return true;
        return frustum != null && !frustum.isVisible(box);
    }

    // ------------------------------------------------------------------ per-schematic mesh

    /** Squared distance from the placed section's center to the camera. */
    private static double sectionDistSq(int[] sec, Placement p, int width, int length,
                                        Rotation vRot, Mirror vMir, Vec3 cam) {
        // Center of a 16-block section in source coordinates. For example, sec[0] = 2 gives 32 + 8
        // = 40.
        double csx = (sec[0] << 4) + 8.0, csy = (sec[1] << 4) + 8.0, csz = (sec[2] << 4) + 8.0;
        double mx = csx, mz = csz;
        // Mirror, then rotation, as in bakeSection. Here continuous center coordinates use width -
        // x instead of width - 1 - x. Example: width 20 and center x 8 mirror to 12.
        if (vMir == Mirror.LEFT_RIGHT) mz = length - csz;
        else if (vMir == Mirror.FRONT_BACK) mx = width - csx;
        double px, pz;
        switch (vRot) {
            case CLOCKWISE_90 -> { px = length - mz; pz = mx; }
            case CLOCKWISE_180 -> { px = width - mx; pz = length - mz; }
            case COUNTERCLOCKWISE_90 -> { px = mz; pz = width - mx; }
            default -> { px = mx; pz = mz; }
        }
        double dx = p.originX + px - cam.x;
        double dy = p.originY + csy - cam.y;
        double dz = p.originZ + pz - cam.z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static void emitQuads(VertexConsumer consumer, List<Quad> quads, float ox, float oy, float oz, int alpha, QuadInstance qi) {
        for (int i = 0, size = quads.size(); i < size; i++) {
            Quad q = quads.get(i);
            // Alpha goes into the top byte over the baked RGB. The value must already be in
            // 0..255, which render() ensures by clamping.
            qi.setColor((alpha << 24) | q.rgb);
            consumer.putBlockBakedQuad(q.wx - ox, q.wy - oy, q.wz - oz, q.quad, qi);
        }
    }

    /**
     * Emit baked fluid faces with the water/lava sprite. Top vertices drop to
     * the fluid surface height on up faces and on surface blocks; non-fluid
     * blocks holding fluid get a small inset.
     */
    private static void emitFluids(SpriteCoordinateExpander waterExp, SpriteCoordinateExpander lavaExp,
                                   List<FluidFace> fluids, float ox, float oy, float oz) {
        for (int i = 0, size = fluids.size(); i < size; i++) {
            FluidFace f = fluids.get(i);
            SpriteCoordinateExpander exp = f.lava ? lavaExp : waterExp;
            if (exp == null) continue;  // sprite not resolved
            int rgb = f.lava ? LAVA_RGB : WATER_RGB;
            int alpha = f.lava ? LAVA_ALPHA : WATER_ALPHA;
            int color = (alpha << 24) | rgb;
            Direction d = f.geom.direction();
            float nx = d.getStepX(), ny = d.getStepY(), nz = d.getStepZ();
            boolean upFace = d == Direction.UP;
            // The inset shrinks the cube by GHOST_INFLATE on each side. Example: x = 1 becomes
            // 0.0015 + 1 * 0.997 = 0.9985.
            float inset = f.inset ? GHOST_INFLATE : 0f;
            for (int v = 0; v < 4; v++) {
                Vector3fc pos = f.geom.position(v);
                float px = inset + pos.x() * (1f - 2 * inset);
                float pz = inset + pos.z() * (1f - 2 * inset);
                float py;
                // The 0.99 threshold picks the cube's top vertices, which sit at y = 1.
                if (pos.y() > 0.99f) {
                    // Top vertices: lowered to the surface height, except side
                    // faces of fluid with more fluid above.
                    py = (upFace || f.surface) ? FLUID_SURFACE_HEIGHT : 1f - inset;
                } else {
                    py = inset;
                }
                // Vertices 0..3 get UV corners (0,0), (0,1), (1,1), (1,0). The expander maps these
                // 0..1 values into the fluid sprite's region of the atlas.
                float u = (v == 2 || v == 3) ? 1f : 0f;
                float vv = (v == 1 || v == 2) ? 1f : 0f;
                exp.addVertex(f.wx + px - ox, f.wy + py - oy, f.wz + pz - oz, color,
                        u, vv, OverlayTexture.NO_OVERLAY, FULL_BRIGHT, nx, ny, nz);
            }
        }
    }

    private static void ensureFluidSprites(Minecraft mc) {
        // Only water is tested because both sprites are set together here and cleared together on
        // reload.
        if (waterSprite != null) return;
        BlockStateModelSet set = mc.getModelManager().getBlockStateModelSet();
        waterSprite = set.getParticleMaterial(Blocks.WATER.defaultBlockState()).sprite();
        lavaSprite = set.getParticleMaterial(Blocks.LAVA.defaultBlockState()).sprite();
    }

    // === Preview ===================================================================
    // Renders a whole schematic through a caller-supplied view matrix, baking
    // its sections incrementally under a count and time budget.

    private static final List<Section> previewSections = new ArrayList<>();
    private static final List<int[]> previewPending = new ArrayList<>();
    private static float[] previewBounds;
    private static Schematic previewSchem;
    private static final int PREVIEW_BAKE_PER_RENDER = 64;
    /** Wall-clock bound for the preview bake per call, on top of the count. */
    private static final long PREVIEW_BAKE_BUDGET_NANOS = 6_000_000L;

    /**
     * Submits the preview schematic's baked sections: opaque and cutout quads
     * as cutout geometry, translucent quads and fluid faces as translucent
     * geometry, each quad posed by {@code view}.
     */
    public static void submitPreview(Minecraft mc, Schematic schem, SubmitNodeCollector collector,
                                     int alpha, Matrix4f view) {
        ensureFluidSprites(mc);
        preparePreview(schem);
        // Each submit bakes up to 64 sections or 6 ms, so a large preview fills in over several
        // frames.
        bakePreviewSome(mc, PREVIEW_BAKE_PER_RENDER, System.nanoTime() + PREVIEW_BAKE_BUDGET_NANOS);
        List<Section> sections = previewSections;

        QuadInstance qi = new QuadInstance();
        qi.setLightCoords(FULL_BRIGHT);
        qi.setOverlayCoords(0);

        // Shared by both callbacks. emitPosedQuads overwrites its pose for every quad, so it
        // carries no state between quads.
        PoseStack ps = new PoseStack(); // pose is overwritten per quad from `view`

        collector.submitCustomGeometry(new PoseStack(), RenderTypes.cutoutMovingBlock(), (p, consumer) -> {
            for (Section s : sections) {
                emitPosedQuads(consumer, ps, view, s.opaqueQuads, alpha, qi);
                emitPosedQuads(consumer, ps, view, s.cutoutQuads, alpha, qi);
            }
        });
        // Translucent layer plus fluid faces.
        collector.submitCustomGeometry(new PoseStack(), RenderTypes.translucentMovingBlock(), (p, consumer) -> {
            SpriteCoordinateExpander waterExp =
                    waterSprite == null ? null : new SpriteCoordinateExpander(consumer, waterSprite);
            SpriteCoordinateExpander lavaExp =
                    lavaSprite == null ? null : new SpriteCoordinateExpander(consumer, lavaSprite);
            for (Section s : sections) {
                emitPosedQuads(consumer, ps, view, s.transparentQuads, alpha, qi);
                if (s.fluids != null) emitFluidsPosed(waterExp, lavaExp, s.fluids, view);
            }
        });
    }

    /** True once the preview bake of `schem` has no sections left pending and produced at least one. */
    public static boolean previewComplete(Schematic schem) {
        // A schematic with no non-air sections never reports complete, because previewSections
        // stays empty.
        return schem != null && schem == previewSchem
                && previewPending.isEmpty() && !previewSections.isEmpty();
    }

    /** Emits quads with the pose set to `view` translated to each quad's block position. */
    private static void emitPosedQuads(VertexConsumer consumer, PoseStack ps, Matrix4f view,
                                       List<Quad> quads, int alpha, QuadInstance qi) {
        if (quads == null) return;
        // The pose matrix is mutated in place. Each quad sets it to view plus that quad's block
        // translation before emitting.
        Matrix4f m = ps.last().pose();
        for (int i = 0, size = quads.size(); i < size; i++) {
            Quad q = quads.get(i);
            m.set(view).translate(q.wx, q.wy, q.wz);
            qi.setColor((alpha << 24) | q.rgb);
            consumer.putBakedQuad(ps.last(), q.quad, qi);
        }
    }

    /** Fluid faces transformed by `view` (same geometry as {@link #emitFluids}). */
    private static void emitFluidsPosed(SpriteCoordinateExpander waterExp, SpriteCoordinateExpander lavaExp,
                                        List<FluidFace> fluids, Matrix4f view) {
        // Both vectors are reused for every vertex.
        Vector3f tp = new Vector3f(), tn = new Vector3f();
        for (int i = 0, size = fluids.size(); i < size; i++) {
            FluidFace f = fluids.get(i);
            SpriteCoordinateExpander exp = f.lava ? lavaExp : waterExp;
            if (exp == null) continue;
            int rgb = f.lava ? LAVA_RGB : WATER_RGB;
            int alpha = f.lava ? LAVA_ALPHA : WATER_ALPHA;
            int color = (alpha << 24) | rgb;
            Direction d = f.geom.direction();
            boolean upFace = d == Direction.UP;
            float inset = f.inset ? GHOST_INFLATE : 0f;
            for (int v = 0; v < 4; v++) {
                Vector3fc pos = f.geom.position(v);
                float px = inset + pos.x() * (1f - 2 * inset);
                float pz = inset + pos.z() * (1f - 2 * inset);
                float py;
                if (pos.y() > 0.99f) {
                    py = (upFace || f.surface) ? FLUID_SURFACE_HEIGHT : 1f - inset;
                } else {
                    py = inset;
                }
                view.transformPosition(f.wx + px, f.wy + py, f.wz + pz, tp);
                // The normal is rotated by the view and renormalized, since the view matrix may
                // scale.
                view.transformDirection(d.getStepX(), d.getStepY(), d.getStepZ(), tn).normalize();
                float u = (v == 2 || v == 3) ? 1f : 0f;
                float vv = (v == 1 || v == 2) ? 1f : 0f;
                exp.addVertex(tp.x, tp.y, tp.z, color, u, vv,
                        OverlayTexture.NO_OVERLAY, FULL_BRIGHT, tn.x, tn.y, tn.z);
            }
        }
    }

    private static void preparePreview(Schematic schem) {
        // Identity comparison, so the same Schematic instance keeps its bake progress across
        // calls.
        if (schem == previewSchem) return;
        previewSchem = schem;
        previewSections.clear();
        previewPending.clear();
        // Six bounds values copied to floats. They are null when there is no schematic or it
        // reports no non-air bounds.
        int[] bb = schem == null ? null : schem.blocks().nonAirBounds();
        previewBounds = bb == null ? null
                : new float[] { bb[0], bb[1], bb[2], bb[3], bb[4], bb[5] };
        if (schem != null) {
            schem.blocks().forEachSection((sx, sy, sz, s) ->
                    previewPending.add(new int[] { sx, sy, sz }));
        }
    }

    private static void bakePreviewSome(Minecraft mc, int budget, long deadline) {
        if (previewPending.isEmpty()) return;
        // Default placement: local coords map 1:1 onto schematic coordinates,
        // with no diff, slice or tint applied.
        Placement defaultPlacement = new Placement();
        // The time check is skipped on the first bake so every call makes progress.
        for (int n = 0; n < budget && !previewPending.isEmpty()
                && (n == 0 || System.nanoTime() < deadline); n++) {
            // Taking from the end avoids shifting the list, so the preview bakes in reverse
            // forEachSection order.
            int[] c = previewPending.remove(previewPending.size() - 1);
            Section sec = bakeSection(mc, previewSchem, defaultPlacement, c[0], c[1], c[2],
                    null, false, ShowFilter.TODO, false, SliceAxis.Y, 0, 0,
                    // forceOcclude: cull hidden interior faces regardless of config
                    true);
            if (sec != null) previewSections.add(sec);
        }
    }

    public static float[] previewBounds(Minecraft mc, Schematic schem) {
        preparePreview(schem);
        return previewBounds;
    }

    // ------------------------------------------------------------------ mesh + section

    /**
     * One schematic's render state: baked sections (CPU quads until uploaded,
     * then per-section GPU buffers) plus, once consolidated, one shared GPU
     * buffer per layer in Morton order (see {@link Batch}).
     */
    private static final class Mesh {
        final LoadedSchematic loaded;
        final int bakedShapeVersion;
        final int bakedViewVersion;
        final List<Section> sections = new ArrayList<>();
        final List<int[]> pending = new ArrayList<>();
        /** Upload cursor into {@link #sections}; reset when dirty sections are dropped. */
        int uploadCursor;
        // Last origin applied to section bounds and the diff generation last
        // refreshed against, so syncOrigin / refreshDirty no-op on unchanged frames.
        int ox = Integer.MIN_VALUE, oy = Integer.MIN_VALUE, oz = Integer.MIN_VALUE;
        long lastDiffGen = Long.MIN_VALUE;
        /** Consolidated per-layer draw state; null until the first consolidation. */
        Batch[] batches;
        /** Consecutive frames without uploads -- consolidation waits for these. */
        int stableFrames;
        /** Upload/dirty events since the last consolidation. */
        int batchChanges;
        /** Baked sections not yet uploaded; 0 = fully uploaded. */
        int awaitingUpload;
        /** Consolidation failed; don't retry every frame. */
        boolean batchFailed;
        /** Some section failed to upload and stays on the submit path. */
        boolean hasFailedUploads;

        Mesh(LoadedSchematic loaded) {
            this.loaded = loaded;
            this.bakedShapeVersion = loaded.placement().shapeVersion();
            // Both versions are fixed for this mesh's lifetime. render() replaces the whole mesh
            // when either one changes.
            this.bakedViewVersion = loaded.viewVersion();
            // With a Y slice, skip sections entirely outside the slice range.
            boolean ySlice = loaded.sliceEnabled() && loaded.sliceAxis() == SliceAxis.Y;
            int lo = loaded.sliceLevel();
            int hi = lo + loaded.sliceThickness();
            loaded.schematic().blocks().forEachSection((sx, sy, sz, s) -> {
                if (ySlice) {
                    int secLo = sy << 4, secHi = secLo + 16;
                    // The slice is half-open [lo, hi). Example: level 20 and thickness 3 give [20,
                    // 23). That keeps section sy = 1 (blocks 16..31) and drops sy = 0 and sy = 2.
                    if (hi <= secLo || lo >= secHi) return;
                }
                pending.add(new int[] { sx, sy, sz });
            });
        }

        // Bakes up to `budget` of the NEAREST in-range pending sections, picked
        // by a linear min-scan over their camera distances. Returns the number
        // of sections processed.
        int buildSome(Minecraft mc, int budget, Vec3 cam, double maxDistSq, long deadline) {
            if (pending.isEmpty()) return 0;
            Placement p = loaded.placement();
            SchematicBlocks blocks = loaded.schematic().blocks();
            int width = blocks.width, length = blocks.length;
            Rotation vRot = toVanillaRotation(p.rotation);
            Mirror vMir = toVanillaMirror(p.flipped);
            ShowFilter show = loaded.showFilter();      // TODO | MISTAKES; EXTRA never bakes
            boolean applySlice = loaded.sliceEnabled();
            SliceAxis sliceAxis = loaded.sliceAxis();
            int sliceLo = loaded.sliceLevel(), sliceHi = sliceLo + loaded.sliceThickness();
            SchematicDiff diff = DiffCache.get(loaded);
            boolean tint = ConfigManager.get().ghostBlueTint;

            // Outer reject: the placed schematic's bounds are out of range, so
            // none of its sections are. 90° rotations swap the X/Z extents.
            boolean swap = vRot == Rotation.CLOCKWISE_90 || vRot == Rotation.COUNTERCLOCKWISE_90;
            double bMinX = p.originX, bMinY = p.originY, bMinZ = p.originZ;
            double bMaxX = p.originX + (swap ? length : width), bMaxY = p.originY + blocks.height, bMaxZ = p.originZ + (swap ? width : length);
            double gx = cam.x < bMinX ? bMinX - cam.x : cam.x > bMaxX ? cam.x - bMaxX : 0;
            double gy = cam.y < bMinY ? bMinY - cam.y : cam.y > bMaxY ? cam.y - bMaxY : 0;
            double gz = cam.z < bMinZ ? bMinZ - cam.z : cam.z > bMaxZ ? cam.z - bMaxZ : 0;
            if (gx*gx + gy*gy + gz*gz > maxDistSq) return 0;
            int n = pending.size();
            // Distances are computed once per call, parallel to pending. They stay aligned through
            // the swap-removal below.
            double[] keys = new double[n];
            double nearest = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                keys[i] = sectionDistSq(pending.get(i), p, width, length, vRot, vMir, cam);
                if (keys[i] < nearest) nearest = keys[i];
            }
            if (nearest > maxDistSq) return 0;   // every pending section is past render distance

            int built = 0;
            while (built < budget && n > 0) {
                // Bake the nearest pending section.
                int best = 0;
                // A linear scan per bake, so one call costs about budget × pending.size()
                // comparisons.
                for (int i = 1; i < n; i++) if (keys[i] < keys[best]) best = i;
                if (keys[best] > maxDistSq) break; // nearest remaining is out of range
                int[] c = pending.get(best);
                int last = n - 1;
                // Swap-with-last removal is O(1) but does not preserve the order of pending.
                pending.set(best, pending.get(last));
                keys[best] = keys[last];
                pending.remove(last);
                n--;

                Section section = bakeSection(mc, loaded.schematic(), p, c[0], c[1], c[2], diff, tint,
                        show, applySlice, sliceAxis, sliceLo, sliceHi, false);
                // A null section, one with no non-air blocks, is not stored and never queued
                // again, but it still counts toward the budget.
                if (section != null) {
                    // The origin is applied now because syncOrigin only updates sections when the
                    // origin changes.
                    section.applyOrigin(p.originX, p.originY, p.originZ);
                    sections.add(section);
                    awaitingUpload++;
                }
                built++;
                // The deadline is checked after a bake, so every call that reaches this loop bakes
                // at least one in-range section.
                if (System.nanoTime() >= deadline) break;
            }
            return built;
        }

        /**
         * Drops sections whose diff generation changed since they were baked
         * and puts them back into {@link #pending} so {@link #buildSome}
         * re-bakes them.
         */
        void refreshDirty(SchematicDiff diff) {
            // Only a changed overall generation triggers the per-section comparison.
            if (diff.generation() == lastDiffGen) return;
            lastDiffGen = diff.generation();
            Iterator<Section> it = sections.iterator();
            while (it.hasNext()) {
                Section s = it.next();
                if (diff.sectionGeneration(s.secX, s.secY, s.secZ) != s.bakedDiffGen) {
                    // `removed` hides the section's range in a consolidated batch.
                    s.removed = true;
                    s.visible = false;
                    // A section not yet uploaded (or failed) still counts in awaitingUpload.
                    if (!s.uploaded && !s.uploadFailed) {
                        awaitingUpload--;
                    }
                    // Sections in a batch have no own buffers left. Their batch range remains but
                    // is hidden by `removed` until the next consolidation.
                    s.freeGpu();
                    it.remove();
                    pending.add(new int[] { s.secX, s.secY, s.secZ });
                    stableFrames = 0;
                    batchChanges++;
                }
            }
            // Removals shift the indices in `sections`, so the upload scan starts again. Uploaded
            // and failed sections are skipped quickly.
            uploadCursor = 0;
        }

        /** Moves section bounds when the placement origin changed. */
        void syncOrigin() {
            Placement p = loaded.placement();
            if (p.originX == ox && p.originY == oy && p.originZ == oz) return;
            ox = p.originX; oy = p.originY; oz = p.originZ;
            for (Section s : sections) s.applyOrigin(ox, oy, oz);
        }

        /**
         * Uploads baked sections into per-section GPU buffers, bounded by a
         * count budget and a wall-clock deadline.
         */
        int uploadSome(int alpha, int budget, long deadline) {
            int done = 0;
            // Sections are appended after the cursor as they are baked, so later calls pick them
            // up in bake order.
            while (uploadCursor < sections.size() && done < budget) {
                Section s = sections.get(uploadCursor++);
                if (s.uploaded || s.uploadFailed) continue;
                if (uploadSection(s, alpha)) done++;
                if (s.uploadFailed) hasFailedUploads = true;
                // Failed sections are also counted as no longer awaiting upload, so a failure does
                // not block consolidation forever.
                awaitingUpload--;
                stableFrames = 0;
                batchChanges++;
                if (System.nanoTime() >= deadline) break;
            }
            return done;
        }

        /**
         * Folds the per-section buffers into ONE shared buffer per layer once
         * uploads have been quiet for {@link #CONSOLIDATE_AFTER_FRAMES} frames.
         * Returns true if it actually ran.
         */
        boolean maybeConsolidate() {
            if (batchFailed) return false;
            // An existing batch with no changes since it was built needs no re-pack.
            if (batches != null && batchChanges == 0) return false;
            if (awaitingUpload > 0) { stableFrames = 0; return false; }
            // Counts only frames on which this mesh reaches this call with nothing awaiting
            // upload. Any upload or dirty section resets the count.
            if (++stableFrames < CONSOLIDATE_AFTER_FRAMES) return false;
            // With an existing batch, only re-pack after enough changes.
            boolean hasBatch = batches != null && (batches[0] != null || batches[1] != null || batches[2] != null);
            // Re-packing waits for at least max(16, sections/16) changes. Example: 400 sections
            // need 25 changes.
            if (hasBatch && batchChanges < Math.max(16, sections.size() / 16)) return false;

            // Sorting by Morton key puts nearby sections next to each other in the buffer, which
            // lets drawPass merge their ranges more often.
            List<Section> ordered = new ArrayList<>(sections);
            ordered.sort(Comparator.comparingLong(s ->
                    morton(s.secX, s.secY, s.secZ))); // spatial locality

            Batch[] fresh = new Batch[3];
            try {
                for (int layer = 0; layer < 3; layer++) {
                    fresh[layer] = buildBatch(layer, ordered);
                }
                // Sections held by the new batches.
                Set<Section> captured = Collections.newSetFromMap(new IdentityHashMap<>());
                for (Batch b : fresh) {
                    if (b == null) continue;
                    for (Batch.Range r : b.ranges()) captured.add(r.section());
                }
                // The old batches are closed only after every new batch is built, because
                // buildBatch copies ranges out of the old buffers.
                if (batches != null) {
                    for (Batch b : batches) if (b != null) b.close();
                }
                // Captured sections now live in the batches: free their
                // per-section buffers and mark them batched.
                for (Section s : captured) {
                    s.freeGpu();
                    s.inBatch = true;
                }
                batches = fresh;
                batchChanges = 0;
            } catch (Throwable t) {
                for (Batch b : fresh) {
                    if (b != null) b.close();
                }
                Buildprint.LOGGER.error("Ghost buffer consolidation failed; staying on per-section draws", t);
                batchFailed = true;
            }
            // Returns true on failure too, so a failed attempt still uses this frame's
            // consolidation slot.
            return true;
        }

        /**
         * Packs layer {@code layer} of all sections into one new buffer in
         * {@code ordered}'s order: already-batched sections copy their range
         * from the old batch, the others from their per-section buffer.
         * Returns null if the layer is empty.
         */
        private Batch buildBatch(int layer, List<Section> ordered) {
            // Byte size of one vertex in the translucent moving-block format, which every uploaded
            // buffer uses.
            int stride = RenderTypes.translucentMovingBlock().format().getVertexSize();
            Map<Section, Batch.Range> oldRanges = new IdentityHashMap<>();
            Batch old = batches == null ? null : batches[layer];
            if (old != null) {
                for (Batch.Range r : old.ranges()) oldRanges.put(r.section(), r);
            }
            List<Batch.Range> ranges = new ArrayList<>();
            List<GpuBuffer> srcBufs = new ArrayList<>();
            List<Long> srcOffsets = new ArrayList<>();  // source offsets (bytes)
            long offset = 0;
            int firstIndex = 0;
            for (Section s : ordered) {
                GpuBuffer src; long srcOffset; int indexCount; long size;
                // Sections dropped by refreshDirty are no longer in `sections`, so their old
                // ranges are left out of the new buffer.
                if (s.inBatch) {
                    Batch.Range r = oldRanges.get(s);
                    if (r == null) continue; // not in this layer's batch
                    src = old.buf(); srcOffset = r.offset(); indexCount = r.indexCount();
                    size = r.size();
                } else {
                    src = s.layerBuf(layer);
                    if (src == null) continue; // nothing on this layer
                    srcOffset = 0; indexCount = s.layerIdx(layer);
                    // Quads use 4 vertices and 6 indices. Example: 600 indices are 100 quads,
                    // which is 400 vertices times the stride in bytes.
                    size = (long) (indexCount / 6 * 4) * stride; // 4 verts per 6 indices
                }
                ranges.add(new Batch.Range(s, offset, size, firstIndex, indexCount));
                srcBufs.add(src);
                srcOffsets.add(srcOffset);
                offset += size;
                firstIndex += indexCount;
            }
            // No section has geometry on this layer, so no buffer is created.
            if (offset == 0) return null;
            GpuBuffer buf = RenderSystem.getDevice().createBuffer(
                    () -> "buildprint-batch", 56 /* usage flags */, offset);
            try {
                // Copies GPU to GPU from the old batch or per-section buffers into the packed
                // buffer. The source slices are not modified.
                CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
                for (int i = 0; i < ranges.size(); i++) {
                    Batch.Range r = ranges.get(i);
                    encoder.copyToBuffer(srcBufs.get(i).slice(srcOffsets.get(i), r.size()),
                            buf.slice(r.offset(), r.size()));
                }
            } catch (Throwable t) {
                // The new buffer is closed before rethrowing, so a failed copy does not leak it.
                // The caller then closes the other fresh layers.
                try { buf.close(); } catch (Exception ignored) {}
                throw t;
            }
            return new Batch(buf, ranges, firstIndex);
        }

        void close() {
            for (Section s : sections) s.freeGpu();
            if (batches != null) {
                for (Batch b : batches) if (b != null) b.close();
            }
            batches = null;
        }
    }

    /** Interleaves the low 21 bits of x, y, z into one Morton key. */
    private static long morton(int x, int y, int z) {
        return spread(x) | (spread(y) << 1) | (spread(z) << 2);
    }

    private static long spread(int v) {
        // 21 bits per axis, because 3 × 21 = 63 bits fit in a long. Higher bits and the sign are
        // dropped. Example: spread(3) = 0b1001 = 9.
        long b = v & 0x1F_FFFFL;
        b = (b | (b << 32)) & 0x1F00000000FFFFL;
        b = (b | (b << 16)) & 0x1F0000FF0000FFL;
        b = (b | (b << 8)) & 0x100F00F00F00F00FL;
        b = (b | (b << 4)) & 0x10C30C30C30C30C3L;
        b = (b | (b << 2)) & 0x1249249249249249L;
        return b;
    }

    /**
     * One consolidated layer buffer plus the per-section range table.
     * {@code buf} is owned by its batch.
     */
    private record Batch(GpuBuffer buf, List<Batch.Range> ranges, int totalIndexCount) {
        /** {@code firstIndex}/{@code indexCount} are in INDICES (6 per quad). */
        record Range(Section section, long offset, long size, int firstIndex, int indexCount) {}

        void close() {
            try { buf.close(); } catch (Exception ignored) {}
        }
    }

    private record Built(GpuBuffer buf, int idx) {}

    /**
     * Uploads a section's layers into per-section GPU buffers and drops its
     * CPU quads. On failure the section is marked and stays on the submit path.
     */
    private static boolean uploadSection(Section s, int alpha) {
        try {
            Built opaque = buildBuffer(s.opaqueQuads, null, alpha, "buildprint-opaque");
            Built cutout = buildBuffer(s.cutoutQuads, null, alpha, "buildprint-cutout");
            // Fluid faces share the translucent buffer with translucent quads.
            Built transparent = buildBuffer(s.transparentQuads, s.fluids, alpha, "buildprint-translucent");
            if (opaque != null) {
                s.opaqueBuf = opaque.buf;
                s.opaqueIdx = opaque.idx;
            }
            if (cutout != null) {
                s.cutoutBuf = cutout.buf;
                s.cutoutIdx = cutout.idx;
            }
            if (transparent != null) {
                s.transparentBuf = transparent.buf;
                s.transparentIdx = transparent.idx;
            }
            // CPU lists are dropped only after all three buffers were created. A failed section
            // keeps its quads for the submit path.
            s.uploaded = true;
            s.opaqueQuads = null;
            s.cutoutQuads = null;
            s.transparentQuads = null;
            s.fluids = null;
        } catch (Throwable t) {
            Buildprint.LOGGER.error("Section GPU upload failed; keeping it on the submit path", t);
            s.uploadFailed = true;
        }
        return true;
    }

    /** Builds one vertex buffer from quads and fluid faces; null if there is nothing to draw. */
    private static Built buildBuffer(List<Quad> quads, List<FluidFace> fluids, int alpha, String label) {
        boolean hasQuads = quads != null && !quads.isEmpty();
        boolean hasFluids = fluids != null && !fluids.isEmpty();
        if (!hasQuads && !hasFluids) return null;
        VertexFormat fmt = RenderTypes.translucentMovingBlock().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096);
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.QUADS, fmt);
            QuadInstance qi = new QuadInstance();
            qi.setLightCoords(FULL_BRIGHT);
            qi.setOverlayCoords(0);
            // Offsets of zero keep placement-local coordinates in the buffer. gpuRender adds the
            // origin through the model-view matrix.
            if (hasQuads) emitQuads(bb, quads, 0f, 0f, 0f, alpha, qi);
            if (hasFluids) {
                SpriteCoordinateExpander waterExp =
                        waterSprite == null ? null : new SpriteCoordinateExpander(bb, waterSprite);
                SpriteCoordinateExpander lavaExp =
                        lavaSprite == null ? null : new SpriteCoordinateExpander(bb, lavaSprite);
                emitFluids(waterExp, lavaExp, fluids, 0f, 0f, 0f);
            }
            MeshData mesh = bb.build();
            // No buffer results when nothing was written, for example when only fluid faces were
            // given and both sprites are null.
            if (mesh == null) return null;
            try {
                int idx = mesh.drawState().indexCount();
                // Only vertices are stored. Draws pair them with the shared sequential quad index
                // buffer.
                GpuBuffer buf = RenderSystem.getDevice().createBuffer(() -> label, 48 /* usage flags */, mesh.vertexBuffer());
                return new Built(buf, idx);
            } finally {
                mesh.close();
            }
        } finally {
            bytes.close();
        }
    }

    /**
     * Per-section baked state. The lists hold CPU quads until upload; after a
     * successful upload they are nulled and only the GPU buffers remain.
     */
    private static final class Section {
        final int secX, secY, secZ;
        /** {@link SchematicDiff#sectionGeneration} value this bake reflects;
         *  a mismatch on a later refresh means the section must be re-baked. */
        final long bakedDiffGen;
        // Content center (placement-local), used by the per-frame distance cull.
        final double cx, cy, cz;
        /** Content box in placement-local coords. */
        final AABB localBounds;
        /** {@link #localBounds} moved by the placement origin -- per-frame cull box. */
        AABB worldBounds;

        // CPU-side baked quads per layer, until upload.
        List<Quad> opaqueQuads;
        List<Quad> cutoutQuads;
        List<Quad> transparentQuads;
        List<FluidFace> fluids;

        // Per-section GPU buffers. Null until uploaded.
        GpuBuffer opaqueBuf;
        GpuBuffer cutoutBuf;
        GpuBuffer transparentBuf;
        int opaqueIdx;
        int cutoutIdx;
        int transparentIdx;
        boolean uploaded;
        /** GPU upload failed; this section stays on the submit path. */
        boolean uploadFailed;
        /** Geometry lives in the mesh's consolidated {@link Batch}. */
        boolean inBatch;
        /** Refreshed per frame: within view distance and inside the frustum. */
        boolean visible;
        /** Dropped by {@link Mesh#refreshDirty}; its batch range is no longer drawn. */
        boolean removed;

        Section(int secX, int secY, int secZ, long bakedDiffGen, double cx, double cy, double cz, AABB bounds,
                List<Quad> opaqueQuads, List<Quad> cutoutQuads, List<Quad> transparentQuads,
                List<FluidFace> fluids) {
            this.secX = secX; this.secY = secY; this.secZ = secZ; this.bakedDiffGen = bakedDiffGen;
            this.cx = cx; this.cy = cy; this.cz = cz;
            this.localBounds = bounds;
            // worldBounds must be refreshed by applyOrigin before it can be used for culling.
            this.worldBounds = bounds;  // origin 0 until applyOrigin runs
            this.opaqueQuads = opaqueQuads;
            this.cutoutQuads = cutoutQuads;
            this.transparentQuads = transparentQuads;
            this.fluids = fluids;
        }

        void applyOrigin(int ox, int oy, int oz) {
            this.worldBounds = localBounds.move(ox, oy, oz);
        }

        GpuBuffer layerBuf(int layer) {
            return switch (layer) { case 0 -> opaqueBuf; case 1 -> cutoutBuf; default -> transparentBuf; };
        }

        int layerIdx(int layer) {
            return switch (layer) { case 0 -> opaqueIdx; case 1 -> cutoutIdx; default -> transparentIdx; };
        }

        void freeGpu() {
            if (opaqueBuf != null) { try { opaqueBuf.close(); } catch (Exception ignored) {} opaqueBuf = null; }
            if (cutoutBuf != null) { try { cutoutBuf.close(); } catch (Exception ignored) {} cutoutBuf = null; }
            if (transparentBuf != null) { try { transparentBuf.close(); } catch (Exception ignored) {} transparentBuf = null; }
        }
    }

    private record Quad(float wx, float wy, float wz, BakedQuad quad, int rgb) {
        /** Push the quad slightly outward along its face direction. */
        Quad {
            // Moves the whole quad 0.0015 along its face normal, so it does not share a plane with
            // a block face at the same position. Example: an UP quad at y 5 moves to 5.0015. Quads
            // without a direction are not moved.
            Direction d = quad.direction();
            if (d != null) {
                wx += d.getStepX() * GHOST_INFLATE;
                wy += d.getStepY() * GHOST_INFLATE;
                wz += d.getStepZ() * GHOST_INFLATE;
            }
        }
    }

    /** Baked fluid cube face at a block position. */
    private record FluidFace(float wx, float wy, float wz, BakedQuad geom, boolean lava,
                             boolean surface, boolean inset) {}

    private static final float GHOST_INFLATE = 0.0015f;
    /**
     * Top of the fluid surface, 15/16 of a block.
     */
    private static final float FLUID_SURFACE_HEIGHT = 0.9375f;

    /**
     * Builds a Section from the schematic's blocks in the section's 16x16x16
     * range: applies placement mirror/rotation, slice and show filter, picks
     * each block's baked quads (culling occluded faces when enabled) and fluid
     * faces, and records them with their placement-local block positions.
     * Returns null when the section holds no blocks.
     */
    private static Section bakeSection(Minecraft mc, Schematic schem, Placement p, int secX, int secY, int secZ,
                                       SchematicDiff diff, boolean tint, ShowFilter show, boolean applySlice,
                                       SliceAxis sliceAxis, int sliceLo, int sliceHi, boolean forceOcclude) {
        SchematicBlocks blocks = schem.blocks();
        // 0 without a diff, as in the preview, where refreshDirty never runs.
        long diffGen = diff == null ? 0L : diff.sectionGeneration(secX, secY, secZ);
        boolean shade = ConfigManager.get().vanillaShading;
        // Face culling only when nothing is hidden by slice or filter.
        boolean occlude = (forceOcclude || ConfigManager.get().occlusionCulling)
                && !applySlice && show == ShowFilter.TODO;
        int width = blocks.width, height = blocks.height, length = blocks.length;
        List<Quad> opaqueOut = new ArrayList<>();
        List<Quad> cutoutOut = new ArrayList<>();
        List<Quad> transparentOut = new ArrayList<>();
        List<FluidFace> fluidsOut = new ArrayList<>();
        double sumX = 0, sumY = 0, sumZ = 0;
        int count = 0;
        boolean hasBlocks = false;
        // Bounds of the section's emitted content.
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

        Rotation vRot = toVanillaRotation(p.rotation);
        Mirror vMir = toVanillaMirror(p.flipped);
        boolean transformed = vRot != Rotation.NONE || vMir != Mirror.NONE;

        int ox = secX << 4, oy = secY << 4, oz = secZ << 4;
        for (int ly = 0; ly < 16; ly++) {
            int sy = oy + ly;
            // Edge sections can be partial. Stopping at the schematic size avoids reading out of
            // range.
            if (sy >= height) break;
            for (int lz = 0; lz < 16; lz++) {
                int sz = oz + lz;
                if (sz >= length) break;
                for (int lx = 0; lx < 16; lx++) {
                    int sx = ox + lx;
                    if (sx >= width) break;
                    BlockStateRef ref = blocks.get(sx, sy, sz);
                    // hasBlocks is set before the slice and filter checks, so a section whose
                    // blocks are all filtered out still returns an empty Section.
                    if (ref.isAir()) continue;
                    hasBlocks = true;

                    // Source (sx,sz) -> placed (px,pz) under mirror then rotation.
                    int px = sx, pz = sz;
                    if (transformed) {
                        int mx = sx, mz = sz;
                        // Example: width 10, length 4, no mirror, CLOCKWISE_90. Source (0,0) maps
                        // to placed (3,0), and the placed X size becomes 4.
                        if (vMir == Mirror.LEFT_RIGHT) mz = length - 1 - sz;
                        else if (vMir == Mirror.FRONT_BACK) mx = width - 1 - sx;
                        switch (vRot) {
                            case CLOCKWISE_90 -> { px = length - 1 - mz; pz = mx; }
                            case CLOCKWISE_180 -> { px = width - 1 - mx; pz = length - 1 - mz; }
                            case COUNTERCLOCKWISE_90 -> { px = mz; pz = width - 1 - mx; }
                            default -> { px = mx; pz = mz; }
                        }
                    }
                    if (applySlice) {
                        // The slice is tested on placed X/Z coordinates.
                        int coord = switch (sliceAxis) { case Y -> sy; case X -> px; case Z -> pz; };
                        // Half-open range, so sliceHi itself is excluded.
                        if (coord < sliceLo || coord >= sliceHi) continue;
                    }
                    if (diff != null) {
                        // Diff status is looked up by source coordinates, not placed ones.
                        CellStatus st = diff.status(sx, sy, sz);
                        if (show == ShowFilter.TODO ? st == CellStatus.CORRECT
                                : show == ShowFilter.MISTAKES && st != CellStatus.WRONG_BLOCK && st != CellStatus.WRONG_STATE) continue;
                    }
                    BlockState state = BlockStateResolver.resolve(ref);
                    // Transformed placements use the mirrored/rotated state's model.
                    BlockState placedState = transformed ? state.mirror(vMir).rotate(vRot) : state;
                    // Transformed blocks are keyed by their placed state, because the same ref can
                    // appear under several placements.
                    BakedQuad[][] quads = transformed ? quadsForState(mc, placedState) : quadsFor(mc, ref);

                    float wx = px, wy = sy, wz = pz;
                    // Bucket 6 holds undirected quads, which are never culled.
                    for (BakedQuad q : quads[6]) {
                        layerList(q, opaqueOut, cutoutOut, transparentOut).add(new Quad(wx, wy, wz, q,
                                quadColor(mc, placedState, q, shade, tint)));
                    }
                    // Directional quads: skip a face when the schematic
                    // neighbour on that side occludes it. The placed model's
                    // face for source direction `dir` is looked up in the
                    // transformed slot.
                    for (Direction dir : Direction.values()) {
                        // The neighbour test uses the source direction and source coordinates
                        // together with the unplaced state, so it stays in one frame. Only the
                        // model slot uses the placed direction.
                        Direction placedDir = transformed ? vRot.rotate(vMir.mirror(dir)) : dir;
                        BakedQuad[] faceQuads = quads[placedDir.ordinal()];
                        if (faceQuads.length == 0) continue;
                        int nx = sx + dir.getStepX(), ny = sy + dir.getStepY(), nz = sz + dir.getStepZ();
                        if (occlude && occludes(state, dir, blocks, nx, ny, nz, width, height, length)) continue;
                        for (BakedQuad q : faceQuads)
                            layerList(q, opaqueOut, cutoutOut, transparentOut).add(new Quad(wx, wy, wz, q,
                                    quadColor(mc, placedState, q, shade, tint)));
                    }
                    // Fluid faces from a standin cube; faces against fluid or
                    // occluding neighbours are skipped.
                    if (!state.getFluidState().isEmpty()) {
                        // Any id containing "lava" counts as lava. Everything else with fluid
                        // counts as water.
                        boolean lava = ref.id().contains("lava");
                        // A fluid block with no fluid above it counts as a surface. Its side faces
                        // drop to the surface height too.
                        boolean surface = !isFluid(blocks, sx, sy + 1, sz, width, height, length);
                        // Blocks that merely hold fluid are inset so their fluid faces sit inside
                        // the block's own faces.
                        boolean inset = !ref.id().equals("minecraft:water") && !ref.id().equals("minecraft:lava");
                        BakedQuad[][] cube = quadsFor(mc, FLUID_STANDIN);
                        for (Direction dir : Direction.values()) {
                            Direction placedDir = transformed ? vRot.rotate(vMir.mirror(dir)) : dir;
                            BakedQuad[] fq = cube[placedDir.ordinal()];
                            if (fq.length == 0) continue;
                            int nx = sx + dir.getStepX(), ny = sy + dir.getStepY(), nz = sz + dir.getStepZ();
                            if (occludesFluid(dir, blocks, nx, ny, nz, width, height, length)) continue;
                            for (BakedQuad q : fq) fluidsOut.add(new FluidFace(wx, wy, wz, q,
                                    lava, surface, inset));
                        }
                    }

                    // Accumulate content bounds and center in placement-local coords.
                    minX = Math.min(minX, wx); minY = Math.min(minY, wy); minZ = Math.min(minZ, wz);
                    maxX = Math.max(maxX, wx); maxY = Math.max(maxY, wy); maxZ = Math.max(maxZ, wz);
                    sumX += wx; sumY += wy; sumZ += wz;
                    count++;
                }
            }
        }

        if (opaqueOut.isEmpty() && cutoutOut.isEmpty() && transparentOut.isEmpty() && fluidsOut.isEmpty()) {
            // No quads: a section that has blocks still returns an empty
            // Section so refreshDirty() can track it. Bounds span the full section.
            if (!hasBlocks) return null;
            AABB box = new AABB(ox, oy, oz, ox + 16, oy + 16, oz + 16);
            return new Section(secX, secY, secZ, diffGen, ox + 8.0, oy + 8.0, oz + 8.0, box, null, null, null, null);
        }
        // Example: blocks from x 2 to 9 give a box from 2 to 10.
        AABB bounds = new AABB(minX, minY, minZ, maxX + 1f, maxY + 1f, maxZ + 1f);
        return new Section(secX, secY, secZ, diffGen, sumX / count, sumY / count, sumZ / count, bounds,
                opaqueOut, cutoutOut, transparentOut, fluidsOut);
    }

    /** Route a baked quad to its render layer's list. */
    private static List<Quad> layerList(BakedQuad q, List<Quad> opaque, List<Quad> cutout, List<Quad> translucent) {
        // Every layer other than SOLID and TRANSLUCENT is treated as cutout.
        ChunkSectionLayer layer = q.materialInfo().layer();
        if (layer == ChunkSectionLayer.SOLID) return opaque;
        if (layer == ChunkSectionLayer.TRANSLUCENT) return translucent;
        return cutout;
    }

    /** Whether the schematic neighbour at (x,y,z) hides this block's face in direction {@code dir}:
     *  true when the neighbour's opposite face shape covers this block's face shape.
     *  Air and out-of-bounds neighbours never occlude. */
    private static boolean occludes(BlockState state, Direction dir,
                                    SchematicBlocks blocks, int x, int y, int z, int w, int h, int l) {
        // Out-of-bounds neighbours never occlude, so the outer faces of the schematic are always
        // drawn.
        if (x < 0 || x >= w || y < 0 || y >= h || z < 0 || z >= l) return false;
        BlockStateRef ref = blocks.get(x, y, z);
        if (ref.isAir()) return false;
        BlockState neighbour = BlockStateResolver.resolve(ref);
        if (!neighbour.canOcclude()) return false;
        VoxelShape theirs = neighbour.getFaceOcclusionShape(dir.getOpposite());
        // Full-cube faces skip the shape subtraction.
        if (theirs == Shapes.block()) return true;
        VoxelShape mine = state.getFaceOcclusionShape(dir);
        if (mine.isEmpty()) return false;
        // This face is covered when removing the neighbour's shape from it leaves nothing.
        return !Shapes.joinIsNotEmpty(mine, theirs, BooleanOp.ONLY_FIRST);
    }

    /** Whether the neighbour hides a fluid face: fluid neighbours always,
     *  otherwise only when its face shape covers the full block face. */
    private static boolean occludesFluid(Direction dir, SchematicBlocks blocks,
                                         int x, int y, int z, int w, int h, int l) {
        if (x < 0 || x >= w || y < 0 || y >= h || z < 0 || z >= l) return false;
        BlockStateRef ref = blocks.get(x, y, z);
        if (ref.isAir()) return false;
        BlockState neighbour = BlockStateResolver.resolve(ref);
        // Faces between fluid and fluid, including waterlogged blocks, are never drawn.
        if (!neighbour.getFluidState().isEmpty()) return true;
        if (!neighbour.canOcclude()) return false;
        VoxelShape theirs = neighbour.getFaceOcclusionShape(dir.getOpposite());
        if (theirs == Shapes.block()) return true;
        // The fluid face is treated as a full block face, so only a neighbour face covering the
        // whole side hides it.
        return !Shapes.joinIsNotEmpty(Shapes.block(), theirs, BooleanOp.ONLY_FIRST);
    }

    private static boolean isFluid(SchematicBlocks blocks, int x, int y, int z, int w, int h, int l) {
        if (x < 0 || x >= w || y < 0 || y >= h || z < 0 || z >= l) return false;
        BlockStateRef ref = blocks.get(x, y, z);
        if (ref.isAir()) return false;
        return !BlockStateResolver.resolve(ref).getFluidState().isEmpty();
    }

    // ------------------------------------------------------------------ quad cache + tint + shade

    // Blue ghost tint: the resolved RGB is pulled toward this light blue.
    private static final int GHOST_TINT_RGB = 0x6EA8FF;
    // Blend strength toward the tint color.
    private static final float GHOST_TINT_AMOUNT = 0.22f;

    /** Pull an RGB color toward {@link #GHOST_TINT_RGB} by {@link #GHOST_TINT_AMOUNT}. */
    private static int blueTint(int rgb) {
        // Each channel moves 22% of the way toward the tint, with the cast truncating toward zero.
        // Example: red 255 gives 255 + (int)(-31.9) = 224, and red 0 gives 0 + (int)(24.2) = 24.
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        int tr = (GHOST_TINT_RGB >> 16) & 0xFF, tg = (GHOST_TINT_RGB >> 8) & 0xFF, tb = GHOST_TINT_RGB & 0xFF;
        r += (int) ((tr - r) * GHOST_TINT_AMOUNT);
        g += (int) ((tg - g) * GHOST_TINT_AMOUNT);
        b += (int) ((tb - b) * GHOST_TINT_AMOUNT);
        return (r << 16) | (g << 8) | b;
    }

    /**
     * Static directional shade for a quad facing {@code d}: UP bright, DOWN
     * darkest, north/south and west/east in between.
     */
    private static float shadeFactor(Direction d) {
        if (d == null) return 1f;  // undirected quads stay un-shaded
        return switch (d) {
            case UP -> 1.0f;
            case DOWN -> 0.5f;
            case NORTH, SOUTH -> 0.8f;
            case WEST, EAST -> 0.6f;
        };
    }

    /** Darken an RGB int by {@link #shadeFactor}. */
    private static int shadeRgb(int rgb, Direction d) {
        float f = shadeFactor(d);
        // Example: a channel of 200 on a north face gives (int)(200 × 0.8) = 160.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    /** Per-quad RGB baked into the quad: block tint, then optional blue tint, then optional face shading. */
    private static int quadColor(Minecraft mc, BlockState state, BakedQuad quad, boolean shade, boolean tint) {
        // The order matters: block tint first, then the blue blend, then shading, so shading also
        // darkens the blue.
        int rgb = tintFor(mc, state, quad);
        if (tint) rgb = blueTint(rgb);
        return shade ? shadeRgb(rgb, quad.direction()) : rgb;
    }

    private static int tintFor(Minecraft mc, BlockState state, BakedQuad quad) {
        BakedQuad.MaterialInfo info = quad.materialInfo();
        // Untinted quads and tints with no source use white, which leaves the texture color
        // unchanged.
        if (!info.isTinted()) return 0xFFFFFF;
        BlockTintSource src = mc.getBlockColors().getTintSource(state, info.tintIndex());
        if (src == null) return 0xFFFFFF;
        // The mask drops any alpha bits, because emitQuads puts the ghost alpha in the top byte.
        return src.color(state) & 0xFFFFFF;
    }

    private static BakedQuad[][] quadsFor(Minecraft mc, BlockStateRef ref) {
        return QUADS_CACHE.computeIfAbsent(ref, r -> bakeQuads(mc, BlockStateResolver.resolve(r)));
    }

    /**
     * Like {@link #quadsFor(Minecraft, BlockStateRef)}, but keyed by the BlockState directly -- used when the
     * block has been mirrored/rotated and no longer matches a schematic ref.
     */
    private static BakedQuad[][] quadsForState(Minecraft mc, BlockState state) {
        return STATE_QUADS_CACHE.computeIfAbsent(state, s -> bakeQuads(mc, s));
    }

    private static BakedQuad[][] bakeQuads(Minecraft mc, BlockState state) {
        BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
        List<BlockStateModelPart> parts = new ArrayList<>();
        // Model parts are picked once with the shared RANDOM. Their quads are cached until the
        // next resource reload.
        model.collectParts(RANDOM, parts);
        // Seven buckets: one per direction (by ordinal) plus index 6 for undirected quads.
        @SuppressWarnings("unchecked")
        List<BakedQuad>[] buckets = new List[7];
        for (int i = 0; i < 7; i++) buckets[i] = new ArrayList<>();
        for (BlockStateModelPart part : parts) {
            for (Direction dir : Direction.values()) {
                // Buckets are indexed by Direction ordinal, matching the
                // quads[placedDir.ordinal()] lookups in bakeSection.
                buckets[dir.ordinal()].addAll(part.getQuads(dir));
            }
            buckets[6].addAll(part.getQuads(null));
        }
        BakedQuad[][] arr = new BakedQuad[7][];
        for (int i = 0; i < 7; i++) arr[i] = buckets[i].toArray(new BakedQuad[0]);
        return arr;
    }

    // ------------------------------------------------------------------ rotation / mirror

    private static Rotation toVanillaRotation(Placement.Rotation r) {
        return switch (r) {
            case NONE -> Rotation.NONE;
            case CW_90 -> Rotation.CLOCKWISE_90;
            case CW_180 -> Rotation.CLOCKWISE_180;
            // A clockwise 270° turn is the same as a counterclockwise 90° turn.
            case CW_270 -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    private static Mirror toVanillaMirror(boolean flipped) {
        return PlacementTransform.vanillaMirror(flipped);
    }
}
