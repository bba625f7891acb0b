package com.brivezo.client.render;

import com.brivezo.Buildprint;
import com.brivezo.client.PerformanceGuardian;
import com.brivezo.client.debug.Profiler;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.FootprintTransform;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityProcessor;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a schematic's <b>block-entities</b> (signs, banners, chests, heads, …) and <b>entities</b>
 * (item frames, armour stands, minecarts, …) as <b>translucent ghosts</b>, reconstructed from their NBT,
 * re-rotated/flipped to the placement, and submitted through the real per-type renderers:
 * block-entities via {@code BlockEntityRenderDispatcher.tryExtractRenderState/submit} and entities via
 * {@code EntityRenderDispatcher.extractEntity/submit}. Submissions go through a {@link GhostCollectors}
 * proxy so they render translucent. The reconstructed objects are built once and cached.
 *
 * <p>Distance- and frustum-culled per build and per item. Skipped: mobs, projectiles, dropped items,
 * experience orbs, primed TNT and falling blocks.
 */
public final class SchematicEntityRenderer {

    /** A reconstructed block-entity at a schematic-local position (pre-transform). */
    private record HostedBE(BlockEntity be, int x, int y, int z) {}

    /** Incremental reconstruction state for one schematic — NBT load is expensive (Sign/Chest/Entity NBT
     *  construction), so it's spread across frames under a time budget. Nothing is drawn for an item
     *  until it has been reconstructed. */
    private static final class Built {
        /**
         * Filled by buildSome in schematic order, holding only block-entities that loaded and have
         * a renderer.
         */
        final List<HostedBE> bes = new ArrayList<>();
        final List<HostedEntity> entities = new ArrayList<>();
        // Origin/rotation/flip captured at creation; a new Built is made once the placement changes and settles.
        final int ox, oy, oz; final Placement.Rotation orot; final boolean oflip;
        /**
         * Index of the next unread item in the schematic's block-entity and entity lists. It is
         * advanced before the item loads, so a skipped or failing item is never retried.
         */
        int beCursor, entCursor;
        Built(int ox, int oy, int oz, Placement.Rotation orot, boolean oflip) {
            this.ox = ox; this.oy = oy; this.oz = oz; this.orot = orot; this.oflip = oflip;
        }
        /**
         * Empty lists count as complete at once. Complete Builts are no longer passed to
         * buildSome.
         */
        boolean complete(Schematic s) { return beCursor >= s.blockEntities().size() && entCursor >= s.entities().size(); }
    }
    /** A reconstructed entity at a schematic-local position/rotation (pre-transform). */
    private record HostedEntity(Entity entity, double x, double y, double z, float yaw, float pitch) {}

    /** schematic id → per-frame-budgeted reconstruction progress, rebuilt if the schematic moves. */
    private static final Map<Integer, Built> BUILT = new ConcurrentHashMap<>();
    /** origin of each schematic LAST FRAME — the hysteresis: we only re-anchor a rebuild
     *  ({@link Built} origin) once it stops moving, so a drag never resets reconstruction. */
    private static final Map<Integer, int[]> LAST_ORIGIN = new ConcurrentHashMap<>();
    /**
     * Ids are handed out as -1,000,000, -1,000,001, and so on. The counter is shared by all
     * schematics and never reset here.
     */
    private static final AtomicInteger FAKE_ENTITY_ID = new AtomicInteger(-1_000_000);
    /** Max nanoseconds spent reconstructing NBT per frame across ALL schematics, so a big schematic
     *  spreads its block-entity/entity loading out instead of freezing a frame. Anything not yet loaded
     *  simply isn't drawn that frame. */
    private static final long RECONSTRUCT_BUDGET_NANOS = 2_000_000L;   // 2 ms/frame

    /** Drop reconstruction state and the ghost collector cache on resource reload. */
    public static void onResourceReload() { BUILT.clear(); GhostCollectors.clearCache(); }

    /**
     * Static-only class.
     */
    private SchematicEntityRenderer() {}

    /**
     * Shared limit of 8 render-failure warnings, covering block-entities and entities together.
     * Nothing here resets it.
     */
    private static int errLog = 8;

