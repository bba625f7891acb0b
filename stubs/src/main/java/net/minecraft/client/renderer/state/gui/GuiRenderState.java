// Stand-in for Minecraft's GuiRenderState: what a GUI frame draws; here the picture-in-picture
// states added to it.
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class GuiRenderState {
    private final List<PictureInPictureRenderState> picturesInPicture = new ArrayList<>();

    public void addPicturesInPictureState(PictureInPictureRenderState state) {
        picturesInPicture.add(state);
    }

    /** Stand-in only: the picture-in-picture states added this frame. */
    public List<PictureInPictureRenderState> picturesInPicture() {
        return picturesInPicture;
    }
}
