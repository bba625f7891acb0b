package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.brivezo.client.PerformanceGuardian;
import com.brivezo.client.debug.Profiler;
import com.brivezo.compat.RenderPassRef;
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
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.QuadInstance;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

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
import net.minecraft.client.renderer.StagedVertexBuffer;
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
import net.minecraft.client.renderer.texture.UvMapping;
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
 * Renders loaded schematics as ghost blocks. Sections are baked incrementally into quads, uploaded to
 * GPU buffers and, once stable, consolidated into one batch per layer; sections not uploaded yet are
 * drawn through the collector. Also renders the schematic preview.
 */
public final class SchematicGhostRenderer263 {

    /**
     * Packed light with block and sky light both at maximum, so ghosts ignore world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;
    private static final int BUILD_SECTIONS_PER_FRAME = 24;
    private static final long BAKE_BUDGET_NANOS = 4_000_000L; // main-thread ceiling for one build pass
    private static final long UPLOAD_BUDGET_NANOS = 2_000_000L; // upload runs right after build, sharing it
    private static final int CONSOLIDATE_AFTER_FRAMES = 40; // quiet frames before rebuilding the batches
    // Vertex colours of ghost water and lava faces.
    private static final int WATER_RGB = 0x3F76E4, WATER_ALPHA = 150;
    private static final int LAVA_RGB = 0xFFFFFF, LAVA_ALPHA = 235;
    // Full-cube model whose faces supply the fluid face geometry.
    private static final BlockStateRef FLUID_STANDIN = new BlockStateRef("minecraft:white_concrete");

    private static TextureAtlasSprite waterSprite, lavaSprite;

    // GPU-buffer draw path; off while shaders are active.
    private static final boolean GPU_CACHE = true;
    private static boolean gpuOn = true;
    private static VertexFormat bakedFormat; // format the sections were baked with
    /**
     * At most this many section uploads per frame, across all schematics.
     */
    private static final int UPLOADS_PER_FRAME = 16;
    private static int lastOpacity = -1; // settings the meshes were baked with; any change drops them
    private static boolean lastShading = true;
    private static boolean lastOcclusion = true;
    private static boolean lastFancyLeaves = true;
    private static boolean lastBlueTint = true;
    private static GpuBufferSlice worldFog; // world fog captured at render head, applied in the gpu draw

    private static final net.minecraft.util.RandomSource RANDOM =
        net.minecraft.util.RandomSource.create();

    // Model quads per block state, and one mesh per loaded schematic id.
    private static final java.util.Map<BlockStateRef, BakedQuad[][]> QUADS_CACHE =
        new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<BlockState, BakedQuad[][]> STATE_QUADS_CACHE =
        new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<Integer, Mesh> MESHES = new java.util.concurrent.ConcurrentHashMap<>();

    /** Lower bound of the ghost draw distance when detail is scaled down. */
    private static final int GHOST_MIN_DIST = 48;
    private static int ghostMaxDist(Minecraft mc) {
        // Example: render distance 12 gives 12 × 16 + 16 = 208 blocks, and a detail scale of 0.5
        // gives 104. The result never drops below GHOST_MIN_DIST (48).
        int full = mc.options.renderDistance().get() * 16 + 16;
        return Math.max(GHOST_MIN_DIST, (int)(full * com.brivezo.client.PerformanceGuardian.detailScale()));
    }

    private SchematicGhostRenderer263() {}

    /** Texture atlas rebaked → drop cached quads, meshes and sprite handles before the next frame. */
    public static void onResourceReload() {
        QUADS_CACHE.clear();
        STATE_QUADS_CACHE.clear();
        MESHES.values().forEach(Mesh::close);
        MESHES.clear();
        waterSprite = null; lavaSprite = null;
        // This makes the next render() see the settings as changed and record them afresh.
        lastOpacity = -1;
    }

    /** Per-frame ghost build (cap {@link #BUILD_SECTIONS_PER_FRAME}) and collector submission. */
    public static void render(LevelRenderContext context) {
        ShaderCompat.beginFrame();
        if (com.brivezo.schematic.SchematicManager.count() == 0) {
            // With no schematics loaded, free all GPU buffers.
            if (!MESHES.isEmpty()) { MESHES.values().forEach(Mesh::close); MESHES.clear(); }
            return;
        }

        boolean gpu = GPU_CACHE && !ShaderCompat.shadersActive();

        // Sections are baked in one vertex format for one draw path; a change of either drops them.
        VertexFormat fmt = RenderTypes.translucentMovingBlock().format();
        // Uploaded sections have dropped their CPU quads, so the submit path can't draw them once
        // the GPU path turns off. Dropping the meshes makes every section bake again.
        if (gpu != gpuOn || fmt != bakedFormat) { MESHES.values().forEach(Mesh::close); MESHES.clear(); gpuOn = gpu; bakedFormat = fmt; }

        // Alpha and these settings are baked into the meshes; any change drops them.
        int opacity = ConfigManager.get().ghostOpacity;
        boolean shading = ConfigManager.get().vanillaShading;
        boolean occlusion = ConfigManager.get().occlusionCulling;
        boolean fancyLeaves = Minecraft.getInstance().options.cutoutLeaves().get();
        // Example: opacity 50 gives (int) 127.5 = 127, and 150 clamps to 255. Zero or below gives
        // 0, which returns just below.
        int alpha = Math.max(0, Math.min(255, (int) (opacity / 100.0 * 255)));
        boolean blueTint = ConfigManager.get().ghostBlueTint;
        // Alpha and colour are written into the vertices at upload, and the CPU quads are then
        // dropped. A changed setting can only take effect by rebaking everything.
        if (lastOpacity != opacity || lastShading != shading || lastOcclusion != occlusion
                || lastFancyLeaves != fancyLeaves || lastBlueTint != blueTint) {
            MESHES.values().forEach(Mesh::close); MESHES.clear();
            lastOpacity = opacity; lastShading = shading; lastOcclusion = occlusion;
            lastFancyLeaves = fancyLeaves; lastBlueTint = blueTint;
        }
        // Opacity 0 draws nothing.
        if (alpha <= 0) return;

        Minecraft mc = Minecraft.getInstance();
        CameraRenderState cameraState = context.levelState().cameraRenderState;
        if (cameraState == null || cameraState.pos == null) return;
        Vec3 cam = cameraState.pos;
        int maxDist = ghostMaxDist(mc);
        double maxDistSq = (double) maxDist * maxDist;
        // Reuse vanilla's own cull frustum for ghost CPU culling.
        Frustum frustum = cameraState.cullFrustum;

        ensureFluidSprites(mc);

        // Per-frame build and upload budgets; at most one mesh consolidates per frame.
        int buildBudget = BUILD_SECTIONS_PER_FRAME;
        int uploadBudget = UPLOADS_PER_FRAME;
        long bakeDeadline = System.nanoTime() + BAKE_BUDGET_NANOS;
        boolean consolidated = false;
        // Uploaded sections are drawn in gpuRender(); the submit pass below only runs while something
        // isn't uploaded yet.
        boolean anySubmitWork = !gpuOn;

        Set<Integer> live = new java.util.HashSet<>();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            live.add(loaded.id());
            // The EXTRA filter draws no ghost; drop its mesh.
            if (loaded.showFilter() == com.brivezo.schematic.ShowFilter.EXTRA) {
                Mesh gone = MESHES.get(loaded.id());
                if (gone != null) { gone.close(); MESHES.remove(loaded.id()); }
                continue;
            }
            Mesh mesh = MESHES.get(loaded.id());
            // shapeVersion changes on rotate/flip/move; viewVersion changes on toggles/level/axis — either forces a full rebake.
            if (mesh != null && (mesh.bakedShapeVersion != loaded.placement().shapeVersion()
                    || mesh.bakedViewVersion != loaded.viewVersion())) {
                mesh.close(); MESHES.remove(loaded.id()); mesh = null;
            }
            if (mesh == null) mesh = MESHES.computeIfAbsent(loaded.id(), k -> new Mesh(loaded));
            // Re-queue sections whose diff changed.
            mesh.refreshDirty(com.brivezo.schematic.compare.DiffCache.get(loaded));
            // Build budget shared across schematics.
            if (buildBudget > 0) buildBudget -= mesh.buildSome(mc, buildBudget, cam, maxDistSq, bakeDeadline);
            // Moving a schematic changes only its origin, not section meshes.
            mesh.syncOrigin();
            // Upload right after build with a short extension of the bake deadline.
            if (GPU_CACHE && gpuOn && uploadBudget > 0)
                uploadBudget -= mesh.uploadSome(alpha, uploadBudget, bakeDeadline + UPLOAD_BUDGET_NANOS);
            // At most one mesh rebuilds its batches per frame; the flag turns true once any mesh
            // attempts a rebuild.
            if (GPU_CACHE && gpuOn && !consolidated)
                consolidated = mesh.maybeConsolidate();
            // Unbaked, not-yet-uploaded or failed sections still need the submit pass this frame.
            if (mesh.awaitingUpload > 0 || !mesh.pending.isEmpty() || mesh.hasFailedUploads) anySubmitWork = true;
        }
        // Free meshes of schematics that are no longer loaded.
        MESHES.entrySet().removeIf(e -> {
            if (live.contains(e.getKey())) return false;
            e.getValue().close(); return true;
        });
        if (Profiler.ENABLED) { // resident ghost geometry
            int secs = 0, pend = 0, up = 0;
            for (Mesh m : MESHES.values()) { secs += m.sections.size(); pend += m.pending.size();
                for (Section s : m.sections) if (s.uploaded) up++; }
            Profiler.gauge("ghost.sectionsBaked", secs);
            Profiler.gauge("ghost.sectionsUploaded", up);
            Profiler.gauge("ghost.sectionsPending", pend);
        }
        if (!anySubmitWork) return; // everything is uploaded; gpuRender() draws it

