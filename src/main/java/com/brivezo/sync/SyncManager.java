package com.brivezo.sync;

import com.brivezo.Buildprint;
import com.brivezo.marketplace.auth.MarketplaceAuth;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.persistence.WorldKey;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.Deflater;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client-side orchestrator for the session-sync service.
 *
 * Each open session is its own {@link Connection} (its own
 * {@link SyncClient}), so a player can follow several sessions and host
 * others at once. Placements sync fully, per-session file-hosting is an
 * explicit opt-in, and resolution goes already loaded → local file by hash →
 * hosted download when allowed → unresolved. Builds followed in a session
 * where the viewer is not an admin are locked in place locally. Progress is
 * reported only for fully scanned material lists.
 */
public final class SyncManager {
    private SyncManager() {}

    private static final String SHARED_FOLDER = "Shared";
    private static final int PROGRESS_INTERVAL_TICKS = 60; // ~3s
    private static final int MAX_MATERIAL_ENTRIES = 120;
    /** Progress intervals after which an unchanged report is sent again. */
    private static final int PROGRESS_HEARTBEAT_INTERVALS = 20;
    private static final int MOVE_CHECK_TICKS = 10;

    /** One remote/accepted build, fully isolated to its instance. */
    public static final class Entry {
        public SyncApi.RemotePlacement remote;
        /** Local LoadedSchematic id, or -1 while unresolved / resolving. */
        public int loadedId = -1;
        /** True when this build couldn't be resolved locally. */
        public boolean unresolved;
        /** True while a hosted download is in flight. */
        public boolean fetching;
        /** The placement version last synced with the session. */
        int syncedVersion = -1;
        /** The diff generation last shipped, per section. */
        final Map<Long, Long> stateSent = new HashMap<>();
        /** Whether the first full state push has gone out. */
        boolean baselineDone;
        /** Signature of the last progress report sent. */
        String lastProgress;
        /** Progress intervals since the last report was sent. */
        int progressQuiet;
    }

    /** One open (or reconnecting) session. */
    public static final class Connection {
        public final String code;
        SyncClient client;
        public SyncApi.Session session;
        public List<SyncApi.Member> members = List.of();
        /** Translation key for a status line while not fully connected. */
        public String statusKey;
        /** Owner secret, only when this connection is mine to end remotely. */
        public String ownerSecret;
        /** Mine to share: loaded id → placement key. */
        public final Map<Integer, String> ownKeys = new LinkedHashMap<>();
        /** Remote/accepted builds: placement key → entry. */
        public final Map<String, Entry> entries = new LinkedHashMap<>();
        /** A local id queued to share once connected. */
        int pendingShare = -1;
        /** Preview png to upload with the pending share (hosted sessions only). */
        byte[] pendingPreview;
        /** Placement keys of ours, restored from disk: key → content hash. */
        final Map<String, String> restoredOwn = new LinkedHashMap<>();
        /** Placement key → content hash of every build of mine, used when
         *  re-sending its placement. */
        final Map<String, String> ownHashes = new LinkedHashMap<>();
        /** True once a roster has been applied this connection — joins and
         *  leaves are only announced from then on. */
        boolean rosterSeen;
        /** The admin flag as of the last roster, for promotion detection. */
        boolean wasAdmin;
        /** Reopened from saved state rather than started or joined now. */
        boolean restored;
        boolean announced;
        /** Versions of placements sent before their entry existed, applied
         *  when the server echoes them. */
        final Map<String, Integer> pendingVersions = new HashMap<>();
        public String memberId;

        Connection(String code) {
            this.code = code;
        }

        /** The name to show: the session name once known. */
        public String label() {
            // A blank session name falls back to the session code, then to the code this
            // connection was opened with.
            if (session != null && session.name != null && !session.name.isBlank()) return session.name;
            return session != null && session.code != null ? session.code : code;
        }

        /** The code to put on the clipboard: the real session code once the
         *  join response arrives, the code this connection was opened with
         *  until then. */
        public String shareCode() {
            return session != null && session.code != null ? session.code : code;
        }

        /** The web join link, once known. Null until the join response
         *  arrives. */
        public String shareUrl() {
            return session != null ? session.joinUrl : null;
        }

        public boolean connected() {
            return session != null;
        }

        public boolean isOwner() {
            return session != null && session.isOwner;
        }

        public boolean isAdmin() {
            // Owning the session or holding its owner secret counts as admin regardless of the
            // roster. Otherwise the roster entry matching our member id decides. Before the join
            // response sets memberId, no roster entry can match.
            if (isOwner() || ownerSecret != null) return true;
            for (SyncApi.Member m : members) {
                if (m.memberId != null && m.memberId.equals(memberId)) return m.isAdmin;
            }
            return false;
        }

        /** Whether this client may end the session for everyone: it is the
         *  owner or holds the owner secret. */
        public boolean canEnd() {
            return isOwner() || ownerSecret != null;
        }
    }

    /** Active connections by code, insertion-ordered (UI list order). */
    private static final Map<String, Connection> CONNECTIONS = new LinkedHashMap<>();

    private static int progressTicks;
    private static String lastWorldKey;
    private static Runnable onChanged = () -> {};

    /** Reconnect/restore has been attempted once this session. */
    private static boolean restoredSaved;

    /** Ticks since the last check for moved builds. */
    private static int moveTicks;

    public static boolean anyActive() {
        return !CONNECTIONS.isEmpty();
    }

    public static List<Connection> connections() {
        return new ArrayList<>(CONNECTIONS.values());
    }

    public static int sessionCount() {
        return CONNECTIONS.size();
    }

    /** The connection, if any, on which this build is shared as one of mine. */
    public static Connection sessionFor(LoadedSchematic loaded) {
        if (loaded == null) return null;
        for (Connection c : CONNECTIONS.values()) {
            if (c.ownKeys.containsKey(loaded.id())) return c;
        }
        return null;
    }

