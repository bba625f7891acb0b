/*
 * Runs whole sync sessions through SyncManager against a local backend, with the game as one
 * member and a raw WebSocket peer as the other. tickUntil stands in for the client tick: it runs
 * sync, then the diff scanner, then queued client tasks. Every wait in the tests, including a peer
 * waiting for a frame, advances the game through it. Helpers build protocol messages, litematic
 * files and loaded builds. After each test every session is left and every loaded build cleared,
 * so counts start from zero. The temporary directories and the backend are shared by all tests.
 */
package com.brivezo.sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.TestWorld;
import com.brivezo.backend.BackendServer;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.WorldKey;
import com.brivezo.sync.SyncManager.Connection;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sync sessions through SyncManager, ticked as the client tick does, against the replacement backend.
 * The game plays one member; the test plays the other over the session socket.
 */
class SyncTest {
    @TempDir
    static Path game;
    @TempDir
    static Path data;
    /**
     * Files written here are outside the schematic library, so a joining player must download
     * them.
     */
    @TempDir
    static Path elsewhere;
    static BackendServer backend;
    static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        backend = new BackendServer(0, data).start();
        System.setProperty("buildprint.sync.url", backend.url());
        TestWorld.start(game);
        // Both players are on the same server, so their world keys match.
        TestWorld.join("Server", "play.example.net");
    }

    @AfterEach
    void leave() {
        // Clearing both keeps sessionCount and SchematicManager.count exact in the next test, e.g.
        // wrongCodeIsRefused expects exactly 1.
        SyncManager.leaveAll();
        SchematicManager.clear();
    }

    @AfterAll
    static void stop() throws Exception {
        backend.stop();
    }

    /** The client tick's part: sync, then the diff scanner; then the tasks handed to the client thread. */
    static void tickUntil(BooleanSupplier done) {
        TestWorld.tickUntil(() -> {
            SyncManager.tick();
            // The diff scan after sync turns block updates into the progress frames that peers
            // await.
            DiffService.tick(Minecraft.getInstance());
            return done.getAsBoolean();
        });
    }

    /** The other member: a plain client of {@code /sync/ws}. */
    static final class Peer implements WebSocket.Listener {
        /**
         * Copy-on-write lets await iterate and remove while onText appends from the socket thread.
         */
        final List<JsonObject> frames = new CopyOnWriteArrayList<>();
        /**
         * Holds the fragments of one message until its last part arrives.
         */
        final StringBuilder partial = new StringBuilder();
        WebSocket ws;
        JsonObject joined;

        /**
         * A non-null ownerSecret joins as the session's owner. The call blocks until the joined
         * frame arrives and keeps it in joined.
         */
        static Peer join(String code, String ownerSecret, String name) {
            Peer p = new Peer();
            p.ws = HTTP.newWebSocketBuilder().buildAsync(SyncApi.socketUri(), p).join();
            JsonObject join = op("join");
            join.addProperty("code", code);
            join.addProperty("name", name);
            if (ownerSecret != null) join.addProperty("owner_secret", ownerSecret);
            p.send(join);
            p.joined = p.await("joined", f -> true);
            return p;
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
            partial.append(text);
            if (last) {
                frames.add(JsonParser.parseString(partial.toString()).getAsJsonObject());
                partial.setLength(0);
            }
            // Asks for the next message. Without this the listener would receive no further
            // frames.
            ws.request(1);
            return null;
        }

        /** The first frame of {@code op} that matches, taken off the list once it has come (the game ticks meanwhile). */
        JsonObject await(String op, Predicate<JsonObject> match) {
            AtomicReference<JsonObject> found = new AtomicReference<>();
            tickUntil(() -> {
                for (JsonObject f : frames) {
                    if (f.get("op").getAsString().equals(op) && match.test(f)) {
                        // Removing the match lets a later await for the same op find a newer frame
                        // instead of this one.
                        frames.remove(f);
                        found.set(f);
                        return true;
                    }
                }
                return false;
            });
            return found.get();
        }

        /**
         * Blocks until the frame is sent, so the order of sends is kept.
         */
        void send(JsonObject msg) {
            ws.sendText(msg.toString(), true).join();
        }
    }

    static JsonObject op(String op) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        return o;
    }

    /**
     * The world key comes from the current world, so the game treats the placement as being in its
     * own world. Rotation is NONE and the build is not flipped.
     */
    static JsonObject place(String key, String hash, String name, int x, int y, int z) {
        JsonObject p = new JsonObject();
        p.addProperty("placement_key", key);
        p.addProperty("schematic_hash", hash);
        p.addProperty("name", name);
        p.addProperty("world_key", WorldKey.current());
        p.addProperty("dimension", "minecraft:overworld");
        p.addProperty("origin_x", x);
        p.addProperty("origin_y", y);
        p.addProperty("origin_z", z);
        p.addProperty("rotation", "NONE");
        p.addProperty("flipped", false);
        JsonObject msg = op("place");
        msg.add("placement", p);
        return msg;
    }

    static JsonObject withMember(String op, String field, String value) {
        JsonObject o = op(op);
        o.addProperty(field, value);
        return o;
    }

    /**
     * Reads is_admin for one member of a members frame. It throws rather than returning false, so
     * a missing member fails the test instead of making a predicate wait on.
     */
    static boolean admin(JsonObject members, String memberId) {
        for (JsonElement m : members.getAsJsonArray("members")) {
            if (m.getAsJsonObject().get("member_id").getAsString().equals(memberId)) {
                return m.getAsJsonObject().get("is_admin").getAsBoolean();
            }
        }
        throw new AssertionError("not a member: " + memberId);
    }

    /** A row of {@code blocks} stone, written as a litematic. */
    static Path file(Path target, int blocks) {
        Schematic s = new Schematic(blocks, 1, 1);
        for (int x = 0; x < blocks; x++) s.blocks().set(x, 0, 0, BlockStateRef.parse("stone"));
        return SchematicLoader.saveAsLitematic(s, target).orElseThrow();
    }

    /**
     * Loading finishes through a callback, so this ticks until the callback has handed over the
     * build.
     */
    static LoadedSchematic load(Path file) {
        AtomicReference<LoadedSchematic> loaded = new AtomicReference<>();
        SchematicLoader.loadIntoWorld(file, loaded::set);
        tickUntil(() -> loaded.get() != null);
        return loaded.get();
    }

    static Connection connection(String code) {
        return SyncManager.connections().stream().filter(c -> c.code.equals(code)).findFirst().orElse(null);
    }

    /** The first build the session brought into this world, or null. */
    static LoadedSchematic followed(Connection c) {
        return c.entries.values().stream().filter(e -> e.loadedId >= 0)
                .map(e -> SchematicManager.get(e.loadedId)).findFirst().orElse(null);
    }

    static List<String> chat() {
        return Minecraft.getInstance().player.chat.stream().map(m -> m.getString()).toList();
    }

    /** Status and body of a GET. */
    static String get(String url) {
        HttpResponse<String> r = HTTP.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).join();
        return r.statusCode() + " " + r.body();
    }

    @Test
    void startSessionUploadsTheBuildAndGivesTheInvite() throws Exception {
        Path file = file(SchematicLibrary.rootDir().resolve("tower"), 3);
        LoadedSchematic tower = load(file);
        List<String> results = new CopyOnWriteArrayList<>();
        // A blank name and a small image byte array, with the callback collecting each result.
        SyncManager.startSessionFor(tower, " ", true, new byte[] {(byte) 0x89, 'P', 'N', 'G'}, results::add);
        tickUntil(() -> SyncManager.sessionFor(tower) != null && !SyncManager.sessionFor(tower).entries.isEmpty());
        // The callback ran exactly once and got null.
        assertEquals(Collections.singletonList(null), results);
        Connection c = SyncManager.sessionFor(tower);
        // Our own build comes back through the session and stays the same instance.
        assertEquals(tower.id(), c.entries.values().iterator().next().loadedId);
        assertTrue(c.isOwner());

        // The invite: the code and a link that says it.
        String code = c.shareCode();
        // Eight characters drawn from capitals and the digits 2 to 9.
        assertTrue(code.matches("[A-Z2-9]{8}"), code);
        assertEquals(backend.url() + "/sync/join/" + code, c.shareUrl());
        assertTrue(get(c.shareUrl()).matches("200 .*<b>" + code + "</b>.*"));
        // The blank name fell back to the build's name, tower, as the chat line shows.
        assertTrue(chat().contains("[Buildprint] Joined sync session tower (0 builds)"));

        // The file is hosted by its hash.
        String hash = SchematicHash.of(file);
        tickUntil(() -> get(backend.url() + "/sync/schematics/" + hash).startsWith("200"));
        assertArrayEquals(Files.readAllBytes(file), SyncApi.downloadSchematic(hash).join());

        // Another player joining with the code finds the build where it is placed.
        Peer b = Peer.join(code.toLowerCase(), null, "Bob");
        JsonObject session = b.joined.getAsJsonObject("session");
        assertEquals("tower", session.get("name").getAsString());
        assertTrue(session.get("share_files").getAsBoolean());
        assertFalse(session.get("is_owner").getAsBoolean());
        JsonObject p = b.joined.getAsJsonArray("placements").get(0).getAsJsonObject();
        assertEquals(hash, p.get("schematic_hash").getAsString());
        // The world key is "mp:" followed by the server address joined in start().
        assertEquals("mp:play.example.net", p.get("world_key").getAsString());
        assertEquals(List.of(tower.placement().originX, tower.placement().originY, tower.placement().originZ),
                List.of(p.get("origin_x").getAsInt(), p.get("origin_y").getAsInt(), p.get("origin_z").getAsInt()));
        assertEquals(3, p.get("block_count").getAsInt());
        tickUntil(() -> c.members.size() == 2);
        b.ws.abort();
    }

    @Test
    void joinByCodeFollowsTheBuildAndReportsProgress() throws Exception {
        // A's build, which this player doesn't have.
        byte[] bytes = Files.readAllBytes(file(elsewhere.resolve("yard"), 3));
        String hash = SchematicHash.of(bytes);
        SyncApi.Session s = SyncApi.createSession("Yard", true).join();
        SyncApi.uploadSchematic(hash, "yard.litematic", bytes, s.code).join();
        Peer a = Peer.join(s.code, s.ownerSecret, "Alice");
        a.send(place("y1", hash, "Yard", 10, 64, 5));

        // The spaces around the code are ignored.
        SyncManager.join(" " + s.code + " ");
        Connection c = connection(s.code);
        tickUntil(() -> followed(c) != null);
        LoadedSchematic yard = followed(c);
        // A downloaded build is saved under Shared in the library, named after the session's name
        // for it.
        assertEquals(SchematicLibrary.rootDir().resolve("Shared/Yard.litematic"), yard.sourcePath());
        assertArrayEquals(bytes, Files.readAllBytes(yard.sourcePath()));
        assertEquals(List.of(10, 64, 5), List.of(yard.placement().originX, yard.placement().originY, yard.placement().originZ));
        assertEquals("Yard", yard.displayName());
        // Not an admin here: the build is locked in place.
        assertTrue(yard.placement().isLocked());
        assertFalse(c.isAdmin());

        // A moves it.
        a.send(place("y1", hash, "Yard", 12, 64, 5));
        // The same loaded build moves in place, and the count check shows that no second copy
        // appears.
        tickUntil(() -> yard.placement().originX == 12);
        assertEquals(1, SchematicManager.count());

        // B builds one block of it (the server's block update); the progress reaches A, and so does
        // the section state.
        Minecraft.getInstance().player.connection.handleBlockUpdate(
                new ClientboundBlockUpdatePacket(new BlockPos(12, 64, 5), Blocks.STONE.defaultBlockState()));
        JsonObject progress = a.await("progress", f -> f.getAsJsonObject("progress").get("placed").getAsLong() == 1);
        assertEquals("y1", progress.get("placement_key").getAsString());
        // The progress is credited to the game's player, named Builder.
        assertEquals("Builder", progress.get("progress_by").getAsString());
        assertEquals(3, progress.getAsJsonObject("progress").get("required").getAsLong());
        // 3 required − 1 placed = 2 missing, and all 2 missing blocks are stone.
        assertEquals(2, progress.getAsJsonObject("progress").get("missing").getAsLong());
        assertEquals(2, progress.getAsJsonObject("progress").getAsJsonObject("materials").get("minecraft:stone").getAsInt());
        assertTrue(a.await("state", f -> true).get("baseline").getAsBoolean());

        // B's own build, shared here, stays B's to move when the roster changes, and A sees it move.
        LoadedSchematic shed = load(file(SchematicLibrary.rootDir().resolve("shed"), 2));
        SyncManager.share(c, shed);
        tickUntil(() -> c.entries.values().stream().anyMatch(e -> e.loadedId == shed.id()));
        // Carol's join changes the roster. Shed must stay unlocked afterwards because it is this
        // player's own build.
        Peer carol = Peer.join(s.code, null, "Carol");
        tickUntil(() -> c.members.size() == 3);
        assertFalse(shed.placement().isLocked());
        shed.placement().setOrigin(30, 64, 30);
        // Moving shed locally is sent as a placement frame that A receives.
        a.await("placement", f -> f.getAsJsonObject("placement").get("origin_x").getAsInt() == 30);
        a.ws.abort();
        carol.ws.abort();
    }

    @Test
    void promoteDemoteStopSharingEndAndLeave() throws Exception {
        // A hash-only session: this player has the file in its library, so nothing is downloaded.
        Path file = file(SchematicLibrary.rootDir().resolve("hut"), 2);
        String hash = SchematicHash.of(file);
        SyncApi.Session s = SyncApi.createSession("Hut", false).join();
        Peer a = Peer.join(s.code, s.ownerSecret, "Alice");
        a.send(place("h1", hash, "Hut", -20, 64, -20));
        SyncManager.join(s.code);
        Connection c = connection(s.code);
        tickUntil(() -> followed(c) != null);
        LoadedSchematic hut = followed(c);
        // The library copy with the same hash is used, so the path is the file written above.
        assertEquals(file, hut.sourcePath());
        assertTrue(hut.placement().isLocked());

        // A promotes, then demotes B: B may move the build only while admin.
        a.await("members", m -> m.getAsJsonArray("members").size() == 2);
        a.send(withMember("promote", "member_id", c.memberId));
        tickUntil(c::isAdmin);
        // Admin rights unlock the build, and a demote locks it again.
        assertFalse(hut.placement().isLocked());
        assertTrue(chat().contains("[Buildprint] You are now an admin of Hut"));
        a.send(withMember("demote", "member_id", c.memberId));
        tickUntil(() -> !c.isAdmin());
        assertTrue(hut.placement().isLocked());

        // A stops sharing: B loses the build. A ends the session: B is told.
        a.send(withMember("remove", "placement_key", "h1"));
        // Removing the placement unloads the build here.
        tickUntil(() -> SchematicManager.get(hut.id()) == null);
        SyncApi.deleteSession(s.code, s.ownerSecret).join();
        tickUntil(() -> !SyncManager.anyActive());
        // The session ending shows up as the last error and as a chat line naming the session.
        assertEquals("The sync session was ended", SyncManager.lastError());
        assertEquals("[Buildprint] Left Hut: The sync session was ended", chat().getLast());

        // B leaves a session: its build goes, and A sees B gone.
        SyncApi.Session s2 = SyncApi.createSession("Barn", false).join();
        Peer a2 = Peer.join(s2.code, s2.ownerSecret, "Alice");
        a2.send(place("b1", hash, "Barn", 20, 64, 20));
        SyncManager.join(s2.code);
        tickUntil(() -> followed(connection(s2.code)) != null);
        LoadedSchematic barn = followed(connection(s2.code));
        a2.await("members", m -> m.getAsJsonArray("members").size() == 2);
        SyncManager.leave(s2.code);
        // Checked with no tick in between, so leaving unloads the build at once.
        assertNull(SchematicManager.get(barn.id()));
        a2.await("members", m -> m.getAsJsonArray("members").size() == 1);
        // Twenty more ticks show that leaving raises no late error, and that the earlier "ended"
        // error no longer shows.
        int[] ticks = {0};
        tickUntil(() -> ++ticks[0] > 20);
        assertNull(SyncManager.lastError());
        a.ws.abort();
        a2.ws.abort();
    }

    @Test
    void wrongCodeIsRefused() {
        SyncManager.join("NOPE42");
        // The session counts from the moment of joining, until the backend refuses the code.
        assertEquals(1, SyncManager.sessionCount());
        tickUntil(() -> !SyncManager.anyActive());
        assertEquals("There is no sync session with that code", SyncManager.lastError());
        // A refused join names the code, because no session name is known.
        assertEquals("[Buildprint] Left NOPE42: There is no sync session with that code", chat().getLast());
    }

    @Test
    void ownerRolesAndStoppingSharingEndsTheSession() throws Exception {
        Path file = file(SchematicLibrary.rootDir().resolve("wall"), 2);
        LoadedSchematic wall = load(file);
        SyncManager.startSessionFor(wall, "Wall", false, new byte[] {1}, null);
        tickUntil(() -> SyncManager.sessionFor(wall) != null && !SyncManager.sessionFor(wall).entries.isEmpty());
        Connection c = SyncManager.sessionFor(wall);
        // A hash-only session hosts no file.
        CompletionException e = assertThrows(CompletionException.class,
                () -> SyncApi.downloadSchematic(SchematicHash.of(file)).join());
        // The download fails with a CompletionException wrapping an HttpException with status 404.
        assertEquals(404, ((MarketplaceApi.HttpException) e.getCause()).status);

        Peer b = Peer.join(c.shareCode(), null, "Bob");
        String bob = b.joined.get("member_id").getAsString();
        tickUntil(() -> c.members.size() == 2);
        // Here the game is the owner, so SyncManager.promote changes Bob's role, and Bob sees each
        // change in a members frame.
        SyncManager.promote(c, bob, true);
        b.await("members", m -> admin(m, bob));
        SyncManager.promote(c, bob, false);
        b.await("members", m -> !admin(m, bob));
        // Only the owner changes roles; a member's own build can't be moved by another member.
        b.send(withMember("promote", "member_id", bob));
        assertEquals("forbidden", b.await("error", f -> true).get("code").getAsString());
        // The placement key this player owns for the wall, which Bob tries to move and is refused.
        String key = c.ownKeys.get(wall.id());
        b.send(place(key, SchematicHash.of(file), "Wall", 0, 70, 0));
        assertEquals(key, b.await("error", f -> true).get("placement_key").getAsString());

        // The owner stopping sharing ends the session for everyone; the build stays loaded here.
        SyncManager.unshare(wall);
        // Checked without ticking: unsharing as owner ends the session at once.
        assertFalse(SyncManager.anyActive());
        b.await("session_deleted", f -> true);
        assertTrue(get(backend.url() + "/sync/sessions/" + c.shareCode()).startsWith("404"));
        assertTrue(SchematicManager.get(wall.id()) != null);
        b.ws.abort();
    }

    @Test
    void schematicHash() throws Exception {
        // The digest is 64 lower-case hex characters.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                SchematicHash.of("abc".getBytes(StandardCharsets.US_ASCII)));
        // A file that doesn't exist gives null, not an exception.
        assertNull(SchematicHash.of(elsewhere.resolve("missing")));
        assertTrue(SchematicHash.isValid(SchematicHash.of(new byte[0])));
        assertFalse(SchematicHash.isValid(null));
        // The same digest in upper case is rejected, as is any path-like string.
        assertFalse(SchematicHash.isValid("BA7816BF8F01CFEA414140DE5DAE2223B00361A396177A9CB410FF61F20015AD"));
        assertFalse(SchematicHash.isValid("../x"));
    }
}
