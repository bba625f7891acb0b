// Stand-in for Minecraft's GameRenderer: the main camera and the main render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    /** Stand-in only: the size of the game's default window. */
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);

    public Camera mainCamera() {
        return mainCamera;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
