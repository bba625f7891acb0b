// Stand-in for Minecraft's BlockStateModelPart: the quads of one model part, per face.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public interface BlockStateModelPart {
    /** The quads facing {@code side}, or the unculled ones for null. */
    List<BakedQuad> getQuads(Direction side);
}
