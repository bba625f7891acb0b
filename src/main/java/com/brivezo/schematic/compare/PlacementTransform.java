package com.brivezo.schematic.compare;

import com.brivezo.client.render.BlockStateResolver;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.capture.WorldBlockStateReader;
import com.brivezo.schematic.model.BlockStateRef;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bridge between schematic-local coordinates and the world, via a
 * {@link Placement}, and between the placement's rotation/mirror and
 * vanilla's {@link Rotation}/{@link Mirror}.
 */
public final class PlacementTransform {
    private PlacementTransform() {}

    /** The placement's clockwise steps as vanilla rotations. */
    public static Rotation vanillaRotation(Placement.Rotation r) {
        return switch (r) {
            case NONE -> Rotation.NONE;
            case CW_90 -> Rotation.CLOCKWISE_90;
            case CW_180 -> Rotation.CLOCKWISE_180;
            // Three clockwise quarter-turns equal one counter-clockwise quarter-turn; vanilla has
            // no 270° clockwise constant.
            case CW_270 -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    public static Mirror vanillaMirror(boolean flipped) {
        return flipped ? Mirror.LEFT_RIGHT : Mirror.NONE;
    }

    /**
     * Set the rotation while keeping the footprint's current centre in place.
     */
    public static void rotateInPlace(LoadedSchematic loaded, Placement.Rotation next) {
        DiffScanner.WorldBounds now = DiffScanner.worldBounds(loaded);
        // Doubled centre: min 10 and max 15 give 25, standing for 12.5.
        rotateAround(loaded, next, now.minX() + now.maxX(), now.minZ() + now.maxZ());
    }

    /**
     * Set the rotation, then shift the origin so the footprint's centre lands
     * on the given centre. Does nothing when {@code next} is null. Centres are
     * passed doubled so half-integer centres stay exact.
     */
    public static void rotateAround(LoadedSchematic loaded, Placement.Rotation next, int centreX2, int centreZ2) {
        Placement p = loaded.placement();
        if (next == null) return;
        p.setRotation(next);
        // Bounds are read again after the rotation, which can change the footprint's min and max.
        DiffScanner.WorldBounds after = DiffScanner.worldBounds(loaded);
        // Shift by half the gap between the target and the new doubled centre: target 25, new 11 +
        // 16 = 27, shift −1.
        p.setOrigin(p.originX + half(centreX2 - after.minX() - after.maxX()),
                p.originY,
                p.originZ + half(centreZ2 - after.minZ() - after.maxZ()));
    }

    private static int half(int doubled) {
        // Integer division truncates toward zero: a gap of ±1 leaves the origin unmoved, and −3
        // gives −1.
        return doubled / 2;
    }

    /** Doubled XZ centre of the current footprint, for {@link #rotateAround}. */
    public static int centreX2(DiffScanner.WorldBounds b) { return b.minX() + b.maxX(); }
    public static int centreZ2(DiffScanner.WorldBounds b) { return b.minZ() + b.maxZ(); }

    /** The world position of schematic-local (sx, sy, sz), written into {@code out}. */
    public static void worldPos(Placement p, int sx, int sy, int sz, int width, int length, BlockPos.MutableBlockPos out) {
        // Only x and z go through the footprint transform; y is offset directly. The result goes
        // into out rather than a new BlockPos.
        FootprintTransform.XZ t = FootprintTransform.apply(p.rotation, p.flipped, width, length, sx, sz);
        out.set(p.originX + t.x(), p.originY + sy, p.originZ + t.z());
    }

    /**
     * The world state a source-file block should have: the source state,
     * mirrored then rotated, read back as a {@link BlockStateRef}. Air stays air.
     */
    public static BlockStateRef expectedState(BlockStateRef source, Rotation vRot, Mirror vMir) {
        // Air returns early without resolving a block state.
        if (source.isAir()) return BlockStateRef.AIR;
        return WorldBlockStateReader.toRef(expectedBlockState(source, vRot, vMir));
    }

    /** Same, as a resolved state — for per-property comparison. */
    public static BlockState expectedBlockState(BlockStateRef source, Rotation vRot, Mirror vMir) {
        BlockState state = BlockStateResolver.resolve(source);
        if (vRot == Rotation.NONE && vMir == Mirror.NONE) return state;
        // Mirror first, then rotate; the two don't commute, so swapping the order gives a
        // different state for asymmetric blocks.
        return state.mirror(vMir).rotate(vRot);
    }
}