    /** The connection this build belongs to: the one sharing it as mine, or
     *  else the one whose followed entries include it. */
    public static Connection sessionOwning(LoadedSchematic loaded) {
        if (loaded == null) return null;
        Connection mine = sessionFor(loaded);
        if (mine != null) return mine;
        for (Connection c : CONNECTIONS.values()) {
            for (Entry e : c.entries.values()) {
                if (e.loadedId == loaded.id()) return c;
            }
        }
        return null;
    }

    public static boolean isShared(LoadedSchematic loaded) {
        return sessionFor(loaded) != null;
    }

    /** Register a redraw callback (the screen passes its rebuild). */
    public static void setChangeListener(Runnable listener) {
        onChanged = listener != null ? listener : () -> {};
    }

    /** The most recent sync failure, kept so whatever opens the manager can
     *  show it. Null once cleared. */
    private static String lastError;

    public static String lastError() {
        return lastError;
    }

    public static void clearLastError() {
        if (lastError != null) {
            lastError = null;
            changed();
        }
    }

    private static void setLastError(String message) {
        lastError = message;
        changed();
    }

    /** The localized error line combined with the details of the failure. */
    private static String errorMessage(String key, Throwable err) {
        return SyncErrors.combine(Component.translatable(key).getString(), err);
    }

    private static void changed() {
        // A failing listener is logged at debug level and never stops the sync step that triggered
        // it.
        try {
            onChanged.run();
        } catch (Exception e) {
            Buildprint.LOGGER.debug("Buildprint: sync listener failed", e);
        }
    }

    // ---- lifecycle ----------------------------------------------------------

    /**
     * Open a new session around the build, place-only when {@code shareFiles}
     * is false (no build bytes upload). The name is what the session is shown
     * as; left blank it falls back to the build name. The session only exists
     * once the server answers, and a failure surfaces through
     * {@code onResult} as a human-readable line instead of vanishing.
     */
    public static void startSessionFor(LoadedSchematic build, String name, boolean shareFiles, byte[] preview, Consumer<String> onResult) {
        if (build == null || build.sourcePath() == null) {
            report(onResult, errorMessage("buildprint.sync.error.no_file", null));
            return;
        }
        // A blank name falls back to the build's display name; a given name is trimmed.
        String sessionName = (name == null || name.isBlank()) ? build.displayName() : name.trim();
        SyncApi.createSession(sessionName, shareFiles).whenCompleteAsync((created, err) -> {
            if (err != null || created == null) {
                Buildprint.LOGGER.warn("Buildprint: could not start a sync session", err);
                report(onResult, errorMessage("buildprint.sync.error.create", err));
                changed();
                return;
            }
            // The build is only queued here, and onJoined shares it once the connection is up. The
            // preview is kept only for file-hosting sessions, the only ones that upload it.
            Connection c = open(created.code, created.ownerSecret);
            if (c != null) {
                c.pendingShare = build.id();
                if (shareFiles) c.pendingPreview = preview;
            }
            report(onResult, null);
        }, Minecraft.getInstance()::execute);
    }

    /** Deliver a start/join outcome and make failures stick: a failure is
     *  also recorded as {@link #lastError}, so reopening the manager shows
     *  why. */
    private static void report(Consumer<String> onResult, String message) {
        // A null message means success and leaves lastError untouched.
        if (onResult != null) onResult.accept(message);
        if (message != null) setLastError(message);
    }

    /** Join someone else's session by the code / link they shared. */
    public static void join(String code) {
        open(code, null);
        persist();
    }

    /** Reconnect everything we own (restored) or follow (remembered). Runs once. */
    private static void restoreSaved() {
        // The flag is set before loading, so a load that throws is not retried every tick.
        restoredSaved = true;
        for (SyncStore.Saved saved : SyncStore.load()) {
            Connection c = open(saved.code, saved.ownerSecret);
            if (c == null) continue;
            c.restored = true;
            c.restoredOwn.putAll(saved.ownBuilds);
            // Seed our own hashes before the connect round-trip claims
            // placements, so moves can be re-sent in that window.
            c.ownHashes.putAll(saved.ownBuilds);
        }
    }

    private static void persist() {
        List<SyncStore.Saved> out = new ArrayList<>();
        for (Connection c : CONNECTIONS.values()) {
            SyncStore.Saved saved = new SyncStore.Saved();
            saved.code = c.code;
            saved.ownerSecret = c.ownerSecret;
            // Restored keys not yet reclaimed are carried over, so a later launch can still
            // reclaim them. A key that is also in ownKeys is rewritten below with its current
            // hash.
            saved.ownBuilds.putAll(c.restoredOwn);
            // Own builds in the order they were shared.
            for (String key : c.ownKeys.values()) {
                String hash = c.ownHashes.get(key);
                if (hash != null) saved.ownBuilds.put(key, hash);
            }
            out.add(saved);
        }
        SyncStore.save(out);
    }

    private static Connection open(String code, String ownerSecret) {
        // Codes are trimmed and used as the map key. Opening a code that is already open returns
        // the live connection and leaves any existing error in place.
        String normalized = code == null ? "" : code.trim();
        if (normalized.isEmpty()) return null;
        Connection existing = CONNECTIONS.get(normalized);
        if (existing != null) return existing;
        // Starting or joining clears the stale error.
        lastError = null;
        Connection c = new Connection(normalized);
        c.ownerSecret = ownerSecret;
        c.statusKey = "buildprint.sync.status.connecting";
        c.client = new SyncClient(normalized, memberName(), ownerSecret, new Callbacks(c));
        // The connection is registered before connect(), so the UI list and the saved state
        // include it while it is still connecting.
        CONNECTIONS.put(normalized, c);
        c.client.connect();
        persist();
        changed();
        return c;
    }

    private static String memberName() {
        if (MarketplaceAuth.isSignedIn()) {
            String name = MarketplaceAuth.displayName();
            if (name != null && !name.isBlank()) return name;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            // Without a client or a user, the member name is empty.
            if (mc == null || mc.getUser() == null) return "";
            return mc.getUser().getName();
        } catch (Exception e) {
            return "";
        }
    }

