package com.brivezo.client.assist;

import com.brivezo.DebugFlags;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.SeaPickleBlock;
import net.minecraft.world.level.block.SegmentableBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves the blueprint cell (and the block state it wants) for the block being
 * aimed at, plus shared placement-support checks used by the placement assistant.
 * Pure logic over the loaded schematics, the diff cache, and the config — no
 * rendering or world mutation.
 */
final class PlaceTargeter {
    /** "You're aiming at blueprint block (lx,ly,lz) of the loaded schematic; it wants {@code desired}." */
    record Target(LoadedSchematic loaded, BlockPos pos, BlockState desired,
                  int lx, int ly, int lz) {
        /** The block-entity record if one sits at this target cell, else null. */
        BlockEntityData blockEntity() {
            // Linear scan over every block entity in the schematic. The first one whose local
            // coordinates match wins, and the result is null when none matches.
            for (BlockEntityData be : loaded.schematic().blockEntities())
                if (be.x() == lx && be.y() == ly && be.z() == lz) return be;
            return null;
        }
    }

    /**
     * The best assist target. Prefer aiming AT a blueprint block when the right block is already
     * there (a state-fix), else the ghost block along the view ray, else the face-adjacent cell,
     * else the aimed block itself.
     */
    static Target find(Minecraft mc) {
        LocalPlayer player = mc.player;
        Level level = mc.level;
        if (player == null || level == null) return null;
        // A miss can still arrive as a BlockHitResult, so the type check is what keeps misses out
        // of hit.
        BlockHitResult hit = mc.hitResult instanceof BlockHitResult bhr
                && bhr.getType() == HitResult.Type.BLOCK ? bhr : null;
        Target onBlock = hit == null ? null : buildableAt(mc, hit.getBlockPos());
        // A state-fix beats everything else. If the aimed block is already the blueprint's block,
        // adjusting it takes priority over any ghost cell along the ray.
        if (onBlock != null && isStateFix(level, onBlock)) return onBlock;  // fix the state in place
        Target ghost = ghostTarget(mc);
        if (ghost != null) return ghost;
        // With no block hit there is no face to step off, so the remaining fallbacks are
        // impossible.
        if (hit == null) return null;
        // Otherwise fall back to the face-adjacent (empty) cell.
        Target onFace = buildableAt(mc, hit.getBlockPos().relative(hit.getDirection()));
        if (onFace != null) return onFace;
        // Here onBlock can still be non-null: a buildable or adjustable cell whose world block
        // differs from the wanted one.
        return onBlock;
    }