    public static void render(LevelRenderContext context) {
        // With no schematics, reconstruction state is dropped and nothing is drawn.
        if (SchematicManager.count() == 0) { if (!BUILT.isEmpty()) BUILT.clear(); return; }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        CameraRenderState camera = context.levelState().cameraRenderState;
        if (camera == null || camera.pos == null) return;
        Vec3 cam = camera.pos;
        // draw distance scaled by the performance guardian's detail level
        final double dist = ConfigManager.get().entityRenderDistance * PerformanceGuardian.detailScale();
        // Squared distances are compared, so no square root is needed. With a distance of 64 and a
        // detail scale of 0.5, dist is 32 and maxSq is 1024.
        final double maxSq = dist * dist;
        final float partialTick = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final Frustum frustum = camera.cullFrustum;   // skip objects behind/off-screen

        // (Re)reconstruct each schematic's block-entities/entities if its placement changed. Bounded per frame.
        long tRebuild = Profiler.start();
        // Counts schematics that got reconstruction work this frame, not items loaded.
        int reconstructed = 0;
        // One deadline, computed once, for every schematic this frame.
        long reconstructDeadline = System.nanoTime() + RECONSTRUCT_BUDGET_NANOS;
        // Ids seen this frame. Map entries for any other id are pruned below.
        Set<Integer> live = new HashSet<>();
        for (LoadedSchematic e : SchematicManager.all()) {
            live.add(e.id());
            Placement p = e.placement();
            // hysteresis: only re-anchor the rebuild once the placement is the same for two
            // consecutive frames — so dragging never resets reconstruction.
            int[] prev = LAST_ORIGIN.put(e.id(), new int[]{p.originX, p.originY, p.originZ, p.rotation.ordinal(), p.flipped ? 1 : 0});
            boolean settled = prev != null && prev[0] == p.originX && prev[1] == p.originY && prev[2] == p.originZ
                    && prev[3] == p.rotation.ordinal() && prev[4] == (p.flipped ? 1 : 0);
            Built b = BUILT.get(e.id());
            // True when the existing Built was anchored to a different placement than the current
            // one.
            boolean changed = b != null && (b.ox != p.originX || b.oy != p.originY || b.oz != p.originZ
                    || b.orot != p.rotation || b.oflip != p.flipped);
            // While a move is in progress, the old Built is kept and still drawn. It is replaced
            // only when the placement has held still for a frame.
            if (b == null || (changed && settled)) { b = new Built(p.originX, p.originY, p.originZ, p.rotation, p.flipped); BUILT.put(e.id(), b); }
            // Loading continues only into a Built that matches the current placement, so
            // reconstruction pauses during a drag instead of loading under a stale anchor.
            if (!b.complete(e.schematic()) && b.ox == p.originX && b.oy == p.originY && b.oz == p.originZ
                    && b.orot == p.rotation && b.oflip == p.flipped) {
                buildSome(e, b, mc, reconstructDeadline);
                reconstructed++;
            }
        }
        // Forget schematics that are no longer loaded.
        BUILT.keySet().removeIf(id -> !live.contains(id));
        LAST_ORIGIN.keySet().removeIf(id -> !live.contains(id));
        Profiler.stop("render.entities.reconstruct", tRebuild);
        Profiler.gauge("entities.reconstructedThisFrame", reconstructed);

        BlockEntityRenderDispatcher berd = mc.getBlockEntityRenderDispatcher();
        EntityRenderDispatcher erd = mc.getEntityRenderDispatcher();
        // configurable ghost opacity (0–100%) → 0–255 alpha
        final int ghostAlpha = Math.max(0, Math.min(255, (int) (ConfigManager.get().ghostOpacity / 100.0 * 255.0)));
        SubmitNodeCollector real = context.submitNodeCollector();
        SubmitNodeCollector ghost = GhostCollectors.wrap(real, ghostAlpha);   // translucent ghost
        PoseStack pose = context.poseStack();

        int builds = 0, buildsCulled = 0, beDrawn = 0, entDrawn = 0;
        long tBe = 0, tEnt = 0;
        for (LoadedSchematic e : SchematicManager.all()) {
            if (!e.isVisible()) continue;
            Built built = BUILT.get(e.id());
            // Nothing reconstructed yet for this schematic.
            if (built == null) continue;
            ShowFilter show = e.showFilter();
            if (show == ShowFilter.EXTRA) continue;        // EXTRA draws no block-entities/entities
            Placement p = e.placement();
            // if the whole schematic's world bounds are beyond draw distance or off-frustum,
            // skip every block-entity/entity in it (no per-item work).
            if (buildOutOfRange(DiffScanner.worldBounds(e), cam, maxSq, frustum)) { buildsCulled++; continue; }
            builds++;
            // May be null. In that case only the slice plane hides cells.
            SchematicDiff diff = DiffCache.get(e);          // per-cell hide
            // Untransformed schematic dimensions, which the footprint transforms take as input.
            int schemW = e.schematic().width(), schemL = e.schematic().length();

            for (HostedBE h : built.bes) {
                if (cellHidden(e, show, diff, h.x, h.y, h.z)) continue;
                // same forward footprint transform as blocks
                FootprintTransform.XZ fp = FootprintTransform.apply(p.rotation, p.flipped, schemW, schemL, h.x, h.z);
                double wx = p.originX + fp.x(), wy = p.originY + h.y, wz = p.originZ + fp.z();
                // Block-entities are distance-tested at their cell centre.
                if (cam.distanceToSqr(wx + 0.5, wy + 0.5, wz + 0.5) > maxSq) continue;
                if (frustum != null && !frustum.isVisible(new AABB(wx, wy, wz, wx + 1, wy + 1, wz + 1))) continue;   // behind camera / off-screen
                SubmitNodeCollector c = h.be instanceof BannerBlockEntity ? real : ghost;   // banners go to the real collector
                long t = Profiler.start();
                submitBlockEntity(berd, h.be, partialTick, pose, c, camera, wx - cam.x, wy - cam.y, wz - cam.z);
                // A zero start means no timestamp was taken, so no time is added.
                if (t != 0L) tBe += System.nanoTime() - t;
                beDrawn++;
            }
            for (HostedEntity h : built.entities) {
                if (sliceHides(e, (int) Math.floor(h.x), (int) Math.floor(h.y), (int) Math.floor(h.z))) continue;   // align with the slice
                double[] fp = footprint(p.rotation, p.flipped, schemW, schemL, h.x, h.z);   // forward footprint
                double wx = p.originX + fp[0], wy = p.originY + h.y, wz = p.originZ + fp[1];
                // Entities are distance-tested at their own position, with no cell-centre offset.
                if (cam.distanceToSqr(wx, wy, wz) > maxSq) continue;
                // A 3×3×3 box around the entity stands in for its unknown render size.
                if (frustum != null && !frustum.isVisible(new AABB(wx - 1.5, wy - 1.5, wz - 1.5, wx + 1.5, wy + 1.5, wz + 1.5))) continue;   // behind camera / off-screen
                float yaw = transformYaw(p.rotation, p.flipped, h.yaw());
                Entity ent = h.entity;
                // One Entity instance is reused every frame, so its rotation is reassigned each
                // time.
                ent.setYRot(yaw); ent.setXRot(h.pitch);
                ent.yRotO = yaw; ent.xRotO = h.pitch;             // no interpolation from a stale rotation
                if (ent instanceof LivingEntity le) { le.yBodyRot = yaw; le.yHeadRot = yaw; le.yHeadRotO = yaw; le.yBodyRotO = yaw; }   // body and head face the same way
                long t = Profiler.start();
                submitEntity(erd, ent, partialTick, pose, ghost, camera, cam, wx, wy, wz);
                if (t != 0L) tEnt += System.nanoTime() - t;
                entDrawn++;
            }
        }
        if (Profiler.ENABLED) {
            Profiler.record("render.entities.beSubmit", tBe);
            Profiler.record("render.entities.entitySubmit", tEnt);
            Profiler.gauge("entities.buildsDrawn", builds);
            Profiler.gauge("entities.buildsCulled", buildsCulled);
            Profiler.gauge("entities.blockEntitiesDrawn", beDrawn);
            Profiler.gauge("entities.entitiesDrawn", entDrawn);
        }
    }