    /** Leave one session. Its own client disconnects. A build followed here
     *  is closed locally — the session is what brought it in, and leaving
     *  means not watching it anymore. */
    public static void leave(String code) {
        // This looks up by the code the connection is stored under, which is the trimmed code it
        // was opened with. That is not necessarily session.code.
        Connection c = CONNECTIONS.remove(code);
        if (c == null) return;
        if (c.client != null) c.client.close();
        unloadForeign(c);
        refreshLocks();
        persist();
        changed();
    }

    private static void unloadForeign(Connection c) {
        for (Entry e : c.entries.values()) {
            // Only builds loaded for followed entries are removed; own builds stay loaded.
            if (e.loadedId >= 0 && e.remote != null && !c.ownKeys.containsValue(e.remote.placementKey)) {
                SchematicManager.remove(e.loadedId);
            }
        }
    }

    /** Leave every session. */
    public static void leaveAll() {
        for (String code : new ArrayList<>(CONNECTIONS.keySet())) leave(code);
    }

    /** Called every client tick. */
    public static void tick() {
        // This runs before the empty check, so saved sessions open on the first tick even when
        // nothing is connected yet.
        if (!restoredSaved) restoreSaved();
        if (CONNECTIONS.isEmpty()) return;
        // The loops iterate over copies because leave and onClosed remove connections from the
        // map.
        for (Connection c : new ArrayList<>(CONNECTIONS.values())) {
            if (c.client != null) c.client.tick();
        }
        // A build dragged over several ticks is sent at most once per 10 ticks.
        if (++moveTicks >= MOVE_CHECK_TICKS) {
            moveTicks = 0;
            for (Connection c : new ArrayList<>(CONNECTIONS.values())) {
                sendMoves(c);
            }
        }
        // Followed builds are reconciled the moment the world changes.
        String world = WorldKey.current();
        // lastWorldKey starts null, so the first tick with a known world reconciles every
        // connection.
        if (!java.util.Objects.equals(world, lastWorldKey)) {
            lastWorldKey = world;
            for (Connection c : new ArrayList<>(CONNECTIONS.values())) reconcileWorld(c);
        }
        if (++progressTicks >= PROGRESS_INTERVAL_TICKS) {
            progressTicks = 0;
            for (Connection c : new ArrayList<>(CONNECTIONS.values())) {
                reportProgress(c);
                reportState(c);
            }
        }
    }

    // ---- sharing (builder side) ----------------------------------------------

    /** Advertise a loaded build on a connection. The build needs a source
     *  file with a valid content hash. */
    public static void share(Connection c, LoadedSchematic loaded) {
        if (c == null || c.client == null || loaded == null) return;
        Path source = loaded.sourcePath();
        if (source == null) return;
        String hash = SchematicHash.of(source);
        if (!SchematicHash.isValid(hash)) return;
        // The key is minted once per loaded id and reused on re-share. A build keeps one placement
        // key for as long as it stays shared here.
        String key = c.ownKeys.computeIfAbsent(loaded.id(), id -> "b" + UUID.randomUUID());
        c.ownHashes.put(key, hash);
        sendPlacement(c, loaded, key, hash, WorldKey.current());
        // An entry already known under this key now points at the local build.
        Entry entry = c.entries.get(key);
        if (entry != null) entry.loadedId = loaded.id();
        // Host the file only on an opt-in session; otherwise hash-only — the
        // session carries placement alone, no build bytes.
        if (c.session != null && c.session.shareFiles) {
            uploadIfHosted(c, source, hash);
        }
        persist();
        changed();
    }

    /** Push a loaded build's current placement, dimension, display name, size
     *  and required materials under a placement key. */
    private static void sendPlacement(Connection c, LoadedSchematic loaded, String key, String hash, String worldKey) {
        Placement p = loaded.placement();
        c.client.sendPlacement(key, hash, loaded.displayName(), worldKey, loaded.dimension(),
            p.originX, p.originY, p.originZ, p.rotation.name(), p.flipped,
            sizeOf(loaded), requiredMaterials(loaded));
        // Without an entry yet, the version is parked in pendingVersions until the server echoes
        // this placement. That way sendMoves doesn't resend an unchanged build once the entry
        // appears.
        Entry entry = c.entries.get(key);
        if (entry != null) entry.syncedVersion = p.version();
        else c.pendingVersions.put(key, p.version());
    }

    /** Push any transform changes made to synced builds (own advertisements,
     *  plus followed ones when the viewer is an admin of the session). */
    private static void sendMoves(Connection c) {
        if (c.client == null || c.session == null) return;
        for (Map.Entry<Integer, String> own : c.ownKeys.entrySet()) {
            LoadedSchematic loaded = SchematicManager.get(own.getKey());
            String key = own.getValue();
            Entry entry = c.entries.get(key);
            // Own builds that haven't been echoed back have no entry and wait. An unchanged
            // placement version means nothing moved since the last send.
            if (loaded == null || entry == null || loaded.placement().version() == entry.syncedVersion) continue;
            // Fall back to the hash the session reported when none is recorded here.
            String hash = c.ownHashes.get(key);
            if (hash == null && entry.remote != null) hash = entry.remote.schematicHash;
            if (hash == null) continue;
            sendPlacement(c, loaded, key, hash, WorldKey.current());
        }
        if (!c.isAdmin()) return;
        for (Entry entry : c.entries.values()) {
            // Entries never applied locally (syncedVersion -1) are skipped, so nothing is pushed
            // for a build not yet placed from the session.
            if (entry.loadedId < 0 || entry.remote == null || entry.syncedVersion < 0) continue;
            if (c.ownKeys.containsValue(entry.remote.placementKey)) continue;
            LoadedSchematic loaded = SchematicManager.get(entry.loadedId);
            if (loaded == null || loaded.placement().version() == entry.syncedVersion) continue;
            // Followed builds are sent with the session's hash and world key, not the viewer's
            // current world.
            sendPlacement(c, loaded, entry.remote.placementKey,
                entry.remote.schematicHash, entry.remote.worldKey);
        }
    }