        // Shared instance: full-bright light, no overlay; colour is set per quad.
        final QuadInstance qi = new QuadInstance();
        qi.setLightCoords(FULL_BRIGHT);
        qi.setOverlayCoords(0);

        // The submit path emits camera-relative vertices.
        final float camX = (float) cam.x, camY = (float) cam.y, camZ = (float) cam.z;
        SubmitNodeCollector collector = context.submitNodeCollector();
        collector.submitCustomGeometry(context.poseStack(), RenderTypes.translucentMovingBlock(),
            (pose, consumer) -> {
                // Fluid faces take the fluid sprites' UVs; a missing sprite skips that fluid.
                SpriteCoordinateExpander waterExp = waterSprite == null ? null
                    : new SpriteCoordinateExpander(consumer, waterSprite);
                SpriteCoordinateExpander lavaExp = lavaSprite == null ? null
                    : new SpriteCoordinateExpander(consumer, lavaSprite);
                for (LoadedSchematic loaded : SchematicManager.all()) {
                    if (!loaded.isVisible()) continue;
                    Mesh mesh = MESHES.get(loaded.id());
                    // Fully uploaded meshes are drawn by gpuRender().
                    if (mesh == null || (gpuOn && mesh.awaitingUpload == 0
                                && mesh.pending.isEmpty() && !mesh.hasFailedUploads)) continue;
                    // Skip schematics out of range or off-screen; the section loop still culls within.
                    Placement p = loaded.placement();
                    if (buildOutOfView(DiffScanner.worldBounds(loaded), cam, maxDistSq, frustum)) continue;
                    float sx = camX - p.originX, sy = camY - p.originY, sz = camZ - p.originZ;
                    for (Section section : mesh.sections) {
                        // Uploaded sections are drawn by gpuRender().
                        if (section.uploaded) continue;
                        if (culled(section, cam, maxDistSq, frustum, p.originX, p.originY, p.originZ)) continue;
                        if (section.opaqueQuads != null) emitQuads(consumer, section.opaqueQuads, sx, sy, sz, alpha, qi);
                        if (section.cutoutQuads != null) emitQuads(consumer, section.cutoutQuads, sx, sy, sz, alpha, qi);
                        if (section.transparentQuads != null) emitQuads(consumer, section.transparentQuads, sx, sy, sz, alpha, qi);
                        if (section.fluids != null) emitFluids(waterExp, lavaExp, section.fluids, sx, sy, sz);
                    }
                }
            });
    }

    /** Draws uploaded sections and batches from their GPU buffers. */
    public static void gpuRender(LevelRenderContext context) {
        if (!gpuOn || MESHES.isEmpty()) return;
        CameraRenderState cameraState = context.levelState().cameraRenderState;
        if (cameraState == null || cameraState.pos == null) return;
        Vec3 cam = cameraState.pos;
        Minecraft mc = Minecraft.getInstance();
        int maxDist = ghostMaxDist(mc);
        double maxDistSq = (double) maxDist * maxDist;
        Frustum frustum = cameraState.cullFrustum;

        // The model-view matrix is set per schematic and restored afterwards.
        org.joml.Matrix4fStack ms = RenderSystem.getModelViewStack();
        ms.pushMatrix();
        // Draw with the world fog captured in render(); restore the previous fog afterwards.
        GpuBufferSlice skyFog = RenderSystem.getShaderFog();
        if (worldFog != null) RenderSystem.setShaderFog(worldFog);
        try {
            // Shared sequential quad index buffer.
            RenderSystem.AutoStorageIndexBuffer indices =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            int drawCalls = 0;
            for (LoadedSchematic loaded : SchematicManager.all()) {
                if (!loaded.isVisible()) continue;
                Mesh mesh = MESHES.get(loaded.id());
                if (mesh == null) continue;
                Placement p = loaded.placement();
                // Skip a schematic that's out of range or outside the frustum
                if (buildOutOfView(DiffScanner.worldBounds(loaded), cam, maxDistSq, frustum)) continue;
                boolean anyVisible = false;
                for (Section s : mesh.sections) {
                    s.visible = !culled(s, cam, maxDistSq, frustum, p.originX, p.originY, p.originZ);
                    anyVisible |= s.visible;
                }
                if (!anyVisible) continue;
                // View rotation plus the camera-relative schematic origin.
                ms.set(new Matrix4f(cameraState.viewRotationMatrix)
                    .translate((float) (p.originX - cam.x), (float) (p.originY - cam.y), (float) (p.originZ - cam.z)));
                PreparedRenderType base = RenderTypes.translucentMovingBlock().prepare();
                PreparedRenderType opaque = opaquePrepared(base);
                PreparedRenderType cutout = RenderTypes.cutoutMovingBlock().prepare();
                RenderPass pass = (RenderPass) RenderPassRef.get();
                // With no render pass available, this schematic is skipped for the frame; the ones
                // after it are still tried.
                if (pass == null) continue;
                // Layer numbers 0, 1 and 2 match Section.layerBuf, Section.layerIdx and the batch
                // slots.
                drawCalls += drawPass(opaque, indices, 0, mesh, pass);  // opaque solids, depth written
                drawCalls += drawPass(cutout, indices, 1, mesh, pass);  // cutout (leaves)
                drawCalls += drawPass(base, indices, 2, mesh, pass);    // translucent, incl. fluids
            }
            if (Profiler.ENABLED) com.brivezo.client.debug.Profiler.gauge("ghost.drawCalls", drawCalls);
        } catch (Throwable t) {
            // Log and carry on rather than break world rendering.
            com.brivezo.Buildprint.LOGGER.error("GPU draw failed", t);
        } finally {
            // Fog and the model-view stack are restored even when a draw throws.
            RenderSystem.setShaderFog(skyFog);
            ms.popMatrix();
        }
    }

    /** Draws one layer of a mesh: visible batch ranges merged into contiguous runs, then the sections that
     *  still draw from their own buffers. Returns the number of draw calls. */
    private static int drawPass(PreparedRenderType prepared,
                                RenderSystem.AutoStorageIndexBuffer indices, int layer, Mesh mesh, RenderPass pass) {
        int draws = 0;
        Batch b = mesh.batches == null ? null : mesh.batches[layer];
        if (b != null) {
            GpuBuffer idxBuf = null;
            int runFirst = -1, runCount = 0;
            for (Batch.Range r : b.ranges()) {
                Section s = r.section();
                boolean visible = !s.removed && s.visible;
                // Ranges follow batch order, so a visible range extends the open run when it
                // starts exactly where the run ends. Example: visible ranges at index 0 (600
                // indices) and 600 (300) become one draw of 900 from index 0. A culled or removed
                // range between them closes the run.
                if (visible && runFirst >= 0 && runFirst + runCount == r.firstIndex()) {
                    runCount += r.indexCount();
                    continue;
                }
                if (runFirst >= 0) {
                    // The shared sequential index buffer is requested for the whole batch, so any
                    // run's firstIndex plus count fits inside it.
                    if (idxBuf == null) idxBuf = indices.getBuffer(b.totalIndexCount());
                    prepared.drawFromBuffer(new StagedVertexBuffer.ExecuteInfo(b.buf(), idxBuf,
                        indices.type(), 0, runFirst, runCount, PrimitiveTopology.QUADS), pass);
                    draws++;
                }
                // A hidden range leaves no open run (-1); the next visible one starts a fresh run.
                runFirst = visible ? r.firstIndex() : -1;
                runCount = visible ? r.indexCount() : 0;
            }
            // Flush the run still open after the last range.
            if (runFirst >= 0) {
                if (idxBuf == null) idxBuf = indices.getBuffer(b.totalIndexCount());
                prepared.drawFromBuffer(new StagedVertexBuffer.ExecuteInfo(b.buf(), idxBuf,
                    indices.type(), 0, runFirst, runCount, PrimitiveTopology.QUADS), pass);
                draws++;
            }
        }
        // With standing batches and no change since they were built, every section's geometry is
        // in the batches and nothing draws from per-section buffers.
        if (mesh.batches != null && mesh.batchChanges == 0) return draws;
        // Sections uploaded since the last consolidation still draw from their own buffers.
        for (Section section : mesh.sections) {
            // Sections with nothing in this layer, or culled this frame, are skipped. Batched
            // sections have freed their buffers and drop out here too.
            GpuBuffer buf = section.layerBuf(layer);
            if (buf == null || !section.visible) continue;
            int idx = section.layerIdx(layer);
            prepared.drawFromBuffer(new StagedVertexBuffer.ExecuteInfo(buf, indices.getBuffer(idx),
                indices.type(), 0, 0, idx, PrimitiveTopology.QUADS), pass);
            draws++;
        }
        return draws;
    }

    /** Same state backed by the depth-writing pipeline clone (see {@link #depthWritePipeline()}), or
     *  {@code base} itself if the clone couldn't be built. */
    private static PreparedRenderType opaquePrepared(PreparedRenderType base) {
        RenderPipeline pipeline = depthWritePipeline();
        // Without the clone, the opaque layer draws with the translucent pipeline's own depth
        // state.
        if (pipeline == null) return base;
        return new PreparedRenderType(base.name(), pipeline, base.oitPipelineSet(),
            base.dynamicTransforms(), base.scissorState(), base.textures());
    }

    /** Clone of the translucent moving-block pipeline with the same shaders, format and cull, but with
     *  depth writes on; used for the opaque layer. Built once; a failure is remembered. */
    private static RenderPipeline depthPipeline;

    private static boolean depthPipelineFailed;

    private static RenderPipeline depthWritePipeline() {
        // A failed build is remembered so the clone isn't retried every frame. Callers then get
        // null and use the translucent pipeline.
        if (depthPipeline != null || depthPipelineFailed) return depthPipeline;
        try {
            RenderPipeline o = RenderTypes.translucentMovingBlock().pipeline();
            RenderPipeline.Builder b = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                .withLocation(net.minecraft.resources.Identifier.fromNamespaceAndPath("buildprint", "ghost_opaque"))
                .withVertexShader(o.getShaders().get(ShaderType.VERTEX))
                .withFragmentShader(o.getShaders().get(ShaderType.FRAGMENT))
                .withVertexBinding(0, o.getVertexFormatBinding(0))
                .withPrimitiveTopology(o.getPrimitiveTopology())
                .withColorTargetState(o.getColorTargetStates().getFirst())
                .withDepthStencilState(new com.mojang.renderpearl.api.pipeline.DepthStencilState(
                    o.getDepthStencilState().depthTest(), true)) // depth write on
                .withPolygonMode(o.getPolygonMode())
                .withCull(o.isCull());
            for (com.mojang.renderpearl.api.pipeline.BindGroupLayout layout : o.getBindGroupLayouts()) {
                b.withBindGroupLayout(layout);
            }
            depthPipeline = b.build();
        } catch (Throwable t) {
            com.brivezo.Buildprint.LOGGER.error("depth-write pipeline clone failed; opaque pass falls back to translucent", t);
            depthPipelineFailed = true;
            return null;
        }
        return depthPipeline;
    }

    /** Whether to skip a section: its centre is beyond the draw distance, or its bounds are off-screen. */
    private static boolean culled(Section s, Vec3 cam, double maxDistSq, Frustum frustum, int ox, int oy, int oz) {
        // Distance is measured to the section's centre, the mean of its emitted cells, so the
        // limit applies to that point, not to the nearest corner.
        double dx = s.cx + ox - cam.x, dy = s.cy + oy - cam.y, dz = s.cz + oz - cam.z;
        if (dx * dx + dy * dy + dz * dz > maxDistSq) return true;
        // A null frustum culls by distance only.
        return frustum != null && !frustum.isVisible(s.worldBounds);
    }

    /** Whether a schematic's whole bounds are beyond the draw distance or outside the view frustum, so its
     *  section loop can be skipped. */
    private static boolean buildOutOfView(DiffScanner.WorldBounds wb, Vec3 cam, double maxDistSq, Frustum frustum) {
        // Bounds are inclusive cell coordinates; the +1 makes the box cover the far cells.
        AABB box = new AABB(wb.minX(), wb.minY(), wb.minZ(),
            wb.maxX() + 1.0, wb.maxY() + 1.0, wb.maxZ() + 1.0);
        // Per-axis gap from the camera to the box, zero when inside. Example: box x 0..11 and
        // camera x 15 give dx = 4.
        double dx = cam.x < box.minX ? box.minX - cam.x : cam.x > box.maxX ? cam.x - box.maxX : 0;
        double dy = cam.y < box.minY ? box.minY - cam.y : cam.y > box.maxY ? cam.y - box.maxY : 0;
        double dz = cam.z < box.minZ ? box.minZ - cam.z : cam.z > box.maxZ ? cam.z - box.maxZ : 0;
        if (dx * dx + dy * dy + dz * dz > maxDistSq) return true;
        return frustum != null && !frustum.isVisible(box);
    }

    /** Squared distance from the camera to a section's placed centre, for nearest-first ordering. */
    private static double sectionDistSq(int[] sec, Placement p, int width, int length,
                                        Rotation vRot, Mirror vMir, Vec3 cam) {
        // These are continuous coordinates, so mirroring uses length - z rather than the cell form
        // length - 1 - z. Example: section (1, 0, 2) has centre (24, 8, 40); with width 32, length
        // 48 and CLOCKWISE_90 it lands at x = 48 - 40 = 8, z = 24 before the origin is added.
        double csx = (sec[0] << 4) + 8.0, csy = (sec[1] << 4) + 8.0, csz = (sec[2] << 4) + 8.0;
        double mx = csx, mz = csz;
        if (vMir == Mirror.LEFT_RIGHT) mz = length - csz;
        else if (vMir == Mirror.FRONT_BACK) mx = width - csx;
        double px, pz;
        switch (vRot) {
            case CLOCKWISE_90        -> { px = (length - mz); pz = mx; }
            case CLOCKWISE_180       -> { px = (width - mx); pz = (length - mz); }
            case COUNTERCLOCKWISE_90 -> { px = mz; pz = (width - mx); }
            default                  -> { px = mx; pz = mz; }
        }
        double dx = p.originX + px - cam.x, dy = p.originY + csy - cam.y, dz = p.originZ + pz - cam.z;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Emits quads at the ghost alpha, offset by minus the given origin. The shared {@code qi} gets each
     *  quad's colour before it is emitted. */
    private static void emitQuads(VertexConsumer consumer, java.util.List<Quad> quads,
                                  float ox, float oy, float oz, int alpha, QuadInstance qi) {
        for (int i = 0; i < quads.size(); i++) {
            Quad q = quads.get(i);
            // Example: alpha 127 and rgb 0xE0ECFF give colour 0x7FE0ECFF.
            qi.setColor((alpha << 24) | q.rgb);
            consumer.putBlockBakedQuad(q.wx - ox, q.wy - oy, q.wz - oz, q.quad, qi);
        }
    }

    /**
     * Emits a section's fluid faces, offset by minus the given origin, in the water or lava colour with the
     * full sprite UV range; faces whose sprite is missing are skipped.
     */
    private static void emitFluids(SpriteCoordinateExpander waterExp, SpriteCoordinateExpander lavaExp,
                                   List<FluidFace> fluids, float ox, float oy, float oz) {
        for (int i = 0; i < fluids.size(); i++) {
            FluidFace f = fluids.get(i);
            SpriteCoordinateExpander exp = f.lava ? lavaExp : waterExp;
            if (exp == null) continue; // sprite didn't resolve
            // Fluid colours ignore the ghost opacity: water has alpha 150 and lava 235.
            int color = f.lava ? LAVA_ALPHA << 24 | LAVA_RGB : WATER_ALPHA << 24 | WATER_RGB;
            net.minecraft.core.Direction d = f.geom.direction();
            float nx = d.getStepX(), ny = d.getStepY(), nz = d.getStepZ();
            boolean upFace = d == net.minecraft.core.Direction.UP;
            float ix = f.inset ? FLUID_INSET : 0f;
            for (int v = 0; v < 4; v++) {
                Vector3fc pos = f.geom.position(v);
                // The inset shrinks the unit face toward the middle: x 0 becomes 0.0015 and x 1
                // becomes 0.9985.
                float px = ix + pos.x() * (1f - 2 * ix), pz = ix + pos.z() * (1f - 2 * ix);
                // Top vertices sit at the surface height on up faces and at the surface, otherwise
                // just under the block top.
                float py = pos.y() > 0.99f
                    ? (upFace || f.surface ? FLUID_SURFACE_HEIGHT : 1f - ix) : ix;
                // Vertices 0..3 get UV (0,0), (0,1), (1,1) and (1,0); the expander maps these into
                // the sprite's own UV range.
                float u = (v == 2 || v == 3) ? 1f : 0f, vv = (v == 1 || v == 2) ? 1f : 0f;
                exp.addVertex(f.wx + px - ox, f.wy + py - oy, f.wz + pz - oz, color, u, vv,
                    OverlayTexture.NO_OVERLAY, FULL_BRIGHT, nx, ny, nz);
            }
        }
    }

    /** Resolves the water and lava sprites once; they are cleared again on resource reload. */
    private static void ensureFluidSprites(Minecraft mc) {
        // Both sprites are set together, so checking water alone is enough.
        if (waterSprite != null) return;
        BlockStateModelSet set = mc.getModelManager().getBlockStateModelSet();
        waterSprite = set.getParticleMaterial(Blocks.WATER.defaultBlockState()).sprite();
        lavaSprite = set.getParticleMaterial(Blocks.LAVA.defaultBlockState()).sprite();
    }

    /** Preview: same bake, drawn directly from the schematic and paced across frames because large
     *  schematics can't be baked in one frame. */
    private static final int PREVIEW_BAKE_PER_RENDER = 64;
    private static final long PREVIEW_BAKE_BUDGET_NANOS = 6_000_000L;
    private static Schematic previewSchem;
    private static final java.util.List<Section> previewSections = new java.util.ArrayList<>();
    private static final java.util.List<int[]> previewPending = new java.util.ArrayList<>(); // section coords still to bake
    private static float[] previewBounds; // {minX,minY,minZ, maxX,maxY,maxZ} of the non-air blocks
    /** Outward quad nudge in block units, so ghost faces don't z-fight the real block's faces. */
    private static final float GHOST_INFLATE = 0.0015f;
    /** Ghost fluid top height. */
    private static final float FLUID_SURFACE_HEIGHT = 0.9375f; // == 15/16
    /** Inset of fluid faces drawn inside waterlogged blocks. */
    private static final float FLUID_INSET = 0.0015f;
    /** Blue ghost tint: quad colours are blended this far toward this colour. */
    private static final int GHOST_TINT_RGB = 0x6EA8FF;
    private static final float GHOST_TINT_AMOUNT = 0.22f;

    /**
     * Submits the preview straight from the schematic geometry, baking a timed share of the remaining
     * sections first; sections not baked yet are simply not drawn. {@link #previewComplete} tells
     * when every section is baked.
     */
    public static void submitPreview(Minecraft mc, Schematic schem,
                                     SubmitNodeCollector collector, int alpha, Matrix4f view) {
        ensureFluidSprites(mc);
        preparePreview(schem);
        bakePreviewSome(mc, PREVIEW_BAKE_PER_RENDER, System.nanoTime() + PREVIEW_BAKE_BUDGET_NANOS);

        java.util.List<Section> sections = previewSections;
        // Shared instance: full-bright light, no overlay; colour is set per quad.
        final QuadInstance qi = new QuadInstance();
        qi.setLightCoords(FULL_BRIGHT);
        qi.setOverlayCoords(0);
        // Both callbacks share one PoseStack whose pose is overwritten for every quad.
        final PoseStack ps = new PoseStack();
        // The pose passed here is the identity; emitPosedQuads writes the real pose from view for
        // every quad.
        collector.submitCustomGeometry(new PoseStack(), RenderTypes.cutoutMovingBlock(),
            (p, consumer) -> {
                for (Section s : sections) {
                    emitPosedQuads(consumer, ps, view, s.opaqueQuads, alpha, qi);
                    emitPosedQuads(consumer, ps, view, s.cutoutQuads, alpha, qi);
                }
            });
        collector.submitCustomGeometry(new PoseStack(), RenderTypes.translucentMovingBlock(),
            (p, consumer) -> {
                // Fluid faces take the fluid sprites' UVs; a missing sprite skips that fluid.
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

    /** Whether this schematic's preview is fully baked (every section done and at least one kept). */
    public static boolean previewComplete(Schematic schem) {
        // This is an identity comparison, so another Schematic object with the same content counts
        // as a different preview. A schematic with only air has no sections and is never complete.
        return schem != null && schem == previewSchem
            && previewPending.isEmpty() && !previewSections.isEmpty();
    }

    /** Emits quads through {@code ps}, its pose set to the view matrix translated to each quad's cell. */
    private static void emitPosedQuads(VertexConsumer consumer, PoseStack ps, Matrix4f view,
                                       List<Quad> quads, int alpha, QuadInstance qi) {
        if (quads == null) return; // section without quads
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < quads.size(); i++) {
            Quad q = quads.get(i);
            m.set(view).translate(q.wx, q.wy, q.wz);
            qi.setColor((alpha << 24) | q.rgb);
            consumer.putBakedQuad(ps.last(), q.quad, qi);
        }
    }

    /** Emits fluid faces with positions and normals transformed by the view matrix. */
    private static void emitFluidsPosed(SpriteCoordinateExpander waterExp, SpriteCoordinateExpander lavaExp,
                                        List<FluidFace> fluids, Matrix4f view) {
        Vector3f tp = new Vector3f(), tn = new Vector3f();
        for (int i = 0; i < fluids.size(); i++) {
            FluidFace f = fluids.get(i);
            SpriteCoordinateExpander exp = f.lava ? lavaExp : waterExp;
            if (exp == null) continue; // sprite didn't resolve
            int color = f.lava ? LAVA_ALPHA << 24 | LAVA_RGB : WATER_ALPHA << 24 | WATER_RGB;
            net.minecraft.core.Direction d = f.geom.direction();
            boolean upFace = d == net.minecraft.core.Direction.UP;
            float ix = f.inset ? FLUID_INSET : 0f;
            for (int v = 0; v < 4; v++) {
                Vector3fc pos = f.geom.position(v);
                float px = ix + pos.x() * (1f - 2 * ix), pz = ix + pos.z() * (1f - 2 * ix);
                // Top vertices sit at the surface height on up faces and at the surface, otherwise
                // just under the block top.
                float py = pos.y() > 0.99f
                    ? (upFace || f.surface ? FLUID_SURFACE_HEIGHT : 1f - ix) : ix;
                view.transformPosition(f.wx + px, f.wy + py, f.wz + pz, tp);
                view.transformDirection(d.getStepX(), d.getStepY(), d.getStepZ(), tn).normalize();
                float u = (v == 2 || v == 3) ? 1f : 0f, vv = (v == 1 || v == 2) ? 1f : 0f;
                exp.addVertex(tp.x, tp.y, tp.z, color, u, vv,
                    OverlayTexture.NO_OVERLAY, FULL_BRIGHT, tn.x, tn.y, tn.z);
            }
        }
    }

    /** New preview source → reset the baked sections and queue every section of it (nothing for null). */
    private static void preparePreview(Schematic schem) {
        // The same object keeps its baked progress. Anything else, including null, starts over.
        if (schem == previewSchem) return;
        previewSchem = schem;
        previewSections.clear();
        previewPending.clear();
        int[] bb = schem == null ? null : schem.blocks().nonAirBounds();
        previewBounds = bb == null ? null : new float[]{bb[0], bb[1], bb[2], bb[3], bb[4], bb[5]};
        if (schem != null) {
            schem.blocks().forEachSection((sx, sy, sz, s) -> previewPending.add(new int[]{sx, sy, sz}));
        }
    }

    /** Up to {@code max} section bakes, at least one, stopping once {@code deadline} has passed. */
    private static void bakePreviewSome(Minecraft mc, int max, long deadline) {
        if (previewPending.isEmpty()) return;
        Placement p0 = new Placement();
        // n == 0 always gets one bake, so the preview makes progress even when the deadline has
        // already passed.
        for (int n = 0; n < max && !previewPending.isEmpty()
                && (n == 0 || System.nanoTime() < deadline); n++) {
            // Taking from the end avoids shifting the ArrayList.
            int[] c = previewPending.remove(previewPending.size() - 1);
            // Preview: default placement, no diff, no blue tint, never sliced. forceOcclude drops hidden
            // faces regardless of the occlusion-culling setting.
            Section sec = bakeSection(mc, previewSchem, p0, c[0], c[1], c[2],
                null, false, com.brivezo.schematic.ShowFilter.TODO, false, com.brivezo.schematic.SliceAxis.Y, 0, 0, true);
            if (sec != null) previewSections.add(sec);
        }
    }

    /** Bounds of the preview's non-air blocks, for camera framing; null if there are none. */
    public static float[] previewBounds(Minecraft mc, Schematic schem) {
        preparePreview(schem);
        return previewBounds;
    }

    /** One mesh per loaded schematic plus an incremental 16x16x16 section bake queue. A mesh is rebuilt
     *  from scratch when {@link Placement#shapeVersion()} or the view version changes. */
    private static final class Mesh {
        final LoadedSchematic loaded;
        final int bakedShapeVersion; // placement shapeVersion this mesh was baked for
        final int bakedViewVersion; // viewVersion (toggles, editing level, slice state) this mesh was baked for
        final List<Section> sections = new ArrayList<>();
        final List<int[]> pending = new ArrayList<>(); // section coords still to bake
        int uploadCursor; // sections[0..uploadCursor) already visited by uploadSome
        // Origin last applied to the section world bounds; starts impossible so the first sync applies.
        int ox = Integer.MIN_VALUE, oy = Integer.MIN_VALUE, oz = Integer.MIN_VALUE;
        long lastDiffGen = Long.MIN_VALUE; // diff.generation() last processed by refreshDirty
        // Once no section waits on upload and a short quiet spell passes, the three per-layer batches are
        // rebuilt so the pass doesn't issue 3*N single draws.
        Batch[] batches;
        int stableFrames, batchChanges; // consecutive quiet frames / batch-affecting events since batches
        int awaitingUpload; // baked sections still waiting for their first upload attempt
        boolean batchFailed; // after a consolidation failure: don't retry
        boolean hasFailedUploads; // some section's upload failed; keeps the submit path running for it

        Mesh(LoadedSchematic loaded) {
            this.loaded = loaded;
            this.bakedShapeVersion = loaded.placement().shapeVersion();
            this.bakedViewVersion = loaded.viewVersion();
            // With a Y slice, sections entirely outside the visible band are never queued.
            boolean ySlice = loaded.sliceEnabled() && loaded.sliceAxis() == com.brivezo.schematic.SliceAxis.Y;
            int lo = loaded.sliceLevel(), hi = lo + loaded.sliceThickness();
            loaded.schematic().blocks().forEachSection((sx, sy, sz, s) -> {
                if (ySlice) {
                    // Example: section sy 2 covers y 32..47. A band of lo 40, hi 43 overlaps and
                    // is queued; lo 48 is skipped. Only Y can be tested here, because X and Z
                    // slices depend on the placement and are tested per cell in bakeSection.
                    int secLo = sy << 4, secHi = secLo + 16;
                    if (hi <= secLo || lo >= secHi) return; // section entirely outside the band
                }
                pending.add(new int[]{sx, sy, sz});
            });
        }

        /** Bakes up to {@code budget} pending sections, nearest first, leaving sections beyond
         *  {@code maxDistSq} pending. Stops after the section in progress once {@code deadline} has passed.
         *  Distances use each section's placed centre. Returns the number of sections taken off the queue. */
        int buildSome(Minecraft mc, int budget, Vec3 cam, double maxDistSq, long deadline) {
            if (pending.isEmpty()) return 0;
            Placement p = loaded.placement();
            SchematicBlocks blocks = loaded.schematic().blocks();
            int width = blocks.width, length = blocks.length;
            Rotation vRot = toVanillaRotation(p.rotation);
            Mirror vMir = toVanillaMirror(p.flipped);
            ShowFilter show = loaded.showFilter();
            boolean applySlice = loaded.sliceEnabled();
            SliceAxis sliceAxis = loaded.sliceAxis();
            int sliceLo = loaded.sliceLevel();
            int sliceHi = sliceLo + loaded.sliceThickness();
            SchematicDiff diff = DiffCache.get(loaded);
            boolean tint = ConfigManager.get().ghostBlueTint;
            // Whole-schematic gate: skip distant models before computing per-section keys.
            boolean swap = vRot == Rotation.CLOCKWISE_90 || vRot == Rotation.COUNTERCLOCKWISE_90;
            double bMinX = p.originX, bMinY = p.originY, bMinZ = p.originZ;
            double bMaxX = p.originX + (swap ? length : width);
            double bMaxY = p.originY + blocks.height;
            double bMaxZ = p.originZ + (swap ? width : length);
            double gx = cam.x < bMinX ? bMinX - cam.x : cam.x > bMaxX ? cam.x - bMaxX : 0.0;
            double gy = cam.y < bMinY ? bMinY - cam.y : cam.y > bMaxY ? cam.y - bMaxY : 0.0;
            double gz = cam.z < bMinZ ? bMinZ - cam.z : cam.z > bMaxZ ? cam.z - bMaxZ : 0.0;
            // When nothing is in range, no section leaves the queue and the caller's budget is
            // untouched.
            if (gx * gx + gy * gy + gz * gz > maxDistSq) return 0;
            // Nearest-first swap-remove costs one key scan each instead of sorting the backlog.
            int size = pending.size();
            double[] keys = new double[size];
            double nearest = Double.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                keys[i] = sectionDistSq(pending.get(i), p, width, length, vRot, vMir, cam);
                nearest = Math.min(nearest, keys[i]);
            }
            // Nearest section out of range means every section is; keep the backlog pending.
            if (nearest > maxDistSq) return 0;
            int n = 0;
            while (n < budget && size > 0) {
                int best = 0;
                // This is a linear scan for the minimum; together with the swap-remove below, each
                // bake costs one pass over the remaining keys.
                for (int i = 1; i < size; i++) if (keys[i] < keys[best]) best = i;
                if (keys[best] > maxDistSq) break; // the rest are out of range; left pending
                int[] c = pending.get(best);
                int last = size - 1;
                // Swap-remove: the last entry fills the hole and its key moves with it, so keys[i]
                // stays paired with pending.get(i).
                pending.set(best, pending.get(last));
                keys[best] = keys[last];
                pending.remove(last);
                size--;
                Section section = bakeSection(mc, loaded.schematic(), p, c[0], c[1], c[2],
                    diff, tint, show, applySlice, sliceAxis, sliceLo, sliceHi, false);
                // A null (all-air) section is dropped for good; it never returns to pending.
                if (section != null) {
                    // New sections get the current origin at once; syncOrigin only catches later
                    // moves.
                    section.applyOrigin(p.originX, p.originY, p.originZ);
                    sections.add(section);
                    awaitingUpload++;
                }
                // This counts toward the budget even when the section came out null.
                n++;
                // Finish the in-flight section, then yield when the time budget is spent.
                if (System.nanoTime() >= deadline) break;
            }
            return n;
        }

        /** When the diff's generation moved, drops every section whose section generation no longer matches
         *  its bake: frees its GPU buffers and queues it for rebaking. */
        void refreshDirty(SchematicDiff diff) {
            if (diff.generation() == lastDiffGen) return; // nothing changed
            lastDiffGen = diff.generation();
            Iterator<Section> it = sections.iterator();
            while (it.hasNext()) {
                Section s = it.next();
                if (diff.sectionGeneration(s.secX, s.secY, s.secZ) != s.bakedDiffGen) {
                    s.removed = true; // hides its range in the current batches
                    s.visible = false;
                    // This keeps awaitingUpload equal to the tracked sections still waiting for a
                    // first upload attempt; otherwise maybeConsolidate would keep waiting on a
                    // section that no longer exists.
                    if (!s.uploaded && !s.uploadFailed) awaitingUpload--; // no longer waiting for its upload
                    s.freeGpu();
                    it.remove();
                    pending.add(new int[]{s.secX, s.secY, s.secZ});
                    stableFrames = 0;
                    batchChanges++; // queued to rebake, its old range leaves the batches
                }
            }
            // Removal shifts list indices, so uploads rescan from the start.
            uploadCursor = 0;
        }

        /** Re-applies the placement origin to the section cull bounds after a move. */
        void syncOrigin() {
            Placement p = loaded.placement();
            if (p.originX == ox && p.originY == oy && p.originZ == oz) return;
            ox = p.originX; oy = p.originY; oz = p.originZ;
            for (Section s : sections) s.applyOrigin(ox, oy, oz);
        }

        /** Uploads baked, not yet uploaded sections from a resumable cursor, up to {@code budget} per call
         *  and until {@code deadline}. */
        int uploadSome(int alpha, int budget, long deadline) {
            int done = 0;
            while (uploadCursor < sections.size() && done < budget) {
                // The cursor only moves forward, and refreshDirty resets it to 0. Sections
                // appended by buildSome sit past it and are reached later.
                Section s = sections.get(uploadCursor++);
                if (s.uploaded || s.uploadFailed) continue;
                if (uploadSection(s, alpha)) done++;
                if (s.uploadFailed) hasFailedUploads = true; // stays on the submit path
                // A failed attempt also counts as no longer waiting, so it doesn't block
                // consolidation.
                awaitingUpload--;
                stableFrames = 0;
                batchChanges++; // joins its layer batches at the next rebuild
                if (System.nanoTime() >= deadline) break; // finish this one, then yield like buildSome
            }
            return done;
        }

        /** Rebuilds the three per-layer batches once the mesh has been stable for a few frames, collapsing
         *  per-section draws into a few range draws. Sections captured by the new batches free their own
         *  buffers and are marked {@link Section#inBatch}. A failure leaves the mesh on per-section draws.
         *  Returns whether a rebuild was attempted. */
        boolean maybeConsolidate() {
            if (batchFailed) return false;
            // Nothing changed since the last rebuild: the standing batches are current.
            if (batches != null && batchChanges == 0) return false;
            // Wait until every baked section has had its first upload attempt.
            if (awaitingUpload > 0) { stableFrames = 0; return false; }
            // The first rebuild comes on the 40th consecutive call with no upload outstanding. Any
            // upload or dirty section resets the count.
            if (++stableFrames < CONSOLIDATE_AFTER_FRAMES) return false;
            // Hysteresis after the first build: while edits trickle in, rebuild only once enough changes
            // (1/16th of the sections, floor 16) accumulate, not once per event.
            boolean hasBatch = batches != null
                && (batches[0] != null || batches[1] != null || batches[2] != null);
            // Example: 400 sections need 25 changes before a rebuild; 100 sections need the floor
            // of 16.
            if (hasBatch && batchChanges < Math.max(16, sections.size() / 16)) return false;
            // Sort a copy, because uploadCursor indexes into sections and that order must stay
            // put.
            List<Section> ordered = new ArrayList<>(sections);
            // Morton order keeps neighbouring sections adjacent in the batch, so visible ranges merge into
            // fewer draws.
            ordered.sort(java.util.Comparator.comparingLong(s -> morton(s.secX, s.secY, s.secZ)));
            Batch[] fresh = new Batch[3];
            try {
                for (int layer = 0; layer < 3; layer++) fresh[layer] = buildBatch(layer, ordered);
                // Commit only after all three batches were built: close the old batches, then free the
                // captured sections' own buffers and swap.
                Set<Section> captured =
                    java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
                for (Batch b : fresh)
                    if (b != null) for (Batch.Range r : b.ranges()) captured.add(r.section());
                // Old batches close only after all three new ones are built, because buildBatch
                // copies already-batched sections out of the old buffers. Closing them first would
                // leave nothing to copy from.
                if (batches != null) for (Batch b : batches) if (b != null) b.close();
                // Captured sections free their own buffers only now that their bytes live in the
                // new batch. From here drawPass's per-section loop finds null buffers for them and
                // skips them.
                for (Section s : captured) { s.freeGpu(); s.inBatch = true; }
                batches = fresh;
                batchChanges = 0;
            } catch (Throwable t) {
                for (Batch b : fresh) if (b != null) b.close();
                com.brivezo.Buildprint.LOGGER.error(
                    "Ghost buffer consolidation failed; staying on per-section draws", t);
                batchFailed = true;
            }
            return true;
        }

        /** One layer's batch: each section's vertices copied from its own GPU buffer, or from its slice of
         *  the old batch if it was already batched. Null when the layer is empty. */
        private Batch buildBatch(int layer, List<Section> ordered) {
            // Per-section sizes assume the translucent format, the same one buildBuffer encodes
            // with.
            int stride = RenderTypes.translucentMovingBlock().format().getVertexSize();
            Map<Section, Batch.Range> oldRanges = new java.util.IdentityHashMap<>();
            Batch old = batches == null ? null : batches[layer];
            if (old != null) for (Batch.Range r : old.ranges()) oldRanges.put(r.section(), r);
            List<Batch.Range> ranges = new ArrayList<>();
            List<GpuBuffer> srcBufs = new ArrayList<>();
            List<Long> srcOffsets = new ArrayList<>();
            long offset = 0;
            int firstIndex = 0;
            for (Section s : ordered) {
                GpuBuffer src;
                long srcOffset, size;
                int indexCount;
                if (s.inBatch) { // already batched: copy its slice out of the old batch
                    Batch.Range r = oldRanges.get(s);
                    if (r == null) continue; // nothing in this layer
                    src = old.buf();
                    srcOffset = r.offset();
                    size = r.size();
                    indexCount = r.indexCount();
                } else {
                    src = s.layerBuf(layer);
                    if (src == null) continue; // nothing in this layer
                    // Example: 60 indices are 10 quads, which is 40 vertices, or 40 × stride
                    // bytes.
                    srcOffset = 0;
                    indexCount = s.layerIdx(layer);
                    size = (long) (indexCount / 6) * 4 * stride; // four vertices per six indices
                }
                // Ranges are packed back to back in Morton order, so each byte offset and
                // firstIndex is the sum of the sizes and index counts before it.
                ranges.add(new Batch.Range(s, offset, size, firstIndex, indexCount));
                srcBufs.add(src);
                srcOffsets.add(srcOffset);
                offset += size;
                firstIndex += indexCount;
            }
            // An empty layer gets no buffer, and drawPass finds a null slot.
            if (offset == 0) return null;
            GpuBuffer buf = RenderSystem.getDevice()
                .createBuffer(() -> "buildprint-batch", 56, offset);
            try {
                CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
                for (int i = 0; i < ranges.size(); i++) {
                    Batch.Range r = ranges.get(i);
                    encoder.copyToBuffer(srcBufs.get(i).slice(srcOffsets.get(i), r.size()),
                        buf.slice(r.offset(), r.size()));
                }
            } catch (Throwable t) {
                // The new buffer isn't referenced anywhere yet; close it before rethrowing.
                try { buf.close(); } catch (Exception ignored) {}
                throw t;
            }
            return new Batch(buf, ranges, firstIndex);
        }

        void close() {
            for (Section s : sections) s.freeGpu();
            if (batches != null)
                for (Batch b : batches) if (b != null) b.close();
            batches = null;
        }
    }

    /** 21-bit-per-axis Morton key over section coordinates. */
    private static long morton(int x, int y, int z) {
        // Bits interleave as x bit i to bit 3i, y to 3i+1 and z to 3i+2. Example: morton(1, 1, 1)
        // = 7 and morton(2, 0, 0) = 8.
        return spread(x) | spread(y) << 1 | spread(z) << 2;
    }

    private static long spread(int v) {
        // Only the low 21 bits of each axis take part, so 3 × 21 = 63 bits fit in a long.
        long b = v & 0x1F_FFFFL;
        // Each step spreads the bits further apart; after the last step, input bit i sits at bit
        // 3i with two zero bits between neighbours. Example: spread(3) = 0b1001 = 9.
        b = (b | b << 32) & 0x1F00_0000_00FF_FFL;
        b = (b | b << 16) & 0x1F_0000_FF00_00FFL;
        b = (b | b << 8) & 0x100F_00F0_0F00_F00FL;
        b = (b | b << 4) & 0x10C3_0C30_C30C_30C3L;
        b = (b | b << 2) & 0x1249_2492_4924_9249L;
        return b;
    }

    /** One layer's merged vertex buffer plus the section ranges inside it, for the batched draw path. */
    private record Batch(GpuBuffer buf, List<Batch.Range> ranges,
                         int totalIndexCount) {

        /** A section's slice: bytes {@code [offset, offset+size)}, indices starting at firstIndex. */
        record Range(Section section, long offset, long size, int firstIndex, int indexCount) {}

        void close() { try { buf.close(); } catch (Exception ignored) {} }
    }

    private record Built(GpuBuffer buf, int idx) {}

    /**
     * Encodes a section into up to three GPU buffers, one per draw layer (fluids go with the translucent
     * layer), then drops the CPU quad lists. A failure is logged and marks the section
     * {@code uploadFailed}, leaving it on the submit path.
     */
    private static boolean uploadSection(Section s, int alpha) {
        try {
            Built opaque = buildBuffer(s.opaqueQuads, null, alpha, "buildprint-opaque");
            Built cutout = buildBuffer(s.cutoutQuads, null, alpha, "buildprint-cutout");
            Built transparent = buildBuffer(s.transparentQuads, s.fluids, alpha, "buildprint-translucent");
            // Assign only after every build succeeded.
            if (opaque != null) { s.opaqueBuf = opaque.buf; s.opaqueIdx = opaque.idx; }
            if (cutout != null) { s.cutoutBuf = cutout.buf; s.cutoutIdx = cutout.idx; }
            if (transparent != null) { s.transparentBuf = transparent.buf; s.transparentIdx = transparent.idx; }
            s.uploaded = true;
            // From here only the GPU buffers hold the geometry; the section can't be re-uploaded
            // with a different alpha.
            s.opaqueQuads = s.cutoutQuads = s.transparentQuads = null;
            s.fluids = null; // baked into the transparent buffer
        } catch (Throwable t) {
            com.brivezo.Buildprint.LOGGER.error("Section GPU upload failed; keeping it on the submit path", t);
            // The CPU quads are kept, so the submit path can still draw this section.
            s.uploadFailed = true;
        }
        return true;
    }

    /** null when there is nothing to draw. */
    private static Built buildBuffer(List<Quad> quads, List<FluidFace> fluids, int alpha, String label) {
        boolean hasQuads = quads != null && !quads.isEmpty();
        boolean hasFluids = fluids != null && !fluids.isEmpty();
        if (!hasQuads && !hasFluids) return null;
        VertexFormat fmt = RenderTypes.translucentMovingBlock().format();
        ByteBufferBuilder bytes = new ByteBufferBuilder(4096); // grows on demand
        try {
            BufferBuilder bb = new BufferBuilder(bytes,
                com.mojang.renderpearl.api.pipeline.PrimitiveTopology.QUADS, fmt);
            QuadInstance qi = new QuadInstance();
            qi.setLightCoords(FULL_BRIGHT);
            qi.setOverlayCoords(0);
            // Zero offsets keep the buffers placement-local; gpuRender adds the origin and camera
            // through the model-view matrix.
            if (hasQuads) emitQuads(bb, quads, 0f, 0f, 0f, alpha, qi);
            if (hasFluids) {
                SpriteCoordinateExpander waterExp =
                    waterSprite == null ? null : new SpriteCoordinateExpander(bb, waterSprite);
                SpriteCoordinateExpander lavaExp =
                    lavaSprite == null ? null : new SpriteCoordinateExpander(bb, lavaSprite);
                emitFluids(waterExp, lavaExp, fluids, 0f, 0f, 0f);
            }
            MeshData mesh = bb.build();
            if (mesh == null) return null; // empty build: nothing to draw, no buffer to submit
            try {
                int idx = mesh.drawState().indexCount();
                GpuBuffer buf = RenderSystem.getDevice()
                    .createBuffer(() -> label, 48, mesh.vertexBuffer());
                return new Built(buf, idx);
            } finally {
                mesh.close(); // owns memory; the GPU buffer holds its own copy
            }
        } finally {
            bytes.close(); // owns memory; geometry lives in the MeshData and GPU buffer
        }
    }

    /** One baked 16x16x16 section. CPU quad lists are nulled after GPU upload; from then on its buffers,
     *  or its batch ranges, hold the geometry. */
    private static final class Section {
        final int secX, secY, secZ;
        final long bakedDiffGen; // DiffCache.sectionGeneration at bake; a mismatch triggers a rebake
        final double cx, cy, cz; // placement-local centre for distance culling
        final AABB localBounds; // placement-local cull bounds, never rewritten
        AABB worldBounds; // cull bounds with the last applied origin folded in
        List<Quad> opaqueQuads, cutoutQuads, transparentQuads; // CPU quads until upload
        List<FluidFace> fluids; // fluid faces, drawn with the translucent layer
        GpuBuffer opaqueBuf, cutoutBuf, transparentBuf; // per-layer GPU buffers, freed on removal/batching/close
        int opaqueIdx, cutoutIdx, transparentIdx; // per-layer index counts for indexed draw
        boolean uploaded; // GPU buffer live: draw from gpuRender, not the submit path
        boolean uploadFailed; // terminal: stays on the submit path
        /** Its geometry lives in a {@link Batch}; its own buffers were freed. */
        boolean inBatch;
        boolean removed; // dropped from the mesh; its batch ranges are skipped
        boolean visible; // per-frame, written by gpuRender()'s cull pass

        Section(int secX, int secY, int secZ, long bakedDiffGen,
                double cx, double cy, double cz, AABB localBounds,
                List<Quad> opaqueQuads, List<Quad> cutoutQuads, List<Quad> transparentQuads,
                List<FluidFace> fluids) {
            this.secX = secX; this.secY = secY; this.secZ = secZ;
            this.bakedDiffGen = bakedDiffGen;
            this.cx = cx; this.cy = cy; this.cz = cz;
            // World bounds equal the local ones until the first applyOrigin.
            this.localBounds = localBounds; this.worldBounds = localBounds;
            this.opaqueQuads = opaqueQuads; this.cutoutQuads = cutoutQuads;
            this.transparentQuads = transparentQuads; this.fluids = fluids;
        }

        /** Moves the cull bounds to the given placement origin. */
        void applyOrigin(int ox, int oy, int oz) {
            worldBounds = localBounds.move(ox, oy, oz);
        }

        GpuBuffer layerBuf(int layer) {
            return
                layer == 0 ? opaqueBuf
                    : layer == 1 ? cutoutBuf : transparentBuf;
        }
        int layerIdx(int layer) {
            return layer == 0 ? opaqueIdx : layer == 1 ? cutoutIdx : transparentIdx;
        }

        /** Closes and clears each buffer handle; close failures are ignored. */
        void freeGpu() {
            if (opaqueBuf != null) { try { opaqueBuf.close(); } catch (Exception ignored) {} opaqueBuf = null; }
            if (cutoutBuf != null) { try { cutoutBuf.close(); } catch (Exception ignored) {} cutoutBuf = null; }
            if (transparentBuf != null) { try { transparentBuf.close(); } catch (Exception ignored) {} transparentBuf = null; }
        }
    }

    /** A quad nudged outward by {@link #GHOST_INFLATE} along its face direction, so it doesn't z-fight
     *  the real block at the same spot. */
    private record Quad(float wx, float wy, float wz, BakedQuad quad, int rgb) {
        Quad {
            net.minecraft.core.Direction d = quad.direction();
            // Example: an UP face at cell y 5 is drawn at y 5.0015. Quads with no direction stay
            // put.
            if (d != null) { wx += d.getStepX() * GHOST_INFLATE; wy += d.getStepY() * GHOST_INFLATE; wz += d.getStepZ() * GHOST_INFLATE; }
        }
    }

    /** A fluid face at a cell: {@code geom} is a face of the full-cube standin model supplying position
     *  and direction. {@code lava} picks the lava sprite and colour. {@code surface}: no fluid above, so
     *  the top sits at {@link #FLUID_SURFACE_HEIGHT}. {@code inset}: a block holding fluid other than
     *  plain water or lava, whose faces are pulled in by {@link #FLUID_INSET}. */
    private record FluidFace(float wx, float wy, float wz,
                             BakedQuad geom, boolean lava, boolean surface, boolean inset) {}

    /**
     * Bakes one 16x16x16 section into placement-local {@link Quad}s and fluid faces, leaving out cells the
     * slice or the diff filter hides (TODO hides correct cells, MISTAKES shows only wrong blocks and
     * states). Returns null if the section holds no blocks; if blocks exist but nothing is emitted, an
     * empty section with whole-section bounds is returned.
     */
    private static Section bakeSection(Minecraft mc, Schematic schem, Placement p,
                                       int secX, int secY, int secZ,
                                       SchematicDiff diff, boolean tint, ShowFilter show,
                                       boolean applySlice, SliceAxis sliceAxis, int sliceLo, int sliceHi,
                                       boolean forceOcclude) {
        SchematicBlocks blocks = schem.blocks();
        // Without a diff, as in the preview, every section records generation 0.
        long diffGen = diff == null
            ? 0 : diff.sectionGeneration(secX, secY, secZ);
        boolean shade = ConfigManager.get().vanillaShading;
        boolean occlude = (forceOcclude || ConfigManager.get().occlusionCulling) && !applySlice && show == ShowFilter.TODO; // only for the unsliced TODO view
        int width = blocks.width, height = blocks.height, length = blocks.length;
        List<Quad> opaqueOut = new ArrayList<>(), cutoutOut = new ArrayList<>(),
                   transparentOut = new ArrayList<>();

        // Fluid faces; their sprites are applied at emit time.
        List<FluidFace> fluidsOut = new ArrayList<>();

        double sumX = 0, sumY = 0, sumZ = 0;
        int count = 0;

        // Extents of the emitted cells for the cull AABB.
        boolean hasBlocks = false;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;

        // Placement transform: mirror first, then rotate.
        Rotation vRot = toVanillaRotation(p.rotation);
        Mirror vMir = toVanillaMirror(p.flipped);
        boolean transformed = vRot != Rotation.NONE || vMir != Mirror.NONE;

        // Section origin in schematic cells: section (1, 0, 2) starts at (16, 0, 32).
        int ox = secX << 4, oy = secY << 4, oz = secZ << 4;
        for (int ly = 0; ly < 16; ly++) {
            int sy = oy + ly;
            // Edge sections of a schematic whose size isn't a multiple of 16 stop at its bounds.
            if (sy >= height) break;
            for (int lz = 0; lz < 16; lz++) {
                int sz = oz + lz;
                if (sz >= length) break;
                for (int lx = 0; lx < 16; lx++) {
                    int sx = ox + lx;
                    if (sx >= width) break;
                    BlockStateRef ref = blocks.get(sx, sy, sz);
                    if (ref.isAir()) continue;
                    // This is set before the slice and diff tests, so a section whose blocks are
                    // all hidden still returns an empty Section. That section stays in the mesh,
                    // and refreshDirty can requeue it when the diff changes.
                    hasBlocks = true;

                    // Placed cell of this schematic cell (the schematic cell itself when untransformed).
                    int px = sx, pz = sz;
                    if (transformed) {
                        int mx = sx, mz = sz;
                        // Cells mirror with length - 1 - z. Example: length 6 at CLOCKWISE_90
                        // moves cell (x 2, z 1) to px = 6 - 1 - 1 = 4, pz = 2.
                        if (vMir == Mirror.LEFT_RIGHT) mz = length - 1 - sz;
                        else if (vMir == Mirror.FRONT_BACK) mx = width - 1 - sx;
                        switch (vRot) {
                            case CLOCKWISE_90        -> { px = length - 1 - mz; pz = mx; }
                            case CLOCKWISE_180       -> { px = width - 1 - mx; pz = length - 1 - mz; }
                            case COUNTERCLOCKWISE_90 -> { px = mz; pz = width - 1 - mx; }
                            default                  -> { px = mx; pz = mz; }
                        }
                    }

                    // X and Z slices test the placed coordinates.
                    if (applySlice) {
                        int coord = switch (sliceAxis) {
                            case Y -> sy; case X -> px; case Z -> pz;
                        };
                        if (coord < sliceLo || coord >= sliceHi) continue;
                    }

                    if (diff != null) {
                        CellStatus st = diff.status(sx, sy, sz);
                        if (show == ShowFilter.TODO ? st == CellStatus.CORRECT
                                : show == ShowFilter.MISTAKES
                                    && st != CellStatus.WRONG_BLOCK && st != CellStatus.WRONG_STATE) continue;
                    }
                    BlockState state = BlockStateResolver.resolve(ref);
                    // The placed state gives the model and tint; the raw state is used for occlusion
                    // against schematic-space neighbours.
                    BlockState placedState = transformed ? state.mirror(vMir).rotate(vRot) : state;
                    BakedQuad[][] quads = transformed ? quadsForState(mc, placedState) : quadsFor(mc, ref);

                    // Placement-local cell position; the schematic origin is added at emit time.
                    float wx = px, wy = sy, wz = pz;
                    for (BakedQuad q : quads[6]) // quads without a cull face are always drawn
                        layerList(q, opaqueOut, cutoutOut, transparentOut)
                            .add(new Quad(wx, wy, wz, q, quadColor(mc, placedState, q, shade, tint)));
                    for (Direction dir : Direction.values()) {
                        // Cull slot of the placed model that faces schematic direction dir.
                        Direction placedDir = transformed
                            ? vRot.rotate(vMir.mirror(dir)) : dir;
                        BakedQuad[] faceQuads = quads[placedDir.ordinal()];
                        if (faceQuads.length == 0) continue;
                        int nx = sx + dir.getStepX(), ny = sy + dir.getStepY(), nz = sz + dir.getStepZ();
                        // Occlusion uses the schematic-space direction, the schematic-space
                        // neighbour and the raw state, because the schematic grid itself is
                        // untransformed.
                        if (occlude && occludes(state, dir, blocks, nx, ny, nz, width, height, length)) continue;
                        for (BakedQuad q : faceQuads)
                            layerList(q, opaqueOut, cutoutOut, transparentOut)
                                .add(new Quad(wx, wy, wz, q, quadColor(mc, placedState, q, shade, tint)));
                    }

                    if (!state.getFluidState().isEmpty()) {
                        // Lava is detected by id text; every other fluid gets the water look.
                        boolean lava = ref.id().contains("lava");
                        // No fluid above: the top is drawn at surface height.
                        boolean surface = !isFluid(blocks, sx, sy + 1, sz, width, height, length);
                        // Blocks holding fluid other than plain water/lava get their fluid faces inset.
                        boolean inset = !ref.id().equals("minecraft:water")
                            && !ref.id().equals("minecraft:lava");
                        BakedQuad[][] cube = quadsFor(mc, FLUID_STANDIN); // full cube supplying the face geometry
                        for (Direction dir : Direction.values()) {
                            // Route the standin's faces exactly like the block's own.
                            Direction placedDir = transformed
                                ? vRot.rotate(vMir.mirror(dir)) : dir;
                            BakedQuad[] fq = cube[placedDir.ordinal()];
                            if (fq.length == 0) continue;
                            int nx = sx + dir.getStepX(), ny = sy + dir.getStepY(), nz = sz + dir.getStepZ();
                            if (occludesFluid(dir, blocks, nx, ny, nz, width, height, length)) continue;
                            for (BakedQuad q : fq) fluidsOut.add(
                                new FluidFace(wx, wy, wz, q, lava, surface, inset));
                        }
                    }

                    // Bounds and centre cover only cells that passed the filters.
                    minX = Math.min(minX, wx); minY = Math.min(minY, wy); minZ = Math.min(minZ, wz);
                    maxX = Math.max(maxX, wx); maxY = Math.max(maxY, wy); maxZ = Math.max(maxZ, wz);
                    sumX += wx; sumY += wy; sumZ += wz;
                    count++;
                }
            }
        }
        if (opaqueOut.isEmpty() && cutoutOut.isEmpty() && transparentOut.isEmpty() && fluidsOut.isEmpty()) {
            // Blocks exist but nothing was emitted: keep an empty section with whole-section bounds.
            if (!hasBlocks) return null;
            // Whole-section box and centre, since there is no emitted cell to measure from.
            AABB box = new AABB(ox, oy, oz, ox + 16, oy + 16, oz + 16);
            return new Section(secX, secY, secZ, diffGen,
                ox + 8, oy + 8, oz + 8, box, null, null, null, null);
        }
        // Add 1 so the box covers the last cell.
        AABB bounds = new AABB(minX, minY, minZ, maxX + 1, maxY + 1, maxZ + 1);
        return new Section(secX, secY, secZ, diffGen, sumX / count, sumY / count, sumZ / count,
            bounds, opaqueOut, cutoutOut, transparentOut, fluidsOut);
    }

    /** Output list for a quad by its baked layer: SOLID → opaque, TRANSLUCENT → translucent, else cutout. */
    private static List<Quad> layerList(BakedQuad q, List<Quad> opaque, List<Quad> cutout,
                                        List<Quad> translucent) {
        ChunkSectionLayer layer = q.materialInfo().layer();
        if (layer == ChunkSectionLayer.SOLID) return opaque;
        if (layer == ChunkSectionLayer.TRANSLUCENT) return translucent;
        return cutout;
    }

    /** Whether the neighbour at (x,y,z) fully covers {@code state}'s face toward {@code dir}, so the face
     *  can be skipped. Cells outside the schematic, air and non-occluding blocks never cover. */
    private static boolean occludes(BlockState state, Direction dir, SchematicBlocks blocks,
                                    int x, int y, int z, int w, int h, int l) {
        if (x < 0 || x >= w || y < 0 || y >= h || z < 0 || z >= l) return false; // outside schematic: draw
        BlockStateRef ref = blocks.get(x, y, z);
        if (ref.isAir()) return false;
        BlockState neighbour = BlockStateResolver.resolve(ref);
        if (!neighbour.canOcclude()) return false; // leaves/glass/etc don't occlude at all
        VoxelShape theirs = neighbour.getFaceOcclusionShape(dir.getOpposite()); // their boundary toward us
        if (theirs == net.minecraft.world.phys.shapes.Shapes.block()) return true; // they fully fill it
        VoxelShape mine = state.getFaceOcclusionShape(dir); // the face we emit toward them
        if (mine.isEmpty()) return false;
        // Hidden iff nothing of our face sticks out past theirs.
        return !net.minecraft.world.phys.shapes.Shapes.joinIsNotEmpty(
            mine, theirs, net.minecraft.world.phys.shapes.BooleanOp.ONLY_FIRST);
    }

    /** Whether a neighbour hides a fluid face: any block holding fluid, or an occluding block whose face
     *  shape covers the whole side. */
    private static boolean occludesFluid(Direction dir, SchematicBlocks blocks,
                                         int x, int y, int z, int w, int h, int l) {
        if (x < 0 || x >= w || y < 0 || y >= h || z < 0 || z >= l) return false;
        BlockStateRef ref = blocks.get(x, y, z);
        if (ref.isAir()) return false;
        BlockState neighbour = BlockStateResolver.resolve(ref);
        if (!neighbour.getFluidState().isEmpty()) return true; // fluid meets fluid
        if (!neighbour.canOcclude()) return false;
        VoxelShape theirs = neighbour.getFaceOcclusionShape(dir.getOpposite());
        if (theirs == net.minecraft.world.phys.shapes.Shapes.block()) return true;
        // Fluid faces cover the whole side; only a shape covering all of it hides them.
        return !net.minecraft.world.phys.shapes.Shapes.joinIsNotEmpty(
            net.minecraft.world.phys.shapes.Shapes.block(), theirs,
            net.minecraft.world.phys.shapes.BooleanOp.ONLY_FIRST);
    }

    private static boolean isFluid(SchematicBlocks blocks, int x, int y, int z, int w, int h, int l) {
        if (x < 0 || x >= w || y < 0 || y >= h || z < 0 || z >= l) return false;
        BlockStateRef ref = blocks.get(x, y, z);
        if (ref.isAir()) return false;
        return !BlockStateResolver.resolve(ref).getFluidState().isEmpty();
    }

    /**
     * The quad's RGB: the block tint (white for untinted quads), optionally blended toward the blue ghost
     * tint, then optionally darkened by the vanilla directional shade.
     */
    private static int quadColor(Minecraft mc, BlockState state, BakedQuad quad,
                                 boolean shade, boolean tint) {
        int rgb = tintFor(mc, state, quad);
        // Tint comes before shading, so a shaded face is darker than its tinted colour.
        if (tint) rgb = blueTint(rgb);
        return shade ? shadeRgb(rgb, quad.direction()) : rgb;
    }

    /** Blends a colour {@link #GHOST_TINT_AMOUNT} of the way toward {@link #GHOST_TINT_RGB}. Both ends
     *  are in range, so no clamping is needed. */
    private static int blueTint(int rgb) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        final int tr = 0x6E, tg = 0xA8, tb = 0xFF; // == GHOST_TINT_RGB
        // Example: white 0xFFFFFF becomes 0xE0ECFF. Red is 255 + (int)(0.22 × (110 - 255)) = 224,
        // green is 236, and blue stays 255.
        r += (int) (GHOST_TINT_AMOUNT * (tr - r));
        g += (int) (GHOST_TINT_AMOUNT * (tg - g));
        b += (int) (GHOST_TINT_AMOUNT * (tb - b));
        return (r << 16) | (g << 8) | b;
    }

    /** Vanilla-style directional shade factor; {@code null} (no face direction) = 1.0. */
    private static float shadeFactor(Direction d) {
        return d == null ? 1F : switch (d) {
            case UP -> 1.0F;
            case DOWN -> 0.5F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
        };
    }

    private static int shadeRgb(int rgb, Direction d) {
        float f = shadeFactor(d);
        // Example: 0xE0ECFF on a NORTH face (factor 0.8) gives 179, 188, 204.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, (int) ((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    /** Tint of a quad from the live {@link net.minecraft.client.color.block.BlockColors}' tint source for
     *  its tint index; white when untinted or no source exists. */
    private static int tintFor(Minecraft mc, BlockState state, BakedQuad quad) {
        BakedQuad.MaterialInfo info = quad.materialInfo();
        if (!info.isTinted()) return 0xFFFFFF;
        net.minecraft.client.color.block.BlockTintSource src =
            mc.getBlockColors().getTintSource(state, info.tintIndex());
        // Masking drops any alpha the tint source returns.
        return src == null ? 0xFFFFFF : src.color(state) & 0xFFFFFF;
    }

    private static BakedQuad[][] quadsFor(Minecraft mc, BlockStateRef ref) {
        // Untransformed cells key by ref. Transformed ones key by the placed state in
        // STATE_QUADS_CACHE. Both caches are cleared on resource reload.
        return QUADS_CACHE.computeIfAbsent(ref, r -> bakeQuads(mc, BlockStateResolver.resolve(r)));
    }
    /** Quads for an already mirrored and rotated state. */
    private static BakedQuad[][] quadsForState(Minecraft mc, BlockState state) {
        return STATE_QUADS_CACHE.computeIfAbsent(state, s -> bakeQuads(mc, s));
    }
    /** Model quads bucketed by cull face: 0-5 follow {@link Direction#ordinal()}, index 6 holds quads
     *  without a cull face. */
    private static BakedQuad[][] bakeQuads(Minecraft mc, BlockState state) {
        BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(state);
        java.util.List<BlockStateModelPart> parts = new java.util.ArrayList<>();
        // The part pick is cached per state, so every cell of one state shares the same parts.
        model.collectParts(RANDOM, parts);
        java.util.List<BakedQuad>[] buckets = new java.util.List[7];
        for (int i = 0; i < 7; i++) buckets[i] = new java.util.ArrayList<>();
        for (BlockStateModelPart part : parts) {
            for (Direction dir : Direction.values())
                buckets[dir.ordinal()].addAll(part.getQuads(dir));
            buckets[6].addAll(part.getQuads(null)); // quads without a cull face
        }
        BakedQuad[][] arr = new BakedQuad[7][];
        for (int i = 0; i < 7; i++) arr[i] = buckets[i].toArray(new BakedQuad[0]);
        return arr;
    }

    private static Rotation toVanillaRotation(Placement.Rotation r) {
        return switch (r) {
            case NONE -> Rotation.NONE;
            case CW_90 -> Rotation.CLOCKWISE_90;
            case CW_180 -> Rotation.CLOCKWISE_180;
            // CW_270 is the same turn as COUNTERCLOCKWISE_90.
            case CW_270 -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    private static Mirror toVanillaMirror(boolean flipped) {
        return com.brivezo.schematic.compare.PlacementTransform.vanillaMirror(flipped);
    }
}
