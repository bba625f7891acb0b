/*
 * Keeps the status overlay's marks baked into one GPU vertex buffer and draws it each frame
 * through a pipeline cloned so it ignores depth, with a gizmo path for when that fails. Each
 * frame, renderBatched compares the snapshot version, display mode, bar thickness, alpha and
 * vertex format with the values cached in the static fields, and rebakes if any differ. It then
 * either draws at once or, when shaders are active, stores the view and projection for
 * drawAfterLevel. Any throwable sets gpuFailed; after that, renderBatched only frees and
 * renderFallback draws gizmos through StatusOverlay.render.
 */
package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.brivezo.config.ConfigManager;
import com.brivezo.config.StatusDisplay;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Draws the overlay as baked GPU geometry through a RenderPipeline, falling back to
 * gizmos if that fails. Public API: see {@link OverlayGpuRenderer}.
 */
public final class OverlayGpuRenderer262 {

    /**
     * Combined with gpuFailed in gpuActive; while this is true, only a runtime failure switches to
     * the gizmo path.
     */
    private static final boolean GPU_OVERLAY = true;

    /**
     * Shell inflation. Each mark's faces are pushed out by {@code EXPAND} so they
     * sit slightly outside the block faces they cover.
     */
    private static final float EXPAND = 0.005F;

    /** Edge half-thickness per unit of {@code overlayBorderWidth} (absolute radius = 0.006 × w). */
    private static final float BAR_PER_WIDTH = 0.006F;

    /**
     * Vertex buffer owned by this class, created in bake and closed only in free.
     */
    private static GpuBuffer buf;
    /**
     * Index count of the baked mesh; zero, like a null buf, means there is nothing to draw.
     */
    private static int idxCount;
    /**
     * Sentinel that free restores so the cache no longer matches a snapshot version, unless a
     * snapshot reports this same value.
     */
    private static long bakedVersion = Long.MIN_VALUE;
    private static StatusDisplay bakedMode;
    /**
     * NaN compares unequal to every float, so the first frame always rebakes.
     */
    private static float bakedBar = Float.NaN;
    private static int bakedAlpha = -1;
    /**
     * Compared by identity; a change also drops the cloned pipeline, whose vertex binding came
     * from the old format.
     */
    private static VertexFormat bakedFormat;
    /**
     * Sticky failure flag; no method in this class resets it, not even onResourceReload.
     */
    private static boolean gpuFailed;
    private static RenderPipeline pipeline;
    /**
     * Stops pipeline() from retrying a failed clone every frame; cleared on resource reload and on
     * a format change.
     */
    private static boolean pipelineFailed;

    /**
     * Set by renderBatched only in shader mode and consumed once by drawAfterLevel, so a frame
     * that did not defer draws nothing later.
     */
    private static Matrix4f deferredView;
    private static GpuBufferSlice deferredProjection;
    private static ProjectionType deferredProjectionType;

    private OverlayGpuRenderer262() {}

    /**
     * Dropping the buffer also resets bakedVersion, so the next frame rebakes, and the pipeline is
     * rebuilt lazily on the next draw.
     */
    public static void onResourceReload() {
        free();
        pipeline = null;
        pipelineFailed = false;
    }

    private static boolean gpuActive() {
        return GPU_OVERLAY && !gpuFailed;
    }

