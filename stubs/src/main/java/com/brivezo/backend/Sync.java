// Local replacement for the sync backend: sessions, schematics hosted by hash and the session socket.
package com.brivezo.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.eclipse.jetty.http.MultiPart;
import org.eclipse.jetty.http.MultiPartFormData;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session.Listener;

/**
 * Sync sessions ({@code /sync/sessions}), kept in {@code sessions.json}; schematic files hosted by
 * their SHA-256 ({@code /sync/schematics/HASH}); and the live socket ({@code /sync/ws}) on which the
 * members of a session join, share placements, progress and state, and are promoted or demoted.
 * The owner is whoever holds the session's owner secret, or the account that created it. Public, with its
 * socket class, for Jetty's public lookup of the socket's methods.
 */
public final class Sync {
    private static final int TTL_DAYS = 7;
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A session as stored: its placements by key and who shared each. */
    static final class Session {
        String id, code, name, joinUrl, ownerSecret, owner;
        boolean shareFiles;
        long expiresAt;
        Map<String, JsonObject> placements = new LinkedHashMap<>();
        Map<String, String> authors = new LinkedHashMap<>();
        transient List<Member> members = new ArrayList<>();
    }

    private record Update(Boolean shareFiles) {}

    private final Path dir;
    private final Accounts accounts;
    private final Map<String, Session> sessions = new LinkedHashMap<>();

    Sync(Path dir, Accounts accounts) throws IOException {
        this.dir = dir;
        this.accounts = accounts;
        Files.createDirectories(dir.resolve("schematics"));
        Path file = dir.resolve("sessions.json");
        if (Files.exists(file)) {
            List<Session> stored = Exchange.GSON.fromJson(Files.readString(file), new TypeToken<List<Session>>() {}.getType());
            for (Session s : stored) {
                s.members = new ArrayList<>();
                sessions.put(s.code, s);
            }
        }
    }

    /** A new member's socket for {@code /sync/ws}. */
    Listener socket() {
        return new Member();
    }

    void handle(Exchange x) throws Exception {
        String route = x.method() + " " + x.segment(1) + (x.segments() > 3 ? "/*/" + x.segment(3) : x.segments() > 2 ? "/*" : "");
        switch (route) {
            case "POST sessions" -> create(x);
            case "GET sessions/*", "PATCH sessions/*", "DELETE sessions/*" -> session(x);
            case "PUT schematics/*", "PUT schematics/*/preview" -> upload(x);
            case "GET schematics/*" -> download(x);
            case "GET join/*" -> x.html(200, "Join the sync session in Buildprint with the code <b>"
                    + x.segment(2).replaceAll("[^A-Za-z0-9]", "") + "</b>.");
            default -> x.error(404, "not found");
        }
    }

    private void create(Exchange x) throws IOException {
        JsonObject body = x.body(JsonObject.class);
        Accounts.User user = accounts.user(x.bearer());
        Session s = new Session();
        synchronized (this) {
            do {
                StringBuilder code = new StringBuilder();
                // Eight characters: the mod's join box takes codes of 8 to 24.
                for (int i = 0; i < 8; i++) code.append(CODE_CHARS.charAt(RANDOM.nextInt(CODE_CHARS.length())));
                s.code = code.toString();
            } while (sessions.containsKey(s.code));
            s.id = UUID.randomUUID().toString();
            s.name = body.has("name") && !body.get("name").getAsString().isBlank() ? body.get("name").getAsString() : s.code;
            s.shareFiles = body.has("share_files") && body.get("share_files").getAsBoolean();
            s.ownerSecret = UUID.randomUUID().toString().replace("-", "");
            s.owner = user == null ? null : user.id;
            s.joinUrl = x.origin() + "/sync/join/" + s.code;
            s.expiresAt = System.currentTimeMillis() + TTL_DAYS * 86_400_000L;
            sessions.put(s.code, s);
            save();
        }
        JsonObject view = view(s, true);
        view.addProperty("owner_secret", s.ownerSecret);
        x.json(201, view);
    }

    /** GET, PATCH (share_files) or DELETE one session; the last two only for its owner. */
    private synchronized void session(Exchange x) throws IOException {
        Session s = find(x.segment(2));
        Accounts.User user = accounts.user(x.bearer());
        boolean owner = s != null && (Objects.equals(x.request.getHeaders().get("X-Sync-Owner"), s.ownerSecret)
                || user != null && user.id.equals(s.owner));
        if (s == null) x.error(404, "no such session");
        else if (x.method().equals("GET")) x.json(200, view(s, owner));
        else if (!owner) x.error(403, "only the owner may change the session");
        else if (x.method().equals("PATCH")) {
            Update u = x.body(Update.class);
            if (u.shareFiles() != null) s.shareFiles = u.shareFiles();
            save();
            for (Member m : s.members) m.send(frame("session_updated", "session", view(s, m.owner)));
            x.json(200, view(s, true));
        } else {
            for (Member m : s.members) {
                m.session = null;
                m.end(frame("session_deleted", "code", s.code));
            }
            sessions.remove(s.code);
            save();
            x.send(204, null, new byte[0]);
        }
    }

