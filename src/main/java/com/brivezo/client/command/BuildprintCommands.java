/*
 * Hooks a client-side command tree into Fabric's client command event and maps each literal to a
 * handler that either flips a debug switch or writes a diagnostic dump to the log, then echoes
 * styled chat feedback. register must run so that the callback can add the tree once the
 * dispatcher exists. build wires the root, help and report into one tree, plus three toggle
 * branches that share a shape. Every handler returns 1, Brigadier's success count. head, dim, row
 * and toggle only assemble the coloured Components that the handlers send.
 */
package com.brivezo.client.command;

import com.brivezo.Buildprint;
import com.brivezo.DebugFlags;
import com.brivezo.client.debug.DiagnosticReport;
import com.brivezo.client.debug.Profiler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Debug commands, all under {@code /buildprint} on the client dispatcher. {@code /buildprint} or
 * {@code /buildprint help} lists them. Each toolset command is a toggle when bare and
 * enables/disables with {@code on}/{@code off}; the chosen state prints in green (on) / grey (off).
 */
public final class BuildprintCommands {
    private BuildprintCommands() {
    }

    public static void register() {
        // The registry-access argument is ignored because build only needs the dispatcher.
        ClientCommandRegistrationCallback.EVENT.register((d, access) -> build(d));
    }

    private static void build(CommandDispatcher<FabricClientCommandSource> d) {
        // Bare toggles read their flag when the command runs, not when it is registered. For
        // example, with dirlog currently false, /buildprint dirlog calls setDirLog(true), and
        // running it again calls setDirLog(false).
        d.register(lit("buildprint")
                // bare /buildprint = the help list
                .executes(c -> help(c.getSource()))
                .then(lit("help").executes(c -> help(c.getSource())))
                // report: a one-shot diagnostic dump, no toggle
                .then(lit("report").executes(c -> report(c.getSource())))
                // dirlog: log every directional-block placement
                .then(lit("dirlog")
                        .executes(c -> setDirLog(c.getSource(), !DebugFlags.logDirectionalPlacement()))
                        .then(lit("on").executes(c -> setDirLog(c.getSource(), true)))
                        .then(lit("off").executes(c -> setDirLog(c.getSource(), false))))
                // profiler: overlay + spike/snapshot logging
                .then(lit("profiler")
                        .executes(c -> setProfiler(c.getSource(), !Profiler.ENABLED))
                        .then(lit("on").executes(c -> setProfiler(c.getSource(), true)))
                        .then(lit("off").executes(c -> setProfiler(c.getSource(), false))))
                // hardcoded: toggles the vanilla fast paths; off runs the general (non-hardcoded) path
                .then(lit("hardcoded")
                        .executes(c -> setHardcoded(c.getSource(), !DebugFlags.useVanillaFastPaths()))
                        .then(lit("on").executes(c -> setHardcoded(c.getSource(), true)))
                        .then(lit("off").executes(c -> setHardcoded(c.getSource(), false)))));
    }

    /**
     * Fixes the generic source type so that chained then() calls type-check against
     * FabricClientCommandSource.
     */
    private static LiteralArgumentBuilder<FabricClientCommandSource> lit(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    private static int help(FabricClientCommandSource s) {
        s.sendFeedback(head("Buildprint debug tools"));
        s.sendFeedback(dim("  output goes to logs/latest.log — run a tool, then send me the lines"));
        // Passing null for the state leaves the report row without an on/off badge, since report
        // is a one-shot action rather than a toggle.
        s.sendFeedback(row("/buildprint report", "one-shot diagnostic dump (versions, config, schematics)", null));
        s.sendFeedback(row("/buildprint dirlog", "log every directional-block placement",
                DebugFlags.logDirectionalPlacement()));
        s.sendFeedback(row("/buildprint profiler", "performance overlay + spike/snapshot logging",
                Profiler.ENABLED));
        s.sendFeedback(row("/buildprint hardcoded", "advanced: run the general (non-hardcoded) path",
                DebugFlags.useVanillaFastPaths()));
        return 1;
    }

    private static int report(FabricClientCommandSource s) {
        // The dump runs before any feedback is sent, so its returned schematic count is available
        // for the second chat line.
        int schematics = DiagnosticReport.writeToLog();
        s.sendFeedback(head("Buildprint: diagnostic written to logs/latest.log"));
        s.sendFeedback(dim("  " + schematics + " schematic(s) — copy the block between "
                + "\"===== diagnostic report =====\" and \"===== end report =====\""));
        return 1;
    }

    private static int setDirLog(FabricClientCommandSource s, boolean on) {
        DebugFlags.setLogDirectionalPlacement(on);
        Buildprint.LOGGER.info("[buildprint] dirlog {}", on ? "ENABLED" : "disabled");
        s.sendFeedback(toggle("Directional-placement logging", on,
                "place a barrel/piston/observer/crafter, then check latest.log for [dir] lines"));
        return 1;
    }

    private static int setProfiler(FabricClientCommandSource s, boolean on) {
        Profiler.ENABLED = on;
        // Timings are cleared only when the profiler is switched on, so the overlay starts fresh.
        // Switching it off does not reset anything here.
        if (on) {
            Profiler.reset();
        }
        Buildprint.LOGGER.info("[buildprint] profiler {} — spikes >5ms and a snapshot every 3s go to this log",
                on ? "ENABLED" : "disabled");
        s.sendFeedback(toggle("Profiler", on, "timings on-screen; spikes and snapshots to latest.log"));
        return 1;
    }

    private static int setHardcoded(FabricClientCommandSource s, boolean on) {
        DebugFlags.setVanillaFastPaths(on);
        Buildprint.LOGGER.info("[buildprint] vanilla-fast-paths {}", on ? "ON (default)" : "OFF (general path)");
        // Both branches use the same label, and only the badge and the hint differ. The log line
        // marks on as the default state.
        s.sendFeedback(on ? toggle("Hardcoded vanilla rules", true, "default — assist/diff use the fast paths")
                : toggle("Hardcoded vanilla rules", false, "assist/diff now run the general path only"));
        return 1;
    }

    private static Component head(String t) {
        return Component.literal(t).withStyle(ChatFormatting.AQUA);
    }

    private static Component dim(String t) {
        return Component.literal(t).withStyle(ChatFormatting.GRAY);
    }

    /** A help row; {@code state} non-null appends a green [on]/grey [off] badge. */
    private static Component row(String cmd, String blurb, Boolean state) {
        // A MutableComponent is used so that the optional badge can be appended to the same row
        // after it is built.
        MutableComponent c = Component.literal("  " + cmd).withStyle(ChatFormatting.WHITE)
                .append(Component.literal(" — " + blurb).withStyle(ChatFormatting.GRAY));
        // Boolean is boxed so that null stays distinct from false. Null adds no badge, true adds a
        // green [on], and false adds a dark grey [off].
        if (state != null) {
            c.append(state ? Component.literal(" [on]").withStyle(ChatFormatting.GREEN)
                    : Component.literal(" [off]").withStyle(ChatFormatting.DARK_GRAY));
        }
        return c;
    }

    /** A toggle confirmation: name ON/off — hint. */
    private static Component toggle(String name, boolean on, String hint) {
        // Builds one line: the name in aqua, then ON in green or off in dark grey, then the hint
        // in grey after a dash.
        return Component.literal(name + " ").withStyle(ChatFormatting.AQUA)
                .append(on ? Component.literal("ON").withStyle(ChatFormatting.GREEN)
                        : Component.literal("off").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(" — " + hint).withStyle(ChatFormatting.GRAY));
    }
}