    /** Required count per block id, extras excluded. Null when the materials
     *  can't be computed. */
    private static java.util.Map<String, Integer> requiredMaterials(com.brivezo.schematic.LoadedSchematic loaded) {
        try {
            java.util.Map<String, Integer> out = new java.util.LinkedHashMap<>();
            for (var e : com.brivezo.schematic.compare.DiffCache.materials(loaded).allEntries()) {
                if (!e.extra() && e.required() > 0) out.put(e.blockId(), e.required());
            }
            return out;
        } catch (Exception ignored) {
            return null;
        }
    }

    /** {@code {count, width, height, length}} of the schematic, or null when
     *  it can't be read. */
    private static long[] sizeOf(LoadedSchematic loaded) {
        try {
            com.brivezo.schematic.model.Schematic s = loaded.schematic();
            if (s == null) return null;
            com.brivezo.schematic.model.SchematicBlocks b = s.blocks();
            return new long[]{s.blockCount(), b.width, b.height, b.length};
        } catch (Exception e) {
            return null;
        }
    }

    /** Stop advertising an own build. When this client may end the session,
     *  the whole session is ended and left; otherwise it is left once nothing
     *  is shared or followed on it anymore. */
    public static void unshare(LoadedSchematic loaded) {
        Connection c = sessionFor(loaded);
        if (c == null) return;
        String key = c.ownKeys.remove(loaded.id());
        if (key != null && c.client != null) c.client.sendRemove(key);
        if (key != null) {
            c.entries.remove(key);
            c.ownHashes.remove(key);
        }
        // An ending session is left right away without waiting for the delete request. The request
        // uses the server's session code, and only a failure of it is reported.
        if (c.canEnd()) {
            String code = c.shareCode();
            String secret = c.ownerSecret;
            SyncApi.deleteSession(code, secret).whenCompleteAsync((ignored, err) -> {
                if (err != null) {
                    Buildprint.LOGGER.warn("Buildprint: could not end sync session {}", code, err);
                    setLastError(errorMessage("buildprint.sync.error.end", err));
                }
            }, Minecraft.getInstance()::execute);
            leave(c.code);
        } else if (c.ownKeys.isEmpty() && c.entries.isEmpty()) {
            leave(c.code);
        } else {
            persist();
            changed();
        }
    }

    /**
     * Upload the hosted copy of a shared build. A placement already sent
     * stays, so a failed upload is only logged. The pending preview is sent
     * once the file lands.
     */
    private static void uploadIfHosted(Connection c, Path source, String hash) {
        byte[] preview = c.pendingPreview;
        // The preview is taken and cleared first, so it rides with at most one upload, and it is
        // sent only after the file upload succeeds.
        c.pendingPreview = null;
        try {
            byte[] data = Files.readAllBytes(source);
            SyncApi.uploadSchematic(hash, source.getFileName().toString(), data, c.code)
                .whenComplete((ignored, err) -> {
                    if (err != null) {
                        Buildprint.LOGGER.warn("Buildprint: could not host {} for sync", hash, err);
                        return;
                    }
                    if (preview != null) uploadPreview(c, hash, preview);
                });
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Buildprint: could not read {} to host it", source, e);
        }
    }

    /** Upload the session-card preview (fire-and-forget: a failure is only
     *  logged). */
    private static void uploadPreview(Connection c, String hash, byte[] png) {
        SyncApi.uploadPreview(hash, png, c.code).whenComplete((ignored, err) -> {
            if (err != null) {
                Buildprint.LOGGER.debug("Buildprint: could not upload the sync preview for {}", hash, err);
            }
        });
    }

    // ---- resolution (consumer side) --------------------------------------------

    /** Whether a placement belongs in the viewer's current world. A placement
     *  with a world key belongs here when it equals ours; one without a world
     *  key, or while our own key is unknown, is treated as local. */
    public static boolean belongsHere(SyncApi.RemotePlacement remote) {
        if (remote == null) return false;
        if (remote.worldKey != null && !remote.worldKey.isBlank()) {
            String world = WorldKey.current();
            return world == null || world.equals(remote.worldKey);
        }
        return true;
    }

    /**
     * Re-derive, for every followed build, whether it now belongs in the
     * current world — entering a world resolves its builds, leaving one
     * removes them from the world. Called on world-key change.
     */
    private static void reconcileWorld(Connection c) {
        for (Entry entry : c.entries.values()) {
            if (entry.remote == null || c.ownKeys.containsValue(entry.remote.placementKey)) continue;
            if (belongsHere(entry.remote)) {
                if (entry.loadedId < 0) resolve(c, entry);
            } else if (entry.loadedId >= 0) {
                SchematicManager.remove(entry.loadedId);
                entry.loadedId = -1;
                // Resetting the version makes the admin move pass skip this entry. Clearing
                // unresolved lets a later return to this world resolve it afresh.
                entry.syncedVersion = -1;
                entry.unresolved = false;
            }
        }
        changed();
    }

    /** Resolve one remote placement: already loaded → local file by hash →
     *  hosted download when allowed → unresolved. */
    private static void resolve(Connection c, Entry entry) {
        // A build that is already bound or downloading is left alone, so repeated placement
        // updates start at most one fetch.
        if (entry.loadedId >= 0 || entry.fetching) return;
        // Placements of another world are resolved once the viewer gets there.
        if (!belongsHere(entry.remote)) return;
        String hash = entry.remote.schematicHash;
        // An invalid hash leaves the entry neither bound nor marked unresolved.
        if (!SchematicHash.isValid(hash)) return;

        LoadedSchematic already = findLoadedMatch(entry.remote);
        if (already != null) {
            adopt(c, entry, already);
            return;
        }

        Path local = findLocalByHash(hash);
        if (local != null) {
            loadInto(c, entry, local);
            return;
        }

        if (c.session != null && c.session.shareFiles) {
            entry.fetching = true;
            changed();
            // The completion handler runs on the client thread through the executor.
            SyncApi.downloadSchematic(hash).whenCompleteAsync((data, err) -> {
                entry.fetching = false;
                if (err != null || data == null) {
                    entry.unresolved = true;
                    changed();
                    return;
                }
                if (!hash.equals(SchematicHash.of(data))) {
                    // received bytes don't match the advertised hash — don't use them
                    Buildprint.LOGGER.warn("Buildprint: hosted schematic {} did not match its hash", hash);
                    entry.unresolved = true;
                    changed();
                    return;
                }
                Path saved = writeShared(entry.remote, data);
                if (saved == null) {
                    entry.unresolved = true;
                    changed();
                    return;
                }
                loadInto(c, entry, saved);
            }, Minecraft.getInstance()::execute);
            return;
        }

        // Hash-only session without a local copy: leave unresolved rather
        // than pulling a file the session doesn't host.
        entry.unresolved = true;
        changed();
    }

