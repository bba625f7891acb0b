package com.brivezo.schematic.compare;

import com.brivezo.DebugFlags;
import com.brivezo.client.render.ModelSymmetry;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.capture.WorldBlockStateReader;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.survival.SurvivalPlan;
import com.brivezo.schematic.survival.SurvivalRules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.MossyCarpetBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SnowyBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TripWireHookBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The core diff engine: pure classification plus incremental world scanning.
 *
 * <p>Everything here is stateless. A world cell is mapped back to its source cell by subtracting
 * the placement origin and pushing the horizontal offset through {@link FootprintTransform#inverse}.
 */
public final class DiffScanner {

    private DiffScanner() {}

    /**
     * Axis-aligned world box occupied by a placed schematic. The horizontal footprint is swapped
     * for CW_90/CW_270 (X and Z exchange). Y is never affected by a Y-axis rotation, so it's
     * {@code originY + height - 1}.
     */
    public record WorldBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        /** World-space containment, used to decide whether a block change lands in this schematic. */
        public boolean contains(int x, int y, int z) {
            // Both ends are inclusive, so maxX is the last occupied column, not one past it.
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }
    }

    /** Computes the world-space bounds of a loaded schematic's placed footprint. Cheap; call freely. */
    public static WorldBounds worldBounds(LoadedSchematic loaded) {
        var schem = loaded.schematic();
        Placement p = loaded.placement();
        // Example: a build 5 wide, 3 long and 4 high at origin (10, 64, 20) rotated CW_90 spans X
        // 10..12, Y 64..67 and Z 20..24.
        boolean swap = p.rotation == Placement.Rotation.CW_90 || p.rotation == Placement.Rotation.CW_270;
        int worldW = swap ? schem.length() : schem.width();
        int worldL = swap ? schem.width() : schem.length();
        return new WorldBounds(
                p.originX, p.originY, p.originZ,
                p.originX + worldW - 1, p.originY + schem.height() - 1, p.originZ + worldL - 1);
    }

    /**
     * Re-scans a single world cell after a known block change, updating its status in the diff.
     * Returns false for cells outside the schematic.
     */
    public static boolean scanCell(LoadedSchematic loaded, Level level, int wx, int wy, int wz) {
        var schem = loaded.schematic();
        Placement p = loaded.placement();
        // These are offsets from the origin. Rotation and flip are undone below, and Y needs only
        // this subtraction.
        int lx = wx - p.originX, lz = wz - p.originZ, y = wy - p.originY;
        // Y is checked before the footprint inverse, so out-of-range heights never reach that
        // allocation.
        if (y < 0 || y >= schem.height()) return false;
        // Map the world cell back into the UNROTATED source frame, then bounds-check against the
        // source width/length for BOTH the lookup and the diff's dimensions (rotation-independent).
        FootprintTransform.XZ l = FootprintTransform.inverse(
                p.rotation, p.flipped, schem.width(), schem.length(), lx, lz);
        int x = l.x(), z = l.z();
        if (x < 0 || x >= schem.width() || z < 0 || z >= schem.length()) return false;

        BlockPos pos = new BlockPos(wx, wy, wz);
        // Returns true because the cell belongs to the build, even though its cached status is
        // left as it was.
        if (!level.isLoaded(pos)) return true; // unloaded: leave cached state
        SchematicDiff diff = DiffCache.get(loaded);
        Rotation vRot = PlacementTransform.vanillaRotation(p.rotation);
        Mirror vMir = PlacementTransform.vanillaMirror(p.flipped);
        BlockState worldState = level.getBlockState(pos);
        // A null cache makes classify transform the expected state afresh, which is enough for a
        // single cell.
        CellStatus st = classify(schem.blocks().get(x, y, z), worldState, vRot, vMir, null,
                loaded.survivalPlan().acceptsDirt(x, y, z));
        // The sign text check runs after classify, so it can only downgrade a CORRECT verdict.
        diff.setStatus(x, y, z, refineSign(st, schem, level, pos, worldState, x, y, z));
        return true;
    }

    /**
     * Fully scans one chunk column-slice into its diff. Iterates only the schematic∩chunk XZ region
     * and the build's Y range, always rewriting every loaded cell it covers.
     */
    public static void scanChunk(LoadedSchematic loaded, Level level, int chunkX, int chunkZ) {
        WorldBounds b = worldBounds(loaded);
        // The shift floors negatives correctly: chunk -1 covers X -16..-1.
        int cMinX = chunkX << 4, cMaxX = cMinX + 15;
        int cMinZ = chunkZ << 4, cMaxZ = cMinZ + 15;
        int minX = Math.max(b.minX(), cMinX), maxX = Math.min(b.maxX(), cMaxX);
        int minZ = Math.max(b.minZ(), cMinZ), maxZ = Math.min(b.maxZ(), cMaxZ);
        if (minX > maxX || minZ > maxZ) return; // schematic doesn't touch this chunk
        // The full build height is passed; scanBox still re-checks each y against the schematic
        // height.
        scanBox(loaded, level, minX, b.minY(), minZ, maxX, b.maxY(), maxZ);
    }

    /**
     * Scans a world-space box into the diff. Hoists the per-build transform and reuses a
     * single mutable pos.
     */
    private static void scanBox(LoadedSchematic loaded, Level level,
                                int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        var schem = loaded.schematic();
        Placement p = loaded.placement();
        SchematicDiff diff = DiffCache.get(loaded);
        Rotation vRot = PlacementTransform.vanillaRotation(p.rotation);
        Mirror vMir = PlacementTransform.vanillaMirror(p.flipped);
        // Memoize the per-ref expected-state transform for this scan: palettes repeat heavily, so
        // mirror/rotate runs once per distinct palette entry, not once per cell. Scope-local, so
        // it always matches this scan's rotation and mirror.
        Map<BlockStateRef, BlockStateRef> expectedCache = new HashMap<>();
        SurvivalPlan plan = loaded.survivalPlan();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        for (int wx = minX; wx <= maxX; wx++) {
            for (int wz = minZ; wz <= maxZ; wz++) {
                // Resolve the local (x,z) ONCE per column instead of per cell: inverse() allocates an
                // XZ record, so one call per COLUMN is all that's needed.
                FootprintTransform.XZ l = FootprintTransform.inverse(
                        p.rotation, p.flipped, schem.width(), schem.length(), wx - p.originX, wz - p.originZ);
                int x = l.x(), z = l.z();
                // A column outside the transformed footprint is skipped whole, before any Y
                // iteration.
                if (x < 0 || x >= schem.width() || z < 0 || z >= schem.length()) continue;
                for (int wy = minY; wy <= maxY; wy++) {
                    int y = wy - p.originY;
                    if (y < 0 || y >= schem.height()) continue;
                    pos.set(wx, wy, wz);
                    // Unloaded cells are skipped and keep whatever status the diff already held.
                    if (!level.isLoaded(pos)) continue;
                    BlockState worldState = level.getBlockState(pos);
                    CellStatus st = classify(schem.blocks().get(x, y, z), worldState, vRot, vMir,
                            expectedCache, plan.acceptsDirt(x, y, z));
                    diff.setStatus(x, y, z, refineSign(st, schem, level, pos, worldState, x, y, z));
                }
            }
        }
    }

    // ---------- Pure classification (unit-testable without a level) ----------

    /**
     * The verdict for one cell, given the schematic's source ref and the observed world state.
     *
     * @param source     the source palette ref (unrotated)
     * @param worldState the live block state at the cell
     * @param vRot       the vanilla rotation for the placement
     * @param vMir       the vanilla mirror for the placement
     */
    public static CellStatus verdict(BlockStateRef source, BlockState worldState, Rotation vRot, Mirror vMir) {
        // This overload has no dirt-substitute acceptance and no memo.
        return classify(source, worldState, vRot, vMir, null, false);
    }

    /** {@link #verdict(BlockStateRef, BlockState, Rotation, Mirror)} plus the survival model's
     *  dirt-substitute rule for the cell at source coords (x,y,z). */
    public static CellStatus verdict(LoadedSchematic loaded, BlockStateRef source, BlockState worldState,
                                     Rotation vRot, Mirror vMir, int x, int y, int z) {
        return classify(source, worldState, vRot, vMir, null, loaded.survivalPlan().acceptsDirt(x, y, z));
    }

    private static CellStatus classify(BlockStateRef source, BlockState worldState, Rotation vRot, Mirror vMir,
                                       Map<BlockStateRef, BlockStateRef> cache, boolean acceptsSubstitute) {
        boolean worldAir = worldState.isAir();
        // An air source cell never yields MISSING. Air over air is UNKNOWN, and anything else
        // there, fluids included, is EXTRA.
        if (source.isAir()) {
            return worldAir ? CellStatus.UNKNOWN : CellStatus.EXTRA; // extra includes water/lava
        }
        // A non-air source over world air is MISSING before any state transform is done.
        if (worldAir) return CellStatus.MISSING;

        // This runs before the expected-state comparison, so the substitute counts as correct
        // whatever id the source wants. That holds only where the plan accepts it and only over a
        // non-air source.
        if (acceptsSubstitute && worldState.is(SurvivalRules.substitute())) {
            return CellStatus.CORRECT; // survival build: the substitute block is accepted here
        }

        // Only scanBox supplies a cache. Single-cell and verdict calls transform directly.
        BlockStateRef expected = cache != null
                ? cache.computeIfAbsent(source, s -> PlacementTransform.expectedState(s, vRot, vMir))
                : PlacementTransform.expectedState(source, vRot, vMir);
        BlockStateRef actual = WorldBlockStateReader.toRef(worldState);
        if (actual.equals(expected)) return CellStatus.CORRECT;

        // Same id but different properties is WRONG_STATE unless an equivalence below applies. A
        // different id is always WRONG_BLOCK.
        if (actual.id().equals(expected.id())) {
            // The two paths are exclusive: with fast paths on, ModelSymmetry is never consulted.
            if (DebugFlags.useVanillaFastPaths()) {
                Block b = worldState.getBlock();
                // 1) Derived connections (wire/fence/pane/wall/etc.) and survival-tolerated
                //    properties: they differ but are visually identical.
                if (onlyDerivedDiffer(expected, actual, b)) {
                    return CellStatus.CORRECT;
                }
                // 2) Fence gate in_wall / facing 180° quirk. Visual-only.
                if (b instanceof FenceGateBlock && gateEquivalent(expected, actual)) {
                    return CellStatus.CORRECT;
                }
                // 3) Paired chest halves. Cosmetic.
                if (b instanceof ChestBlock && chestEquivalent(expected, actual)) {
                    return CellStatus.CORRECT;
                }
            } else if (ModelSymmetry.visuallyEqual(worldState, PlacementTransform.expectedBlockState(source, vRot, vMir))) {
                // Model-geometry-aware equivalence when the vanilla fast paths are off.
                return CellStatus.CORRECT;
            }
            return CellStatus.WRONG_STATE;
        }
        return CellStatus.WRONG_BLOCK;
    }

    /**
     * Properties whose value the vanilla shape system re-derives from neighbours/state — they differ
     * between source and world but are visually identical.
     */
    private static final Set<String> DERIVED_CONNECTIONS =
            Set.of("north", "south", "east", "west", "up", "down", "shape", "power", "attached", "snowy");

    /**
     * The derived property set to ignore for {@code block}: the vanilla connection
     * props for connection-derived block families (wire, fences, panes, walls, stairs, pipes,
     * etc.) unioned with the per-block tolerance list ({@link SurvivalRules#tolerated}).
     * Empty when no visual-only difference applies at all.
     */
    private static Set<String> derivedProps(Block block) {
        Set<String> connections =
                (block instanceof CrossCollisionBlock          // fences, panes, iron bars
                        || block instanceof WallBlock
                        || block instanceof StairBlock
                        || block == Blocks.REDSTONE_WIRE
                        || block instanceof PipeBlock
                        || block instanceof MossyCarpetBlock
                        || block instanceof TripWireBlock
                        || block instanceof TripWireHookBlock
                        || block instanceof SnowyBlock)        // snowy grass-like blocks
                ? DERIVED_CONNECTIONS : Set.<String>of();
        Set<String> gated = SurvivalRules.tolerated(block);
        // An existing set is returned uncopied when either side is empty, so callers must treat
        // the result as read-only.
        if (gated.isEmpty()) return connections;
        if (connections.isEmpty()) return gated;
        var both = new HashSet<>(connections);
        both.addAll(gated);
        return both;
    }

    /** True iff every property that differs between the states is a known visual-only derived
     *  channel ({@link #derivedProps}); any difference in a real property (facing, waterlogged,
     *  half, open, …) returns false — a real placement mismatch. */
    private static boolean onlyDerivedDiffer(BlockStateRef expected, BlockStateRef actual, Block block) {
        Set<String> ignorable = derivedProps(block);
        // An empty ignore set means nothing is tolerated, and exact equality has already failed in
        // classify.
        if (ignorable.isEmpty()) return false;
        var ep = expected.properties();
        var ap = actual.properties();
        // First pass: every non-ignored expected property must match. A key missing from actual
        // compares as null and fails. Example: fence north=true vs north=false passes, but
        // waterlogged=false vs true fails.
        for (String k : ep.keySet()) {
            if (ignorable.contains(k)) continue;
            if (!Objects.equals(ep.get(k), ap.get(k))) return false;
        }
        // Second pass: a non-ignored property present only in actual also fails.
        for (String k : ap.keySet()) {
            if (ignorable.contains(k)) continue;
            if (!ep.containsKey(k)) return false;
        }
        return true;
    }

    /** Fence-gate equivalence: every property equal except {@code in_wall} (always ignored) and
     *  {@code facing} (ignored as an exact 180° turn). */
    private static boolean gateEquivalent(BlockStateRef expected, BlockStateRef actual) {
        var ep = expected.properties();
        var ap = actual.properties();
        for (String k : ep.keySet()) {
            String ev = ep.get(k), av = ap.get(k);
            if (Objects.equals(ev, av)) continue;
            if (k.equals("in_wall")) continue;
            // Facing must be an exact opposite, so a 90° difference still fails.
            if (k.equals("facing") && oppositeHorizontal(ev, av)) continue;
            return false;
        }
        return true;
    }

    /** Paired chest equivalence: identical except the {@code type} leg, which is tolerated only
     *  when neither side is "single". */
    private static boolean chestEquivalent(BlockStateRef expected, BlockStateRef actual) {
        var ep = expected.properties();
        var ap = actual.properties();
        for (String k : ep.keySet()) {
            String ev = ep.get(k), av = ap.get(k);
            if (Objects.equals(ev, av)) continue;
            // Example: left vs right is tolerated, while single vs left fails.
            if (k.equals("type") && !"single".equals(ev) && !"single".equals(av)) continue;
            return false;
        }
        return true;
    }

    private static boolean oppositeHorizontal(String a, String b) {
        // Only the four horizontal opposite pairs match. Equal values, or up/down, return false.
        return (a.equals("north") && b.equals("south")) || (a.equals("south") && b.equals("north"))
                || (a.equals("east") && b.equals("west")) || (a.equals("west") && b.equals("east"));
    }

    /**
     * Sign text gate (see {@link SignTextDiff}): signs that classify CORRECT by state are
     * downgraded to WRONG_STATE when the world text differs from the schematic's. Non-sign
     * cells, non-CORRECT statuses, and unextractable text pass through untouched.
     */
    private static CellStatus refineSign(CellStatus st, Schematic schem,
                                         Level level, BlockPos pos, BlockState worldState, int x, int y, int z) {
        // The status and block checks come first, so sign text is extracted only for signs that
        // are otherwise CORRECT.
        if (st != CellStatus.CORRECT || !(worldState.getBlock() instanceof SignBlock)) return st;
        SignTextDiff.Face[] want = SignTextDiff.desired(schem, x, y, z, level.registryAccess());
        // Null means the text couldn't be extracted, so the state verdict stands.
        if (want == null) return st;
        SignTextDiff.Face[] have = SignTextDiff.world(level, pos);
        if (have == null) return st;
        return SignTextDiff.equal(want, have) ? st : CellStatus.WRONG_STATE;
    }
}
