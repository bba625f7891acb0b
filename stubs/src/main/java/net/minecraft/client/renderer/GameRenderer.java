// Stand-in for Minecraft's GameRenderer: the main camera and the main render target, what the
// crosshair points at, and the drawing of a frame: the level (the level-render hooks, the geometry
// and models submitted to them, their GPU draws and gizmos), then the HUD elements, the open screen
// and the GUI's picture-in-picture elements.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.SpecialGuiElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class GameRenderer {
    /**
     * Fixed here, while the game takes the field of view from the options and changes it for
     * effects such as sprinting.
     */
    private static final float FOV_DEGREES = 70.0F;

    private final Camera mainCamera = new Camera();
    /** Stand-in only: the size of the game's default window. */
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final LevelRenderer levelRenderer = new LevelRenderer();
    private final Map<Class<?>, PictureInPictureRenderer<?>> pictureInPictureRenderers = new HashMap<>();
    private int factoriesMade;

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /** Sets what the crosshair points at: the first block along the camera's view within the player's reach. */
    public void pick(float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        if (camera == null || mc.player == null || mc.level == null) {
            mc.hitResult = null;
            return;
        }
        Vec3 eye = camera.getEyePosition();
        Vec3 to = eye.add(camera.getViewVector(partialTicks).scale(mc.player.blockInteractionRange()));
        // Only blocks are traced, where the game's pick also looks for entities within the
        // player's entity reach and keeps the nearer hit.
        mc.hitResult = mc.level.clip(new ClipContext(eye, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
    }

    /** Stand-in only: draws one frame and tells what was drawn. */
    public Frame render() {
        Minecraft mc = Minecraft.getInstance();
        mc.countFrame();
        GpuDevice device = RenderSystem.getDevice();
        device.takeDraws();
        SubmitNodeStorage submits = new SubmitNodeStorage();
        List<GizmoProperties> gizmos = List.of();
        Entity viewer = mc.getCameraEntity();
        if (mc.level != null && viewer != null) {
            LevelRenderContext context = new Context(levelRenderer, extract(mc, viewer), submits, new PoseStack());
            LevelRenderEvents.COLLECT_SUBMITS.listeners().forEach(l -> l.collectSubmits(context));
            submits.draw();
            LevelRenderEvents.BEFORE_TRANSLUCENT_TERRAIN.listeners().forEach(l -> l.beforeTranslucentTerrain(context));
            LevelRenderEvents.BEFORE_GIZMOS.listeners().forEach(l -> l.beforeGizmos(context));
            gizmos = levelRenderer.takeFrameGizmos();
            LevelRenderEvents.END_MAIN.listeners().forEach(l -> l.endMain(context));
        }

        Window window = mc.getWindow();
        GuiRenderState gui = new GuiRenderState();
        GuiGraphicsExtractor graphics = Mixins.create(GuiGraphicsExtractor.class, gui,
                window.getGuiScaledWidth(), window.getGuiScaledHeight());
        if (mc.level != null && mc.player != null) {
            for (HudElement element : HudElementRegistry.elements()) element.extractRenderState(graphics, mc.getDeltaTracker());
        }
        Screen screen = mc.gui.screen();
        // The cursor is always given as -1, -1 and the partial tick as 0, where the game passes
        // the mouse's GUI-scaled position and the frame's tick delta.
        if (screen != null) screen.extractRenderState(graphics, -1, -1, 0.0F);
        SubmitNodeStorage pictures = new SubmitNodeStorage();
        for (PictureInPictureRenderState state : gui.picturesInPicture()) {
            PictureInPictureRenderer<?> renderer = pictureInPictureRenderer(state);
            if (renderer != null) renderer.prepare(state, pictures);
        }
        pictures.draw();
        return new Frame(device.takeDraws(), submits.vertices(), submits.models(), gizmos,
                pictures.vertices().values().stream().mapToInt(Integer::intValue).sum(), gui.picturesInPicture().size(),
                List.copyOf(graphics.drawnText()));
    }

    /** The camera at the viewer's eyes, looking its way (yaw 0 faces +Z), with its projection and frustum. */
    private LevelRenderState extract(Minecraft mc, Entity viewer) {
        mainCamera.setup(viewer, 1.0F);
        Vec3 eye = mainCamera.position();
        LevelRenderState state = new LevelRenderState();
        CameraRenderState camera = state.cameraRenderState;
        camera.pos = eye;
        camera.viewRotationMatrix = new Matrix4f()
                .rotateX((float) Math.toRadians(mainCamera.xRot()))
                .rotateY((float) Math.toRadians(mainCamera.yRot() + 180.0F));
        float far = mc.options.renderDistance().get() * 16 * 4;
        camera.projectionMatrix = new Matrix4f().perspective((float) Math.toRadians(FOV_DEGREES),
                (float) mainRenderTarget.width / mainRenderTarget.height, 0.05F, far);
        camera.cullFrustum = new Frustum(new Matrix4f(camera.projectionMatrix).mul(camera.viewRotationMatrix),
                eye.x, eye.y, eye.z);
        return state;
    }

    /** The registered renderer for the state's kind; renderers are made once, as their factories come. */
    private PictureInPictureRenderer<?> pictureInPictureRenderer(PictureInPictureRenderState state) {
        List<SpecialGuiElementRegistry.Factory> factories = SpecialGuiElementRegistry.factories();
        for (; factoriesMade < factories.size(); factoriesMade++) {
            PictureInPictureRenderer<?> renderer = factories.get(factoriesMade).createSpecialRenderer(new SpecialGuiElementRegistry.Context() {});
            pictureInPictureRenderers.put(renderer.getRenderStateClass(), renderer);
        }
        return pictureInPictureRenderers.get(state.getClass());
    }

    private record Context(LevelRenderer levelRenderer, LevelRenderState levelState,
                           SubmitNodeCollector submitNodeCollector, PoseStack poseStack) implements LevelRenderContext {
    }

    /**
     * Stand-in only: what one frame drew: the GPU draws by pipeline, the vertices of custom geometry
     * submitted to the level by render type, the models submitted to it, its gizmos, the vertices
     * drawn for the picture-in-picture elements (none for one kept from the frame before) and how
     * many there were, and the GUI's text in drawing order.
     */
    public record Frame(Map<String, GpuDevice.Draws> draws, Map<String, Integer> submittedVertices,
                        List<SubmitNodeStorage.Submitted> models, List<GizmoProperties> gizmos,
                        int pictureVertices, int pictures, List<String> text) {
        /** Vertices drawn through the pipeline at {@code location}, 0 when none. */
        public int drawnVertices(String location) {
            GpuDevice.Draws d = draws.get(location);
            return d == null ? 0 : d.vertices();
        }

        @Override
        public String toString() {
            List<String> lines = new ArrayList<>();
            draws.forEach((pipeline, d) -> lines.add("draw " + pipeline + ": " + d.calls() + " calls, " + d.vertices() + " vertices"));
            submittedVertices.forEach((type, n) -> lines.add("submitted " + type + ": " + n + " vertices"));
            if (!models.isEmpty()) lines.add("models: " + models.size());
            if (!gizmos.isEmpty()) lines.add("gizmos: " + gizmos);
            if (pictures > 0) lines.add("picture-in-picture: " + pictures + ", " + pictureVertices + " vertices drawn");
            lines.addAll(text);
            return String.join("\n", lines);
        }
    }
}
