/*
 * Runs the mod's marketplace client and sign-in against a BackendServer started with port 0 and
 * its own data directory. The client is pointed at it through the buildprint.marketplace.url
 * system property before TestWorld starts and MarketplaceAuth initialises. signInAs completes the
 * device-code flow by fetching the verification link with a name, as a browser would, then waits
 * on ticks until signed in. All tests share one backend and one auth state, so each signs in or
 * out as it needs. Helpers write schematics into the library, publish them with optional PNG
 * previews, and unwrap failed calls to the HTTP status the API raised.
 */
package com.brivezo.marketplace;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintPaths;
import com.brivezo.TestWorld;
import com.brivezo.backend.BackendServer;
import com.brivezo.marketplace.auth.AccountStore;
import com.brivezo.marketplace.auth.MarketplaceAuth;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The marketplace and its sign-in, through the mod's API client against the replacement backend. */
class MarketplaceTest {
    @TempDir
    static Path game;
    @TempDir
    static Path data;
    static BackendServer backend;
    /**
     * One HttpClient reused by get for raw requests made outside the mod's API client.
     */
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        // The url is read back from the started server rather than fixed.
        backend = new BackendServer(0, data).start();
        // Set before the world starts and auth initialises, so both use this backend.
        System.setProperty("buildprint.marketplace.url", backend.url());
        TestWorld.start(game);
        MarketplaceAuth.init();
    }

    @AfterAll
    static void stop() throws Exception {
        backend.stop();
    }

    /** Signs in as {@code name}, visiting the verification link as the player's browser would. */
    static void signInAs(String name) throws Exception {
        // Signed out first, so the named user signs in even when an earlier test left a session.
        if (MarketplaceAuth.isSignedIn()) MarketplaceAuth.signOut();
        MarketplaceAuth.signIn();
        // signIn starts the flow; the code and link are present only after ticks.
        TestWorld.tickUntil(() -> MarketplaceAuth.userCode() != null);
        // The name parameter chooses who signs in; it is joined with & because the link already
        // carries a query with the code.
        assertEquals(200, get(MarketplaceAuth.verificationUrl() + "&name=" + name, null));
        TestWorld.tickUntil(MarketplaceAuth::isSignedIn);
    }

    /** The status of a GET, with a bearer token when one is given. */
    static int get(String url, String token) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url));
        // A null token sends the request without authorisation.
        if (token != null) req.header("Authorization", "Bearer " + token);
        // The body is discarded; only the status code is returned.
        return HTTP.send(req.build(), HttpResponse.BodyHandlers.discarding()).statusCode();
    }

    static int status(Throwable e) {
        // Expects the CompletionException from join, whose cause is the API's HttpException; any
        // other cause throws ClassCastException.
        return ((MarketplaceApi.HttpException) e.getCause()).status;
    }

    static Path libraryFile(String name, int blocks) {
        // A row of stone blocks cells long, so a loaded copy has exactly that many blocks.
        Schematic s = new Schematic(blocks, 1, 1);
        for (int x = 0; x < blocks; x++) s.blocks().set(x, 0, 0, BlockStateRef.parse("stone"));
        return SchematicLoader.saveAsLitematic(s, SchematicLibrary.rootDir().resolve(name)).orElseThrow();
    }

    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An empty ARGB image of the given size; different sizes give different bytes, which lets
        // previews be told apart.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    static Listing publish(String title, String category, Path file, List<byte[]> previews) throws Exception {
        MarketplaceApi.PublishFields f = new MarketplaceApi.PublishFields();
        f.title = title;
        f.category = category;
        // Other fields keep their defaults; join waits for the upload to finish.
        return MarketplaceApi.publish(file.getFileName().toString(), Files.readAllBytes(file), previews, f).join();
    }

    @Test
    void signInRestartAndSignOut() throws Exception {
        if (MarketplaceAuth.isSignedIn()) MarketplaceAuth.signOut();
        List<Thread> calls = new CopyOnWriteArrayList<>();
        // Records the thread of every change notification for the check further down.
        MarketplaceAuth.setChangeListener(() -> calls.add(Thread.currentThread()));
        // A sign-in given up leaves nothing behind.
        MarketplaceAuth.signIn();
        assertEquals(MarketplaceAuth.State.LINKING, MarketplaceAuth.state());
        // Cancelled before any tick, straight back to SIGNED_OUT.
        MarketplaceAuth.cancelSignIn();
        assertEquals(MarketplaceAuth.State.SIGNED_OUT, MarketplaceAuth.state());

        MarketplaceAuth.signIn();
        TestWorld.tickUntil(() -> MarketplaceAuth.userCode() != null);
        // Four capital letters, a dash and four more, as in ABCD-EFGH.
        assertTrue(MarketplaceAuth.userCode().matches("[A-Z]{4}-[A-Z]{4}"));
        assertTrue(MarketplaceAuth.verificationUrl().startsWith(backend.url()));
        assertTrue(MarketplaceAuth.verificationUrl().contains(MarketplaceAuth.userCode()));
        assertEquals(MarketplaceAuth.State.LINKING, MarketplaceAuth.state());
        assertEquals(200, get(MarketplaceAuth.verificationUrl() + "&name=Alice", null));
        TestWorld.tickUntil(MarketplaceAuth::isSignedIn);
        assertEquals("Alice", MarketplaceAuth.displayName());
        assertNull(MarketplaceAuth.errorKey());
        // At least four notifications over the cancelled and the completed sign-in, every one
        // delivered on this thread.
        assertTrue(calls.size() >= 4 && calls.stream().allMatch(t -> t == Thread.currentThread()));
        // The account file may be read and written by its owner only.
        assertEquals(Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
                Files.getPosixFilePermissions(BuildprintPaths.account()));

        // A restart finds the session; one close to its end is swapped for a fresh token.
        String token = MarketplaceAuth.bearerToken();
        // init re-reads the saved account, so the same token is in use with no new sign-in.
        MarketplaceAuth.init();
        assertTrue(MarketplaceAuth.isSignedIn());
        assertEquals(token, MarketplaceAuth.bearerToken());
        AccountStore.Account saved = AccountStore.load();
        // Expiry moved to one minute from now, which init must treat as near its end and refresh.
        saved.expiresAt = System.currentTimeMillis() + 60_000;
        AccountStore.save(saved);
        MarketplaceAuth.init();
        // The refresh completes over ticks; the wait ends once the token differs from the old one.
        TestWorld.tickUntil(() -> !token.equals(MarketplaceAuth.bearerToken()));
        assertEquals(MarketplaceAuth.bearerToken(), AccountStore.load().token);
        // The new expiry lies more than a day (86,400,000 ms) ahead, and the server then refuses
        // the old token.
        assertTrue(AccountStore.load().expiresAt > System.currentTimeMillis() + 86_400_000L);
        assertEquals(401, get(backend.url() + "/auth/me", token));
        assertEquals("Alice", MarketplaceAuth.displayName());

        // Signing out forgets the account here and ends the session on the server.
        String live = MarketplaceAuth.bearerToken();
        MarketplaceAuth.signOut();
        assertEquals(MarketplaceAuth.State.SIGNED_OUT, MarketplaceAuth.state());
        assertNull(MarketplaceAuth.bearerToken());
        assertFalse(Files.exists(BuildprintPaths.account()));
        // The server-side end of the session may arrive after signOut returns, so the status is
        // polled over ticks until 401; checked exceptions are rethrown unchecked because the
        // predicate cannot throw them.
        TestWorld.tickUntil(() -> {
            try {
                return get(backend.url() + "/auth/me", live) == 401;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Cleared so later tests do not notify into this list.
        MarketplaceAuth.setChangeListener(null);
    }

    @Test
    void revokedTokenSignsOut() throws Exception {
        signInAs("Bob");
        // The session ends elsewhere (signed out on another device, say).
        MarketplaceApi.revokeToken(MarketplaceAuth.bearerToken()).join();
        // That browse fails with 401, and the failure itself signs the client out, sets the
        // expired error key and leaves no saved account.
        CompletionException e = assertThrows(CompletionException.class,
                () -> MarketplaceApi.browse(null, null, "new", 0, 24).join());
        assertEquals(401, status(e));
        assertFalse(MarketplaceAuth.isSignedIn());
        assertEquals("buildprint.account.error.expired", MarketplaceAuth.errorKey());
        assertNull(AccountStore.load());
    }

    @Test
    void publishThenBrowse() throws Exception {
        signInAs("Carol");
        // Earlier tests may already have published, so totals are compared against this count.
        int before = MarketplaceApi.browse(null, null, "new", 0, 24).join().total;
        MarketplaceApi.PublishFields f = new MarketplaceApi.PublishFields();
        f.title = "Stone Tower";
        f.category = "Tower";
        f.description = "A tall tower of stone";
        f.tags = "stone, tall";
        f.blockCount = "3";
        Path file = libraryFile("tower", 3);
        // Two previews, 4x3 and 2x2, later fetched back by url to check their order and bytes.
        Listing tower = MarketplaceApi.publish("tower.litematic", Files.readAllBytes(file),
                List.of(png(4, 3), png(2, 2)), f).join();
        // The slug is the title lower-cased with the space turned into a dash.
        assertEquals("stone-tower", tower.slug);
        assertTrue(tower.isOwner);
        // 26 huts alternate House for even i and Farm for odd i, making 27 new listings with the
        // tower.
        for (int i = 0; i < 26; i++) publish("Hut " + i, i % 2 == 0 ? "House" : "Farm", file, List.of());

        // New first, in pages of 24.
        ListingPage first = MarketplaceApi.browse(null, null, "new", 0, 24).join();
        assertEquals(before + 27, first.total);
        assertEquals(24, first.items.size());
        // Newest first: the last hut published leads the first page.
        assertEquals("Hut 25", first.items.getFirst().title);
        // Offset 24 with an empty query and no sort keeps the newest-first order: after Hut 25
        // down to Hut 2 come Hut 1, Hut 0 and then the tower published before them.
        ListingPage second = MarketplaceApi.browse("", null, null, 24, 24).join();
        assertEquals(List.of("Hut 1", "Hut 0", "Stone Tower"), second.items.stream().limit(3).map(l -> l.title).toList());

        // Words find the tower with all its fields.
        Listing found = MarketplaceApi.browse(" tall  STONE ", null, "new", 0, 24).join().items.getFirst();
        assertEquals(List.of("Stone Tower", "Tower", "A tall tower of stone", "Carol", "litematic", "tower.litematic"),
                List.of(found.title, found.category, found.description, found.author, found.format, found.fileName));
        assertEquals(List.of("stone", "tall"), found.tags);
        assertEquals(3, (int) found.blockCount);
        assertEquals(2, found.previewUrls.size());
        // The second url returns the 2x2 image's exact bytes, so previews keep their upload order.
        assertArrayEquals(png(2, 2), MarketplaceApi.image(found.previewUrls.get(1)).join());
        // Thumbnails are fetched and decoded off the client thread, then registered on it.
        String thumb = found.previewUrls.getFirst();
        // Nothing is cached before ticks run.
        assertNull(ThumbnailCache.get(thumb));
        TestWorld.tickUntil(() -> ThumbnailCache.get(thumb) != null);

        // House huts are the even i from 0 to 24: 13 of them.
        assertEquals(13, MarketplaceApi.browse("hut", "House", "new", 0, 24).join().total);
        MarketplaceApi.download("hut-3").join();
        // One download is enough to put hut-3 first under popular, and one like puts hut-7 first
        // under liked.
        assertEquals("hut-3", MarketplaceApi.browse(null, null, "popular", 0, 24).join().items.getFirst().slug);
        MarketplaceApi.vote("hut-7", "like").join();
        assertEquals("hut-7", MarketplaceApi.browse(null, null, "liked", 0, 24).join().items.getFirst().slug);

        // Each category's count is what browsing it finds.
        Facets facets = MarketplaceApi.facets().join();
        assertTrue(facets.categories.stream().anyMatch(c -> c.value.equals("Tower") && c.count == 1));
        for (Facets.Facet c : facets.categories) {
            // Browsing with a page size of 1 still reports the full total, which must equal the
            // facet's count.
            assertEquals(c.count, MarketplaceApi.browse(null, c.value, "new", 0, 1).join().total);
        }
    }

    @Test
    void listingLikeDownloadAndPlace() throws Exception {
        signInAs("Dana");
        Path file = libraryFile("cabin", 5);
        publish("Cabin", "House", file, List.of());
        // Fetched by the slug derived from its title.
        Listing cabin = MarketplaceApi.listing("cabin").join();
        assertEquals(List.of("Cabin", "Dana", "cabin.litematic"), List.of(cabin.title, cabin.author, cabin.fileName));

        Listing liked = MarketplaceApi.vote("cabin", "like").join();
        assertEquals(1, liked.likes);
        assertEquals("like", liked.myVote);
        // Voting none withdraws the like: the count returns to 0 and myVote to null.
        Listing unliked = MarketplaceApi.vote("cabin", "none").join();
        assertEquals(0, unliked.likes);
        assertNull(unliked.myVote);

        // Signed out, a vote is refused and nothing changes.
        MarketplaceAuth.signOut();
        CompletionException e = assertThrows(CompletionException.class,
                () -> MarketplaceApi.vote("cabin", "like").join());
        assertEquals(401, status(e));
        // The refused vote left the like count at 0.
        assertEquals(0, MarketplaceApi.listing("cabin").join().likes);

        // Downloaded into the library's Marketplace folder, then placed in the world.
        byte[] bytes = MarketplaceApi.download("cabin").join();
        assertArrayEquals(Files.readAllBytes(file), bytes);
        assertEquals(1, MarketplaceApi.listing("cabin").join().downloads);
        // The bytes are written by the test itself into the library's Marketplace folder.
        Path saved = SchematicLibrary.rootDir().resolve("Marketplace/Cabin.litematic");
        Files.createDirectories(saved.getParent());
        Files.write(saved, bytes);
        // A level is joined here, since this class otherwise runs without one and loading places
        // the schematic in the world.
        TestWorld.join("Home", null);
        AtomicReference<LoadedSchematic> loaded = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(saved, loaded::set);
        TestWorld.tickUntil(() -> loaded.get() != null);
        // The five stone blocks of the cabin come through publish and download intact.
        assertEquals(5, loaded.get().schematic().blockCount());
    }
}
