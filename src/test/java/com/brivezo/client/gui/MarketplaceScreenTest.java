/*
 * Exercises the mod menu's Marketplace tab end to end, using a real backend server started on a
 * temporary data folder and a test game world. A shared setup starts the backend, points the
 * client at it through a system property, joins a world and initialises marketplace auth. Sign-ins
 * are finished by fetching the verification URL with a chosen name, as a browser would. The first
 * test covers browsing, search, category and sort, likes, download, placement and sign-out. The
 * second test publishes a local schematic with preview shots and checks the stored listing.
 */
package com.brivezo.client.gui;

import static com.brivezo.client.gui.ScreenDriver.click;
import static com.brivezo.client.gui.ScreenDriver.clickText;
import static com.brivezo.client.gui.ScreenDriver.frame;
import static com.brivezo.client.gui.ScreenDriver.screen;
import static com.brivezo.client.gui.ScreenDriver.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.backend.BackendServer;
import com.brivezo.client.render.RenderBackend262;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.marketplace.auth.MarketplaceAuth;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The menu's Marketplace tab and account, clicked through against the replacement backend. */
class MarketplaceScreenTest {
    @TempDir
    static Path game;
    @TempDir
    static Path data;
    static BackendServer backend;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 is passed and the real address is read back through url(), so no fixed port is
        // assumed.
        backend = new BackendServer(0, data).start();
        // Set before the world starts and auth is initialised, so marketplace calls made
        // afterwards go to this backend.
        System.setProperty("buildprint.marketplace.url", backend.url());
        TestWorld.start(game);
        TestWorld.join("Home", null);
        MarketplaceAuth.init();
    }

    @AfterAll
    static void stop() throws Exception {
        backend.stop();
    }

    /** Visits a link as the player's browser would. */
    static void visit(String url) throws Exception {
        // The body is discarded; only the request's effect on the backend matters here.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.discarding());
    }

    /** Someone else's listings: 25 houses and a castle. */
    static void seed() throws Exception {
        // Starts from a fresh session so that the listings are published under the name Alice.
        if (MarketplaceAuth.isSignedIn()) MarketplaceAuth.signOut();
        MarketplaceAuth.signIn();
        // The user code appears only after the sign-in request has been answered, and the
        // verification URL is read only after that.
        TestWorld.tickUntil(() -> MarketplaceAuth.userCode() != null);
        // The name is appended with & onto the verification URL's existing query string.
        visit(MarketplaceAuth.verificationUrl() + "&name=Alice");
        TestWorld.tickUntil(MarketplaceAuth::isSignedIn);
        Schematic s = new Schematic(2, 1, 1);
        s.blocks().set(0, 0, 0, BlockStateRef.parse("stone"));
        // A 2x1x1 schematic with one stone block, saved once and reused as the file for every
        // listing.
        byte[] file = Files.readAllBytes(SchematicLoader.saveAsLitematic(s, game.resolve("seed")).orElseThrow());
        // Runs 26 times, for i 0 to 25; the last pass, i = 25, publishes the Castle "Stone Keep"
        // and makes it the newest listing.
        for (int i = 0; i <= 25; i++) {
            MarketplaceApi.PublishFields f = new MarketplaceApi.PublishFields();
            f.title = i == 25 ? "Stone Keep" : "House " + i;
            f.category = i == 25 ? "Castle" : "House";
            MarketplaceApi.publish("seed.litematic", file, List.of(), f).join();
        }
        // Leaves the client signed out, so the later like in the first test has to start a
        // sign-in.
        MarketplaceAuth.signOut();
        settle();
    }

    /** Lets the sign-in's news reach the client thread (a rebuild meanwhile would drop a tab click). */
    static void settle() throws InterruptedException {
        // Ten ticks with 20 ms pauses, about 200 ms for updates from other threads to be handled.
        for (int i = 0; i < 10; i++) {
            Minecraft.getInstance().tick();
            Thread.sleep(20);
        }
    }

    /** The heart under the listing's picture: the wheel brings it into the modal's view. */
    static void like() {
        // Twenty downward wheel steps at the screen's centre before the heart is clicked.
        for (int i = 0; i < 20; i++) screen().mouseScrolled(screen().width / 2.0, screen().height / 2.0, 0, -1);
        clickText("♥", 1, false);
    }

    @Test
    void browseLikeDownloadPlaceAndAccount() throws Exception {
        seed();
        Minecraft mc = Minecraft.getInstance();
        mc.gui.setScreen(new BuildprintScreen(null));
        clickText("Marketplace", 2, false);
        // Newest first, 24 to a page; the wheel at the grid's end brings the next page.
        TestWorld.tickUntil(() -> frame().contains("Stone Keep"));
        // With 26 listings, newest first and 24 to a page, page one holds Stone Keep and House 24
        // down to House 2. The trailing newline keeps "House 10" to "House 19" from matching
        // "House 1".
        assertFalse(frame().contains("House 1\n"), frame());
        TestWorld.tickUntil(() -> {
            // The wheel goes near the right edge, over the grid and not the sidebar, and is
            // repeated until the second page brings House 0.
            screen().mouseScrolled(screen().width - 100, screen().height / 2.0, 0, -1);
            return frame().contains("House 0");
        });

        // Words, after the typing settles.
        click("Search the marketplace...");
        type("keep");
        // Waits until the filtered results replace the full grid: Stone Keep present, House 24
        // gone.
        TestWorld.tickUntil(() -> frame().contains("Stone Keep") && !frame().contains("House 24"));
        click("Search the marketplace...");
        // Pressed four times, as many as the characters typed in "keep", before waiting for House
        // 24 to return.
        for (int i = 0; i < 4; i++) ScreenDriver.key(259);
        TestWorld.tickUntil(() -> {
            screen().mouseScrolled(screen().width - 100, screen().height / 2.0, 0, -1);
            return frame().contains("House 24");
        });

        // A category from the sidebar, scrolled to.
        var all = ScreenDriver.texts().stream().filter(t -> t.text().equals("All")).findFirst().orElseThrow();
        TestWorld.tickUntil(() -> {
            screen().mouseScrolled(all.x() + 2, all.y() + 4, 0, -1);
            return frame().contains("Castle");
        });
        // Picked while another sort's page is on its way, it shows its own listings alone.
        click("Most liked");
        clickText("Castle", 2, false);
        TestWorld.tickUntil(() -> frame().contains("Stone Keep"));
        // Thirty wheel steps would pull in later pages. Any House listing then would mean the Most
        // liked results had leaked into the Castle view.
        for (int i = 0; i < 30; i++) screen().mouseScrolled(screen().width - 100, screen().height / 2.0, 0, -1);
        assertFalse(frame().contains("House "), frame());

        // The listing's detail; a like while signed out starts the sign-in.
        clickText("Stone Keep", 2, false);
        TestWorld.tickUntil(() -> frame().contains("Download"));
        // A click in the listing goes to it alone, not to the sort button under it.
        click("New");
        // The sort button stays active, which shows that the click went to the listing's detail
        // and not to the button underneath.
        assertTrue(ScreenDriver.find("New").active);
        like();
        // Waits for the sign-in flow to get a user code and for that code to be drawn on screen.
        TestWorld.tickUntil(() -> MarketplaceAuth.userCode() != null && frame().contains(MarketplaceAuth.userCode()));
        TestWorld.tickUntil(() -> ScreenDriver.find("Open the sign-in page").active);
        click("Open the sign-in page");
        // Opening the sign-in page goes through the game's link confirmation screen first.
        assertInstanceOf(ConfirmLinkScreen.class, screen());
        click("Open in Browser");
        visit(MarketplaceAuth.verificationUrl() + "&name=Bob");
        // Signed in: the account shows the name and a sign-out.
        TestWorld.tickUntil(() -> screen().children().stream().anyMatch(w -> w.getMessage().getString().equals("Sign out")));
        assertTrue(frame().contains("Account\nBob"), frame());
        // findAll returns several Close buttons; the last one found belongs to the account panel
        // drawn over the listing.
        ScreenDriver.click(ScreenDriver.findAll("Close").getLast());   // the account's, over the listing's

        like();
        // Likes toggle: the first like makes the count 1 and the second brings it back to 0.
        TestWorld.tickUntil(() -> frame().contains("♥\n1"));
        like();
        TestWorld.tickUntil(() -> frame().contains("♥\n0"));

        click("Download");
        // Downloads are saved under the library's Marketplace folder, named after the listing's
        // title.
        Path saved = SchematicLibrary.rootDir().resolve("Marketplace/Stone Keep.litematic");
        TestWorld.tickUntil(() -> Files.exists(saved));
        click("Place in world");
        TestWorld.tickUntil(() -> SchematicManager.count() == 1);
        assertEquals("Stone Keep (2)", SchematicManager.snapshot().getFirst().displayName());

        clickText("Marketplace", 2, false);
        mc.tick();
        // The tab is reopened and ticked once so that the account button shows Bob's name before
        // it is clicked.
        click("Signed in as Bob");
        click("Sign out");
        assertFalse(MarketplaceAuth.isSignedIn());
        assertTrue(frame().contains("Sign in"), frame());
    }

    @Test
    void publishCapturesPreviewShotsAndPublishes() throws Exception {
        Minecraft mc = Minecraft.getInstance();
        new RenderBackend262().init();
        // Signs in as Carol only when no session is already open, so this test also runs on its
        // own.
        if (!MarketplaceAuth.isSignedIn()) {
            MarketplaceAuth.signIn();
            TestWorld.tickUntil(() -> MarketplaceAuth.userCode() != null);
            visit(MarketplaceAuth.verificationUrl() + "&name=Carol");
            TestWorld.tickUntil(MarketplaceAuth::isSignedIn);
            settle();
        }
        // Three bricks along x in a 3x2x1 schematic; only 3 of its 6 positions are set, matching
        // the block count checked at the end.
        Schematic s = new Schematic(3, 2, 1);
        for (int x = 0; x < 3; x++) s.blocks().set(x, 0, 0, BlockStateRef.parse("bricks"));
        SchematicLoader.saveAsLitematic(s, SchematicLibrary.rootDir().resolve("mill")).orElseThrow();
        // A file with a .litematic name but unreadable contents, used to check that picking it
        // disables publishing.
        Files.writeString(SchematicLibrary.rootDir().resolve("broken.litematic"), "not a schematic");
        mc.gui.setScreen(new BuildprintScreen(null));
        clickText("Local", 2, false);
        mc.tick();
        clickText("mill", 2, false);
        TestWorld.tickUntil(() -> ScreenDriver.find("Publish to the Marketplace").active);
        // An unreadable file picked next has nothing to publish.
        clickText("broken", 2, false);
        mc.tick();
        // Picking the unreadable file right after a readable one must turn the publish button back
        // off.
        assertFalse(ScreenDriver.find("Publish to the Marketplace").active);
        clickText("mill", 2, false);
        TestWorld.tickUntil(() -> ScreenDriver.find("Publish to the Marketplace").active);
        click("Publish to the Marketplace");
        assertInstanceOf(PublishScreen.class, screen());

        click("Description");
        type("A small mill");
        click("Pick a category");
        clickText("Farm", 2, false);
        click("Take preview shots");
        // The sweep grabs a shot of each angle as frames are drawn.
        TestWorld.tickUntil(() -> {
            // Frames are rendered by hand on each poll, because the shots are taken only while
            // frames are drawn; the sweep reports 4 shots when done.
            mc.gameRenderer.render();
            return frame().contains("4 preview shot(s)");
        });
        click("Publish");
        TestWorld.tickUntil(() -> screen() instanceof BuildprintScreen && frame().contains("A small mill"));
        // Queries the backend directly: search "mill", sorted by newest, first page of 24, taking
        // the first item.
        var listing = MarketplaceApi.browse("mill", null, "new", 0, 24).join().items.getFirst();
        assertEquals("Farm", listing.category);
        assertEquals(4, listing.previewUrls.size());
        assertEquals(3, listing.blockCount);
    }
}
