// Stand-in for Minecraft's Camera: where the view is rendered from; only what Buildprint calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);

    public Vec3 position() {
        return position;
    }

    /** Stand-in only: moves the camera, as the game does each frame from the camera entity. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
