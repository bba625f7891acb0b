// Stand-in for Minecraft's BlockStateModelSet: the block model of each state (one cube per state
// in the stand-in) and its particle material.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateModelSet {
    /**
     * Builds a new cube model on each call, unlike Minecraft, which returns the state's baked
     * model.
     */
    public BlockStateModel get(BlockState state) {
        return new BlockStateModel(state);
    }

    /** The stand-in's atlas holds no images, so each state's sprite is a blank one. */
    public ParticleMaterial getParticleMaterial(BlockState state) {
        return new ParticleMaterial(new TextureAtlasSprite());
    }

    public record ParticleMaterial(TextureAtlasSprite sprite) {
    }
}
