// Stand-in for Minecraft's BlockEntityRenderState: what a block entity renderer extracted for a frame.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
}