    /** An unclaimed loaded build matching the remote placement: same
     *  origin, rotation, flip and content hash. */
    private static LoadedSchematic findLoadedMatch(SyncApi.RemotePlacement remote) {
        // Every id already bound by any connection, own or followed, is excluded, so two entries
        // never share one instance.
        java.util.Set<Integer> claimed = new java.util.HashSet<>();
        for (Connection c : CONNECTIONS.values()) {
            claimed.addAll(c.ownKeys.keySet());
            for (Entry e : c.entries.values()) if (e.loadedId >= 0) claimed.add(e.loadedId);
        }
        for (LoadedSchematic loaded : SchematicManager.all()) {
            // Builds without a source file can't be hashed and are never adopted.
            if (claimed.contains(loaded.id()) || loaded.sourcePath() == null) continue;
            com.brivezo.schematic.Placement p = loaded.placement();
            if (p.originX != remote.originX || p.originY != remote.originY || p.originZ != remote.originZ) continue;
            if (!p.rotation.name().equals(remote.rotation) || p.flipped != remote.flipped) continue;
            // The file hash is computed last, only for builds whose transform already matches.
            if (!remote.schematicHash.equals(SchematicHash.of(loaded.sourcePath()))) continue;
            return loaded;
        }
        return null;
    }

    /** Adopt an already-loaded build as this entry's instance: apply the
     *  remote placement, mark synced, and claim it when it's ours. */
    private static void adopt(Connection c, Entry entry, LoadedSchematic loaded) {
        applyTransform(loaded, entry.remote);
        entry.loadedId = loaded.id();
        entry.syncedVersion = loaded.placement().version();
        entry.unresolved = false;
        claimIfOurs(c, entry, loaded);
        refreshLocks();
        changed();
    }

    /** Our own build coming back through a session: re-claim its key when it
     *  is one restored from disk for this session. */
    private static void claimIfOurs(Connection c, Entry entry, LoadedSchematic loaded) {
        String key = entry.remote.placementKey;
        // Removing the key means a restored build is reclaimed at most once.
        if (c.restoredOwn.remove(key) != null) {
            c.ownKeys.put(loaded.id(), key);
            c.ownHashes.put(key, entry.remote.schematicHash);
            persist();
        }
    }

    /** Scan the library (up to six levels deep) for a schematic file whose
     *  content hash matches. */
    private static Path findLocalByHash(String hash) {
        try {
            Path root = SchematicLibrary.rootDir();
            if (!Files.isDirectory(root)) return null;
            // Depth 6 counts from the library root. The first match in walk order wins, and every
            // supported file is hashed until one matches.
            try (var walk = Files.walk(root, 6)) {
                return walk.filter(Files::isRegularFile)
                    .filter(p -> SchematicLibrary.formatLabelFor(p.getFileName().toString()).isPresent())
                    .filter(p -> hash.equals(SchematicHash.of(p)))
                    .findFirst()
                    .orElse(null);
            }
        } catch (Exception e) {
            Buildprint.LOGGER.debug("Buildprint: library scan failed", e);
            // A failed scan reads as no local copy, so resolution goes on to the download step.
            return null;
        }
    }

    private static Path writeShared(SyncApi.RemotePlacement remote, byte[] data) {
        try {
            Path dir = SchematicLibrary.rootDir().resolve(SHARED_FOLDER);
            Files.createDirectories(dir);
            String base = remote.name != null && !remote.name.isBlank()
                ? remote.name : remote.schematicHash.substring(0, 12);
            // Example: "Tower/A:1" becomes "Tower_A_1".
            String safe = base.replaceAll("[^A-Za-z0-9 ._-]", "_").trim();
            String sniffed = com.brivezo.schematic.format.SchematicSniffer.extensionOf(data);
            // Bytes the sniffer doesn't recognise get the litematic extension.
            String ext = "." + (sniffed == null ? "litematic" : sniffed);
            Path out = dir.resolve((safe.isEmpty() ? "shared" : safe) + ext);
            int n = 1;
            while (Files.exists(out)) out = dir.resolve(safe + " (" + n++ + ")" + ext);
            Files.write(out, data);
            return out;
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Buildprint: could not save a shared schematic", e);
            return null;
        }
    }

    private static void loadInto(Connection c, Entry entry, Path path) {
        // Binding, claiming and locking happen only once the load succeeds. A failed load marks
        // the entry unresolved.
        SchematicLoader.loadIntoWorld(path, loaded -> {
            applyTransform(loaded, entry.remote);
            entry.loadedId = loaded.id();
            entry.syncedVersion = loaded.placement().version();
            entry.unresolved = false;
            claimIfOurs(c, entry, loaded);
            refreshLocks();
            changed();
        }, error -> {
            entry.unresolved = true;
            changed();
        });
    }

    private static void applyTransform(LoadedSchematic loaded, SyncApi.RemotePlacement remote) {
        com.brivezo.schematic.Placement.Rotation rotation = loaded.placement().rotation;
        try {
            // An unknown or null rotation name keeps the build's current rotation.
            rotation = com.brivezo.schematic.Placement.Rotation.valueOf(remote.rotation);
        } catch (Exception ignored) {
        }
        loaded.placement().applyAuthoritative(remote.originX, remote.originY, remote.originZ, rotation, remote.flipped);
        // A missing dimension or a blank name keeps the local value.
        if (remote.dimension != null) loaded.setDimension(remote.dimension);
        if (remote.name != null && !remote.name.isBlank()) loaded.setDisplayName(remote.name);
    }

