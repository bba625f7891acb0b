// Stand-in for Minecraft's OrderedSubmitNodeCollector: what a renderer submits for drawing in one
// order group; only the calls Buildprint makes or forwards.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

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

import org.joml.Quaternionf;

public interface OrderedSubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                         int lightCoords, int overlayCoords, int tintedColor, TextureAtlasSprite sprite,
                         int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay);

    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                         int overlayCoords, TextureAtlasSprite sprite);

    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                         int overlayCoords, TextureAtlasSprite sprite, int tintedColor,
                         ModelFeatureRenderer.CrumblingOverlay crumblingOverlay);

    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords,
                         int overlayCoords, TextureAtlasSprite sprite, int tintedColor,
                         ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, int outlineColor);

    void submitBlockModel(PoseStack poseStack, RenderType renderType, List<BlockStateModelPart> parts,
                          int[] tintLayers, int lightCoords, int overlayCoords, int outlineColor);

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                              SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer);

    void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor);

    void submitFlame(PoseStack poseStack, EntityRenderState renderState, Quaternionf rotation);

    void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState);

    void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState renderState, int lightCoords);

    void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress);

    void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int lineWidth,
                            float outlineColor, boolean emulateLightmap);

    void submitItem(PoseStack poseStack, ItemDisplayContext itemDisplayContext, int lightCoords, int overlayCoords,
                    int outlineColor, int[] tintLayers, List<BakedQuad> quads, ItemStackRenderState.FoilType foilType);

    void submitQuadParticleGroup(QuadParticleRenderState particleGroupRenderState);

    void submitGizmoPrimitives(DrawableGizmoPrimitives.Group drawableGizmoPrimitives, CameraRenderState camera,
                               boolean alwaysOnTop);

    <T extends SubmitNode> void submitCustom(SubmitRenderPhase<T> phase, T node);
}
