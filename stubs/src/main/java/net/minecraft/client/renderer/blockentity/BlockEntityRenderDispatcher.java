// Stand-in for Minecraft's BlockEntityRenderDispatcher: finds each block entity's renderer and
// submits what it extracts. The stand-in has renderers for the block entities the game draws as
// models (signs, banners, chests); each submits one model textured after its block.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    private static final BlockEntityRenderer<BlockEntity> MODEL_RENDERER = new BlockEntityRenderer<>() {};
    private static final Model<BlockEntityRenderState> MODEL = new Model<>() {};

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityRenderer<T> getRenderer(T blockEntity) {
        Block block = blockEntity.getBlockState().getBlock();
        // The choice here rests on the block's class, unlike Minecraft, which looks up a renderer
        // registered for the block entity's type; any other block entity gets null.
        boolean model = block instanceof SignBlock || block instanceof AbstractBannerBlock || block instanceof ChestBlock;
        return model ? (BlockEntityRenderer<T>) MODEL_RENDERER : null;
    }

    /** The block entity's render state, or null when it has no renderer. */
    public <T extends BlockEntity> BlockEntityRenderState tryExtractRenderState(T blockEntity, float partialTick,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, boolean outline) {
        // partialTick, crumblingOverlay and outline are ignored here, unlike Minecraft, whose
        // renderer fills the state using them.
        if (getRenderer(blockEntity) == null) return null;
        BlockEntityRenderState state = new BlockEntityRenderState();
        Identifier block = BuiltInRegistries.BLOCK.getKey(blockEntity.getBlockState().getBlock());
        state.texture = Identifier.fromNamespaceAndPath(block.getNamespace(), "textures/entity/" + block.getPath() + ".png");
        return state;
    }

    public void submit(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        collector.submitModel(MODEL, state, poseStack, RenderTypes.entityCutout(state.texture), 0x00F000F0,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF, null, 0, null);
    }
}
