/*
 * Client entry point. On init it adopts old-layout data, restores cached auth, registers the
 * schematic sources, render backend, six key mappings, commands, four HUD layers and the editor
 * HUD mask, and then hooks three Fabric events. The end-of-tick handler drives the per-tick
 * services in a fixed order, opens the deferred onboarding or migration screen, and drains key
 * presses. Disconnect saves diffs and drops per-world state, and chunk loads are passed on to the
 * diff service. The key mappings live in static fields that stay null until onInitializeClient has
 * run.
 */
package com.brivezo.client;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.brivezo.client.assist.AssistSync;
import com.brivezo.client.assist.BuildAssist;
import com.brivezo.client.assist.DestroyAssist;
import com.brivezo.client.assist.NextBlockPlanner;
import com.brivezo.client.assist.PlacementDebug;
import com.brivezo.client.assist.Printer;
import com.brivezo.client.assist.ServerLookSync;
import com.brivezo.client.command.BuildprintCommands;
import com.brivezo.client.debug.Profiler;
import com.brivezo.client.debug.ProfilerHud;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorHudMask;
import com.brivezo.client.gui.BuildprintScreen;
import com.brivezo.client.gui.MigrationScreen;
import com.brivezo.client.gui.OnboardingScreen;
import com.brivezo.client.onboarding.OnboardingManager;
import com.brivezo.client.render.BuildStatusHud;
import com.brivezo.client.render.ExtraMarkerRenderer;
import com.brivezo.client.render.LookAtInfoHud;
import com.brivezo.client.render.NextBlockHint;
import com.brivezo.client.render.RenderBackend262;
import com.brivezo.client.render.SchematicRenderBackend;
import com.brivezo.client.render.StatusOverlay;
import com.brivezo.client.render.ViewSettings;
import com.brivezo.client.source.LocalFileSource;
import com.brivezo.client.source.MarketplaceSource;
import com.brivezo.client.source.SchematicSourceRegistry;
import com.brivezo.compat.Keys;
import com.brivezo.compat.RawMouse;
import com.brivezo.config.ConfigManager;
import com.brivezo.marketplace.auth.MarketplaceAuth;
import com.brivezo.schematic.align.AutoAlignService;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.migration.MigrationManager;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.sync.SyncManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public class BuildprintClient implements ClientModInitializer {

    /**
     * Assigned once in onInitializeClient and read through the getters below; any caller that runs
     * before client init gets null.
     */
    private static KeyMapping openMenuKey;
    private static KeyMapping assistKey;
    private static KeyMapping printerKey;
    private static KeyMapping showFilterKey;
    private static KeyMapping sliceUpKey;
    private static KeyMapping sliceDownKey;

    public static KeyMapping openMenuKey() { return openMenuKey; }
    public static KeyMapping assistKey() { return assistKey; }
    public static KeyMapping printerKey() { return printerKey; }
    public static KeyMapping showFilterKey() { return showFilterKey; }
    public static KeyMapping sliceUpKey() { return sliceUpKey; }
    public static KeyMapping sliceDownKey() { return sliceDownKey; }

    /**
     * migrateLegacy also runs from the common initializer; calling it twice is harmless because
     * moveIfAbsent skips a move when the source is gone or the target already exists.
     */
    @Override
    public void onInitializeClient() {
        // Config lives at config/buildprint/ now — adopt any pre-move data before anything
        // reads paths (library, placements, diffs, account, sync).
        BuildprintPaths.migrateLegacy();

        // Restore cached auth before any UI/sync code runs.
        MarketplaceAuth.init();
        // Sources: register a new SchematicSource to add a backend.
        SchematicSourceRegistry.register(new LocalFileSource());
        SchematicSourceRegistry.register(new MarketplaceSource());
        // The backend is created and initialized here only; no field keeps the instance.
        SchematicRenderBackend renderBackend = new RenderBackend262();
        renderBackend.init();
        // registerKeyMapping returns the mapping it registers, and the tick handler later polls
        // that returned object with consumeClick.
        openMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.buildprint.open",
                Keys.KEY_M,
                KeyCategories.MAIN
        ));
        EditorController.init();
        SyncManager.installMaterialSource();
        assistKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.buildprint.assist",
                Keys.KEY_N,
                KeyCategories.MAIN
        ));
        printerKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.buildprint.printer",
                Keys.KEY_UNBOUND,
                KeyCategories.MAIN
        ));
        showFilterKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.buildprint.show_filter",
                Keys.KEY_UNBOUND,
                KeyCategories.MAIN
        ));
        // Vertical editing slice: step the level band up/down. Defaults to "." / ",".
        sliceUpKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.buildprint.slice_up",
                Keys.KEY_PERIOD,
                KeyCategories.MAIN
        ));
        sliceDownKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.buildprint.slice_down",
                Keys.KEY_COMMA,
                KeyCategories.MAIN
        ));
        BuildprintCommands.register();

        // addLast appends each element after the ones already registered, so build_status is drawn
        // first and profiler last, on top of the other three.
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(Buildprint.MOD_ID, "build_status"),
                (ctx, delta) -> BuildStatusHud.render(ctx)
        );
        // Install the editor-mode HUD mask.
        EditorHudMask.install();
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(Buildprint.MOD_ID, "look_at_info"),
                (ctx, delta) -> LookAtInfoHud.render(ctx)
        );
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(Buildprint.MOD_ID, "next_block"),
                (ctx, delta) -> NextBlockHint.renderHud(ctx)
        );
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath(Buildprint.MOD_ID, "profiler"),
                (ctx, delta) -> ProfilerHud.render(ctx)
        );

        // Decide once whether to show the first-run onboarding. See OnboardingManager.
        boolean[] onboardingPending = {OnboardingManager.shouldShow()};
        // Without the onboarding, the one-time migration prompt when Litematica data is found.
        boolean[] migrationPending = {!onboardingPending[0] && MigrationManager.shouldPrompt()};

        // SyncManager.tick sits before the null check, so sync keeps ticking even when no world is
        // loaded.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            SyncManager.tick();
            // Everything below needs a player and level; with either missing the rest of the tick
            // is skipped.
            if (client.player == null || client.level == null) return;
            // Install the GLFW drag-and-drop handler once a world is up (needs the window
            // handle); it installs only once.
            FileDropHandler.install(client.getWindow().handle());

            // First-run onboarding — deferred until the player has a level open and the
            // current screen can be interrupted.
            if (onboardingPending[0] && client.canInterruptScreen()) {
                // The one-element arrays let this lambda change flags captured from
                // onInitializeClient. Clearing the flag before opening the screen shows it once
                // per game session, and the return skips the rest of this tick.
                onboardingPending[0] = false;
                client.gui.setScreen(new OnboardingScreen(null));
                return;
            }
            // migrationPending was computed as false whenever onboarding was pending, so at most
            // one of these two screens can ever open in a session, and the migration prompt never
            // follows onboarding.
            if (migrationPending[0] && client.canInterruptScreen()) {
                migrationPending[0] = false;
                client.gui.setScreen(new MigrationScreen(null));
                return;
            }

            // pt holds the start value for each Profiler.start/stop pair and is reused for every
            // section; the calls without a pair are not timed.
            long pt;
            // With autoUnloadOnLag off, or the window inactive, this resets the detail tier to 0
            // (scale 1.00) every tick.
            pt = Profiler.start(); PerformanceGuardian.tick(client);  Profiler.stop("tick.perfGuardian", pt);
            PlacementPersistence.onClientTick();

            ViewSettings.tick();
            pt = Profiler.start(); EditorController.tick(client);     Profiler.stop("tick.editor", pt);

            AutoAlignService.tick(client);
            pt = Profiler.start(); DiffService.tick(client);         Profiler.stop("tick.diffService", pt);
            pt = Profiler.start(); StatusOverlay.tick(client);       Profiler.stop("tick.statusOverlay", pt);
            pt = Profiler.start(); ExtraMarkerRenderer.tick(client); Profiler.stop("tick.extraMarkers", pt);
            pt = Profiler.start(); NextBlockPlanner.tick(client);    Profiler.stop("tick.nextBlock", pt);
            pt = Profiler.start(); AssistSync.tick(client);          Profiler.stop("tick.assistSync", pt);
            PlacementDebug.tick(client);
            ServerLookSync.tick(client);
            // Placed after every profiled section, so any summary it logs can include this tick's
            // timings.
            Profiler.maybeLogSummary();

            // Each loop drains every press queued since the last tick, so two presses of the
            // assist key in one tick call toggle twice and leave it where it started.
            while (openMenuKey.consumeClick()) {
                client.gui.setScreen(new BuildprintScreen(null));
            }
            while (assistKey.consumeClick()) {
                BuildAssist.toggle();
            }
            while (printerKey.consumeClick()) {
                Printer.toggle();
            }

            // Cycle the "Show: …" view filter.
            while (showFilterKey.consumeClick()) {
                // Each queued press advances the filter by one step.
                ViewSettings.cycleShowFilter();
            }
            // Vertical editing slice — step the centred build-level band up/down.
            while (sliceUpKey.consumeClick()) {
                // Three queued presses of "." in one tick move the level band by +3; "," moves it
                // by −1 per press.
                ViewSettings.moveLevel(1);
            }
            while (sliceDownKey.consumeClick()) {
                ViewSettings.moveLevel(-1);
            }
            // Drag-to-place: while RMB is held with Build Assist and drag-place on, keep trying
            // to place.
            if (BuildAssist.enabled() && ConfigManager.get().assistDragPlace
                    && client.mouseHandler.isMouseGrabbed()
                    && RawMouse.isDown(Keys.MOUSE_BUTTON_RIGHT)) {
                // This is called on each tick where all four conditions hold. isMouseGrabbed
                // requires the game to own the cursor, so holding RMB with the cursor released
                // does not place.
                BuildAssist.tryPlace(client);
            }
            // Drag-to-break: feed the current LMB state to Destroy Assist every tick.
            boolean leftHeld = RawMouse.isDown(Keys.MOUSE_BUTTON_LEFT);
            // The held state is passed even when false, so DestroyAssist also sees the tick on
            // which LMB is released.
            DestroyAssist.tickHeld(client, leftHeld);
            // Runs after the key loops, so a printer toggle pressed this tick already applies to
            // this tick's Printer.tick.
            Printer.tick(client);
        });

        // Drop the placement store, perf state and diff caches on disconnect/world exit.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            // reset zeroes the low-FPS streak and detail tier, so the next world starts at full
            // detail rather than a step left from this one.
            PerformanceGuardian.reset();
            // Diffs are saved before PlacementPersistence.onDisconnect and DiffCache.clear run.
            DiffService.saveAll();
            PlacementPersistence.onDisconnect();
            DiffCache.clear();
        });

        // A chunk just loaded → let the diff service handle pending work covering it.
        ClientChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            // These are chunk coordinates, not block coordinates; for example, block x 35 lies in
            // chunk x 2.
            DiffService.onChunkLoaded(
                    world, chunk.getPos().x(), chunk.getPos().z());
        });

        Buildprint.LOGGER.info("Buildprint client initialized");
    }
}
