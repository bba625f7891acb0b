// Stand-in for Blaze3D's VertexConsumer: takes vertices (position, then colour) and baked quads.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int argb);

    /** The quad's four corners moved by (x, y, z), in the instance's colour. */
    default void putBlockBakedQuad(float x, float y, float z, BakedQuad quad, QuadInstance instance) {
        for (int v = 0; v < 4; v++) {
            Vector3fc p = quad.position(v);
            // Only position and colour are written; Minecraft also writes each corner's texture,
            // light, overlay and normal.
            addVertex(p.x() + x, p.y() + y, p.z() + z).setColor(instance.color());
        }
    }

    /** The quad's four corners transformed by the pose, in the instance's colour. */
    default void putBakedQuad(PoseStack.Pose pose, BakedQuad quad, QuadInstance instance) {
        Vector3f p = new Vector3f();
        for (int v = 0; v < 4; v++) {
            pose.pose().transformPosition(p.set(quad.position(v)));
            addVertex(p.x, p.y, p.z).setColor(instance.color());
        }
    }
}
