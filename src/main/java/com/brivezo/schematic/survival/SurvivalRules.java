package com.brivezo.schematic.survival;

import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.compare.SchematicDiff;

import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.BigDripleafBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BubbleColumnBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CaveVinesBlock;
import net.minecraft.world.level.block.CaveVinesPlantBlock;
import net.minecraft.world.level.block.ChorusFlowerBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DetectorRailBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.FarmlandBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.FrostedIceBlock;
import net.minecraft.world.level.block.GrowingPlantHeadBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.ObserverBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.SculkSensorBlock;
import net.minecraft.world.level.block.SculkShriekerBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.SpreadingSnowyBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.TrialSpawnerBlock;
import net.minecraft.world.level.block.TripWireBlock;
import net.minecraft.world.level.block.TurtleEggBlock;
import net.minecraft.world.level.block.VaultBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LightEngine;

/// The survival-planning rules, for telling a difference the player can fix from one that should
/// stay silent. Two rules:
///
///  1. Substitution — a grass/farmland/path cell covered by the block above accepts dirt instead of
///     the schematic block. The set of such cells is the {@link SurvivalPlan} built by
///     SurvivalPreprocessor.
///  2. Tolerance — properties the player can't reliably set ({@link #tolerated}) diff as silent.
///
/// A single toggle ({@code survivalSanity} in the config) gates both. Changing it bumps
/// {@link #version()}, which invalidates every plan, and resets and refreshes every loaded diff.
public final class SurvivalRules {

    /// Bumped by {@link #rulesChanged()} when the toggle flips. Read from the preprocessor worker,
    /// so volatile.
    private static volatile long version;
    private SurvivalRules() {}

    /**
     * Read from the config on every call, so a flip takes effect on the next call.
     */
    public static boolean enabled() { return ConfigManager.get().survivalSanity; }

    /// Global generation for the planning rules. A SurvivalPlan is current iff built at this value.
    public static long version() { return version; }

    /// Flip survival sanity. No-op when already that value; otherwise updates the config and runs
    /// rulesChanged().
    public static void setEnabled(boolean on) {
        // Setting the current value returns before rulesChanged, so the version moves only on a
        // real flip.
        if (ConfigManager.get().survivalSanity == on) return;
        ConfigManager.get().survivalSanity = on;
        rulesChanged();
    }

    /// Bump the version, then for every loaded schematic resubmit its pre-parse, reset its diff and
    /// refresh it.
    private static void rulesChanged() {
        // Bumped before resubmitting, so submit sees every existing plan as stale. Any pass still
        // running for the old version is dropped when it finishes.
        version++;
        for (LoadedSchematic loaded : SchematicManager.all()) {
            // With the rules now off this publishes EMPTY at once; with them on it queues a new
            // pass.
            SurvivalPreprocessor.submit(loaded);
            SchematicDiff diff = DiffCache.get(loaded);
            // The diff is reset at its unchanged placement version, then refreshed. A pass that
            // later publishes substitutions refreshes it again.
            diff.reset(diff.placementVersion());
            DiffService.refreshLoaded(loaded);
        }
    }

    // Tolerated property names per block family, dispatched by block class.

    private static final Set<String> GROWTH      = Set.of("age", "stage", "berries", "hatch");
    private static final Set<String> LEAVES      = Set.of("persistent", "distance"); // distance = log-proximity
    private static final Set<String> SCAFFOLDING = Set.of("distance", "bottom");
    private static final Set<String> LEVEL       = Set.of("level");                  // liquid columns
    private static final Set<String> LIT         = Set.of("lit");                    // furnace family
    // Momentary redstone triggers: only their transient power state differs.
    private static final Set<String> MOMENTARY   = Set.of("powered", "power");