    private static void refreshLocks() {
        // A session's builds are locked unless the viewer is admin of THAT
        // session; authority is per session, so a viewer locked in session A
        // moves builds freely in session B.
        java.util.Set<Integer> locked = new java.util.HashSet<>();
        for (Connection c : CONNECTIONS.values()) {
            if (c.isAdmin()) continue;
            for (Entry e : c.entries.values()) if (e.loadedId >= 0 && !c.ownKeys.containsKey(e.loadedId)) locked.add(e.loadedId);
        }
        // Every loaded build is rewritten each call, so a build no longer followed in any
        // non-admin session is unlocked here.
        for (LoadedSchematic loaded : SchematicManager.all()) {
            loaded.placement().setLocked(locked.contains(loaded.id()));
        }
    }

    public static boolean isPlacementLocked(LoadedSchematic loaded) {
        return loaded != null && loaded.placement().isLocked();
    }

    // ---- materials / progress isolation -----------------------------------------

    /** Install the source the materials pane consults for synced builds. */
    public static void installMaterialSource() {
        com.brivezo.schematic.compare.DiffCache.setRemoteSource(SyncManager::reportedMaterials);
    }

    /** The material list a synced build's materials pane shows, built from
     *  the reported progress. Null when the build isn't in a session, nothing
     *  has been reported, or the report can't be used. */
    private static com.brivezo.schematic.compare.MaterialList reportedMaterials(LoadedSchematic loaded) {
        Connection c = sessionOwning(loaded);
        if (c == null) return null;
        for (Entry e : c.entries.values()) {
            if (e.loadedId != loaded.id() || e.remote == null) continue;
            SyncApi.Progress p = e.remote.progress;
            // Only the first entry bound to this build is consulted. No report, or one requiring
            // zero blocks, yields null.
            if (p == null || p.required <= 0) return null;
            try {
                return com.brivezo.schematic.compare.MaterialList.fromReport(
                    com.brivezo.schematic.compare.DiffCache.materials(loaded),
                    p.materials, p.required, p.placed, p.missing, p.wrongBlock, p.wrongState, p.extra);
            } catch (Exception ex) {
                Buildprint.LOGGER.debug("Buildprint: could not use a reported material list", ex);
                return null;
            }
        }
        return null;
    }

    /** Who reported the progress a synced build shows, or null when the
     *  build isn't in a session or nothing is reported. */
    public static String reporterFor(LoadedSchematic loaded) {
        Connection c = sessionOwning(loaded);
        if (c == null) return null;
        for (Entry e : c.entries.values()) {
            // progressBy is null until someone has reported.
            if (e.loadedId == loaded.id() && e.remote != null) return e.remote.progressBy;
        }
        return null;
    }

    // ---- roles ----------------------------------------------------------------------

    /** Promote / demote a member of a session. */
    public static void promote(Connection c, String memberId, boolean admin) {
        if (c == null || c.client == null || memberId == null) return;
        c.client.sendRole(memberId, admin);
    }

    // ---- outgoing traffic --------------------------------------------------------

    /** Ship placed/missing/wrong/extra totals plus the per-item owed counts
     *  for every loaded build of the session. Only fully scanned material
     *  lists are reported; an unchanged report is repeated only every
     *  {@link #PROGRESS_HEARTBEAT_INTERVALS} intervals. */
    private static void reportProgress(Connection c) {
        if (c.client == null) return;
        for (Entry entry : c.entries.values()) {
            if (entry.loadedId < 0) continue;
            LoadedSchematic loaded = SchematicManager.get(entry.loadedId);
            if (loaded == null) continue;
            com.brivezo.schematic.compare.MaterialList list = materialsOf(loaded);
            // A partial scan would be misread as real totals downstream.
            if (list == null || !list.fullyScanned()) continue;
            SyncApi.Progress progress = new SyncApi.Progress();
            progress.required = list.requiredTotal();
            progress.placed = list.placedTotal();
            progress.missing = list.missing();
            progress.wrongBlock = list.wrongBlock();
            progress.wrongState = list.wrongState();
            progress.extra = list.extra();
            Map<String, Integer> materials = new LinkedHashMap<>();
            for (com.brivezo.schematic.compare.MaterialList.Entry e : list.owedEntries()) {
                // Only the first 120 owed entries, in the list's own order, are reported. The
                // totals above still cover the whole build.
                if (materials.size() >= MAX_MATERIAL_ENTRIES) break;
                materials.put(e.blockId(), e.owed());
            }
            progress.materials = materials;
            String signature = progress.required + "/" + progress.placed + "/" + progress.missing + "/"
                + progress.wrongBlock + "/" + progress.wrongState + "/" + progress.extra + "/"
                + materials.hashCode();
            // The quiet counter only advances when the signature is unchanged, because the
            // comparison short-circuits. A steady report is resent every 20 intervals, which is 20
            // × 60 = 1200 ticks. Any change is sent at once and restarts the count.
            if (!signature.equals(entry.lastProgress) || ++entry.progressQuiet >= PROGRESS_HEARTBEAT_INTERVALS) {
                entry.lastProgress = signature;
                entry.progressQuiet = 0;
                c.client.sendProgress(entry.remote.placementKey, progress);
            }
        }
    }

    // ---- outgoing state ------------------------------------------------------------

    /** Sections shipped per message, and per ~3s interval overall — large
     *  builds trickle in over a few intervals instead of one burst. */
    private static final int STATE_SECTIONS_PER_INTERVAL = 192;
    private static final int STATE_SECTIONS_PER_FRAME = 48;

