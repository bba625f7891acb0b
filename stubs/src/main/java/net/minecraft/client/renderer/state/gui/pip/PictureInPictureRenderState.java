// Stand-in for Minecraft's PictureInPictureRenderState: an area of the GUI drawn by its own
// renderer into a texture.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface PictureInPictureRenderState {
    float scale();

    ScreenRectangle bounds();

    ScreenRectangle scissorArea();
}
