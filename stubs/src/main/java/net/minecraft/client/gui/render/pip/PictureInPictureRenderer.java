// Stand-in for Minecraft's PictureInPictureRenderer: draws one kind of picture-in-picture state
// into its texture, unless the texture drawn before can be reused.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    public abstract Class<T> getRenderStateClass();

    protected abstract String getTextureLabel();

    protected boolean textureIsReadyToBlit(T state) {
        return false;
    }

    protected abstract void renderToTexture(T state, PoseStack pose, SubmitNodeCollector collector);

    /** Stand-in only: the GUI renderer's call for a state of this kind; renders it unless the texture is ready. */
    public void prepare(PictureInPictureRenderState state, SubmitNodeCollector collector) {
        T own = getRenderStateClass().cast(state);
        if (!textureIsReadyToBlit(own)) renderToTexture(own, new PoseStack(), collector);
    }
}
