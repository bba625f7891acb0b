/*
 * Wraps the sync service's HTTP endpoints as asynchronous calls on one shared HttpClient,
 * returning CompletableFutures. Each HTTP call starts from request(), which reads the base URL
 * from a system property and adds client info, a 20-second timeout and a bearer token when one
 * exists. JSON endpoints finish in send(), which turns 2xx bodies into the nested DTO classes via
 * Gson and logs, then rethrows, failures. Uploads build a multipart body by hand and PUT it, while
 * deletes and downloads check the status code themselves. socketUri derives the WebSocket address
 * from the same property.
 */
package com.brivezo.sync;

import com.brivezo.Buildprint;
import com.brivezo.marketplace.ClientInfo;
import com.brivezo.marketplace.MarketplaceApi;
import com.brivezo.marketplace.auth.MarketplaceAuth;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Sync endpoints: session management, schematic transfer, and the WebSocket
 * URL.
 */
public final class SyncApi {

    private static final Gson GSON = new Gson();
    /**
     * Redirects are never followed, so a 3xx response reaches the status checks below and fails
     * them, since only 2xx passes.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();

    private SyncApi() {}

    /** The WebSocket endpoint, derived from the HTTPS host. */
    public static URI socketUri() {
        // Same property and default as request(), so the socket and the HTTP calls target the same
        // host.
        String base = System.getProperty("buildprint.sync.url", "https://api.sync-host.example");
        String ws = base.startsWith("https://") ? "wss://" + base.substring("https://".length())
            : base.startsWith("http://") ? "ws://" + base.substring("http://".length()) : base;
        return URI.create(ws + "/sync/ws");
    }

    /**
     * Filled by Gson from the create, get and update responses; members starts as an empty list,
     * which stays in place when the response omits that key.
     */
    public static final class Session {
        public String id;
        public String code;
        @SerializedName("join_url") public String joinUrl;
        public String name;
        @SerializedName("share_files") public boolean shareFiles;
        @SerializedName("is_owner") public boolean isOwner;
        @SerializedName("owner_secret") public String ownerSecret;
        public List<Member> members = List.of();
        @SerializedName("expires_at") public long expiresAt;
        @SerializedName("ttl_days") public int ttlDays;
    }

    public static final class Member {
        @SerializedName("member_id") public String memberId;
        public String name;
        @SerializedName("user_id") public String userId;
        @SerializedName("is_admin") public boolean isAdmin;
        @SerializedName("is_owner") public boolean isOwner;

        /**
         * A blank id counts as a guest too, so a userId of "  " gives true.
         */
        public boolean isGuest() {
            return userId == null || userId.isBlank();
        }
    }

    /**
     * The boxed fields stay null when the JSON lacks them, while the int origin fields fall back
     * to 0 and rotation to "NONE".
     */
    public static final class RemotePlacement {
        @SerializedName("placement_key") public String placementKey;
        @SerializedName("schematic_hash") public String schematicHash;
        public String name;
        @SerializedName("world_key") public String worldKey;
        public String dimension;
        @SerializedName("origin_x") public int originX;
        @SerializedName("origin_y") public int originY;
        @SerializedName("origin_z") public int originZ;
        public String rotation = "NONE";
        public boolean flipped;
        @SerializedName("block_count") public Long blockCount;
        @SerializedName("size_x") public Integer sizeX;
        @SerializedName("size_y") public Integer sizeY;
        @SerializedName("size_z") public Integer sizeZ;
        public Progress progress;
        @SerializedName("progress_by") public String progressBy;
        @SerializedName("progress_at") public Long progressAt;
    }

    /** Build progress counts for a placement. */
    public static final class Progress {
        public long required;
        public long placed;
        public long missing;
        @SerializedName("wrong_block") public long wrongBlock;
        @SerializedName("wrong_state") public long wrongState;
        public long extra;
        /** Block id → count, for the materials list. */
        public Map<String, Integer> materials;
    }