    /**
     * Ship dirty diff sections on file-hosting sessions: every section whose
     * generation moved past what was last shipped (first pass is the full
     * baseline).
     */
    private static void reportState(Connection c) {
        if (c.client == null || c.session == null || !c.session.shareFiles) return;
        int budget = STATE_SECTIONS_PER_INTERVAL;
        for (Entry entry : c.entries.values()) {
            // Once the budget is spent, later entries wait for the next interval. At 192 sections
            // per interval and 48 per frame, that is at most four frames per connection per
            // interval.
            if (budget <= 0) return;
            if (entry.loadedId < 0 || entry.remote == null) continue;
            LoadedSchematic loaded = SchematicManager.get(entry.loadedId);
            if (loaded == null) continue;
            SchematicDiff diff;
            try {
                diff = DiffCache.get(loaded);
            } catch (Throwable t) {
                continue;
            }
            // Collect a batch, flush as frames; mark sent only after.
            List<Map<String, Object>> batch = new ArrayList<>();
            List<long[]> sent = new ArrayList<>();
            // These are single-element arrays because the section callback can only capture
            // effectively final locals. left carries the budget shared by every entry of this
            // connection for this interval. more records that a dirty section was skipped because
            // the budget ran out.
            int[] left = {budget};
            boolean[] more = {false};
            diff.forEachSection((sx, sy, sz, statuses) -> {
                long key = sectionKey(sx, sy, sz);
                long generation = diff.sectionGeneration(sx, sy, sz);
                // A section that was never shipped defaults to -1, so any section with generation
                // 0 or more goes out on the first pass. After that, a section is resent only once
                // its generation rises past the shipped one.
                if (generation <= entry.stateSent.getOrDefault(key, -1L)) return;
                if (left[0] <= 0) {
                    more[0] = true;
                    return;
                }
                left[0]--;
                Map<String, Object> section = new LinkedHashMap<>();
                section.put("x", sx);
                section.put("y", sy);
                section.put("z", sz);
                section.put("d", deflate(statuses));
                batch.add(section);
                sent.add(new long[]{key, generation});
            });
            budget = left[0];
            // Nothing dirty means everything is already shipped, which also completes the
            // baseline.
            if (batch.isEmpty()) {
                entry.baselineDone = true;
                continue;
            }
            // Frames stay flagged as baseline until a pass finishes without running out of budget.
            // A large first push spread over several intervals is therefore marked baseline
            // throughout.
            boolean baseline = !entry.baselineDone;
            for (int i = 0; i < batch.size(); i += STATE_SECTIONS_PER_FRAME) {
                c.client.sendState(entry.remote.placementKey,
                    batch.subList(i, Math.min(batch.size(), i + STATE_SECTIONS_PER_FRAME)), baseline);
            }
            // Generations are recorded only after the frames are handed to the client. A section
            // collected but not yet recorded is picked up again next interval.
            for (long[] s : sent) entry.stateSent.put(s[0], s[1]);
            if (!more[0]) entry.baselineDone = true;
        }
    }

    /** Section key: sx|sy|sz packed 21 bits each. */
    private static long sectionKey(int sx, int sy, int sz) {
        // Each coordinate keeps only its low 21 bits, so keys stay distinct only for section
        // coordinates in -1048576..1048575. A negative value wraps: sx = -1 packs as 2097151.
        // Example: (1, 2, 3) gives 4398046511104 + 4194304 + 3 = 4398050705411.
        return ((long) (sx & 0x1FFFFF) << 42) | ((long) (sy & 0x1FFFFF) << 21)
            | (sz & 0x1FFFFF);
    }

