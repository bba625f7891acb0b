// Stand-in for Minecraft's Camera: where the view is rendered from; only what Buildprint calls.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    private float xRot, yRot;

    public Vec3 position() {
        return position;
    }

    /** Pitch in degrees, 90 looking straight down. */
    public float xRot() {
        return xRot;
    }

    /** Yaw in degrees, 0 facing +Z. */
    public float yRot() {
        return yRot;
    }

    /** Stand-in only: moves the camera, as the game does each frame from the camera entity. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Stand-in only: puts the camera at the entity's eyes, looking along its view, as each frame does. */
    public void setup(Entity entity, float partialTick) {
        // Position ignores partialTick and third-person distance; the game's camera interpolates
        // the position and can pull back.
        position = entity.getEyePosition();
        xRot = entity.getViewXRot(partialTick);
        yRot = entity.getViewYRot(partialTick);
    }
}