    /**
     * A null name is sent as an empty string because Map.of rejects null values with an exception.
     */
    public static CompletableFuture<Session> createSession(String name, boolean shareFiles) {
        String body = GSON.toJson(Map.of("name", name == null ? "" : name,
            "share_files", shareFiles));
        return send(request("/sync/sessions")
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)), Session.class);
    }

    public static CompletableFuture<Session> getSession(String code) {
        return send(request("/sync/sessions/" + enc(code)).GET(), Session.class);
    }

    /** Updates the session's file-sharing setting. */
    public static CompletableFuture<Session> updateSession(String code, String ownerSecret,
                                                           Boolean shareFiles) {
        // Only supplied fields are sent, so a null shareFiles gives the PATCH body "{}".
        HashMap<String, Object> fields = new HashMap<>();
        if (shareFiles != null) {
            fields.put("share_files", shareFiles);
        }
        HttpRequest.Builder b = request("/sync/sessions/" + enc(code))
            .header("Content-Type", "application/json");
        // The owner header is left off entirely when no secret is given.
        if (ownerSecret != null) {
            b.header("X-Sync-Owner", ownerSecret);
        }
        return send(b.method("PATCH", HttpRequest.BodyPublishers.ofString(
            GSON.toJson(fields), StandardCharsets.UTF_8)), Session.class);
    }

    public static CompletableFuture<Void> deleteSession(String code, String ownerSecret) {
        HttpRequest.Builder b = request("/sync/sessions/" + enc(code)).DELETE();
        if (ownerSecret != null) {
            b.header("X-Sync-Owner", ownerSecret);
        }
        // Unlike send(), this discards the body, parses nothing and logs nothing; a non-2xx status
        // fails the future with an HttpException carrying a fixed message.
        return CLIENT.sendAsync(b.build(), HttpResponse.BodyHandlers.discarding())
            .thenAccept(resp -> {
                if (resp.statusCode() / 100 != 2) {
                    throw new CompletionException(
                        new MarketplaceApi.HttpException(resp.statusCode(), "could not end the session"));
                }
            });
    }

    /**
     * Uploads a placement's schematic bytes to the session as a multipart PUT.
     */
    public static CompletableFuture<Void> uploadSchematic(String hash, String fileName,
                                                          byte[] data, String sessionCode) {
        // The hash goes into the path as given; only the session code is percent-encoded into the
        // query.
        return upload("/sync/schematics/" + hash + "?code=" + enc(sessionCode),
            fileName, "application/octet-stream", data);
    }

    /** Uploads the PNG preview for a schematic. */
    public static CompletableFuture<Void> uploadPreview(String hash, byte[] png,
                                                        String sessionCode) {
        return upload("/sync/schematics/" + hash + "/preview?code=" + enc(sessionCode),
            "preview.png", "image/png", png);
    }

    /** Builds the multipart/form-data body for an upload. */
    static byte[] multipartBody(String boundary, String fileName, String contentType,
                                byte[] data) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Quote, CR, LF and backslash become '_', so the name cannot close the quoted filename or
        // start a new header line; for example, a"b.nbt becomes a_b.nbt.
        String safe = fileName.replaceAll("[\"\\r\\n\\\\]", "_");
        // Part layout: the boundary delimiter, a disposition with the form field "file", the
        // content type, a blank line, and then the raw bytes.
        body.write(("--" + boundary + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\""
            + safe + "\"\r\n"
            + "Content-Type: " + contentType + "\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8));
        body.write(data);
        // The boundary followed by "--" marks the closing delimiter that ends the multipart body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return body.toByteArray();
    }

    private static CompletableFuture<Void> upload(String path, String fileName,
                                                  String contentType, byte[] data) {
        // The boundary is "buildprint" plus the 32 hex digits of a random UUID with its dashes
        // removed, which makes a clash with the file bytes unlikely.
        String boundary = "buildprint" + UUID.randomUUID().toString().replace("-", "");
        byte[] body;
        // Any failure while building the body becomes a failed future, so callers always see
        // errors through the future rather than a thrown exception.
        try {
            body = multipartBody(boundary, fileName, contentType, data);
        } catch (Exception e) {
            return CompletableFuture.failedFuture(e);
        }
        // The later timeout call replaces the 20 seconds set in request() with 120 for the upload.
        return CLIENT.sendAsync(request(path)
                .timeout(Duration.ofSeconds(120))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
            HttpResponse.BodyHandlers.ofString())
            .thenAccept(resp -> {
                // The response body becomes the exception message, so server error text reaches
                // the caller.
                if (resp.statusCode() / 100 != 2) {
                    throw new CompletionException(
                        new MarketplaceApi.HttpException(resp.statusCode(), resp.body()));
                }
            });
    }

    /** Downloads a hosted schematic's bytes. */
    public static CompletableFuture<byte[]> downloadSchematic(String hash) {
        // The timeout is raised to 60 seconds, and the body is read as raw bytes rather than a
        // string.
        return CLIENT.sendAsync(request("/sync/schematics/" + hash)
                .timeout(Duration.ofSeconds(60)).GET().build(),
            HttpResponse.BodyHandlers.ofByteArray())
            .thenApply(resp -> {
                if (resp.statusCode() / 100 != 2) {
                    throw new CompletionException(
                        new MarketplaceApi.HttpException(resp.statusCode(), "schematic not hosted"));
                }
                return resp.body();
            });
    }

    /**
     * The property is read on every call, so changing it affects later requests. The 20-second
     * timeout is a default that callers can override.
     */
    private static HttpRequest.Builder request(String path) {
        HttpRequest.Builder b = ClientInfo.describe(
            HttpRequest.newBuilder(URI.create(System.getProperty("buildprint.sync.url", "https://api.sync-host.example") + path)))
            .timeout(Duration.ofSeconds(20));
        // The token is fetched per request, and the Authorization header is added only when it is
        // non-null.
        String token = MarketplaceAuth.bearerToken();
        if (token != null) {
            b.header("Authorization", "Bearer " + token);
        }
        return b;
    }

    private static <T> CompletableFuture<T> send(HttpRequest.Builder builder, Class<T> type) {
        return CLIENT.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
            .<T>thenApply(resp -> {
                // A non-2xx status throws an HttpException that carries the response body, wrapped
                // so the future completes exceptionally with it as the cause.
                if (resp.statusCode() / 100 != 2) {
                    throw new CompletionException(
                        new MarketplaceApi.HttpException(resp.statusCode(), resp.body()));
                }
                try {
                    // A parse error is wrapped as well, so malformed JSON also fails the future
                    // instead of escaping the callback.
                    return GSON.fromJson(resp.body(), type);
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            })
            .exceptionally(t -> {
                // Every failure is logged once here, then rethrown; an existing
                // CompletionException is passed through as-is so its cause is not wrapped twice.
                Buildprint.LOGGER.warn("Buildprint: sync request failed", t);
                throw t instanceof CompletionException ce ? ce
                    : new CompletionException(t);
            });
    }

    /**
     * Uses UTF-8 form encoding, so "a b/c" becomes "a+b%2Fc".
     */
    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
