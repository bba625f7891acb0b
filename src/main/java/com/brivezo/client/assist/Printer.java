package com.brivezo.client.assist;

import com.brivezo.client.edit.EditorMode;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBannerBlock;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DecoratedPotBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Printer mode: each tick, places missing schematic blocks (and, when {@code printerCorrectState} is enabled, fixes
 * wrong states) within {@code printerRange} of the player, up to {@code printerBlocksPerTick} per tick.
 *
 * <p>Targets come from the schematic diff and are ordered by build tier ({@link BuildOrder}), then lowest first,
 * then nearest to the eye. Each placement goes through {@link BuildAssist}.
 */
public final class Printer {
    private Printer() {
    }

    private static final int SCAN_CAP = 256;  // maximum number of target cells collected per scan
    // Hard ceiling on the search radius.
    private static final int RANGE_MAX = 4;

    /** Cells already attempted since the failsafe signature last changed; they are not retried until it changes. */
    private static final Set<Long> attempted = new HashSet<>();

    /** Signature of the conditions the {@link #attempted} set belongs to. */
    private static long lastSig = Long.MIN_VALUE;

    /**
     * After a successful placement a cell is left alone for this many ticks, so it isn't targeted again before
     * the diff catches up. Stored as the player tick until which the cell settles.
     */
    private static final int SETTLE_TICKS = 6;
    private static final Map<Long, Integer> settleUntil = new HashMap<>();

    public static boolean enabled() {
        return ConfigManager.get().printerMode;
    }