    /** Multipart {@code file} part: the schematic (or with {@code /preview}, its PNG), for a session that hosts files. */
    private void upload(Exchange x) throws Exception {
        String hash = x.segment(2);
        Session s;
        synchronized (this) {
            s = find(x.param("code"));
        }
        if (s == null) {
            x.error(404, "no such session");
            return;
        }
        if (!s.shareFiles) {
            x.error(403, "this session does not host files");
            return;
        }
        String boundary = x.contentType() == null ? null : MultiPart.extractBoundary(x.contentType());
        if (boundary == null) throw new IllegalArgumentException("multipart/form-data expected");
        MultiPartFormData.Parser parser = new MultiPartFormData.Parser(boundary);
        parser.setFilesDirectory(Files.createDirectories(dir.resolve(".uploads")));
        try (MultiPartFormData.Parts parts = parser.parse(x.request).get()) {
            MultiPart.Part file = parts.getFirst("file");
            if (file == null) throw new IllegalArgumentException("file missing");
            ByteBuffer buffer = Content.Source.asByteBuffer(file.createContentSource());
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            boolean preview = x.segments() > 3;
            if (!preview && !hash.equals(sha256(bytes))) throw new IllegalArgumentException("the file does not match its hash");
            if (preview && !hosted(hash)) {
                x.error(404, "schematic not hosted");
                return;
            }
            Files.write(dir.resolve("schematics").resolve(hash + (preview ? ".png" : "")), bytes);
        }
        x.json(200, Map.of("schematic_hash", hash));
    }

    private void download(Exchange x) throws IOException {
        String hash = x.segment(2);
        if (hosted(hash)) x.send(200, "application/octet-stream", Files.readAllBytes(dir.resolve("schematics").resolve(hash)));
        else x.error(404, "schematic not hosted");
    }

    private boolean hosted(String hash) {
        return hash.matches("[0-9a-f]{64}") && Files.exists(dir.resolve("schematics").resolve(hash));
    }

    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    /** The live session for a code (any case), or null; expired ones are dropped. */
    private Session find(String code) throws IOException {
        Session s = code == null ? null : sessions.get(code.trim().toUpperCase(Locale.ROOT));
        if (s != null && s.expiresAt < System.currentTimeMillis()) {
            sessions.remove(s.code);
            save();
            return null;
        }
        return s;
    }