    /**
     * Every disabled state calls free so no GPU buffer is kept, but a missing camera only returns
     * and keeps the current bake for the next frame.
     */
    public static void renderBatched(LevelRenderContext ctx) {
        StatusDisplay mode = ConfigManager.get().statusDisplay;
        if (mode == StatusDisplay.OFF) { free(); return; }
        if (!gpuActive()) { free(); return; }

        StatusOverlay.Snapshot snap = StatusOverlay.snapshot();
        if (snap.isEmpty()) { free(); return; }

        CameraRenderState cameraState = ctx.levelState().cameraRenderState;
        if (cameraState == null || cameraState.pos == null) return;

        // Half-thickness of an edge bar; for example, a border width of 2 gives 0.012, so each bar
        // is 0.024 blocks across.
        float bar = ConfigManager.get().overlayBorderWidth * BAR_PER_WIDTH;
        int alpha = StatusOverlay.alphaFor(mode);
        if (alpha == 0) { free(); return; }

        VertexFormat fmt = RenderTypes.debugFilledBox().format();
        try {
            // Any change in the cache key rebakes the whole mesh; an unchanged key reuses buf as
            // is.
            if (bakedVersion != snap.version() || bakedMode != mode || bakedBar != bar
                || bakedAlpha != alpha || bakedFormat != fmt) {
                if (bakedFormat != fmt) {
                    pipeline = null;
                    pipelineFailed = false;
                }
                bake(snap, mode, bar, alpha);
                bakedVersion = snap.version();
                bakedMode = mode;
                bakedBar = bar;
                bakedAlpha = alpha;
                bakedFormat = fmt;
            }
            // Covers a snapshot whose mark list is empty, or a mesh that build returned as null.
            if (buf == null || idxCount == 0) return;

            Vec3 cam = cameraState.pos;
            // Vertices are stored relative to the bake origin, so only this translation uses
            // camera coordinates; an origin at x 1000 with the camera at 1003.5 translates by
            // -3.5.
            Matrix4f view = new Matrix4f(cameraState.viewRotationMatrix)
                .translate((float) (snap.bakeX() - cam.x),
                           (float) (snap.bakeY() - cam.y),
                           (float) (snap.bakeZ() - cam.z));

            // With shaders active, the projection is captured now and the draw is deferred to
            // drawAfterLevel.
            if (ShaderCompat.shadersActive()) {
                deferredView = view;
                deferredProjection = RenderSystem.getProjectionMatrixBuffer();
                deferredProjectionType = RenderSystem.getProjectionType();
            } else {
                drawNow(view);
            }
        } catch (Throwable t) {
            // After this, gpuActive is false for the rest of the session, and renderFallback takes
            // over.
            Buildprint.LOGGER.error("GPU overlay failed; falling back to gizmos", t);
            gpuFailed = true;
            free();
        }
    }

    /**
     * Returns early on the GPU path so the overlay is never drawn twice in the same frame.
     */
    public static void renderFallback(LevelRenderContext ctx) {
        if (gpuActive()) return;
        StatusOverlay.render(ctx.levelRenderer());
    }

