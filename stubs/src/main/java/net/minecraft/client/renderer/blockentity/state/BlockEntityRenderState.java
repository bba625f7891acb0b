// Stand-in for Minecraft's BlockEntityRenderState: what a block entity renderer extracted for a frame.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.resources.Identifier;

public class BlockEntityRenderState {
    /** Stand-in only: the texture the block entity's model is drawn with. */
    public Identifier texture;
}
