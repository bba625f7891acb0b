// Stand-in for Minecraft's SubmitNodeStorage: the collector a frame's submits go to. Custom geometry
// is written when the frame draws it, its vertices counted by render type; models, model parts and
// block models are kept with their render type and colour. Other submits are accepted and not drawn.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhase;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Runnable> geometry = new ArrayList<>();
    private final Map<String, Integer> vertices = new TreeMap<>();
    private final List<Submitted> models = new ArrayList<>();

    /** A model, model part or block model submitted: its render type's name and ARGB colour. */
    public record Submitted(String renderType, int color) {
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        // Every order gets this same collector here, so submits are neither grouped nor sorted by
        // order, unlike Minecraft, which keeps a separate collection for each order.
        return this;
    }

    /** Runs the custom geometry submitted so far, counting the vertices each render type takes. */
    public void draw() {
        List<Runnable> pending = List.copyOf(geometry);
        geometry.clear();
        pending.forEach(Runnable::run);
    }

    /** Vertices of custom geometry drawn, by render type name. */
    public Map<String, Integer> vertices() {
        return vertices;
    }

    public List<Submitted> models() {
        return models;
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                                     SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer) {
        PoseStack atSubmit = new PoseStack();
        atSubmit.last().pose().set(new Matrix4f(poseStack.last().pose()));
        geometry.add(() -> customGeometryRenderer.render(atSubmit.last(), new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                // The vertex is only counted under its render type's name here and its colour is
                // ignored; Minecraft writes the vertex into the render type's buffer.
                vertices.merge(renderType.name(), 1, Integer::sum);
                return this;
            }

            @Override
            public VertexConsumer setColor(int argb) {
                return this;
            }
        }));
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int tintedColor, TextureAtlasSprite sprite,
                                int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        models.add(new Submitted(renderType.name(), tintedColor));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                                int overlayCoords, TextureAtlasSprite sprite) {
        models.add(new Submitted(renderType.name(), 0xFFFFFFFF));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                                int overlayCoords, TextureAtlasSprite sprite, int tintedColor,
                                ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        models.add(new Submitted(renderType.name(), tintedColor));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                                int overlayCoords, TextureAtlasSprite sprite, int tintedColor,
                                ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, int outlineColor) {
        models.add(new Submitted(renderType.name(), tintedColor));
    }

    @Override
    public void submitBlockModel(PoseStack poseStack, RenderType renderType, List<BlockStateModelPart> parts,
                                 int[] tintLayers, int lightCoords, int overlayCoords, int outlineColor) {
        models.add(new Submitted(renderType.name(), 0xFFFFFFFF));
    }

    /**
     * This and the empty submits below drop what they are given here, unlike Minecraft, which
     * stores each one and draws it with the frame.
     */
    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor,
                           int outlineColor) {
    }

    @Override
    public void submitFlame(PoseStack poseStack, EntityRenderState renderState, Quaternionf rotation) {
    }

    @Override
    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState) {
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState renderState, int lightCoords) {
    }

    @Override
    public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress) {
    }

    @Override
    public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int lineWidth,
                                   float outlineColor, boolean emulateLightmap) {
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext itemDisplayContext, int lightCoords,
                           int overlayCoords, int outlineColor, int[] tintLayers, List<BakedQuad> quads,
                           ItemStackRenderState.FoilType foilType) {
    }

    @Override
    public void submitQuadParticleGroup(QuadParticleRenderState particleGroupRenderState) {
    }

    @Override
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group drawableGizmoPrimitives, CameraRenderState camera,
                                      boolean alwaysOnTop) {
    }

    @Override
    public <T extends SubmitNode> void submitCustom(SubmitRenderPhase<T> phase, T node) {
    }
}
