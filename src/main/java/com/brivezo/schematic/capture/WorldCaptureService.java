package com.brivezo.schematic.capture;

import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.selection.RegionSelection;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Captures a world region into a {@link Schematic}. Never forces chunk loads:
 * chunks that are not loaded are skipped and reported.
 */
public final class WorldCaptureService {
    private WorldCaptureService() {}

    public record Result(Schematic box, boolean complete, int missingChunks) {}

    /**
     * @param level       server or client level — only loaded chunks are read
     * @param sel         the box to capture
     * @param registries  used to serialise block entities and entities
     */
    public static Result capture(Level level, RegionSelection sel, HolderLookup.Provider registries) {
        BlockPos min = sel.min();
        Schematic box = new Schematic(sel.sizeX(), sel.sizeY(), sel.sizeZ());
        Set<Long> missing = new HashSet<>();

        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Positions in unloaded chunks are skipped and left as air in the box. No chunk load is
        // forced.
        for (int ly = 0; ly < sel.sizeY(); ly++) {
            for (int lz = 0; lz < sel.sizeZ(); lz++) {
                for (int lx = 0; lx < sel.sizeX(); lx++) {
                    int wx = min.getX() + lx, wy = min.getY() + ly, wz = min.getZ() + lz;
                    pos.set(wx, wy, wz);
                    if (!level.isLoaded(pos)) {
                        // The chunk coordinates are packed as X in the high 32 bits and Z in the
                        // low 32. The mask stops a negative Z from sign-extending over X. For
                        // example, wx=-1 and wz=17 give chunk (-1, 1). The set counts each chunk
                        // once, not once per block.
                        missing.add(((long) (wx >> 4)) << 32 | (wz >> 4) & 0xFFFFFFFFL);
                        continue;
                    }
                    BlockState state = level.getBlockState(pos);
                    // The block entity lookup is skipped for air too.
                    if (state.isAir()) continue; // grid stays AIR
                    box.blocks().set(lx, ly, lz, WorldBlockStateReader.toRef(state));

                    BlockEntity be = level.getBlockEntity(pos);
                    if (be != null) {
                        // Full metadata keeps the "id" tag. CrafterContents.isCrafter relies on
                        // that tag.
                        CompoundTag nbt = be.saveWithFullMetadata(registries);
                        box.blockEntities().add(new BlockEntityData(lx, ly, lz, nbt));
                    }
                }
            }
        }

        captureEntities(level, sel, min, box, registries);
        // The capture is complete exactly when no chunk was missing.
        return new Result(box, missing.isEmpty(), missing.size());
    }

    /**
     * Records entities (e.g. item frames, paintings, armour stands — not
     * players) into the schematic. Best-effort: each entity is wrapped so one
     * that fails to serialise is skipped, never aborting the whole capture.
     */
    private static void captureEntities(
            Level level, RegionSelection sel, BlockPos min, Schematic box, HolderLookup.Provider registries) {
        // Entities are selected by the selection's bounding box. Players and removed entities are
        // left out.
        List<Entity> entities = level.getEntities((Entity) null, sel.aabb(),
                e -> !(e instanceof Player)
                        && !e.isRemoved());
        for (Entity e : entities) {
            try {
                // DISCARDING drops serialisation problems silently.
                TagValueOutput out =
                        TagValueOutput.createWithContext(
                                ProblemReporter.DISCARDING, registries);
                // save returns false when the entity declines to be saved, and that entity is then
                // left out.
                if (!e.save(out)) continue; // refused — skip
                CompoundTag nbt = out.buildResult();
                // Positions are stored relative to the region minimum as doubles, so they keep
                // their fractional part.
                box.entities().add(new EntityData(
                        e.getX() - min.getX(), e.getY() - min.getY(), e.getZ() - min.getZ(),
                        e.getYRot(), e.getXRot(), nbt));
            } catch (Throwable ignored) {
                // Skip entities that throw on save; capture everything else.
            }
        }
    }
}
