/*
 * Turns model draws into translucent copies by wrapping a render submission collector. Model,
 * model-part, block-model and custom-geometry calls go to the delegate with the render type
 * swapped for a translucent entity type on the same texture, and with color alpha scaled by a
 * fixed factor. Crumbling overlays, text, items and most other submissions pass through unchanged,
 * while shadows and name tags are discarded. Replacement types are found by reflection once per
 * input type and cached in a static map shared by all instances. wrap builds the entry point, and
 * order(int) yields further wrappers carrying the same alpha.
 */
package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhase;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.MovingBlockRenderState;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.feature.submit.SubmitNode;
import net.minecraft.client.renderer.gizmos.DrawableGizmoPrimitives;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.client.resources.model.geometry.ItemQuads;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * Forwards every {@link OrderedSubmitNodeCollector} call from an entity/BE draw to the
 * real collector, but scales the vertex alpha and swaps each render type for a translucent
 * ghost variant.
 *
 * <p>Ghost-ification reads the texture off the original render type via reflection
 * ({@code RenderType.state.textures}) and substitutes
 * {@link RenderTypes#entityTranslucent(Identifier)} for that texture. Falls back to the
 * original type if reflection fails; results are cached per render type.
 *
 * <p>Shadows and name tags are dropped.
 */
public class GhostingSubmitCollector263 implements OrderedSubmitNodeCollector {

    /**
     * Target of every forwarded call; in a Full instance it is the same object as full.
     */
    protected final OrderedSubmitNodeCollector delegate;
    /**
     * Factor in 0–255 that tint applies to each source alpha; 255 leaves alpha as is and 0 clears
     * it.
     */
    protected final int alpha;

    public GhostingSubmitCollector263(OrderedSubmitNodeCollector delegate, int alpha) {
        this.delegate = delegate;
        this.alpha = alpha;
    }

    /**
     * Wraps an entity-level collector: {@code order(o)} returns a ghost-wrapping ordered
     * collector over the delegate's order group.
     */
    public static SubmitNodeCollector wrap(SubmitNodeCollector delegate, int alpha) {
        // Full is returned because it alone implements order(int), which callers holding a
        // SubmitNodeCollector use to pick an order group.
        return new Full(delegate, alpha);
    }

    /**
     * Direct calls run through the inherited forwarding methods to full. full is stored again
     * under the wider type because order is not part of the ordered interface.
     */
    private static final class Full extends GhostingSubmitCollector263 implements SubmitNodeCollector {
        private final SubmitNodeCollector full;

        Full(SubmitNodeCollector full, int alpha) {
            super(full, alpha);
            this.full = full;
        }

        @Override
        public OrderedSubmitNodeCollector order(int order) {
            // A new wrapper with the same alpha is created per call, so every order group's draws
            // are ghosted; nothing is cached.
            return new GhostingSubmitCollector263(full.order(order), alpha);
        }
    }

    /**
     * Only the top byte changes; RGB is masked through. With alpha 128, source 0xFF gives
     * 255*128/255 = 128 (0x80), and source 0x80 gives 16384/255 = 64.25, truncated to 64 (0x40).
     * Values of alpha above 255 would shift bits out past bit 31.
     */
    private int tint(int color) {
        int sourceAlpha = (color >>> 24) & 0xFF;
        int newAlpha = sourceAlpha * alpha / 255;
        return (color & 0x00FFFFFF) | (newAlpha << 24);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType,
                                int lightCoords, int overlayCoords, int tintedColor, UvMapping texture, int outlineColor) {
        // Render type and tinted color are altered; the texture mapping, light, overlay and
        // outline values are passed through.
        delegate.submitModel(model, state, poseStack, ghost(renderType), lightCoords, overlayCoords,
                tint(tintedColor), texture, outlineColor);
    }

    @Override
    public <S> void submitCrumblingOverlay(Model<? super S> model, S state, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords, int outlineColor, ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        // crack overlay is passed through unghosted
        delegate.submitCrumblingOverlay(model, state, poseStack, renderType, lightCoords, overlayCoords, outlineColor,
                crumblingOverlay);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords, UvMapping texture) {
        // With no color argument, only the render type is replaced here.
        delegate.submitModelPart(part, poseStack, ghost(renderType), lightCoords, overlayCoords, texture);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords, UvMapping texture, int tintedColor) {
        delegate.submitModelPart(part, poseStack, ghost(renderType), lightCoords, overlayCoords, texture,
                tint(tintedColor));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int lightCoords, int overlayCoords, UvMapping texture, int tintedColor, int outlineColor) {
        delegate.submitModelPart(part, poseStack, ghost(renderType), lightCoords, overlayCoords, texture,
                tint(tintedColor), outlineColor);
    }

    @Override
    public void submitBlockModel(PoseStack poseStack, RenderType renderType, List<BlockStateModelPart> parts,
                                 int[] tintLayers, int lightCoords, int overlayCoords, int outlineColor) {
        // tintAll builds a scaled copy of the layers, so the array the caller passed is not
        // modified.
        delegate.submitBlockModel(poseStack, ghost(renderType), parts, tintAll(tintLayers), lightCoords, overlayCoords,
                outlineColor);
    }

    /**
     * A new array of equal length, each entry run through tint. null returns null, and an empty
     * array returns an empty copy.
     */
    private int[] tintAll(int[] colors) {
        if (colors == null) return null;
        int[] out = new int[colors.length];
        for (int i = 0; i < colors.length; i++) out[i] = tint(colors[i]);
        return out;
    }

    /**
     * Returns without touching the delegate, so no shadow is queued.
     */
    public void submitShadow(PoseStack poseStack, float radius, List<EntityRenderState.ShadowPiece> pieces) {
        // shadows are not drawn for ghosts
    }

    public void submitNameTag(PoseStack poseStack, Vec3 nameTagAttachment, int lightCoords, Component name,
                              boolean discrete, int color, CameraRenderState camera) {
        // name tags are not drawn for ghosts
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer) {
        // Only the render type is swapped; the callback is forwarded as is and no tint is applied.
        delegate.submitCustomGeometry(poseStack, ghost(renderType), customGeometryRenderer);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        // Text colors, background and outline reach the delegate without alpha scaling.
        delegate.submitText(poseStack, x, y, text, dropShadow, displayMode, lightCoords, color, backgroundColor,
                outlineColor);
    }

    @Override
    public void submitTextBackground(PoseStack poseStack, float x, float y, float width, float height, int color,
                                     Font.DisplayMode displayMode, int lightCoords) {
        // The background color is forwarded unscaled.
        delegate.submitTextBackground(poseStack, x, y, width, height, color, displayMode, lightCoords);
    }

    /**
     * This method and the ones after it, up to submitCustom, forward their arguments unchanged.
     */
    @Override
    public void submitFlame(PoseStack poseStack, EntityRenderState renderState, Quaternionf rotation) {
        delegate.submitFlame(poseStack, renderState, rotation);
    }

    @Override
    public void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leashState) {
        delegate.submitLeash(poseStack, leashState);
    }

    @Override
    public void submitMovingBlock(PoseStack poseStack, MovingBlockRenderState renderState, int lightCoords) {
        delegate.submitMovingBlock(poseStack, renderState, lightCoords);
    }

    @Override
    public void submitBreakingBlockModel(PoseStack poseStack, List<BlockStateModelPart> parts, int progress, boolean pulsate) {
        delegate.submitBreakingBlockModel(poseStack, parts, progress, pulsate);
    }

    @Override
    public void submitShapeOutline(PoseStack poseStack, VoxelShape shape, RenderType renderType, int lineWidth,
                                   float outlineColor, boolean emulateLightmap) {
        // The outline's render type is not passed through ghost.
        delegate.submitShapeOutline(poseStack, shape, renderType, lineWidth, outlineColor, emulateLightmap);
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext itemDisplayContext, int lightCoords,
                           int overlayCoords, int outlineColor, int[] tintLayers, ItemQuads quads,
                           ItemStackRenderState.FoilType foilType) {
        // Tint layers for items are forwarded unscaled.
        delegate.submitItem(poseStack, itemDisplayContext, lightCoords, overlayCoords, outlineColor, tintLayers,
                quads, foilType);
    }

    @Override
    public void submitQuadParticleGroup(QuadParticleRenderState particleGroupRenderState) {
        delegate.submitQuadParticleGroup(particleGroupRenderState);
    }

    @Override
    public void submitGizmoPrimitives(DrawableGizmoPrimitives.Group drawableGizmoPrimitives, CameraRenderState camera, boolean alwaysOnTop) {
        delegate.submitGizmoPrimitives(drawableGizmoPrimitives, camera, alwaysOnTop);
    }

    @Override
    public <T extends SubmitNode> void submitCustom(SubmitRenderPhase<T> phase, T node) {
        delegate.submitCustom(phase, node);
    }

    /**
     * Static and thread-safe, shared by every instance. Holds each render type seen, mapped to its
     * translucent replacement or to itself when no texture was found. Cleared only by clearCache.
     */
    private static final Map<RenderType, RenderType> GHOST = new ConcurrentHashMap<>();
    /**
     * Filled on first use and reused afterwards. TEXTURES_FIELD comes from the class of the first
     * state object read and is then applied to all later ones.
     */
    private static Field STATE_FIELD, TEXTURES_FIELD;
    /**
     * Set on the first reflection failure; nothing here resets it, so textureOf returns null
     * straight away from then on.
     */
    private static boolean reflectionBroken;

    /**
     * Clears only the map, so each type's replacement is rebuilt on next use. The Field caches and
     * reflectionBroken are left as they are.
     */
    public static void clearCache() {
        GHOST.clear();
    }

    private static RenderType ghost(RenderType rt) {
        // ConcurrentHashMap does not accept null keys, so a null type is returned as null before
        // the lookup.
        if (rt == null) return null;
        // The replacement is computed once per missing key. A fallback to the original type is
        // cached as well, so a failed type is not retried until clearCache.
        return GHOST.computeIfAbsent(rt, GhostingSubmitCollector263::makeGhost);
    }

    private static RenderType makeGhost(RenderType rt) {
        Identifier tex = textureOf(rt);
        // If no texture is found the original type is kept, while tint still scales the color
        // alpha sent with it.
        return tex == null ? rt : RenderTypes.entityTranslucent(tex);
    }

    private static Identifier textureOf(RenderType rt) {
        if (reflectionBroken) return null;
        try {
            if (STATE_FIELD == null) {
                STATE_FIELD = RenderType.class.getDeclaredField("state");
                STATE_FIELD.setAccessible(true);
            }
            Object setup = STATE_FIELD.get(rt);
            if (TEXTURES_FIELD == null) {
                TEXTURES_FIELD = setup.getClass().getDeclaredField("textures");
                TEXTURES_FIELD.setAccessible(true);
            }
            Map<?, ?> textures = (Map<?, ?>) TEXTURES_FIELD.get(setup);
            // A null or empty map means no texture to reuse, so makeGhost keeps the original type.
            // This path does not disable reflection.
            if (textures == null || textures.isEmpty()) return null;
            // Takes the first value in the map's iteration order; other textures on the type are
            // not considered.
            Object binding = textures.values().iterator().next();
            // getMethod looks up a public location method on the binding's runtime class, and its
            // result is cast to Identifier.
            Method m = binding.getClass().getMethod("location");
            m.setAccessible(true);
            return (Identifier) m.invoke(binding);
        } catch (Throwable t) {
            reflectionBroken = true;
            Buildprint.LOGGER.warn("Ghost render-type remap unavailable; entities/BEs render opaque", t);
            return null;
        }
    }
}
