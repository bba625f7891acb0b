// Stand-in for Minecraft's BakedQuad: one baked model face (four corners, facing, material),
// named by its texture; equal quads have equal corners, facing, material and texture.
package net.minecraft.client.resources.model.geometry;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public final class BakedQuad {
    private final Vector3fc[] positions;
    private final Direction direction;
    private final MaterialInfo materialInfo;
    private final String texture;

    public BakedQuad(Vector3fc p0, Vector3fc p1, Vector3fc p2, Vector3fc p3, Direction direction,
                     MaterialInfo materialInfo, String texture) {
        this.positions = new Vector3fc[] {new Vector3f(p0), new Vector3f(p1), new Vector3f(p2), new Vector3f(p3)};
        this.direction = direction;
        this.materialInfo = materialInfo;
        this.texture = texture;
    }

    public Vector3fc position(int vertex) {
        return positions[vertex];
    }

    /** The face the quad is on, or null for an unculled quad. */
    public Direction direction() {
        return direction;
    }

    public MaterialInfo materialInfo() {
        return materialInfo;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BakedQuad q && Arrays.equals(positions, q.positions) && direction == q.direction
                && materialInfo.equals(q.materialInfo) && texture.equals(q.texture);
    }

    /** Built from values only (no identity hashes), so it is the same in every run. */
    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(positions), direction == null ? -1 : direction.ordinal(),
                materialInfo.layer().ordinal(), materialInfo.tintIndex(), texture);
    }

    /** The layer the quad is drawn in and its tint index, -1 for none. */
    public record MaterialInfo(ChunkSectionLayer layer, int tintIndex) {
        public boolean isTinted() {
            return tintIndex >= 0;
        }
    }
}