    /// Properties the player can't reliably set, that diff as silent. Empty when sanity is off.
    public static Set<String> tolerated(Block block) {
        // With sanity off nothing is tolerated, so every property difference shows.
        if (!enabled()) return Set.of();
        // First match wins, so a block fitting several families gets the set of the earliest
        // branch.
        if (block instanceof CropBlock
                || block instanceof StemBlock
                || block instanceof SaplingBlock
                || block instanceof SweetBerryBushBlock
                || block instanceof CocoaBlock
                || block instanceof NetherWartBlock
                || block instanceof CactusBlock
                || block instanceof SugarCaneBlock
                || block instanceof BambooStalkBlock
                || block instanceof GrowingPlantHeadBlock     // kelp/twisting/weeping/cave heads
                || block instanceof ChorusFlowerBlock
                || block instanceof CaveVinesBlock
                || block instanceof CaveVinesPlantBlock
                || block instanceof TurtleEggBlock
                || block instanceof FireBlock
                || block instanceof FrostedIceBlock) return GROWTH;
        if (block instanceof LeavesBlock) return LEAVES;
        if (block instanceof ScaffoldingBlock) return SCAFFOLDING;
        if (block instanceof ButtonBlock
                || block instanceof BasePressurePlateBlock
                || block instanceof DetectorRailBlock
                || block instanceof ObserverBlock
                || block instanceof LightningRodBlock
                || block instanceof TargetBlock
                || block instanceof DaylightDetectorBlock) return MOMENTARY;
        if (block instanceof AbstractFurnaceBlock) return LIT;
        if (block instanceof PistonBaseBlock) return Set.of("extended");
        if (block instanceof DispenserBlock) return Set.of("triggered");
        if (block instanceof TripWireBlock) return Set.of("powered", "disarmed");
        if (block instanceof BedBlock) return Set.of("occupied");
        if (block instanceof BigDripleafBlock) return Set.of("tilt");
        if (block instanceof BeehiveBlock) return Set.of("honey_level");
        if (block instanceof BubbleColumnBlock) return Set.of("drag");
        if (block instanceof SculkSensorBlock) return Set.of("sculk_sensor_phase", "power", "powered");
        if (block instanceof SculkShriekerBlock) return Set.of("shrieking", "can_summon");
        if (block instanceof VaultBlock) return Set.of("vault_state", "ominous");
        if (block instanceof TrialSpawnerBlock) return Set.of("trial_spawner_state", "ominous");
        if (block instanceof LiquidBlock) return LEVEL;   // water/lava
        if (block instanceof NoteBlock) return Set.of("instrument"); // follows the block beneath
        // Blocks outside every listed family tolerate nothing.
        return Set.of();
    }

    // Rule 1: covered grass/farmland/path accepts the dirt it decays to.

    /// True for the blocks rule 1 deals in: spreading snowy blocks (grass), farmland and dirt path.
    static boolean decaysToDirt(Block block) {
        // Any subclass of SpreadingSnowyBlock matches, not only grass.
        return block instanceof SpreadingSnowyBlock
                || block instanceof FarmlandBlock
                || block == Blocks.DIRT_PATH;
    }

    /// True when the block above covers self so that it would decay to dirt. Farmland and dirt path
    /// need a solid block above; anything else is covered by a full fluid or by a block that fully
    /// dampens light going up into it.
    static boolean coveredBy(Block self, BlockState above) {
        if (above.isAir()) return false;
        // For farmland and path only solidity matters. The snow, fluid and light tests below apply
        // to the other blocks only.
        if (self instanceof FarmlandBlock || self == Blocks.DIRT_PATH) return above.isSolid();
        // A single snow layer never covers.
        if (above.is(Blocks.SNOW) && above.getValue(SnowLayerBlock.LAYERS) == 1) return false;
        // A full fluid above covers whatever its light dampening, for example a water source
        // block.
        if (above.getFluidState().isFull()) return true;
        // Dampening is measured from self's default state upward into above, starting from above's
        // own dampening.
        int dampening = LightEngine.getLightDampeningInto(
            self.defaultBlockState(), above, Direction.UP, above.getLightDampening());
        // 15 is the highest light level, so only a block that cuts off all light going up into it
        // counts as cover.
        return dampening >= 15;
    }

    /// The block a covered cell accepts instead of the schematic block: always plain dirt.
    public static Block substitute() {
        // Plain dirt whatever the schematic block was: grass, farmland and path alike.
        return Blocks.DIRT;
    }
}