    /** True if this whole schematic can be skipped — its world bounds are beyond draw distance or off-frustum. */
    private static boolean buildOutOfRange(DiffScanner.WorldBounds b, Vec3 cam, double maxSq, Frustum frustum) {
        // Bounds are inclusive cell coordinates, so adding 1 covers the last cell.
        AABB box = new AABB(b.minX(), b.minY(), b.minZ(), b.maxX() + 1, b.maxY() + 1, b.maxZ() + 1);
        // Per-axis gap from the camera to the nearest face, zero when the camera is within the
        // slab. With cam.x at 10 and a box spanning 20–30, dx is 10.
        double dx = cam.x < box.minX ? box.minX - cam.x : (cam.x > box.maxX ? cam.x - box.maxX : 0);
        double dy = cam.y < box.minY ? box.minY - cam.y : (cam.y > box.maxY ? cam.y - box.maxY : 0);
        double dz = cam.z < box.minZ ? box.minZ - cam.z : (cam.z > box.maxZ ? cam.z - box.maxZ : 0);
        if (dx * dx + dy * dy + dz * dz > maxSq) return true;
        // With no frustum, only the distance test applies.
        return frustum != null && !frustum.isVisible(box);
    }

    /** Per-cell hide: the TODO/MISTAKES filter plus the slice plane. */
    private static boolean cellHidden(LoadedSchematic e, ShowFilter show, SchematicDiff diff, int x, int y, int z) {
        // Without a diff, only the slice can hide a cell.
        if (diff != null) {
            CellStatus s = diff.status(x, y, z);
            if (show == ShowFilter.TODO && s == CellStatus.CORRECT) return true;
            // MISTAKES keeps only wrong-block and wrong-state cells.
            if (show == ShowFilter.MISTAKES && s != CellStatus.WRONG_BLOCK && s != CellStatus.WRONG_STATE) return true;
        }
        return sliceHides(e, x, y, z);
    }