    private static String deflate(byte[] statuses) {
        // This uses the fastest compression level. The output is Base64 text.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            deflater.setInput(statuses);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(64);
            byte[] buffer = new byte[1024];
            while (!deflater.finished()) {
                int n = deflater.deflate(buffer);
                out.write(buffer, 0, n);
            }
            return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
        } finally {
            // end() releases the deflater's native memory at once instead of waiting for
            // collection.
            deflater.end();
        }
    }

    private static com.brivezo.schematic.compare.MaterialList materialsOf(LoadedSchematic loaded) {
        try {
            return com.brivezo.schematic.compare.DiffCache.materials(loaded);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * This is a linear scan over own builds. It returns null when the key isn't one of ours.
     */
    private static Integer ownIdFor(Connection c, String key) {
        for (Map.Entry<Integer, String> own : c.ownKeys.entrySet()) {
            if (own.getValue().equals(key)) return own.getKey();
        }
        return null;
    }

    // ---- listener ------------------------------------------------------------------------

    /** Post a sync notice to the player's chat, when a player is present. */
    private static void notice(String key, Object... args) {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null) {
            mc.player.sendSystemMessage(net.minecraft.network.chat.Component.literal("[Buildprint] ")
                .withStyle(net.minecraft.ChatFormatting.DARK_AQUA)
                .append(net.minecraft.network.chat.Component.translatable(key, args)
                    .withStyle(net.minecraft.ChatFormatting.GRAY)));
        }
    }

    /** Client callbacks may arrive off-thread; route every touch of mod state
     *  onto the client thread. */
    private record Callbacks(Connection c) implements SyncClient.Listener {
        private static void onClient(Runnable r) {
            Minecraft mc = Minecraft.getInstance();
            // Without a Minecraft instance, the callback runs on the calling thread.
            if (mc != null) mc.execute(r); else r.run();
        }

        @Override
        public void onJoined(String memberId, SyncApi.Session joined, List<SyncApi.RemotePlacement> placements) {
            onClient(() -> {
                c.memberId = memberId;
                c.session = joined;
                c.members = joined.members == null ? List.of() : joined.members;
                c.statusKey = null;
                // Reconcile: keep live instances for keys we already have,
                // resolve only new keys, drop departed ones.
                Map<String, Entry> kept = new LinkedHashMap<>();
                for (SyncApi.RemotePlacement remote : placements) {
                    Entry existing = c.entries.get(remote.placementKey);
                    Entry entry = existing != null ? existing : new Entry();
                    entry.remote = remote;
                    kept.put(remote.placementKey, entry);
                }
                for (Map.Entry<String, Entry> old : c.entries.entrySet()) {
                    Entry gone = old.getValue();
                    if (!kept.containsKey(old.getKey()) && gone.loadedId >= 0 && !c.ownKeys.containsValue(old.getKey())) {
                        SchematicManager.remove(gone.loadedId);
                    }
                }
                c.entries.clear();
                c.entries.putAll(kept);
                // restored keys the session no longer has are not ours to
                // reclaim
                c.restoredOwn.keySet().retainAll(c.entries.keySet());
                for (Entry entry : c.entries.values()) {
                    // a fresh join restarts state and progress reporting
                    entry.stateSent.clear();
                    entry.baselineDone = false;
                    entry.lastProgress = null;
                    String key = entry.remote.placementKey;
                    Integer ownId = ownIdFor(c, key);
                    if (ownId != null) {
                        entry.loadedId = ownId;
                        continue;
                    }
                    resolve(c, entry);
                }
                // The queued share goes out only now, when the session and its shareFiles flag are
                // known, so share() sees the opt-in.
                if (c.pendingShare >= 0) {
                    LoadedSchematic queued = SchematicManager.get(c.pendingShare);
                    c.pendingShare = -1;
                    if (queued != null) share(c, queued);
                }
                refreshLocks();
                persist();
                // the roster diff starts from the next roster; only later
                // changes are announced
                c.rosterSeen = false;
                // Seeding the flag here means the first roster doesn't announce a promotion the
                // viewer already had.
                c.wasAdmin = c.isAdmin();
                // one announcement per connection, restored or fresh
                if (!c.announced) {
                    c.announced = true;
                    notice(c.restored ? "buildprint.sync.notify.rejoined" : "buildprint.sync.notify.joined",
                        c.label(), c.entries.size());
                }
                changed();
            });
        }

        @Override
        public void onRefused(String code, String message, String placementKey) {
            onClient(() -> {
                setLastError(message);
                notice("buildprint.sync.notify.refused", c.label(), message);
            });
        }

        @Override
        public void onPlacement(SyncApi.RemotePlacement remote) {
            onClient(() -> {
                Entry entry = c.entries.computeIfAbsent(remote.placementKey, k -> new Entry());
                // The first placement seen for a key never counts as a hash change.
                boolean hashChanged = entry.remote != null
                    && !java.util.Objects.equals(entry.remote.schematicHash, remote.schematicHash);
                entry.remote = remote;
                Integer ownId = ownIdFor(c, remote.placementKey);
                if (ownId != null) {
                    // The remote transform is never applied to own builds; the local placement
                    // stays as it is.
                    entry.loadedId = ownId; // echo of my own edit
                    // a placement sent before its entry existed stamps its
                    // version now
                    Integer sent = c.pendingVersions.remove(remote.placementKey);
                    if (sent != null) entry.syncedVersion = sent;
                    changed();
                    return;
                }
                if (hashChanged) {
                    // a patch swapped the file: the old instance is wrong
                    if (entry.loadedId >= 0) SchematicManager.remove(entry.loadedId);
                    entry.loadedId = -1;
                    entry.unresolved = false;
                }
                if (entry.loadedId >= 0) {
                    LoadedSchematic loaded = SchematicManager.get(entry.loadedId);
                    if (loaded != null) {
                        applyTransform(loaded, remote);
                        entry.syncedVersion = loaded.placement().version();
                    } else {
                        // The instance was removed locally, so the entry is resolved again below.
                        entry.loadedId = -1;
                    }
                }
                if (entry.loadedId < 0) resolve(c, entry);
                changed();
            });
        }

        @Override
        public void onPlacementRemoved(String key) {
            onClient(() -> {
                Entry entry = c.entries.remove(key);
                // never remove a build this client owns
                if (entry != null && entry.loadedId >= 0 && !c.ownKeys.containsValue(key)) {
                    SchematicManager.remove(entry.loadedId);
                }
                changed();
            });
        }

        @Override
        public void onProgress(String key, SyncApi.Progress progress, String reporter) {
            onClient(() -> {
                Entry entry = c.entries.get(key);
                if (entry != null && entry.remote != null) {
                    entry.remote.progress = progress;
                    entry.remote.progressBy = reporter;
                    changed();
                }
            });
        }

        @Override
        public void onMembers(List<SyncApi.Member> list) {
            onClient(() -> {
                // The first roster after a join is taken as-is. Later rosters are diffed by member
                // id, and the viewer's own id never triggers a notice.
                if (c.rosterSeen) {
                    java.util.Set<String> before = new java.util.HashSet<>();
                    for (SyncApi.Member m : c.members) before.add(m.memberId);
                    java.util.Set<String> after = new java.util.HashSet<>();
                    for (SyncApi.Member m : list) {
                        after.add(m.memberId);
                        if (!before.contains(m.memberId) && !java.util.Objects.equals(m.memberId, c.memberId)) {
                            notice("buildprint.sync.notify.member_joined", m.name, c.label());
                        }
                    }
                    for (SyncApi.Member m : c.members) {
                        if (!after.contains(m.memberId) && !java.util.Objects.equals(m.memberId, c.memberId)) {
                            notice("buildprint.sync.notify.member_left", m.name, c.label());
                        }
                    }
                }
                c.rosterSeen = true;
                c.members = list;
                boolean admin = c.isAdmin();
                // This is announced only on a change from non-admin to admin; a demotion is
                // silent.
                if (admin && !c.wasAdmin) notice("buildprint.sync.notify.promoted", c.label());
                c.wasAdmin = admin;
                refreshLocks(); // admin toggles placement lock per session
                changed();
            });
        }

        @Override
        public void onSessionUpdated(SyncApi.Session updated) {
            onClient(() -> {
                c.session = updated;
                changed();
            });
        }

        @Override
        public void onClosed(String reasonKey, boolean retrying) {
            onClient(() -> {
                // A connection already left or closed (its socket's own close comes after) reports nothing more.
                if (SyncManager.CONNECTIONS.get(c.code) != c) return;
                // While retrying, the connection, its entries and its loaded builds stay; only the
                // status line changes.
                c.statusKey = retrying ? "buildprint.sync.status.reconnecting" : reasonKey;
                if (!retrying) {
                    // Gave up: drop the connection entirely and unload the
                    // builds it brought in.
                    SyncManager.CONNECTIONS.remove(c.code);
                    unloadForeign(c);
                    refreshLocks();
                    persist();
                    setLastError(net.minecraft.network.chat.Component.translatable(reasonKey).getString());
                    notice("buildprint.sync.notify.closed", c.label(), net.minecraft.network.chat.Component.translatable(reasonKey));
                }
                changed();
            });
        }
    }
}
