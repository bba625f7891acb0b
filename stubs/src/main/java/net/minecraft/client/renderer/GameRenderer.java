// Stand-in for Minecraft's GameRenderer: the main camera and the main render target.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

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

    /** Sets what the crosshair points at: the first block along the camera's view within the player's reach. */
    public void pick(float partialTicks) {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        if (camera == null || mc.player == null || mc.level == null) {
            mc.hitResult = null;
            return;
        }
        Vec3 eye = camera.getEyePosition();
        Vec3 to = eye.add(camera.getViewVector(partialTicks).scale(mc.player.blockInteractionRange()));
        mc.hitResult = mc.level.clip(new ClipContext(eye, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, camera));
    }
}