    /** Slice plane: keep only the slab [sliceLevel, sliceLevel+thickness) on the slice axis. False when off.
     *  X and Z are tested on the footprint-transformed coordinate, Y on the schematic-local height. */
    private static boolean sliceHides(LoadedSchematic e, int sx, int sy, int sz) {
        if (!e.sliceEnabled()) return false;
        Placement p = e.placement();
        SchematicBlocks b = e.schematic().blocks();
        // The slice is defined in placed orientation, so X and Z go through the same footprint
        // transform as blocks.
        FootprintTransform.XZ f = FootprintTransform.apply(p.rotation, p.flipped, b.width, b.length, sx, sz);
        int coord = switch (e.sliceAxis()) { case Y -> sy; case X -> f.x(); case Z -> f.z(); };
        // With level 5 and thickness 3, only coordinates 5, 6 and 7 stay visible. A thickness of 0
        // or less hides every cell.
        int lo = e.sliceLevel(), hi = lo + e.sliceThickness();
        return coord < lo || coord >= hi;
    }

    /** Submit one reconstructed block-entity through its type's real renderer, translated to its
     *  camera-relative world cell. The block state was already re-oriented to the placement when the
     *  block-entity was loaded. */
    private static void submitBlockEntity(BlockEntityRenderDispatcher berd, BlockEntity be, float partialTick,
                                          PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera,
                                          double dx, double dy, double dz) {
        try {
            // A null state means this block-entity has nothing to draw.
            BlockEntityRenderState state = berd.tryExtractRenderState(be, partialTick, null, false);
            if (state == null) return;                                  // nothing to render for this type
            // The push/pop pair scopes the translation to this one submission.
            pose.pushPose();
            try {
                pose.translate(dx, dy, dz);
                berd.submit(state, pose, collector, camera);
            } finally {
                pose.popPose();
            }
        } catch (Throwable t) {
            // Only the first failures are logged, so a broken type can't flood the log every
            // frame.
            if (errLog-- > 0) Buildprint.LOGGER.warn("block-entity render failed ({})", be.getClass().getSimpleName(), t);
        }
    }