    /**
     * The ghost (blueprint) block the player is aiming at, found by stepping a small fixed distance
     * along the view ray up to the interaction range, stopping at the world block hit. Cells that
     * intersect the player's own bounding box are skipped.
     */
    private static Target ghostTarget(Minecraft mc) {
        LocalPlayer player = mc.player;
        double reach = player.blockInteractionRange();
        // A non-positive range falls back to 4.5 blocks.
        if (reach <= 0) reach = 4.5;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1f);
        double max = reach;
        // Any non-miss hit, including an entity, shortens the ray, so ghost cells behind it are
        // never chosen.
        if (mc.hitResult != null && mc.hitResult.getType() != HitResult.Type.MISS)
            max = Math.min(max, mc.hitResult.getLocation().distanceTo(eye));
        // Fixed-step sampling, not an exact voxel walk. At 4.5 reach that is about 46 samples.
        final double step = 0.1;
        BlockPos last = null;
        for (double d = 0; d <= max; d += step) {
            BlockPos cell = BlockPos.containing(eye.add(look.scale(d)));
            // Only consecutive repeats are skipped, so each cell the ray enters is checked once
            // per entry.
            if (cell.equals(last)) continue;
            last = cell;
            if (player.getBoundingBox().intersects(new AABB(cell))) continue;  // not the player's own body
            Target t = buildableAt(mc, cell);
            if (t != null) return t;
        }
        return null;
    }

    /** True when {@code t}'s cell already holds the right block but the wrong state — fix it in place. */
    private static boolean isStateFix(Level level, Target t) {
        // Compares blocks only. It is also true when the state already matches, which still counts
        // as aiming at the cell in place.
        return level.getBlockState(t.pos()).getBlock() == t.desired().getBlock();
    }

    /** Why the current use click should be held back, or null to let it through. */
    static Suppress shouldSuppress(Minecraft mc) {
        if (mc.player == null || mc.level == null) return null;
        if (!(mc.hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos hitPos = hit.getBlockPos();
        BlockState here = wantAt(mc, hitPos);
        // Protection applies only when the world already holds the blueprint's block at the aimed
        // cell.
        if (here != null && mc.level.getBlockState(hitPos).getBlock() == here.getBlock()
                && isProtected(here.getBlock())) return Suppress.PROTECTED;
        // A held block item that would be placed into a cell the blueprint wants empty.
        if (ConfigManager.get().assistNoExtraBlocks
                && mc.player.getMainHandItem().getItem() instanceof BlockItem bi
                && !isAirBlock(bi.getBlock().defaultBlockState())
                && (mc.player.isShiftKeyDown()
                    || !Interactions.consumesUse(mc.level, hitPos, mc.level.getBlockState(hitPos)))) {
            // The held block would land in the face-adjacent cell, so that cell is checked against
            // the blueprint.
            BlockPos place = hitPos.relative(hit.getDirection());
            if (coversAir(mc, place)) return Suppress.WANTS_AIR;
        }
        return null;
    }

    /** Why an assisted click is held back. */
    enum Suppress { PROTECTED, WANTS_AIR }

    /** Blocks whose everyday right-click interactions must not be hijacked by the assistant. */
    private static boolean isProtected(Block b) {
        return b instanceof SignBlock || b instanceof RepeaterBlock || b instanceof ComparatorBlock
            || b instanceof LeverBlock || b instanceof DoorBlock || b instanceof TrapDoorBlock
            || b instanceof FenceGateBlock || b instanceof ButtonBlock
            || b instanceof CandleBlock || b instanceof SeaPickleBlock
            || b instanceof SnowLayerBlock || b instanceof SegmentableBlock;
    }

    /** What the blueprint wants at a world cell, or null if nothing is loaded there or it wants empty space. */
    private static BlockState wantAt(Minecraft mc, BlockPos pos) {
        Located loc = locate(mc, pos);
        // Same result as desiredAt: air entries and uncovered cells both give null.
        return loc != null && !loc.ref().isAir() ? desiredState(loc) : null;
    }

    /** True when the blueprint wants empty space at the cell (air is a real entry, not the "not loaded" null). */
    private static boolean coversAir(Minecraft mc, BlockPos pos) {
        Located loc = locate(mc, pos);
        return loc != null && loc.ref().isAir();
    }

    /** The world block state the blueprint wants at a located cell (placement rotation/mirror applied to its ref). */
    private static BlockState desiredState(Located loc) {
        Placement p = loc.loaded().placement();
        return PlacementTransform.expectedBlockState(loc.ref(),
                PlacementTransform.vanillaRotation(p.rotation),
                PlacementTransform.vanillaMirror(p.flipped));
    }

    /** The blueprint's block state at this world cell, or null if not loaded there / it's empty space. */
    static BlockState desiredAt(Minecraft mc, BlockPos pos) {
        Located loc = locate(mc, pos);
        return loc == null || loc.ref().isAir() ? null : desiredState(loc);
    }

    /** A world cell located against a loaded schematic's blueprint grid. */
    private record Located(LoadedSchematic loaded, int x, int y, int z, BlockStateRef ref) {}

    /** The visible, in-dimension, slice-passing schematic covering {@code pos} and the blueprint cell there, else null. */
    private static Located locate(Minecraft mc, BlockPos pos) {
        // A schematic with a null dimension matches every dimension. Otherwise the full dimension
        // id string must be equal.
        String dim = mc.level.dimension().identifier().toString();
        Located airCover = null;   // empty-space entry to fall back to when no schematic has a solid block here
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            String d = loaded.dimension();
            if (d != null && !d.equals(dim)) continue;
            Placement p = loaded.placement();
            if (loaded.sliceEnabled()) {
                // The slice coordinate is the world offset from the origin, taken before rotation
                // or mirroring is undone.
                int coord = switch (loaded.sliceAxis()) {
                    case Y -> pos.getY() - p.originY;
                    case X -> pos.getX() - p.originX;
                    case Z -> pos.getZ() - p.originZ;
                };
                int lo = loaded.sliceLevel();
                // The slice is half-open: level 3 with thickness 2 keeps offsets 3 and 4. A
                // thickness of 0 or less keeps nothing.
                if (coord < lo || coord >= lo + loaded.sliceThickness()) continue;
            }
            Schematic s = loaded.schematic();
            int y = pos.getY() - p.originY;
            if (y < 0 || y >= s.height()) continue;
            // Maps the world XZ offset back into unrotated, unmirrored schematic coordinates.
            // Bounds are checked afterwards, because the result can fall outside the grid.
            FootprintTransform.XZ local = FootprintTransform.inverse(p.rotation, p.flipped,
                    s.width(), s.length(), pos.getX() - p.originX, pos.getZ() - p.originZ);
            int x = local.x(), z = local.z();
            if (x < 0 || x >= s.width() || z < 0 || z >= s.length()) continue;
            // Iteration order of SchematicManager.all() decides which schematic wins. The first
            // solid entry wins, and only the first air entry is kept.
            Located here = new Located(loaded, x, y, z, s.blocks().get(x, y, z));
            // Solid entry: this is THE block there.
            if (!here.ref().isAir()) return here;
            // Empty-space entry: keep it, but keep scanning for a solid one in another schematic.
            if (airCover == null) airCover = here;
        }
        return airCover;   // a saved empty cell outranks "not in any schematic"
    }

    /**
     * Whether the block at {@code pos} can be removed — only when at least one overlapping schematic
     * marks it EXTRA / WRONG_BLOCK and none wants a real block there (CORRECT / WRONG_STATE).
     */
    static boolean isRemovable(Minecraft mc, BlockPos pos) {
        if (mc.level == null) return false;
        String dim = mc.level.dimension().identifier().toString();
        boolean anyRemove = false, anyKeep = false;
        for (LoadedSchematic loaded : SchematicManager.all()) {
            if (!loaded.isVisible()) continue;
            String d = loaded.dimension();
            if (d != null && !d.equals(dim)) continue;
            Placement p = loaded.placement();
            Schematic s = loaded.schematic();
            int y = pos.getY() - p.originY;
            if (y < 0 || y >= s.height()) continue;
            FootprintTransform.XZ local = FootprintTransform.inverse(p.rotation, p.flipped,
                    s.width(), s.length(), pos.getX() - p.originX, pos.getZ() - p.originZ);
            int x = local.x(), z = local.z();
            if (x < 0 || x >= s.width() || z < 0 || z >= s.length()) continue;
            // Statuses other than these four count neither toward removal nor keeping.
            CellStatus st = DiffCache.get(loaded).status(x, y, z);
            if (st == CellStatus.EXTRA || st == CellStatus.WRONG_BLOCK) anyRemove = true;
            // Other statuses are not a keep: "belongs to a schematic" only if it wants a real block there.
            else if (st == CellStatus.CORRECT || st == CellStatus.WRONG_STATE) anyKeep = true;
        }
        // For example, one schematic reporting EXTRA and another reporting CORRECT at the same
        // cell gives false.
        return anyRemove && !anyKeep;
    }

    /**
     * Resolve the placement that actually has a click to support it: the aimed block itself when
     * it can be built or is an air block, else — only with the prerequisite setting on — a
     * buildable blueprint cell within the search chain. Returns null when nothing in the
     * prerequisite chain is placeable yet either.
     */
    static Target resolveBuildable(Minecraft mc, Target aimed) {
        Level level = mc.level;
        if (level == null) return null;
        BuildprintConfig cfg = ConfigManager.get();
        boolean angel = cfg.assistAngelPlacement;
        if (canBuild(level, aimed.desired(), aimed.pos(), angel)) return aimed;
        // An air block is returned even though canBuild failed, since there is nothing to support.
        if (isAirBlock(aimed.desired())) return aimed;   // air needs no support
        if (!cfg.assistBuildPrerequisites) return null;
        // BFS outward from the aimed position through the blueprint, up to MAX_CHAIN cells: a
        // non-buildable cell is a passthrough we search *through*, but only buildable cells
        // are returned. The cap keeps a large blueprint from being walked.
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Every neighbour is marked seen before it is resolved, so non-blueprint cells are also
        // never re-checked.
        Set<BlockPos> seen = new HashSet<>();
        queue.add(aimed.pos());
        seen.add(aimed.pos());
        int explored = 0;
        // explored counts cells expanded, not cells checked. At most 96 cells expand, so up to 576
        // neighbour lookups. The search runs nearest-first, with ties broken by Direction order.
        while (!queue.isEmpty() && explored++ < MAX_CHAIN) {
            BlockPos cur = queue.poll();
            for (Direction d : Direction.values()) {
                BlockPos n = cur.relative(d);
                if (!seen.add(n)) continue;
                Target t = buildableAt(mc, n);
                // Uncovered cells, air entries and occupied cells that cannot be adjusted all end
                // the chain in that direction.
                if (t == null) continue;          // not a blueprint target cell
                if (canBuild(level, t.desired(), n, angel)) return t;
                queue.add(n);                     // unbuildable passthrough — keep searching through it
            }
        }
        return null;
    }

    /** Maximum cells the prerequisite search explores in one chain. */
    private static final int MAX_CHAIN = 96;

    /**
     * Can this block actually be placed right now? Requires it to survive at {@code pos}, not to
     * be a falling block over free space, a hanging/standing lantern's attach cell to be solid
     * (when the vanilla fast paths are on), and a solid neighbour unless {@code angel}.
     */
    static boolean canBuild(Level level, BlockState desired, BlockPos pos, boolean angel) {
        // Survival is checked first and applies even with angel placement on.
        if (!desired.canSurvive(level, pos)) return false;
        // A falling-physics block (sand/gravel/concrete powder/…) is not buildable while nothing
        // solid is beneath it.
        if (desired.getBlock() instanceof FallingBlock && FallingBlock.isFree(level.getBlockState(pos.below())))
            return false;
        // A lantern needs a non-replaceable block in the cell it hangs from / stands on.
        if (DebugFlags.useVanillaFastPaths() && desired.getBlock() instanceof LanternBlock
                && desired.hasProperty(LanternBlock.HANGING)) {
            // HANGING true means the lantern attaches to the block above; false means the block
            // below.
            BlockPos attach = desired.getValue(LanternBlock.HANGING) ? pos.above() : pos.below();
            BlockState as = level.getBlockState(attach);
            if (as.isAir() || as.canBeReplaced()) return false;
        }
        // Angel placement skips only the neighbour requirement, never the checks above.
        return angel || hasSolidNeighbour(level, pos);
    }

    /** True when this desired state is an "air block" per {@code assist-air-blocks} — nothing to build. */
    static boolean isAirBlock(BlockState state) {
        // The key string is in namespaced form, such as "minecraft:stone", so config entries must
        // use that form to match.
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return ConfigManager.get().assistAirBlocks.contains(id.toString());
    }

    /** True if any of the 6 neighbours is a non-replaceable (solid/surface) block to anchor against. */
    static boolean hasSolidNeighbour(Level level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockState s = level.getBlockState(pos.relative(d));
            // Air is rejected explicitly. Any other block that cannot be replaced counts as an
            // anchor.
            if (!s.isAir() && !s.canBeReplaced()) return true;
        }
        return false;
    }

    /** The non-empty blueprint cell at a world position, if its world cell can take or be adjusted to it. */
    static Target buildableAt(Minecraft mc, BlockPos pos) {
        Located loc = locate(mc, pos);
        if (loc == null || loc.ref().isAir()) return null;
        BlockState world = mc.level.getBlockState(pos);
        BlockState desired = desiredState(loc);
        // Buildable cell only: empty/replaceable, or an occupied cell the assistant can adjust
        // towards the desired state.
        if ((world.isAir() || world.canBeReplaced() || AssistAdjust.canAdjust(world, desired)))
            return new Target(loc.loaded(), pos.immutable(), desired, loc.x(), loc.y(), loc.z());
        return null;
    }
}