    /**
     * Frees first, so an empty mark list leaves buf null and idxCount at zero.
     */
    private static void bake(StatusOverlay.Snapshot snap, StatusDisplay mode, float bar, int alpha) {
        free();
        List<StatusOverlay.Mark> marks = snap.marks();
        if (marks.isEmpty()) return;

        int ox = snap.bakeX(), oy = snap.bakeY(), oz = snap.bakeZ();
        VertexFormat fmt = RenderTypes.debugFilledBox().format();
        // The starting capacity grows with the mark count, at 256 bytes per mark and never below
        // 4096.
        ByteBufferBuilder bytes = new ByteBufferBuilder(Math.max(4096, marks.size() * 256));
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.QUADS, fmt);
            for (StatusOverlay.Mark m : marks) {
                // A mark at x 1005 with origin 1000 gives x0 = 4.995 and x1 = 6.005, a unit cube
                // inflated by EXPAND on every side.
                float x0 = m.x() - ox - EXPAND, y0 = m.y() - oy - EXPAND, z0 = m.z() - oz - EXPAND;
                float x1 = m.x() - ox + 1 + EXPAND, y1 = m.y() - oy + 1 + EXPAND, z1 = m.z() - oz + 1 + EXPAND;
                // The configured alpha replaces whatever sits in the top byte of the mark's
                // colour.
                int argb = (alpha << 24) | (m.rgb() & 0xFFFFFF);
                // TINT fills all six faces; any other mode draws bars along the twelve edges,
                // following the mark's pattern.
                if (mode == StatusDisplay.TINT) emitBox(bb, x0, y0, z0, x1, y1, z1, argb);
                else emitEdges(bb, x0, y0, z0, x1, y1, z1, argb, m.pattern(), bar);
            }
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                idxCount = mesh.drawState().indexCount();
                // Uploads the vertex bytes into a device buffer; the mesh is closed afterwards
                // whether or not the upload succeeds.
                buf = RenderSystem.getDevice().createBuffer(() -> "buildprint-overlay", 32, mesh.vertexBuffer());
            } finally {
                mesh.close();
            }
        } finally {
            // Releases the native byte storage even when building or uploading throws.
            bytes.close();
        }
    }

    /**
     * Six faces of four vertices each, so 24 vertices per tinted mark.
     */
    private static void emitBox(VertexConsumer vc,
                                float x0, float y0, float z0, float x1, float y1, float z1, int argb) {
        quad(vc, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, argb);
        quad(vc, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, argb);
        quad(vc, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, argb);
        quad(vc, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, argb);
        quad(vc, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, argb);
        quad(vc, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, argb);
    }

    /**
     * Each span is a fraction range applied to all twelve edges at once; with x0 4.995, x1 6.005
     * and span 0 to 0.25, the bar runs from 4.995 to 5.2475, giving 24 quads per span.
     */
    private static void emitEdges(VertexConsumer vc,
                                  float x0, float y0, float z0, float x1, float y1, float z1, int argb,
                                  StatusOverlay.Pattern pattern, float b) {
        for (double[] span : StatusOverlay.spansFor(pattern)) {
            double s0 = span[0], s1 = span[1];
            float xa = lerp(x0, x1, s0), xb = lerp(x0, x1, s1);
            float ya = lerp(y0, y1, s0), yb = lerp(y0, y1, s1);
            float za = lerp(z0, z1, s0), zb = lerp(z0, z1, s1);
            edgeX(vc, xa, xb, y0, z0, b, argb); edgeX(vc, xa, xb, y0, z1, b, argb);
            edgeX(vc, xa, xb, y1, z0, b, argb); edgeX(vc, xa, xb, y1, z1, b, argb);
            edgeY(vc, ya, yb, x0, z0, b, argb); edgeY(vc, ya, yb, x0, z1, b, argb);
            edgeY(vc, ya, yb, x1, z0, b, argb); edgeY(vc, ya, yb, x1, z1, b, argb);
            edgeZ(vc, za, zb, x0, y0, b, argb); edgeZ(vc, za, zb, x0, y1, b, argb);
            edgeZ(vc, za, zb, x1, y0, b, argb); edgeZ(vc, za, zb, x1, y1, b, argb);
        }
    }

    /**
     * Interpolates in double and narrows to float only at the end.
     */
    private static float lerp(float a, float b, double t) { return (float) (a + (b - a) * t); }

    /**
     * Edge parallel to X, drawn as two crossed quads: one in the XY plane
     * and one in the XZ plane.
     */
    private static void edgeX(VertexConsumer vc, float a0, float a1, float y, float z, float b, int argb) {
        // Spans 2b across Y, then 2b across Z, so the bar stays visible from any viewing angle.
        quad(vc, a0, y - b, z, a1, y - b, z, a1, y + b, z, a0, y + b, z, argb);
        quad(vc, a0, y, z - b, a1, y, z - b, a1, y, z + b, a0, y, z + b, argb);
    }

    private static void edgeY(VertexConsumer vc, float a0, float a1, float x, float z, float b, int argb) {
        quad(vc, x - b, a0, z, x - b, a1, z, x + b, a1, z, x + b, a0, z, argb);
        quad(vc, x, a0, z - b, x, a1, z - b, x, a1, z + b, x, a0, z + b, argb);
    }

    private static void edgeZ(VertexConsumer vc, float a0, float a1, float x, float y, float b, int argb) {
        quad(vc, x - b, y, a0, x - b, y, a1, x + b, y, a1, x + b, y, a0, argb);
        quad(vc, x, y - b, a0, x, y - b, a1, x, y + b, a1, x, y + b, a0, argb);
    }

    /**
     * Winding does not hide faces under the cloned pipeline, which disables culling.
     */
    private static void quad(VertexConsumer vc,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz, int argb) {
        vc.addVertex(ax, ay, az).setColor(argb);
        vc.addVertex(bx, by, bz).setColor(argb);
        vc.addVertex(cx, cy, cz).setColor(argb);
        vc.addVertex(dx, dy, dz).setColor(argb);
    }

    /**
     * Clears deferredView before drawing, so each deferred view is drawn at most once.
     */
    public static void drawAfterLevel() {
        Matrix4f view = deferredView;
        deferredView = null;
        if (view == null || buf == null || idxCount == 0) return;
        try {
            // Backs up the projection before replacing it; the inner finally restores it even if
            // drawNow throws.
            RenderSystem.backupProjectionMatrix();
            try {
                RenderSystem.setProjectionMatrix(deferredProjection, deferredProjectionType);
                drawNow(view);
            } finally {
                RenderSystem.restoreProjectionMatrix();
            }
        } catch (Throwable t) {
            Buildprint.LOGGER.error("post-shader overlay draw failed; falling back to gizmos", t);
            gpuFailed = true;
            free();
        }
    }

    /**
     * Replaces the model-view matrix with the computed view and pops it in finally; it uses the
     * cloned pipeline when one exists and the stock debugFilledBox pipeline otherwise.
     */
    private static void drawNow(Matrix4f view) {
        Matrix4fStack ms = RenderSystem.getModelViewStack();
        ms.pushMatrix();
        try {
            ms.set(view);
            PreparedRenderType dbg = RenderTypes.debugFilledBox().prepare();
            RenderPipeline pl = pipeline();
            PreparedRenderType prep = (pl == null) ? dbg : new PreparedRenderType(
                pl, dbg.outputTarget(), dbg.dynamicTransforms(), dbg.scissorState(), dbg.textures());
            RenderSystem.AutoStorageIndexBuffer indices =
                RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            // The sequential quad index buffer is sized to idxCount, so no per-mark index data has
            // to be baked.
            prep.drawFromBuffer(buf, indices.getBuffer(idxCount), indices.type(), 0, 0, idxCount);
        } finally {
            ms.popMatrix();
        }
    }

    /**
     * Builds the clone once, copying shaders, vertex binding, colour state, polygon mode and bind
     * group layouts from the base pipeline; ALWAYS_PASS with depth writes off draws the overlay
     * over the world. It returns null after a failure.
     */
    private static RenderPipeline pipeline() {
        if (pipeline == null && !pipelineFailed) {
            try {
                RenderPipeline o = RenderTypes.debugFilledBox().pipeline();
                RenderPipeline.Builder b = RenderPipeline.builder(new RenderPipeline.Snippet[0])
                    .withLocation(Identifier.fromNamespaceAndPath("buildprint", "overlay_ontop"))
                    .withVertexShader(o.getVertexShader())
                    .withFragmentShader(o.getFragmentShader())
                    .withVertexBinding(0, o.getVertexFormatBinding(0))
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(o.getColorTargetState())
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .withPolygonMode(o.getPolygonMode())
                    .withCull(false);
                for (BindGroupLayout layout : o.getBindGroupLayouts()) b.withBindGroupLayout(layout);
                pipeline = b.build();
            } catch (Throwable t) {
                Buildprint.LOGGER.error("overlay pipeline clone failed; falling back to base", t);
                pipelineFailed = true;
            }
            return pipeline;
        }
        return pipeline;
    }

    /**
     * Exceptions from closing are ignored so the references are always cleared; only bakedVersion
     * among the cache keys is reset.
     */
    private static void free() {
        if (buf != null) { try { buf.close(); } catch (Exception ignored) {} buf = null; }
        idxCount = 0;
        bakedVersion = Long.MIN_VALUE;
    }
}
