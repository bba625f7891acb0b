// Stand-in for Minecraft's PreparedRenderType: a render type ready to draw, with its pipeline,
// target, transforms, scissor and textures. Draws go to the device, which counts them; there is no
// real GPU.
package net.minecraft.client.renderer.rendertype;

import java.util.Map;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public record PreparedRenderType(RenderPipeline pipeline, RenderTarget outputTarget, GpuBufferSlice dynamicTransforms,
                                 ScreenRectangle scissorState, Map<String, RenderType.TextureBinding> textures) {

    public void drawFromBuffer(GpuBuffer vertices, GpuBuffer indices, VertexFormat.IndexType indexType,
                               int baseVertex, int firstIndex, int indexCount) {
        // indexType is dropped and no textures or transforms are bound here, unlike Minecraft,
        // which sets them on the render pass before drawing.
        RenderSystem.getDevice().draw(pipeline, vertices, indices, baseVertex, firstIndex, indexCount);
    }
}