    /** Submit one entity at its footprint-transformed world position through its real renderer,
     *  routed via the collector. */
    private static void submitEntity(EntityRenderDispatcher erd, Entity entity, float partialTick, PoseStack pose,
                                     SubmitNodeCollector collector, CameraRenderState camera,
                                     Vec3 cam, double wx, double wy, double wz) {
        try {
            // position the entity in the world so its render state is extracted there
            entity.setPos(wx, wy, wz);
            // time extraction and submission separately, so the profiler shows which one costs more
            long te = Profiler.start();
            EntityRenderState state = erd.extractEntity(entity, partialTick);
            Profiler.stop("render.entities.extract", te);
            // Nothing to submit for this entity this frame.
            if (state == null) return;
            long ts = Profiler.start();
            erd.submit(state, camera, wx - cam.x, wy - cam.y, wz - cam.z, pose, collector);   // camera-relative offsets
            Profiler.stop("render.entities.submitCall", ts);
        } catch (Throwable t) {
            if (errLog-- > 0) Buildprint.LOGGER.warn("entity render failed ({})", entity.getClass().getSimpleName(), t);
        }
    }

    /** Forward footprint transform for a continuous entity position: an optional flip along Z, then the
     *  placement rotation. Returns [wX, wZ] (wY is unchanged). */
    private static double[] footprint(Placement.Rotation rot, boolean flipped, int w, int l, double x, double z) {
        // The flip mirrors Z across the schematic length. With l = 6, z = 1.5 becomes 4.5. With w
        // = 10, l = 6, x = 2, z = 1, no flip and CW_90, the result is (5, 2).
        double mx = x, mz = flipped ? l - z : z;
        return switch (rot) {
            case CW_90 -> new double[]{ l - mz, mx };
            case CW_180 -> new double[]{ w - mx, l - mz };
            case CW_270 -> new double[]{ mz, w - mx };
            case NONE -> new double[]{ mx, mz };
        };
    }

    /** Matching yaw: the flip mirrors the facing, then the placement rotation turns it. */
    private static float transformYaw(Placement.Rotation rot, boolean flipped, float yaw) {
        // The result is not wrapped into 0–360. Yaw 30, flipped, with CW_90 gives 150 + 90 = 240,
        // and 300 with CW_270 gives 570.
        float y = flipped ? (180f - yaw) : yaw;
        return y + switch (rot) { case CW_90 -> 90f; case CW_180 -> 180f; case CW_270 -> 270f; default -> 0f; };
    }

    /** False for entity types that don't belong in a static build render — mobs and transient
     *  thrown/dropped things. Item-frames, armour stands, minecarts, boats, paintings, … pass. */
    private static boolean isBuildRelevant(Entity entity) {
        return !(entity instanceof Mob)            // mobs (animals/monsters/fish), not armour stands etc.
                && !(entity instanceof Projectile)
                && !(entity instanceof ItemEntity)
                && !(entity instanceof ExperienceOrb)
                && !(entity instanceof PrimedTnt)
                && !(entity instanceof FallingBlockEntity);
    }

    /** True if {@code nbt}'s "id" names a known type in {@code registry}. */
    private static boolean isRegistered(Registry<?> registry, CompoundTag nbt) {
        // A null from tryParse means the id isn't a valid identifier, so the method returns false.
        Identifier id = Identifier.tryParse(nbt.getString("id").orElse(""));
        return id != null && registry.containsKey(id);
    }

