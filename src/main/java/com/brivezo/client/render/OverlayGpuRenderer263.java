/*
 * Bakes the status marks from a StatusOverlay snapshot into one GPU vertex buffer of quads, then
 * draws it with a cloned pipeline whose depth test always passes, so the marks show through
 * terrain. renderBatched rebuilds the buffer only when the snapshot version, display mode, bar
 * thickness, alpha or vertex format change. It then draws at once or, while shaders are active,
 * stores the view and projection so drawAfterLevel can draw them at the end of the level. The
 * mesh, the cache keys, the pipeline clone and the deferred state are shared static fields with no
 * locking. Any thrown error sets gpuFailed, which turns the batched path off and lets
 * renderFallback draw gizmos instead.
 */
package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.brivezo.compat.RenderPassRef;
import com.brivezo.config.ConfigManager;
import com.brivezo.config.StatusDisplay;
import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.ShaderType;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.StagedVertexBuffer;
import net.minecraft.client.renderer.rendertype.PreparedRenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class OverlayGpuRenderer263 {

    /** Kill switch — flip to false to fall back to the vanilla gizmo path. */
    private static final boolean GPU_OVERLAY = true;
    /**
     * Grows each block box by this much on every side, so a one-block mark spans -0.005 to 1.005
     * and its faces sit just outside the block's own faces.
     */
    private static final float EXPAND = 0.005f;
    /** Bar half-thickness per unit of the configured border width. */
    private static final float BAR_PER_WIDTH = 0.006f;

    // Baked mesh (relative to the snapshot's bake origin)
    private static GpuBuffer buf;
    /**
     * Index count of the baked mesh; zero, like a null buf, means there is nothing to draw.
     */
    private static int idxCount;

    // Bake cache keys
    private static long bakedVersion = Long.MIN_VALUE;
    /**
     * Together with bakedVersion, these fields record the inputs of the last bake, and any
     * difference from the current inputs triggers a rebuild.
     */
    private static StatusDisplay bakedMode;
    /**
     * NaN never equals any float, so the first comparison against a real bar width always differs.
     */
    private static float bakedBar = Float.NaN;
    private static int bakedAlpha = -1;
    private static VertexFormat bakedFormat;

    /**
     * Set when a bake or a draw throws and never cleared in this class, so the gizmo fallback
     * stays in use from then on.
     */
    private static boolean gpuFailed;

    // Cloned always-pass pipeline
    private static RenderPipeline pipeline;
    /**
     * Stops pipeline() from retrying after a failed clone, so drawNow uses the base render type's
     * pipeline; it is cleared by onResourceReload or by a vertex format change.
     */
    private static boolean pipelineFailed;

    // Shader-on deferral (drawn after the level)
    private static Matrix4f deferredView;
    /**
     * Captured with deferredView in renderBatched, so drawAfterLevel draws with the projection
     * that was current during the level pass, not the one set at END_MAIN.
     */
    private static GpuBufferSlice deferredProjection;
    private static ProjectionType deferredProjectionType;

    private OverlayGpuRenderer263() {}

    /** Resource reload: drop the mesh and rebuild the pipeline clone on next use. */
    public static void onResourceReload() {
        // free() also resets bakedVersion, so the next renderBatched bakes again even if the
        // snapshot has not changed.
        free();
        pipeline = null;
        pipelineFailed = false;
    }

    private static boolean gpuActive() {
        return GPU_OVERLAY && !gpuFailed;
    }

    /** BEFORE_TRANSLUCENT_TERRAIN: rebuild if stale, then draw now, or defer while shaders are active. */
    public static void renderBatched(LevelRenderContext ctx) {
        StatusDisplay mode = ConfigManager.get().statusDisplay;
        if (mode == StatusDisplay.OFF) { free(); return; }
        if (!gpuActive()) { free(); return; }
        StatusOverlay.Snapshot snap = StatusOverlay.snapshot();
        if (snap.isEmpty()) { free(); return; }

        CameraRenderState cam = ctx.levelState().cameraRenderState;
        // Returns without freeing: a missing camera only skips this frame and keeps the baked
        // mesh.
        if (cam == null || cam.pos == null) return;

        // Half-thickness of each edge bar; a border width of 2 gives 2 × 0.006 = 0.012 blocks.
        float bar = ConfigManager.get().overlayBorderWidth * BAR_PER_WIDTH;
        int alpha = StatusOverlay.alphaFor(mode);
        // Zero alpha would draw invisible quads, so the buffer is dropped instead.
        if (alpha == 0) { free(); return; }
        // The format is read every frame, because both the mesh and the pipeline clone are built
        // against it and must be rebuilt if it changes.
        VertexFormat fmt = RenderTypes.debugFilledBox().format();

        try {
            if (bakedVersion != snap.version() || bakedMode != mode
                    || bakedBar != bar || bakedAlpha != alpha || bakedFormat != fmt) {
                // The clone copies the base pipeline's vertex binding, so a new format discards it
                // and allows one fresh clone attempt.
                if (bakedFormat != fmt) { pipeline = null; pipelineFailed = false; }
                bake(snap, mode, bar, alpha);
                // Keys are stored only after bake returns; if bake throws, the catch below
                // disables the GPU path and the old keys stay in place.
                bakedVersion = snap.version();
                bakedMode = mode;
                bakedBar = bar;
                bakedAlpha = alpha;
                bakedFormat = fmt;
            }
            // A bake with no marks, or no written vertices, leaves buf null.
            if (buf == null || idxCount == 0) return;

            // The mesh is stored relative to the bake origin, so the view is the camera rotation
            // followed by a shift of origin minus camera position. For example, origin x 100 and
            // camera x 98.5 shift the mesh by +1.5. The subtraction happens in double before the
            // float cast, which keeps precision at large world coordinates.
            Vec3 c = cam.pos;
            // Camera rotation, translated from the camera to the bake origin.
            Matrix4f view = new Matrix4f(cam.viewRotationMatrix)
                    .translate(
                            (float) (snap.bakeX() - c.x),
                            (float) (snap.bakeY() - c.y),
                            (float) (snap.bakeZ() - c.z));

            // Only the latest deferred view is kept, and drawAfterLevel clears it after one use,
            // so each frame draws at most once.
            if (ShaderCompat.shadersActive()) {
                deferredView = view;
                deferredProjection = RenderSystem.getProjectionMatrixBuffer();
                deferredProjectionType = RenderSystem.getProjectionType();
            } else {
                drawNow(view);
            }
        } catch (Throwable t) {
            // Any failure here, including one inside bake, releases the buffer and sets gpuFailed,
            // so renderFallback takes over at the next BEFORE_GIZMOS.
            Buildprint.LOGGER.error("GPU overlay failed; falling back to gizmos", t);
            gpuFailed = true;
            free();
        }
    }

    /** BEFORE_GIZMOS: gizmo fallback only fires when the GPU path is off. */
    public static void renderFallback(LevelRenderContext ctx) {
        if (gpuActive()) return;                           // batched path owns the overlay
        StatusOverlay.render(ctx.levelRenderer());
    }

    // ───────────────────────────── bake ─────────────────────────────

    private static void bake(StatusOverlay.Snapshot snap, StatusDisplay mode, float bar, int alpha) {
        // Frees the old buffer first, so an empty mark list leaves buf null and idxCount zero.
        free();
        List<StatusOverlay.Mark> marks = snap.marks();
        if (marks.isEmpty()) return;
        // Vertices are written relative to this integer origin, so float positions stay small even
        // far from world zero.
        int ox = snap.bakeX(), oy = snap.bakeY(), oz = snap.bakeZ();
        VertexFormat fmt = RenderTypes.debugFilledBox().format();

        // Size the byte buffer upfront from the mark count.
        ByteBufferBuilder bytes = new ByteBufferBuilder(Math.max(4096, marks.size() * 256));
        // The byte buffer is closed in the outer finally block even when building or uploading
        // throws.
        try {
            BufferBuilder bb = new BufferBuilder(bytes, PrimitiveTopology.QUADS, fmt);
            for (StatusOverlay.Mark m : marks) {
                // For example, a mark at x = 105 with origin 100 spans 4.995 to 6.005.
                float x0 = m.x() - ox - EXPAND, y0 = m.y() - oy - EXPAND, z0 = m.z() - oz - EXPAND;
                float x1 = m.x() - ox + 1 + EXPAND, y1 = m.y() - oy + 1 + EXPAND, z1 = m.z() - oz + 1 + EXPAND;
                // Puts the mode's alpha in the top byte over the mark's RGB, whose own top byte is
                // masked off; alpha 0x40 with rgb 0x4C9EFF gives 0x404C9EFF.
                int argb = (alpha << 24) | (m.rgb() & 0x00FFFFFF);
                if (mode == StatusDisplay.TINT) emitBox(bb, x0, y0, z0, x1, y1, z1, argb);
                // Other modes: outlined block — thin bars on the 12 edges following the mark's pattern.
                else emitEdges(bb, x0, y0, z0, x1, y1, z1, argb, m.pattern(), bar);
            }
            // build() returns null when no vertices were written.
            MeshData mesh = bb.build();
            if (mesh == null) return;
            try {
                // Only the index count is kept, because drawNow takes its indices from a shared
                // sequential quad index buffer rather than from this mesh.
                idxCount = mesh.drawState().indexCount();
                // The GPU buffer is created from the mesh's vertex data before the mesh is closed
                // in the finally block below.
                buf = RenderSystem.getDevice().createBuffer(
                        () -> "buildprint-overlay", 32, mesh.vertexBuffer());
            } finally {
                mesh.close();
            }
        } finally {
            bytes.close();
        }
    }

    /** Box of six quads, ARGB per vertex. */
    private static void emitBox(VertexConsumer vc, float x0, float y0, float z0,
                                float x1, float y1, float z1, int argb) {
        // Each face lists its four corners in order around its edge, so one box adds 24 vertices.
        quad(vc, x0,y0,z0, x0,y1,z0, x1,y1,z0, x1,y0,z0, argb); // -z
        quad(vc, x0,y0,z1, x1,y0,z1, x1,y1,z1, x0,y1,z1, argb); // +z
        quad(vc, x0,y0,z0, x1,y0,z0, x1,y0,z1, x0,y0,z1, argb); // -y
        quad(vc, x0,y1,z0, x0,y1,z1, x1,y1,z1, x1,y1,z0, argb); // +y
        quad(vc, x0,y0,z0, x0,y0,z1, x0,y1,z1, x0,y1,z0, argb); // -x
        quad(vc, x1,y0,z0, x1,y1,z0, x1,y1,z1, x1,y0,z1, argb); // +x
    }

    /** Outlined-block skeleton: thin bars on the 12 edges over each of the pattern's spans. */
    private static void emitEdges(VertexConsumer vc, float x0, float y0, float z0,
                                  float x1, float y1, float z1, int argb,
                                  StatusOverlay.Pattern pattern, float b) {
        // Each span is a pair of fractions along the edges. A span of 0.25 to 0.75 on a box from 0
        // to 1 gives bars from 0.25 to 0.75. Every span adds 12 bars of 2 quads, which is 24
        // quads.
        for (double[] span : StatusOverlay.spansFor(pattern)) {
            double s0 = span[0], s1 = span[1];
            float xa = lerp(x0, x1, s0), xb = lerp(x0, x1, s1);
            float ya = lerp(y0, y1, s0), yb = lerp(y0, y1, s1);
            float za = lerp(z0, z1, s0), zb = lerp(z0, z1, s1);
            // 12 bars: 4 along X, 4 along Y, 4 along Z — positions from the pattern span.
            edgeX(vc, xa, xb, y0, z0, b, argb); edgeX(vc, xa, xb, y0, z1, b, argb);
            edgeX(vc, xa, xb, y1, z0, b, argb); edgeX(vc, xa, xb, y1, z1, b, argb);
            edgeY(vc, ya, yb, x0, z0, b, argb); edgeY(vc, ya, yb, x0, z1, b, argb);
            edgeY(vc, ya, yb, x1, z0, b, argb); edgeY(vc, ya, yb, x1, z1, b, argb);
            edgeZ(vc, za, zb, x0, y0, b, argb); edgeZ(vc, za, zb, x0, y1, b, argb);
            edgeZ(vc, za, zb, x1, y0, b, argb); edgeZ(vc, za, zb, x1, y1, b, argb);
        }
    }

    /**
     * Computed in double and cast back to float; t = 0 gives a and t = 1 gives b.
     */
    private static float lerp(float a, float b, double t) { return (float) (a + (b - a) * t); }

    /** Bar along X at (y,z) over [a0,a1]; b = half thickness. Two crossed quads. */
    private static void edgeX(VertexConsumer vc, float a0, float a1, float y, float z, float b, int argb) {
        // The two quads lie in perpendicular planes through the edge line, each 2b wide, so the
        // bar never appears edge-on from any viewing direction.
        quad(vc, a0,y-b,z, a1,y-b,z, a1,y+b,z, a0,y+b,z, argb);
        quad(vc, a0,y,z-b, a1,y,z-b, a1,y,z+b, a0,y,z+b, argb);
    }
    /** Bar along Y at (x,z) over [a0,a1]. */
    private static void edgeY(VertexConsumer vc, float a0, float a1, float x, float z, float b, int argb) {
        // Same crossed layout as edgeX, with the planes turned to contain the Y axis.
        quad(vc, x-b,a0,z, x-b,a1,z, x+b,a1,z, x+b,a0,z, argb);
        quad(vc, x,a0,z-b, x,a1,z-b, x,a1,z+b, x,a0,z+b, argb);
    }
    /** Bar along Z at (x,y) over [a0,a1]. */
    private static void edgeZ(VertexConsumer vc, float a0, float a1, float x, float y, float b, int argb) {
        quad(vc, x-b,y,a0, x-b,y,a1, x+b,y,a1, x+b,y,a0, argb);
        quad(vc, x,y-b,a0, x,y-b,a1, x,y+b,a1, x,y+b,a0, argb);
    }

    private static void quad(VertexConsumer vc, float ax, float ay, float az,
                             float bx, float by, float bz, float cx, float cy, float cz,
                             float dx, float dy, float dz, int argb) {
        // Every vertex gets the same colour, so a quad is one flat colour.
        vc.addVertex(ax, ay, az).setColor(argb);
        vc.addVertex(bx, by, bz).setColor(argb);
        vc.addVertex(cx, cy, cz).setColor(argb);
        vc.addVertex(dx, dy, dz).setColor(argb);
    }

    // ───────────────────────────── draw ─────────────────────────────

    /** Deferred draw while shaders are active: restores the captured projection, then same draw body. */
    public static void drawAfterLevel() {
        Matrix4f view = deferredView;
        deferredView = null;
        // The deferred view is cleared before the check, so a frame in which renderBatched did not
        // defer draws nothing here.
        if (view == null || buf == null || idxCount == 0) return;
        try {
            // Backing up and restoring around the swap means later END_MAIN work sees the original
            // projection, even if drawNow throws.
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

    private static void drawNow(Matrix4f view) {
        Matrix4fStack ms = RenderSystem.getModelViewStack();
        // The baked view replaces the top of the global modelview stack for this draw only, so no
        // vertices need to be transformed on the CPU.
        ms.pushMatrix();
        try {
            ms.set(view);
            PreparedRenderType base = RenderTypes.debugFilledBox().prepare();
            RenderPipeline pl = pipeline();
            // With a clone, a PreparedRenderType is rebuilt from the base one with only the
            // pipeline swapped; without one, the base render type draws with its own depth state.
            PreparedRenderType prep = pl == null ? base : new PreparedRenderType(
                    base.name(), pl, base.oitPipelineSet(),
                    base.dynamicTransforms(), base.scissorState(), base.textures());

            // Quads draw through a generated index buffer sized for idxCount indices, starting at
            // index 0 with no base vertex.
            RenderSystem.AutoStorageIndexBuffer indices =
                    RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            StagedVertexBuffer.ExecuteInfo info = new StagedVertexBuffer.ExecuteInfo(
                    buf, indices.getBuffer(idxCount), indices.type(),
                    0, 0, idxCount, PrimitiveTopology.QUADS);

            // When RenderPassRef holds a pass, the draw goes into it. Otherwise a pass is opened
            // on the main target's colour and depth views with no clear values given, and
            // try-with-resources closes it.
            RenderPass borrowed = (RenderPass) RenderPassRef.get();
            if (borrowed != null) {
                prep.drawFromBuffer(info, borrowed);
            } else {
                // Standalone open/draw/close pass on the main render target.
                RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
                try (RenderPass own = RenderSystem.getDevice().createCommandEncoder()
                        .createRenderPass(() -> "buildprint overlay",
                                target.getColorTextureView(), Optional.empty(),
                                target.getDepthTextureView(), OptionalDouble.empty())) {
                    prep.drawFromBuffer(info, own);
                }
            }
        } finally {
            ms.popMatrix(); // never leak a translated modelview to later passes
        }
    }

    /** One pipeline-clone attempt; on failure use the base pipeline until the next reload. */
    private static RenderPipeline pipeline() {
        // Returns the cached clone, or null after a failed attempt, without trying again.
        if (pipeline != null || pipelineFailed) return pipeline;
        try {
            // The clone keeps the base pipeline's shaders, vertex binding, first colour target
            // state, polygon mode and bind group layouts. It changes the depth test to always pass
            // with depth writes off, and turns culling off, so the overlay quads draw over
            // terrain.
            RenderPipeline o = RenderTypes.debugFilledBox().pipeline();
            RenderPipeline.Builder b = RenderPipeline
                    .builder(new RenderPipeline.Snippet[0])
                    .withLocation(Identifier.fromNamespaceAndPath("buildprint", "overlay_ontop"))
                    .withVertexShader(o.getShaders().get(ShaderType.VERTEX))
                    .withFragmentShader(o.getShaders().get(ShaderType.FRAGMENT))
                    .withVertexBinding(0, o.getVertexFormatBinding(0))
                    .withPrimitiveTopology(PrimitiveTopology.QUADS)
                    .withColorTargetState(o.getColorTargetStates().getFirst())
                    .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
                    .withPolygonMode(o.getPolygonMode())
                    .withCull(false);
            for (BindGroupLayout l : o.getBindGroupLayouts()) b.withBindGroupLayout(l);
            pipeline = b.build();
        } catch (Throwable t) {
            Buildprint.LOGGER.error("overlay pipeline clone failed; falling back to base", t);
            pipelineFailed = true;
        }
        return pipeline;
    }

    private static void free() {
        if (buf != null) {
            // Close errors are swallowed so free() can run inside the catch blocks without
            // throwing again.
            try { buf.close(); } catch (Exception ignored) {}
            buf = null;
        }
        idxCount = 0;
        // Resetting this key forces the next renderBatched to bake, even when all the other keys
        // still match.
        bakedVersion = Long.MIN_VALUE;
    }
}
