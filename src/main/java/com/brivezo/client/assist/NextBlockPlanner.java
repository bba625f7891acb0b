package com.brivezo.client.assist;

import com.brivezo.client.PerformanceGuardian;
import com.brivezo.client.render.BlockStateResolver;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.SchematicBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Finds the best place to put a block next — the spot the highlight points at.
 *
 * <p>Every visible schematic in the player's dimension is scanned around the player for {@code MISSING} cells
 * that can be built and for which the player carries a usable item (any item in Creative). Candidates are
 * ranked by inventory tier, distance to their schematic, distance ring, how much they lie in the look
 * direction, exact distance and height; the first few are run through the placement solver and the first
 * solvable one becomes the hint.
 *
 * <p>Recomputed every few ticks and skipped when the input fingerprint hasn't changed.
 */
public final class NextBlockPlanner {

    /** Margin around a build's bounds within which the player counts as inside it (inside radius applies). */
    private static final int INSIDE_MARGIN = 2;
    /** Recompute throttle, in ticks. */
    private static final int REPLAN_INTERVAL = 6;
    /** How many ranked candidates we run the solver on before giving up. */
    private static final int MAX_SOLVES = 12;

    /** Cap on missing cells collected per pass, so a single planner tick stays cheap. */
    private static final int MAX_CANDIDATES = 256;
    /**
     * Sentinel meaning "no plan has run yet"; resetting to it makes the next eligible tick replan
     * even if the inputs match the last fingerprint.
     */
    private static final long NEVER = Long.MIN_VALUE;

    /** The hint the HUD draws; {@code null} when there's nothing worth pointing at. */
    private static volatile Hint target;
    /**
     * Counts every enabled call; a plan may run on the first call and then on every sixth.
     */
    private static int tickCounter = 0;
    /** Fingerprint of the inputs the last plan ran on; unchanged → skip the (costly) scan. */
    private static long lastSignature = NEVER;

    private NextBlockPlanner() {}

    /**
     * @param pos          where to place
     * @param name         block to place there, as its current name (HUD display)
     * @param icon         the actual block, for the HUD's item icon
     */
    public record Hint(BlockPos pos, Component name, ItemStack icon) {}

    public static Hint target() {
        return target;
    }

    public static void tick(Minecraft mc) {
        if (!ConfigManager.get().highlightNextBlock || mc.player == null || mc.level == null || mc.gameMode == null) {
            if (target != null) {
                target = null;
            }
            // The hint was just cleared, so the old fingerprint must not be allowed to match on
            // re-enable, or the hint would stay null until the player moved.
            lastSignature = NEVER;
            return;
        }
        if (tickCounter++ % REPLAN_INTERVAL != 0) {
            return;
        }
        // Skip the whole scan if nothing it depends on moved: standing still and staying in the same selected
        // slot changes no build-relevant input, so the previous hint is still right.
        long sig = signature(mc);
        if (sig == lastSignature) {
            return;
        }
        // Stored before planning, so a plan that finds nothing is not retried until an input
        // changes.
        lastSignature = sig;
        target = plan(mc);
    }

