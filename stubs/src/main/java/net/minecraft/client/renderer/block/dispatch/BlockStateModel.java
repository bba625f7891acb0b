// Stand-in for Minecraft's BlockStateModel: the stand-in renderer draws every state as one cube
// part, textured by the block id and all of its property values.
package net.minecraft.client.renderer.block.dispatch;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;

public final class BlockStateModel {
    private static final BakedQuad.MaterialInfo UNTINTED_SOLID = new BakedQuad.MaterialInfo(ChunkSectionLayer.SOLID, -1);
    private static final float[][] CORNERS = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};

    private final BlockState state;

    public BlockStateModel(BlockState state) {
        this.state = state;
    }

    /**
     * The random source is ignored and every non-air state gives the same cube, unlike Minecraft,
     * whose models may use it to pick among weighted variants.
     */
    public void collectParts(RandomSource random, List<BlockStateModelPart> parts) {
        if (state.isAir()) return;
        String texture = state.toString();
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction side : Direction.values()) faces.put(side, List.of(face(side, texture)));
        parts.add(side -> side == null ? List.of() : faces.get(side));
    }

    /** The cube's face on {@code side}: the plane at 0 or 1 on the side's axis. */
    private static BakedQuad face(Direction side, String texture) {
        float plane = side.getStepX() + side.getStepY() + side.getStepZ() > 0 ? 1 : 0;
        Vector3f[] p = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            float a = CORNERS[i][0], b = CORNERS[i][1];
            p[i] = switch (side.getAxis()) {
                case X -> new Vector3f(plane, a, b);
                case Y -> new Vector3f(a, plane, b);
                case Z -> new Vector3f(a, b, plane);
            };
        }
        return new BakedQuad(p[0], p[1], p[2], p[3], side, UNTINTED_SOLID, texture + "@" + side.getName());
    }
}
