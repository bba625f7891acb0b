// Stand-in for Minecraft's BlockEntityRenderDispatcher: finds each block entity's renderer and
// submits what it extracts. The stand-in has no block entity renderers, so nothing is drawn.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BlockEntityRenderDispatcher {
    public <T extends BlockEntity> BlockEntityRenderer<T> getRenderer(T blockEntity) {
        return null;
    }

    /** The block entity's render state, or null when it has no renderer. */
    public <T extends BlockEntity> BlockEntityRenderState tryExtractRenderState(T blockEntity, float partialTick,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay, boolean outline) {
        if (getRenderer(blockEntity) == null) return null;
        return new BlockEntityRenderState();
    }

    public void submit(BlockEntityRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
    }
}
