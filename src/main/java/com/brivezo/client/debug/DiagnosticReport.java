package com.brivezo.client.debug;

import com.brivezo.Buildprint;
import com.brivezo.DebugFlags;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.survival.SurvivalPreprocessor;
import com.brivezo.schematic.survival.SurvivalRules;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Builds a diagnostic report from live state: mod versions, debug tool states, config flags, the current world and
 * one block of lines per loaded schematic. {@link #schematicLines} reads each schematic's cached diff rather than
 * computing a fresh one.
 */
public final class DiagnosticReport {

    private DiagnosticReport() {}

    /**
     * The full report, one tagged line per entry. Never throws; a failure is reported as a line instead.
     */
    public static List<String> lines() {
        // The list is created outside the try, so if a step fails, every line added before the
        // failure is still returned, followed by the failure line.
        List<String> out = new ArrayList<>();
        try {
            FabricLoader loader = FabricLoader.getInstance();

            out.add(tag("===== diagnostic report ====="));
            out.add(
                    tag(
                            "Buildprint "
                                    + modVer(loader, "buildprint")
                                    + " · Minecraft "
                                    + modVer(loader, "minecraft")
                                    + " · Fabric Loader "
                                    + modVer(loader, "fabricloader")));

            // Debug tool states.
            out.add(
                    tag(
                            "debug tools: dirlog="
                                    + onOff(DebugFlags.logDirectionalPlacement())
                                    + " profiler="
                                    + onOff(Profiler.ENABLED)
                                    + " vanilla-fast-paths="
                                    + onOff(DebugFlags.useVanillaFastPaths())));
            // Config mod flags so a log is self-describing about the user's setup.
            out.add(tag("config: " + configSummary()));

            Minecraft mc = Minecraft.getInstance();
            // level is null when no world is loaded (for example on the title screen). The report
            // still completes and shows "(no world)".
            String dim = mc.level != null ? mc.level.dimension().identifier().toString() : "(no world)";
            out.add(
                    tag(
                            "world: "
                                    + dim
                                    + " · schematics loaded: "
                                    + SchematicManager.count()));

            // Each schematic block catches its own failures, so one broken schematic produces an
            // "unavailable" line and the rest are still reported.
            for (LoadedSchematic l : SchematicManager.all()) {
                out.addAll(schematicLines(l));
            }

            out.add(tag("===== end report ====="));
        } catch (Throwable t) {
            // Never let building the report crash; record what failed.
            out.add(tag("report failed while building: " + t));
        }
        return out;
    }

    /** Write the report to the game log.
     * @return how many schematics were loaded when the report was requested. */
    public static int writeToLog() {
        // The count is read before the report is built. If schematics are loaded or unloaded
        // meanwhile, the return value can differ from the "schematics loaded" figure in the logged
        // lines.
        int count = SchematicManager.count();
        for (String line : DiagnosticReport.lines()) {
            Buildprint.LOGGER.info(line);
        }
        return count;
    }

    /**
     * Per-schematic diagnostic block: placement line, survival line, diff summary line.
     */
    private static List<String> schematicLines(LoadedSchematic l) {
        List<String> out = new ArrayList<>();
        try {
            Placement p = l.placement();
            out.add(
                    tag(
                            String.format(
                                    "  #%d \"%s\" · size=%dx%dx%d rot=%s° flip=%s origin=(%d,%d,%d) visible=%s dim=%s",
                                    l.id(),
                                    l.displayName(),
                                    l.schematic().width(),
                                    l.schematic().height(),
                                    l.schematic().length(),
                                    p.rotation.degrees(),
                                    onOff(p.flipped),
                                    p.originX,
                                    p.originY,
                                    p.originZ,
                                    l.isVisible(),
                                    l.dimension())));

            // Survival line: the sanity flag plus the plan state (pending, none, or its substitution count).
            boolean planNone = l.survivalPlanVersion() < 0L;
            // A negative plan version means there is no plan. survivalPlan() is read only when the
            // version is 0 or more. With no plan, a busy preprocessor shows as pending instead of
            // "none".
            String planLabel =
                    planNone
                            ? (SurvivalPreprocessor.busy() ? "pre-parsing…" : "none")
                            : (l.survivalPlan().substitutions() + " substitution(s)");
            out.add(
                    tag(
                            String.format(
                                    "      survival: sanity=%s plan=%s", onOff(SurvivalRules.enabled()), planLabel)));

            // This uses the schematic's cached diff, so building the report does not run a new
            // comparison.
            MaterialList m = DiffCache.get(l).buildMaterialList();
            out.add(
                    tag(
                            String.format(
                                    "      diff: required=%d placed=%d missing=%d wrongState=%d wrongBlock=%d extra=%d unknown=%d",
                                    m.requiredTotal(),
                                    m.placedTotal(),
                                    m.missing(),
                                    m.wrongState(),
                                    m.wrongBlock(),
                                    m.extra(),
                                    m.unknown())));
        } catch (Throwable t) {
            // Any lines already added for this schematic stay in the list, so the block can end
            // partway through and then show this line.
            out.add(tag("  #" + l.id() + " unavailable (" + t + ")"));
        }
        return out;
    }

    /** The config mod flags, read live, so a dumped log is self-describing about the user's setup.
     * Values only (never paths or anything identifying). */
    private static String configSummary() {
        // Read on every call, so the report shows the config as it is now, not as it was at
        // startup.
        BuildprintConfig c = ConfigManager.get();
        return "buildAssist="
                + onOff(c.buildAssist)
                + " printer="
                + onOff(c.printerMode)
                + " autoRotate="
                + onOff(c.assistAutoRotate)
                + " printerFaceDirectional="
                + onOff(c.printerFaceDirectional)
                + " angelPlacement="
                + onOff(c.assistAngelPlacement)
                + " dragPlace="
                + onOff(c.assistDragPlace)
                + " destroyAssist="
                + onOff(c.destroyAssist)
                + " survivalSanity="
                + onOff(c.survivalSanity)
                + " lockCrafterSlots="
                + onOff(c.assistLockCrafterSlots)
                + " fillCrafters="
                + onOff(c.assistFillCrafters)
                + " ignitePortals="
                + onOff(c.assistIgnitePortals)
                + " boneMeal="
                + onOff(c.assistUseBoneMeal)
                + " printerBlocksPerTick="
                + c.printerBlocksPerTick
                + " printerRange="
                + c.printerRange;
    }

    /**
     * A mod id that is not installed shows as "?" instead of failing the whole version line.
     */
    private static String modVer(FabricLoader loader, String id) {
        return loader.getModContainer(id)
                .map(m -> m.getMetadata().getVersion().getFriendlyString())
                .orElse("?");
    }

    /**
     * Every line gets the same prefix, so the report can be picked out of the shared game log.
     */
    private static String tag(String s) {
        return "[buildprint] " + s;
    }

    private static String onOff(boolean b) {
        return b ? "on" : "off";
    }

    /**
     * This is the same text as the header literal in lines(). In the log it appears after the
     * "[buildprint] " prefix. Keep the two in step.
     */
    public static final String HEADER = "===== diagnostic report =====";

    /**
     * This is the same text as the footer literal in lines(). Keep the two in step.
     */
    public static final String FOOTER = "===== end report =====";
}
