// Stand-in for Minecraft's CameraRenderState: the camera as extracted for a frame; unset fields are null.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CameraRenderState {
    public Vec3 pos;
    public Frustum cullFrustum;
    public Matrix4f viewRotationMatrix;
    public Matrix4f projectionMatrix;
}