    public static void toggle() {
        boolean now = !enabled();
        ConfigManager.get().printerMode = now;
        ConfigManager.save();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null)
            mc.player.sendOverlayMessage(Component.translatable(now ? "buildprint.printer.on" : "buildprint.printer.off"));
    }

    /**
     * Advance the printer one tick. Does nothing while disabled, in editor mode, without a grabbed mouse, or when the
     * player is dead.
     */
    public static void tick(Minecraft mc) {
        if (!enabled() || mc.player == null || mc.level == null || mc.gameMode == null) return;
        if (EditorMode.isActive()) return;
        if (!mc.mouseHandler.isMouseGrabbed() || !mc.player.isAlive()) return;

        BuildprintConfig cfg = ConfigManager.get();
        // At least one placement per tick, even if the config holds 0 or less.
        int budget = Math.max(1, cfg.printerBlocksPerTick);
        double reach = mc.player.blockInteractionRange();
        // E.g. printerRange 10 is clamped to 4, and 0 or less becomes 1.
        int range = Math.min(Math.max(1, cfg.printerRange), RANGE_MAX);
        // E.g. range 4 with reach 4.5 gives 4, and reach 3 gives 3.
        double maxDist = Math.min(range, reach);                     // never beyond the real interaction range
        int now = mc.player.tickCount;

        // A change in position, held item, dimension, look sector or schematic state forgives earlier failures.
        long sig = failsafeSignature(mc);
        if (sig != lastSig) {
            attempted.clear();
            lastSig = sig;
        }
        // Comparing differences instead of raw values keeps expiry in the right order if tickCount
        // wraps. A wait more than SETTLE_TICKS ahead belongs to an earlier player's tick count
        // (a respawn or a dimension change) and is dropped too.
        settleUntil.values().removeIf(until -> now - until >= 0 || until - now > SETTLE_TICKS);

        List<BlockPos> targets = findTargets(mc, range, maxDist);
        int placed = 0, attempts = 0;
        for (BlockPos pos : targets) {
            // The attempt cap is four times the budget, e.g. 2 blocks per tick allow at most 8
            // attempts, so failing cells can't use up the whole tick.
            if (placed >= budget || attempts >= budget * 4) break;
            long key = pos.asLong();
            if (attempted.contains(key)) continue;
            Integer until = settleUntil.get(key);
            if (until != null && now - until < 0) continue;

            PlaceTargeter.Target aimed = PlaceTargeter.buildableAt(mc, pos);
            if (aimed == null) continue;

            // Every attempt counts, capping work spent on cells that can't be built.
            attempts++;
            // The cell is marked before apply, so a failed cell isn't retried every tick until the
            // signature changes.
            attempted.add(key);
            BuildAssist.Outcome o = BuildAssist.apply(mc, aimed, ConfigManager.get().printerFaceDirectional);
            if (o == BuildAssist.Outcome.PLACED || o == BuildAssist.Outcome.ADJUSTED) {
                placed++;
                settleUntil.put(key, now + SETTLE_TICKS);
            }
        }
    }

    /**
     * Hash of the player's block position, held item, dimension, quantized look direction and the visible
     * schematics' ids and diff generations.
     */
    private static long failsafeSignature(Minecraft mc) {
        LocalPlayer p = mc.player;
        String dim = mc.level.dimension().identifier().toString();
        long s = p.blockPosition().asLong();
        s = s * 0x100000001b3L ^ System.identityHashCode(p.getInventory().getSelectedItem().getItem());
        s = s * 0x100000001b3L ^ dim.hashCode();
        // Quantized look direction: 45-degree yaw sectors and up/level/down pitch.
        int yawSector = Math.floorMod(Math.round(p.getYRot() / 45.0f), 8);
        // A pitch below -45 means looking up.
        int pitchSector = p.getXRot() < -45.0f ? -1 : (p.getXRot() > 45.0f ? 1 : 0);
        // Multiplying by 31 keeps all 8 × 3 sector pairs distinct.
        s = s * 0x100000001b3L ^ (yawSector * 31 + pitchSector);

        for (LoadedSchematic l : SchematicManager.all()) {
            if (!l.isVisible()) continue;
            String d = l.dimension();
            // A schematic without a dimension counts in every dimension.
            if (d != null && !d.equals(dim)) continue;
            // A new diff generation in any visible schematic changes the signature and clears
            // attempted.
            s = s * 0x100000001b3L ^ (l.id() * 2654435761L + DiffCache.get(l).generation());
        }
        return s;
    }

    /**
     * Every placeable cell in range, best first: lowest build tier, then lowest y, then nearest to the eye.
     * Collection stops at {@link #SCAN_CAP} cells.
     */
    private static List<BlockPos> findTargets(Minecraft mc, int range, double maxDist) {
        Level level = mc.level;
        LocalPlayer player = mc.player;
        String dim = level.dimension().identifier().toString();
        BlockPos pp = player.blockPosition();
        AABB body = player.getBoundingBox();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Vec3 eye = player.getEyePosition();
        double reach2 = maxDist * maxDist;
        double px = player.getX(), py = player.getEyeY(), pz = player.getZ();
        // encoded {x, y, z, tier}
        final List<int[]> found = new ArrayList<>();

        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            String d = loaded.dimension();
            if (d != null && !d.equals(dim)) continue;   // same dimension only

            SchematicDiff diff = DiffCache.get(loaded);
            Placement p = loaded.placement();
            DiffScanner.WorldBounds wb = DiffScanner.worldBounds(loaded);
            int w = loaded.schematic().width(), h = loaded.schematic().height(), l = loaded.schematic().length();

            // The scan box is the schematic bounds clipped to range blocks around the player's
            // block position. The eye-distance check below trims it further.
            int minX = Math.max(wb.minX(), pp.getX() - range), maxX = Math.min(wb.maxX(), pp.getX() + range);
            int minY = Math.max(wb.minY(), pp.getY() - range), maxY = Math.min(wb.maxY(), pp.getY() + range);
            int minZ = Math.max(wb.minZ(), pp.getZ() - range), maxZ = Math.min(wb.maxZ(), pp.getZ() + range);

            for (int wx = minX; wx <= maxX; wx++)
                for (int wz = minZ; wz <= maxZ; wz++) {
                    // world -> schematic footprint cell; outside the footprint -> skip.
                    FootprintTransform.XZ local = FootprintTransform.inverse(p.rotation, p.flipped, w, l, wx - p.originX, wz - p.originZ);
                    int x = local.x(), z = local.z();
                    if (x < 0 || x >= w || z < 0 || z >= l) continue;
                    for (int wy = minY; wy <= maxY; wy++) {
                        int y = wy - p.originY;
                        if (y < 0 || y >= h) continue;

                        CellStatus st = diff.status(x, y, z);
                        // wrong states only when opted in
                        if (st == CellStatus.WRONG_STATE && !ConfigManager.get().printerCorrectState) continue;
                        if (st != CellStatus.MISSING && st != CellStatus.WRONG_STATE) continue;

                        if (occupiesPlayer(body, wx, wy, wz)) continue;
                        if (eye.distanceToSqr(wx + 0.5, wy + 0.5, wz + 0.5) > reach2) continue;

                        cursor.set(wx, wy, wz);
                        BlockState desired = PlaceTargeter.desiredAt(mc, cursor);
                        if (desired != null && carriesUnreproducibleData(desired.getBlock())) continue;
                        // Cells without a desired state get tier 1.
                        int tier = (desired == null) ? 1 : BuildOrder.tier(desired, level, cursor);

                        found.add(new int[]{wx, wy, wz, tier});
                        // The scan stops once SCAN_CAP cells are collected, so the ordering ranks
                        // only those cells, not every cell in range.
                        if (found.size() >= SCAN_CAP) {
                            sortAndTrim(found, px, py, pz);
                            return toPositions(found);
                        }
                    }
                }
        }
        sortAndTrim(found, px, py, pz);
        return toPositions(found);
    }

    /** Blocks whose look depends on data the printer can't reproduce by placing (banners, skulls, decorated pots). */
    private static boolean carriesUnreproducibleData(Block block) {
        return block instanceof AbstractBannerBlock
                || block instanceof AbstractSkullBlock
                || block instanceof DecoratedPotBlock;
    }

    private static void sortAndTrim(List<int[]> found, double px, double py, double pz) {
        found.sort((a, b) -> {
            if (a[3] != b[3]) return Integer.compare(a[3], b[3]);      // lower tier first
            if (a[1] != b[1]) return Integer.compare(a[1], b[1]);      // lowest first: ground up
            return Double.compare(dist2(a, px, py, pz), dist2(b, px, py, pz));   // nearest among cells at the same height
        });
    }

    private static List<BlockPos> toPositions(List<int[]> found) {
        List<BlockPos> out = new ArrayList<>(found.size());
        for (int[] c : found) out.add(new BlockPos(c[0], c[1], c[2]));
        return out;
    }

    private static double dist2(int[] c, double px, double py, double pz) {
        double dx = c[0] + 0.5 - px, dy = c[1] + 0.5 - py, dz = c[2] + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /** Whether the block cell at x, y, z intersects the player's bounding box. */
    private static boolean occupiesPlayer(AABB body, int x, int y, int z) {
        return body.intersects(new AABB(x, y, z, x + 1, y + 1, z + 1));
    }

    private static boolean occupiesPlayer(AABB body, BlockPos pos) {
        return occupiesPlayer(body, pos.getX(), pos.getY(), pos.getZ());
    }

}