    /** Reconstruct one schematic's block-entities/entities, stopping once {@code deadlineNanos} passes
     *  (resuming next frame from the cursor) so a big schematic spreads its NBT loading across frames. */
    private static void buildSome(LoadedSchematic e, Built b, Minecraft mc, long deadlineNanos) {
        Schematic s = e.schematic();
        Placement p = e.placement();
        HolderLookup.Provider lookup = mc.level.registryAccess();
        BlockEntityRenderDispatcher berd = mc.getBlockEntityRenderDispatcher();

        // — block-entities (signs, banners, chests, …), loaded from NBT; kept only if they have a renderer —
        List<BlockEntityData> allBes = s.blockEntities();
        while (b.beCursor < allBes.size()) {
            // out of budget → resume next frame (the very first item is always loaded).
            if (b.beCursor > 0 && System.nanoTime() >= deadlineNanos) return;
            // Post-increment: the cursor moves past this item whether it loads, is skipped or
            // throws.
            BlockEntityData bed = allBes.get(b.beCursor++);
            // skip block-entities whose type isn't registered
            if (!isRegistered(BuiltInRegistries.BLOCK_ENTITY_TYPE, bed.nbt())) continue;
            try {
                // A block-entity is kept only if its cell holds a non-air block.
                BlockStateRef ref = s.blocks().get(bed.x(), bed.y(), bed.z());
                if (ref == null || ref.isAir()) continue;
                BlockState state = BlockStateResolver.resolve(ref);
                if (state == null || state.isAir()) continue;
                // re-orient the block with the same vanilla transform so facing matches the placement
                Rotation vRot = PlacementTransform.vanillaRotation(p.rotation);
                Mirror vMir = PlacementTransform.vanillaMirror(p.flipped);
                // Mirror first, then rotate, matching the order in footprint and transformYaw. The
                // identity case reuses the state unchanged.
                BlockState placed = (vRot == Rotation.NONE && vMir == Mirror.NONE)
                        ? state : state.mirror(vMir).rotate(vRot);
                BlockPos.MutableBlockPos worldPos = new BlockPos.MutableBlockPos();
                // Writes the placed world cell into the scratch position.
                PlacementTransform.worldPos(p, bed.x(), bed.y(), bed.z(), s.width(), s.length(), worldPos);
                // fresh immutable position per BE — the BE keeps its pos, so we can't reuse the scratch
                BlockEntity be = BlockEntity.loadStatic(worldPos.immutable(), placed, bed.nbt(), lookup);
                if (be == null) continue;
                // Attached to the client level before the renderer check and any render-state
                // extraction.
                be.setLevel(mc.level);
                // Loaded block-entities without a renderer are dropped, which is why the log below
                // reports kept/total.
                if (berd.getRenderer(be) == null) continue;   // no renderer for this type → skip
                b.bes.add(new HostedBE(be, bed.x(), bed.y(), bed.z()));
            } catch (Throwable t) {
                Buildprint.LOGGER.debug("block-entity load skipped", t);
            }
        }

        // — entities (item frames, armour stands, minecarts, …) —
        List<EntityData> allEnts = s.entities();
        while (b.entCursor < allEnts.size()) {
            // The deadline bypass applies only while both cursors are still zero.
            if ((b.beCursor > 0 || b.entCursor > 0) && System.nanoTime() >= deadlineNanos) return;
            EntityData ed = allEnts.get(b.entCursor++);
            // skip entities whose type isn't registered
            if (!isRegistered(BuiltInRegistries.ENTITY_TYPE, ed.nbt())) continue;
            try {
                // loadEntityRecursive runs the real per-type constructor and NBT reader
                EntitySpawnRequest req = new EntitySpawnRequest(EntitySpawnReason.LOAD, true);
                // Only the returned root entity is kept and drawn.
                Entity entity = EntityType.loadEntityRecursive(ed.nbt(), mc.level, req, EntityProcessor.NOP);
                // The entity is constructed before this check, so filtered types still cost a
                // load.
                if (entity == null || !isBuildRelevant(entity)) continue;   // unsupported/transient type → skip
                entity.setId(FAKE_ENTITY_ID.getAndDecrement());  // negative, so it can't collide with a real id
                b.entities.add(new HostedEntity(entity, ed.x(), ed.y(), ed.z(), ed.yaw(), ed.pitch()));
            } catch (Throwable t) {
                Buildprint.LOGGER.debug("entity load skipped", t);
            }
        }
        // Reached once per Built, when both lists have been fully read.
        Buildprint.LOGGER.info("Reconstructed for '{}': {}/{} block-entities (rest have no renderer / unsupported), {}/{} entities",
                e.displayName(), b.bes.size(), s.blockEntities().size(), b.entities.size(), s.entities().size());
    }
}