    /**
     * Fold dimension, detail tier, player position, selected item and every visible build's identity and diff
     * generation into one cheap fingerprint.
     */
    private static long signature(Minecraft mc) {
        BlockPos pp = mc.player.blockPosition();
        String dim = mc.level.dimension().identifier().toString();
        // FNV-1 style mixing with the 64-bit offset basis and prime, applied to whole values
        // rather than bytes.
        long sig = 1469598103934665603L;
        sig = sig * 0x100000001b3L ^ dim.hashCode();
        sig = sig * 0x100000001b3L ^ PerformanceGuardian.detailTier();
        // Coordinates are halved with an arithmetic shift, so movement within a 2-block cell does
        // not replan: x 10 and 11 both give 5, and -1 and -2 both give -1. Y and Z are shifted
        // into higher bits so the three axes do not cancel each other.
        sig = sig * 0x100000001b3L ^ (pp.getX() >> 1);
        sig = sig * 0x100000001b3L ^ (((long) (pp.getY() >> 1)) << 21);
        sig = sig * 0x100000001b3L ^ (((long) (pp.getZ() >> 1)) << 42);
        // Only the selected item's type is mixed in. Stack counts and other slots are left out,
        // and so is the look direction, so turning alone does not replan.
        sig = sig * 0x100000001b3L ^ System.identityHashCode(mc.player.getInventory().getSelectedItem().getItem());
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible() || !appliesTo(loaded, dim)) {
                continue;
            }
            // Any new diff generation of a visible build, such as a block placed or broken,
            // changes the fingerprint.
            sig = sig * 0x100000001b3L ^ (loaded.id() * 0x9E3779B1L + DiffCache.get(loaded).generation());
        }
        return sig;
    }

    /** One ranked, placement-ready option. Sorted best-first by its collected fields. */
    private record Candidate(BlockPos pos, BlockState desired, ItemStack stack,
                             int tier, double schemDist2, double dist2, double facing, int y) {}

    private static Hint plan(Minecraft mc) {
        Level level = mc.level;
        LocalPlayer player = mc.player;
        String dim = level.dimension().identifier().toString();
        double px = player.getX();
        double py = player.getEyeY();
        double pz = player.getZ();
        Vec3 look = player.getLookAngle();
        double lx = look.x;
        double ly = look.y;
        double lz = look.z;
        BlockPos pp = player.blockPosition();

        List<Candidate> candidates = new ArrayList<>();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean creative = player.isCreative();
        Map<Item, Held> carried = buildCarried(player);

        // Visible builds nearest the player first.
        List<LoadedSchematic> builds = new ArrayList<>();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (loaded.isVisible() && appliesTo(loaded, dim)) {
                builds.add(loaded);
            }
        }
        // Nearest first because the candidate cap ends the whole scan; nearer builds fill the list
        // before farther ones.
        builds.sort(Comparator.comparingDouble(
            ls -> schemDist2(DiffScanner.worldBounds(ls), px, py, pz)));

        // Whether no two builds' boxes overlap; only then is the up-front carried-item check below used.
        boolean disjoint = true;
        // Pairwise AABB overlap test on inclusive block bounds; the outer loop stops at the first
        // overlap found.
        for (int i = 0; i < builds.size() && disjoint; i++) {
            DiffScanner.WorldBounds a = DiffScanner.worldBounds(builds.get(i));
            for (int j = i + 1; j < builds.size(); j++) {
                DiffScanner.WorldBounds b = DiffScanner.worldBounds(builds.get(j));
                if (a.minX() <= b.maxX() && a.maxX() >= b.minX()
                    && a.minY() <= b.maxY() && a.maxY() >= b.minY()
                    && a.minZ() <= b.maxZ() && a.maxZ() >= b.minZ()) {
                    disjoint = false;
                    break;
                }
            }
        }

        // The label lets the candidate cap leave every nested loop at once.
        bounds:
        for (LoadedSchematic loaded : builds) {
            SchematicDiff diff = DiffCache.get(loaded);
            Placement placement = loaded.placement();
            DiffScanner.WorldBounds wb = DiffScanner.worldBounds(loaded);
            double schemDist2 = schemDist2(wb, px, py, pz);

            int w = loaded.schematic().width();
            int h = loaded.schematic().height();
            int l = loaded.schematic().length();
            SchematicBlocks blocks = loaded.schematic().blocks();
            BuildprintConfig cfg = ConfigManager.get();

            // Player inside the footprint+margin scans the small radius, outside the wide one.
            int r = (int) ((insideBounds(wb, pp) ? cfg.nextBlockInsideRadius : cfg.nextBlockOutsideRadius)
                * PerformanceGuardian.detailScale());

            // Clip the box around the player to the build's bounds and walk only those columns/layers.
            int minX = Math.max(wb.minX(), pp.getX() - r);
            // If the player is farther than r from the build on any axis, min exceeds max and the
            // loops below do nothing.
            int maxX = Math.min(wb.maxX(), pp.getX() + r);
            int minY = Math.max(wb.minY(), pp.getY() - r);
            int maxY = Math.min(wb.maxY(), pp.getY() + r);
            int minZ = Math.max(wb.minZ(), pp.getZ() - r);
            int maxZ = Math.min(wb.maxZ(), pp.getZ() + r);

            for (int wx = minX; wx <= maxX; wx++) {
                for (int wz = minZ; wz <= maxZ; wz++) {
                    // The world box is mapped back into schematic space; cells that fall outside
                    // the footprint are skipped.
                    FootprintTransform.XZ local = FootprintTransform.inverse(
                        placement.rotation, placement.flipped, w, l,
                        wx - placement.originX, wz - placement.originZ);
                    int x = local.x();
                    int z = local.z();
                    if (x < 0 || x >= w || z < 0 || z >= l) {
                        continue;
                    }
                    for (int wy = minY; wy <= maxY; wy++) {
                        // Vertical offset only; rotation and flip act on X/Z.
                        int y = wy - placement.originY;
                        if (y < 0 || y >= h) {
                            continue;
                        }
                        if (diff.status(x, y, z) != CellStatus.MISSING) {
                            continue;
                        }
                        // Checked before the item filters, so the scan ends only once the list is
                        // full and another missing cell turns up.
                        if (candidates.size() >= MAX_CANDIDATES) {
                            break bounds;
                        }
                        // Skip up front any block we can't place from what we carry, tested on the
                        // schematic's real state.
                        if (disjoint && !creative) {
                            // Early filter on this build's own block. The authoritative item check
                            // below uses the state buildableAt returns.
                            BlockStateRef ref = blocks.get(x, y, z);
                            BlockState want = BlockStateResolver.resolve(ref);
                            if (carriedOne(carried, BoneMealSupport.placementItems(want)) == null) {
                                continue;
                            }
                        }
                        cursor.set(wx, wy, wz);
                        PlaceTargeter.Target t = PlaceTargeter.buildableAt(mc, cursor);
                        if (t == null) {
                            continue;
                        }

                        List<Item> options = BoneMealSupport.placementItems(t.desired());
                        if (options.isEmpty()) {
                            continue;
                        }
                        Held held = carriedOne(carried, options);
                        if (held == null) {
                            if (!creative) {
                                continue;
                            }
                            // Creative with nothing matching: conjure the first option and rank it
                            // with the main-inventory tier, 2.
                            held = new Held(2, new ItemStack(options.getFirst()));
                        }

                        // A solid cell needs a solid neighbour to be placed against.
                        if (PlaceTargeter.isAirBlock(t.desired()) || PlaceTargeter.hasSolidNeighbour(level, cursor)) {
                            double dx = wx + 0.5 - px;
                            double dy = wy + 0.5 - py;
                            double dz = wz + 0.5 - pz;
                            double d2 = dx * dx + dy * dy + dz * dz;
                            // Cosine between the look vector and the direction to the cell centre:
                            // 1 is straight ahead, 0 is square to the side, -1 is behind. When the
                            // eye is inside the cell, use 1 to avoid dividing by zero.
                            double facing = d2 <= 1e-06 ? 1.0
                                : (dx * lx + dy * ly + dz * lz) / Math.sqrt(d2);
                            // The cursor is reused, so an immutable copy is needed.
                            candidates.add(new Candidate(cursor.immutable(), t.desired(), held.stack(),
                                held.tier(), schemDist2, d2, facing, wy));
                        }
                    }
                }
            }
        }

        // Best tier first, then nearest build, then distance ring, then most in front of the player,
        // then exact distance, then lowest layer.
        candidates.sort((a, b) -> {
            if (a.tier() != b.tier()) {
                return Integer.compare(a.tier(), b.tier());
            }
            // Exact equality holds for every cell of the same build, so within a build this step
            // always falls through.
            if (a.schemDist2() != b.schemDist2()) {
                return Double.compare(a.schemDist2(), b.schemDist2());
            }
            int ra = ring(a.dist2());
            int rb = ring(b.dist2());
            if (ra != rb) {
                return Integer.compare(ra, rb);
            }
            if (a.facing() != b.facing()) {
                // Reversed so the larger facing, more in front, comes first.
                return Double.compare(b.facing(), a.facing());
            }
            if (a.dist2() != b.dist2()) {
                return Double.compare(a.dist2(), b.dist2());
            }
            return Integer.compare(a.y(), b.y());
        });

        int solves = 0;
        for (Candidate c : candidates) {
            // Counts solver attempts, failed ones included.
            if (solves++ >= MAX_SOLVES) {
                break;
            }
            if (PlacementSolver.solve(mc, c.pos(), c.desired(), c.stack()) != null) {
                return new Hint(c.pos(), c.desired().getBlock().getName(), new ItemStack(c.desired().getBlock()));
            }
        }
        return null;
    }

    /** Half-block distance ring of a squared distance. */
    private static int ring(double dist2) {
        // Example: a distance of 3.2 gives ring 6, and 3.3 gives ring 7, so facing only decides
        // within a half-block band.
        return (int) Math.round(Math.sqrt(dist2) * 2.0);
    }

    /** Squared distance from the point to the schematic's world bounding box (0 if within). */
    private static double schemDist2(DiffScanner.WorldBounds wb, double px, double py, double pz) {
        // The max bounds are inclusive block coordinates, so +1 covers the whole last block. With
        // minX 0 and maxX 4, px 5.5 gives a gap of 0.5.
        double dx = axisGap(px, wb.minX(), wb.maxX() + 1.0);
        double dy = axisGap(py, wb.minY(), wb.maxY() + 1.0);
        double dz = axisGap(pz, wb.minZ(), wb.maxZ() + 1.0);
        return dx * dx + dy * dy + dz * dz;
    }

    private static double axisGap(double p, double min, double max) {
        if (p < min) {
            return min - p;
        }
        if (p > max) {
            return p - max;
        }
        return 0.0;
    }

    /** A carried stack and the tier it was found in. */
    private record Held(int tier, ItemStack stack) {}

    /** The best-tier carried stack matching any of the candidate items; the earliest candidate ties. */
    private static Held carriedOne(Map<Item, Held> carried, List<Item> items) {
        Held best = null;
        for (Item item : items) {
            Held h = carried.get(item);
            if (h != null && (best == null || h.tier() < best.tier())) {
                best = h;
            }
        }
        return best;
    }

    /** Map of carried {@link Item} → {@link Held}, keeping the lowest tier seen per item. */
    private static Map<Item, Held> buildCarried(LocalPlayer player) {
        Inventory inv = player.getInventory();
        Map<Item, Held> map = new HashMap<>();
        // Later puts overwrite earlier ones, so the order is main slots (tier 2), then hotbar
        // (tier 1), then the selected slot (tier 0). Within one tier, the last slot holding an
        // item wins.
        for (int slot = 9; slot < inv.getContainerSize(); slot++) {
            ItemStack s = inv.getItem(slot);
            if (!s.isEmpty()) {
                map.put(s.getItem(), new Held(2, s));
            }
        }
        for (int slot = 0; slot < 9; slot++) {
            ItemStack s = inv.getItem(slot);
            if (!s.isEmpty()) {
                map.put(s.getItem(), new Held(1, s));
            }
        }
        ItemStack sel = inv.getSelectedItem();
        if (!sel.isEmpty()) {
            map.put(sel.getItem(), new Held(0, sel));
        }
        return map;
    }

    private static boolean appliesTo(LoadedSchematic loaded, String dim) {
        String d = loaded.dimension();
        // A build with no dimension applies in every dimension.
        return d == null || d.equals(dim);
    }

    private static boolean insideBounds(DiffScanner.WorldBounds wb, BlockPos p) {
        return p.getX() >= wb.minX() - INSIDE_MARGIN && p.getX() <= wb.maxX() + INSIDE_MARGIN
            && p.getY() >= wb.minY() - INSIDE_MARGIN && p.getY() <= wb.maxY() + INSIDE_MARGIN
            && p.getZ() >= wb.minZ() - INSIDE_MARGIN && p.getZ() <= wb.maxZ() + INSIDE_MARGIN;
    }

}