    private JsonObject view(Session s, boolean owner) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("code", s.code);
        o.addProperty("join_url", s.joinUrl);
        o.addProperty("name", s.name);
        o.addProperty("share_files", s.shareFiles);
        o.addProperty("is_owner", owner);
        o.add("members", members(s));
        o.addProperty("expires_at", s.expiresAt);
        o.addProperty("ttl_days", TTL_DAYS);
        return o;
    }

    private static JsonArray members(Session s) {
        JsonArray list = new JsonArray();
        for (Member m : s.members) {
            JsonObject o = new JsonObject();
            o.addProperty("member_id", m.id);
            o.addProperty("name", m.name);
            o.addProperty("user_id", m.userId);
            o.addProperty("is_admin", m.admin || m.owner);
            o.addProperty("is_owner", m.owner);
            list.add(o);
        }
        return list;
    }

    private static JsonObject frame(String op, String field, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        if (field != null) o.add(field, value);
        return o;
    }

    private static JsonObject frame(String op, String field, String value) {
        return frame(op, field, value == null ? null : new com.google.gson.JsonPrimitive(value));
    }

    private static JsonObject error(String code, String message, String placementKey) {
        JsonObject o = frame("error", "code", code);
        o.addProperty("message", message);
        if (placementKey != null) o.addProperty("placement_key", placementKey);
        return o;
    }

    private void broadcast(Session s, JsonObject frame, Member except) {
        for (Member m : s.members) if (m != except) m.send(frame);
    }

    private void save() throws IOException {
        Files.writeString(dir.resolve("sessions.json"), Exchange.GSON.toJson(new ArrayList<>(sessions.values())));
    }

    /** One socket: a member of one session once it has joined. */
    public final class Member implements Listener.AutoDemanding {
        private org.eclipse.jetty.websocket.api.Session socket;
        Session session;
        final String id = UUID.randomUUID().toString();
        String name, userId;
        boolean admin, owner;

        void send(JsonObject frame) {
            if (socket.isOpen()) socket.sendText(frame.toString(), Callback.NOOP);
        }

        /** The last frame: the socket closes after it. */
        void end(JsonObject frame) {
            send(frame);
            socket.close();
        }

        /** Placements are moved or removed by the member who shared them, an admin or the owner. */
        private boolean mayChange(String key) {
            String author = session.authors.get(key);
            return admin || owner || author == null || author.equals(identity());
        }

        private String identity() {
            return owner ? "owner" : userId != null ? userId : id;
        }

        @Override
        public void onWebSocketOpen(org.eclipse.jetty.websocket.api.Session socket) {
            this.socket = socket;
        }

        @Override
        public void onWebSocketText(String text) {
            synchronized (Sync.this) {
                try {
                    receive(JsonParser.parseString(text).getAsJsonObject());
                } catch (Exception e) {
                    send(error("bad_request", String.valueOf(e.getMessage()), null));
                }
            }
        }

        /** A dropped connection: the close that follows takes the member out. */
        @Override
        public void onWebSocketError(Throwable cause) {
        }

        @Override
        public void onWebSocketClose(int status, String reason) {
            synchronized (Sync.this) {
                if (session == null) return;
                session.members.remove(this);
                broadcast(session, frame("members", "members", members(session)), null);
                session = null;
            }
        }

        private void receive(JsonObject msg) throws IOException {
            String op = msg.has("op") ? msg.get("op").getAsString() : "";
            if (op.equals("ping")) {
                send(frame("pong", null, (JsonElement) null));
                return;
            }
            if (op.equals("join")) {
                join(msg);
                return;
            }
            if (session == null) {
                send(error("no_session", "join a session first", null));
                return;
            }
            String key = msg.has("placement_key") ? msg.get("placement_key").getAsString() : null;
            switch (op) {
                case "place" -> {
                    JsonObject p = msg.getAsJsonObject("placement");
                    key = p.get("placement_key").getAsString();
                    JsonObject before = session.placements.get(key);
                    if (!mayChange(key)) {
                        send(error("forbidden", "only its builder or an admin may move this build", key));
                        return;
                    }
                    // A move keeps the progress reported for the build.
                    if (before != null) for (String f : List.of("progress", "progress_by", "progress_at")) {
                        if (before.has(f)) p.add(f, before.get(f));
                    }
                    session.placements.put(key, p);
                    session.authors.putIfAbsent(key, identity());
                    save();
                    broadcast(session, frame("placement", "placement", p), null);
                }
                case "remove" -> {
                    if (!mayChange(key)) {
                        send(error("forbidden", "only its builder or an admin may remove this build", key));
                    } else if (session.placements.remove(key) != null) {
                        session.authors.remove(key);
                        save();
                        broadcast(session, frame("placement_removed", "placement_key", key), null);
                    }
                }
                case "progress" -> {
                    JsonObject p = session.placements.get(key);
                    if (p == null) return;
                    p.add("progress", msg.get("progress"));
                    p.addProperty("progress_by", name);
                    p.addProperty("progress_at", System.currentTimeMillis());
                    save();
                    JsonObject out = frame("progress", "placement_key", key);
                    out.add("progress", msg.get("progress"));
                    out.addProperty("progress_by", name);
                    broadcast(session, out, this);
                }
                case "state" -> {
                    msg.addProperty("member_id", id);
                    broadcast(session, msg, this);
                }
                case "promote", "demote" -> {
                    String target = msg.get("member_id").getAsString();
                    Member m = session.members.stream().filter(t -> t.id.equals(target)).findFirst().orElse(null);
                    if (!owner) send(error("forbidden", "only the owner may change roles", null));
                    else if (m == null) send(error("no_member", "no such member", null));
                    else {
                        m.admin = op.equals("promote");
                        broadcast(session, frame("members", "members", members(session)), null);
                    }
                }
                default -> send(error("unknown_op", "unknown op " + op, null));
            }
        }

        private void join(JsonObject msg) throws IOException {
            Session s = find(msg.has("code") ? msg.get("code").getAsString() : null);
            if (s == null) {
                end(error("no_session", "there is no session with that code", null));
                return;
            }
            if (session != null) session.members.remove(this);
            Accounts.User user = msg.has("token") ? accounts.user(msg.get("token").getAsString()) : null;
            session = s;
            userId = user == null ? null : user.id;
            name = msg.has("name") && !msg.get("name").getAsString().isBlank() ? msg.get("name").getAsString()
                    : user != null ? user.username : "Guest";
            owner = msg.has("owner_secret") && s.ownerSecret.equals(msg.get("owner_secret").getAsString())
                    || userId != null && userId.equals(s.owner);
            s.members.add(this);
            JsonObject joined = frame("joined", "member_id", id);
            joined.add("session", view(s, owner));
            JsonArray placements = new JsonArray();
            s.placements.values().forEach(placements::add);
            joined.add("placements", placements);
            send(joined);
            broadcast(s, frame("members", "members", members(s)), null);
        }
    }
}
