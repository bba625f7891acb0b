/*
 * Drives the build-together screens by simulated clicks and typing against a local backend, with
 * the game as one member and a socket peer as the other. The setup starts the backend and points
 * the client at it through a system property. Only then does it start the world, so that the order
 * matters. Each step ticks the client until the screen or the session state shows the expected
 * result. The whole flow shares one world and one backend, and teardown leaves every session
 * before stopping the server.
 */
package com.brivezo.sync;

import static com.brivezo.client.gui.ScreenDriver.click;
import static com.brivezo.client.gui.ScreenDriver.clickText;
import static com.brivezo.client.gui.ScreenDriver.frame;
import static com.brivezo.client.gui.ScreenDriver.key;
import static com.brivezo.client.gui.ScreenDriver.screen;
import static com.brivezo.client.gui.ScreenDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.backend.BackendServer;
import com.brivezo.client.gui.BuildprintScreen;
import com.brivezo.client.gui.ScreenDriver;
import com.brivezo.client.gui.SyncScreen;
import com.brivezo.client.render.RenderBackend262;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.sync.SyncManager.Connection;
import com.brivezo.sync.SyncTest.Peer;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The sync screens, clicked through as a player would, against the replacement backend. */
class SyncScreensTest {
    @TempDir
    static Path game;
    @TempDir
    static Path data;
    static BackendServer backend;

    @BeforeAll
    static void start() throws Exception {
        backend = new BackendServer(0, data).start();
        // Set before the world starts so the client reaches this backend rather than any default
        // address.
        System.setProperty("buildprint.sync.url", backend.url());
        TestWorld.start(game);
        TestWorld.join("Server", "play.example.net");
    }

    @AfterAll
    static void stop() throws Exception {
        // Sessions are left while the backend still runs, so the leave requests have a server to
        // reach.
        SyncManager.leaveAll();
        backend.stop();
    }

    /** The client tick's part: sync, then the tasks handed to the client thread and the screen. */
    static void tickUntil(BooleanSupplier done) {
        TestWorld.tickUntil(() -> {
            SyncManager.tick();
            return done.getAsBoolean();
        });
    }

    @Test
    void startJoinInvitePromoteAndLeave() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        // The render backend is set up here because the tick loop below calls the game renderer
        // directly.
        new RenderBackend262().init();
        // Ours: started from the menu's Loaded tab, the file sent with a preview shot of the build.
        LoadedSchematic tower = SyncTest.load(SyncTest.file(SchematicLibrary.rootDir().resolve("tower"), 3));
        mc.gui.setScreen(new BuildprintScreen(null));
        clickText("tower", 2, false);
        click("Build together...");
        click("Session name");
        for (int i = 0; i < 5; i++) key(259);
        type("Tower");
        click("Start session");
        // Rendering is part of each tick so the screen closes back to the build menu once the
        // session starts.
        tickUntil(() -> {
            mc.gameRenderer.render();
            return screen() instanceof BuildprintScreen;
        });
        // Two conditions, because a connection exists before its session object has arrived from
        // the backend.
        tickUntil(() -> SyncManager.sessionFor(tower) != null && SyncManager.sessionFor(tower).session != null);
        Connection ours = SyncManager.sessionFor(tower);
        assertTrue(ours.session.shareFiles);
        // The file goes up once the session is joined.
        tickUntil(() -> SyncTest.get(backend.url() + "/sync/schematics/" + SchematicHash.of(tower.sourcePath())).startsWith("200"));
        // Bob joins first so the invite screen below has a second roster row to show.
        Peer bob = Peer.join(ours.shareCode(), null, "Bob");

        // Someone else's session, joined by its code.
        SyncApi.Session castle = SyncApi.createSession("Castle", false).join();
        mc.gui.setScreen(new SyncScreen(null));
        click("Session code");
        type(castle.code);
        click("Join");
        tickUntil(() -> frame().contains("Castle"));
        // Two sessions now: our own tower session and the joined Castle.
        assertEquals(2, SyncManager.sessionCount());

        clickText("Tower", 2, false);
        click("Invite");
        tickUntil(() -> frame().contains("Bob"));
        assertTrue(frame().contains(ours.shareCode()), frame());
        click("Copy code");
        assertEquals(ours.shareCode(), mc.keyboardHandler.getClipboard());
        // Bob's role button sits on Bob's row of the roster, below ours.
        int buttonY = ScreenDriver.find("Make admin").getY();
        // The role button and Bob's name are on one row when the name's y is the button's y plus
        // 4.
        assertTrue(ScreenDriver.texts().stream().anyMatch(t -> t.text().endsWith("Bob") && t.y() == buttonY + 4), frame());
        click("Make admin");
        // The label flips to "Remove admin" only after the backend echoes the new role into the
        // member list.
        tickUntil(() -> ours.members.stream().anyMatch(m -> m.name.equals("Bob") && m.isAdmin));
        click("Remove admin");
        tickUntil(() -> ours.members.stream().noneMatch(m -> m.isAdmin && m.name.equals("Bob")));
        bob.ws.abort();

        click("Back");
        clickText("Castle", 2, false);
        click("Leave");
        // Checked without ticking, so leaving takes effect at once.
        assertEquals(1, SyncManager.sessionCount());
        assertFalse(frame().contains("Castle"), frame());
        assertTrue(screen() instanceof SyncScreen);
    }
}
