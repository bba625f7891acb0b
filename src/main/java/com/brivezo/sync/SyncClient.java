package com.brivezo.sync;

import com.brivezo.Buildprint;
import com.brivezo.marketplace.auth.MarketplaceAuth;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The live side of a sync session: one websocket to the sync server, the
 * reconnect schedule, and keepalive.
 *
 * <p>Lives on the client tick thread. The socket's own callbacks (receive, errors,
 * closes) arrive on undefined threads, so {@link #handleFrame} only parses and
 * hands results to the {@link Listener} — the caller passes one that queues onto
 * the tick thread.
 */
public final class SyncClient {

    private static final Gson GSON = new Gson();

    /**
     * One shared client serves every session. Its 10-second connect timeout bounds the TCP/TLS
     * setup, and the websocket builder sets its own timeout for the handshake.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /** Retry delays in ticks (2s, 5s, 10s, 20s, 30s). */
    private static final int[] RETRY_TICKS = {40, 100, 200, 400, 600};

    /** Keep intermediaries from reaping an idle socket. */
    private static final int KEEPALIVE_TICKS = 20 * 60;

    private final String code;
    private final String displayName;

    /**
     * The owner seal, or null for a member-only join.
     * <p>
     * Joins also carry the bearer token when signed in, alongside
     * {@link #ownerSecret}.
     */
    private final String ownerSecret;

    private final Listener listener;

    /**
     * Null means "not connected". Only the connect callback sets it, and retries, close and
     * session end clear it. The tick thread reads it while socket threads write it, hence
     * volatile.
     */
    private volatile WebSocket socket;
    /**
     * Holds the fragments of one text message until the last one arrives. Because the handler
     * requests one message at a time, appends never overlap.
     */
    private final StringBuilder partial = new StringBuilder();
    /** The most recent outgoing send. Each send waits for it, guarded by this. */
    private CompletableFuture<?> sendChain = CompletableFuture.completedFuture(null);
    /**
     * Once set, nothing here clears it, so a stopped client never reconnects. close(), a
     * session_deleted frame and a no_session error set it.
     */
    private final AtomicBoolean stopped = new AtomicBoolean(false);

    /**
     * Index into RETRY_TICKS for the next failure. A "joined" frame resets it, so backoff restarts
     * after every successful join.
     */
    private int retryIndex;
    /**
     * Ticks left until the next connect attempt. Zero means no attempt is pending.
     */
    private int retryCountdown;
    /**
     * Ticks since anything was last sent. send() resets it, so a ping only goes out after a full
     * minute of silence.
     */
    private int keepaliveTicks;
    /**
     * Written on the socket thread and read in onClose. Until the first join, every close is
     * reported as a connect failure rather than a drop.
     */
    private volatile boolean everJoined;

    public SyncClient(String code, String displayName, String ownerSecret, Listener listener) {
        this.code = code;
        this.displayName = displayName;
        this.ownerSecret = ownerSecret;
        this.listener = listener;
    }

    public String code() {
        return code;
    }

    public boolean connected() {
        return socket != null;
    }

    /** Open the socket. On failure this falls straight into the retry schedule. */
    public void connect() {
        if (stopped.get()) return;
        HTTP.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .buildAsync(SyncApi.socketUri(), new Handler())
                .whenComplete((ws, err) -> {
                    if (err != null) {
                        Buildprint.LOGGER.debug("Buildprint: sync socket failed to connect", err);
                        scheduleRetry("buildprint.sync.error.connect");
                        return;
                    }
                    // Set before the join goes out, so send() works as soon as the join does.
                    socket = ws;
                    // close() may have run while connecting; it sets stopped before reading socket.
                    if (stopped.get()) {
                        socket = null;
                        ws.abort();
                        return;
                    }
                    JsonObject join = new JsonObject();
                    join.addProperty("op", "join");
                    join.addProperty("code", code);
                    join.addProperty("name", displayName);
                    // The token is left out when not signed in. The join then relies on the code
                    // and, if held, the owner seal.
                    String token = MarketplaceAuth.bearerToken();
                    if (token != null) join.addProperty("token", token);
                    if (ownerSecret != null) join.addProperty("owner_secret", ownerSecret);
                    send(join);
                });
    }

    /** Called every client tick. Drives the backoff countdown and the keepalive ping. */
    public void tick() {
        if (stopped.get()) return;
        // While connected, only the keepalive runs. The retry countdown is only consumed while
        // disconnected.
        if (socket != null) {
            keepaliveTicks++;
            if (keepaliveTicks >= KEEPALIVE_TICKS) {
                keepaliveTicks = 0;
                JsonObject ping = new JsonObject();
                ping.addProperty("op", "ping");
                send(ping);
            }
            return;
        }
        // Only positive values are decremented, so a countdown of 0 stays idle. Connect fires on
        // the tick that reaches zero: a countdown of 40 connects on the 40th tick after
        // scheduling. While a connect is in flight the countdown is already 0, so no second
        // attempt starts.
        if (retryCountdown > 0 && --retryCountdown == 0) connect();
    }

    /** Stop for good: no reconnects, and abort the live socket. */
    public void close() {
        // Set before aborting. Any close or error callback the abort triggers then reaches
        // scheduleRetry with stopped set and reports retrying=false.
        stopped.set(true);
        WebSocket ws = socket;
        socket = null;
        if (ws != null) {
            // sendClose may throw on a broken socket. That is ignored so abort() still runs.
            try { ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye"); } catch (Exception ignored) {}
            ws.abort();
        }
    }

    // --- Sends -----------------------------------------------------------------

    /** Share a placed build. */
    public void sendPlacement(String key, String schematicHash, String name, String worldKey,
                               String dimension, int originX, int originY, int originZ,
                               String rotation, boolean flip,
                               long[] totals, Map<String, Integer> materials) {
        JsonObject p = new JsonObject();
        p.addProperty("placement_key", key);
        p.addProperty("schematic_hash", schematicHash);
        if (name != null) p.addProperty("name", name);
        // Scope tags, sent only when known.
        if (worldKey != null) p.addProperty("world_key", worldKey);
        if (dimension != null) p.addProperty("dimension", dimension);
        p.addProperty("origin_x", originX);
        p.addProperty("origin_y", originY);
        p.addProperty("origin_z", originZ);
        p.addProperty("rotation", rotation);
        p.addProperty("flipped", flip);
        // [blocks, sizeX, sizeY, sizeZ]; left out unless all four are given.
        if (totals != null && totals.length == 4) {
            p.addProperty("block_count", totals[0]);
            p.addProperty("size_x", totals[1]);
            p.addProperty("size_y", totals[2]);
            p.addProperty("size_z", totals[3]);
        }
        // A null or empty map leaves the field out rather than sending {}.
        if (materials != null && !materials.isEmpty()) p.add("materials", GSON.toJsonTree(materials));
        JsonObject msg = new JsonObject();
        msg.addProperty("op", "place");
        msg.add("placement", p);
        send(msg);
    }

    /** Promote or demote a member. The server decides whether we may. */
    public void sendRole(String memberId, boolean admin) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", admin ? "promote" : "demote");
        msg.addProperty("member_id", memberId);
        send(msg);
    }

    /** Take one of our own builds back down. */
    public void sendRemove(String key) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", "remove");
        msg.addProperty("placement_key", key);
        send(msg);
    }

    /** Tell the team how much of a placed build is done. */
    public void sendProgress(String key, SyncApi.Progress progress) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", "progress");
        msg.addProperty("placement_key", key);
        msg.add("progress", GSON.toJsonTree(progress));
        send(msg);
    }

    /**
     * Publish section state for a placed build.
     *
     * <p>{@code baseline} marks a transfer that is part of the initial dump of an
     * already-placed build rather than live built-block state; the flag is only
     * sent when set.
     */
    public void sendState(String key, List<Map<String, Object>> sections, boolean baseline) {
        JsonObject msg = new JsonObject();
        msg.addProperty("op", "state");
        msg.addProperty("placement_key", key);
        if (baseline) msg.addProperty("baseline", true);
        msg.add("sections", GSON.toJsonTree(sections));
        send(msg);
    }

    /**
     * Without a socket the message is dropped, not queued.
     */
    private void send(JsonObject msg) {
        WebSocket ws = socket;
        if (ws == null) return;
        // Any outgoing frame counts as traffic for the keepalive.
        keepaliveTicks = 0;
        try {
            String text = GSON.toJson(msg);
            // The socket refuses a send while the previous one is outstanding, so each waits for the last.
            synchronized (this) {
                sendChain = sendChain.handle((r, e) -> null)
                        .thenCompose(v -> ws.sendText(text, true))
                        .whenComplete((r, e) -> {
                            if (e != null) Buildprint.LOGGER.debug("Buildprint: sync send failed", e);
                        });
            }
        } catch (Exception e) {
            // Only logged; reconnecting is left to the socket callbacks.
            Buildprint.LOGGER.debug("Buildprint: sync send failed", e);
        }
    }

    // --- Receive ---------------------------------------------------------------

    private void scheduleRetry(String reasonKey) {
        // Clearing the socket is what lets tick() run the countdown.
        socket = null;
        // After a stop, the close is reported with retrying=false and no countdown is set.
        if (stopped.get()) {
            listener.onClosed(reasonKey, false);
            return;
        }
        // Clamped to the last entry. The first failure waits 40 ticks, the fifth 600, and the
        // seventh still 600.
        retryCountdown = RETRY_TICKS[Math.min(retryIndex, RETRY_TICKS.length - 1)];
        retryIndex++;
        listener.onClosed(reasonKey, true);
    }

    /**
     * Runs on a socket thread. Parse errors end here; a field of the wrong shape throws out to
     * onText, which logs it.
     */
    private void handleFrame(String text) {
        JsonObject frame;
        try {
            // Valid JSON that isn't an object also throws here and is dropped.
            frame = JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            return; // a malformed frame isn't worth dropping the session over
        }
        // A frame without an op falls through to the ignored default.
        String op = frame.has("op") ? frame.get("op").getAsString() : "";
        switch (op) {
            case "joined" -> {
                everJoined = true;
                retryIndex = 0;
                SyncApi.Session session = GSON.fromJson(frame.get("session"), SyncApi.Session.class);
                List<SyncApi.RemotePlacement> placements = new ArrayList<>();
                // Placements are optional, and the list is empty when they are absent.
                if (frame.has("placements")) {
                    for (JsonElement el : frame.getAsJsonArray("placements")) {
                        placements.add(GSON.fromJson(el, SyncApi.RemotePlacement.class));
                    }
                }
                // member_id may be absent, in which case null is passed.
                listener.onJoined(frame.has("member_id") ? frame.get("member_id").getAsString() : null,
                        session, placements);
            }
            case "placement" -> listener.onPlacement(
                    GSON.fromJson(frame.get("placement"), SyncApi.RemotePlacement.class));
            case "placement_removed" -> listener.onPlacementRemoved(
                    frame.get("placement_key").getAsString());
            case "progress" -> listener.onProgress(
                    frame.get("placement_key").getAsString(),
                    GSON.fromJson(frame.get("progress"), SyncApi.Progress.class),
                    // Null when the frame doesn't name who made the progress.
                    frame.has("progress_by") && !frame.get("progress_by").isJsonNull()
                            ? frame.get("progress_by").getAsString() : null);
            case "members" -> {
                List<SyncApi.Member> members = new ArrayList<>();
                for (JsonElement el : frame.getAsJsonArray("members")) {
                    members.add(GSON.fromJson(el, SyncApi.Member.class));
                }
                listener.onMembers(members);
            }
            case "session_updated" -> listener.onSessionUpdated(
                    GSON.fromJson(frame.get("session"), SyncApi.Session.class));
            case "session_deleted" -> {
                // The session was ended: stop for good, no reconnect.
                stopped.set(true);
                socket = null;
                listener.onClosed("buildprint.sync.error.ended", false);
            }
            case "error" -> {
                // A missing code becomes "" and falls into the refusal branch.
                String codeStr = frame.has("code") ? frame.get("code").getAsString() : "";
                if ("no_session".equals(codeStr)) {
                    // Session or membership is gone — a reconnect would fail the
                    // same way, so stop without retrying.
                    stopped.set(true);
                    socket = null;
                    listener.onClosed("buildprint.sync.error.no_session", false);
                } else {
                    // Falls back to the code when there is no message.
                    String message = frame.has("message") && !frame.get("message").isJsonNull()
                            ? frame.get("message").getAsString() : codeStr;
                    // Our own op was refused; the session carries on.
                    Buildprint.LOGGER.info("Buildprint: sync server said: {}", message);
                    // A refusal may carry the placement_key of the build it refused.
                    String key = frame.has("placement_key") && !frame.get("placement_key").isJsonNull()
                            ? frame.get("placement_key").getAsString() : null;
                    // An empty key is passed on as null, the same as a missing one.
                    listener.onRefused(codeStr, message, key == null || key.isEmpty() ? null : key);
                }
            }
            default -> { /* unknown ops are ignored */ }
        }
    }

    /** Callbacks arrive on the socket's own thread; the caller is expected to queue them to the tick thread. */
    public interface Listener {
        void onJoined(String memberId, SyncApi.Session session, List<SyncApi.RemotePlacement> placements);
        void onPlacement(SyncApi.RemotePlacement placement);
        void onPlacementRemoved(String placementKey);
        /**
         * {@code updatedBy} is the member the frame credits with the progress, or
         * null when the frame doesn't say.
         */
        void onProgress(String placementKey, SyncApi.Progress progress, String updatedBy);
        void onMembers(List<SyncApi.Member> members);
        void onSessionUpdated(SyncApi.Session session);
        /** Our op was rejected; the session is still open. */
        void onRefused(String code, String message, String placementKey);
        void onClosed(String reasonKey, boolean retrying);
    }

    private final class Handler implements WebSocket.Listener {
        @Override
        public void onOpen(WebSocket ws) {
            // The JDK websocket delivers nothing until messages are requested, so without this no
            // frames would arrive.
            partial.setLength(0);
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                String text = partial.toString();
                partial.setLength(0);
                try {
                    handleFrame(text);
                } catch (Exception e) {
                    Buildprint.LOGGER.warn("Buildprint: sync frame failed", e);
                }
            }
            // Requested after every fragment, including non-final ones, so the rest of a split
            // message keeps coming.
            ws.request(1);
            // The data was copied into partial, so the buffer can be released right away.
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // A close before any join counts as a failed connect, and after one it counts as a
            // dropped session.
            scheduleRetry(everJoined ? "buildprint.sync.error.dropped" : "buildprint.sync.error.connect");
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            Buildprint.LOGGER.debug("Buildprint: sync socket error", error);
            scheduleRetry("buildprint.sync.error.connect");
        }
    }
}
