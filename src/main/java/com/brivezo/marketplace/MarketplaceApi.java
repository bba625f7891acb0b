/*
 * Asynchronous static client for the marketplace HTTP API: each call builds a URL from API_BASE,
 * sends it through one shared HttpClient, and maps the response to a Gson-decoded object, raw
 * bytes or nothing. Requests go through authorized, which adds the client identity and the session
 * bearer token only when the URL's scheme and authority match API_BASE. noteStatus turns a 401
 * from that API into MarketplaceAuth.onUnauthorized. Any non-2xx status fails the future with a
 * CompletionException wrapping an HttpException that carries the status. revokeToken and
 * refreshSession send an explicitly given token instead of the session's token.
 */
package com.brivezo.marketplace;

import com.brivezo.Buildprint;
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
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Marketplace HTTP client. Requests toward the marketplace API carry the client identity and,
 * when signed in, the {@link MarketplaceAuth} session token.
 */
public final class MarketplaceApi {

    /**
     * Read once when the class initializes, so the property must be set before first use. Every
     * path is appended starting with "/", so a base ending in a slash would give double slashes.
     */
    public static final String API_BASE = System.getProperty("buildprint.marketplace.url", "https://api.marketplace.example");

    private static final Gson GSON = new Gson();

    /**
     * With redirects never followed, a 3xx comes back as-is and fails the 2xx check, so the bearer
     * header is never re-sent to a redirect target.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private MarketplaceApi() {
    }

    /**
     * Example: browse("  oak ", null, "", 0, 20) yields
     * "/marketplace/schematics?offset=0&limit=20&sort=new&q=oak". A blank sort falls back to
     * "new", and blank query or category parameters are left out. Offset and limit are passed
     * unchecked.
     */
    public static CompletableFuture<ListingPage> browse(String query, String category, String sort, int offset, int limit) {
        StringBuilder u = new StringBuilder(API_BASE + "/marketplace/schematics?offset=" + offset + "&limit=" + limit);
        u.append("&sort=").append(enc(sort == null || sort.isBlank() ? "new" : sort));
        if (query != null && !query.isBlank()) u.append("&q=").append(enc(query.trim()));
        if (category != null && !category.isBlank()) u.append("&category=").append(enc(category));
        return getJson(u.toString(), ListingPage.class);
    }

    public static CompletableFuture<Facets> facets() {
        return getJson(API_BASE + "/marketplace/facets", Facets.class);
    }

    /**
     * enc form-encodes the slug, so a "/" becomes "%2F" and the slug stays a single path segment.
     */
    public static CompletableFuture<Listing> listing(String slug) {
        return getJson(API_BASE + "/marketplace/schematics/" + enc(slug), Listing.class);
    }

    /** Casts a vote on a listing. Returns the refreshed listing. */
    public static CompletableFuture<Listing> vote(String slug, String value) {
        // Gson quotes and escapes the value, so a null value sends {"value":null} rather than
        // breaking the JSON.
        return postJson(API_BASE + "/marketplace/schematics/" + enc(slug) + "/vote",
                "{\"value\":" + GSON.toJson(value) + "}", Listing.class);
    }

    /** Returns the raw schematic bytes. */
    public static CompletableFuture<byte[]> download(String slug) {
        return getBytes(API_BASE + "/marketplace/schematics/" + enc(slug) + "/download");
    }

    /** Raw image bytes; relative URLs resolve against the API base. */
    public static CompletableFuture<byte[]> image(String relativeUrl) {
        // Anything starting with "http" is used as-is. Otherwise the argument must begin with "/"
        // to join the base correctly.
        String url = relativeUrl.startsWith("http") ? relativeUrl : API_BASE + relativeUrl;
        return getBytes(url);
    }

    /**
     * The full image response, without status handling. Same auth behavior as {@link #image};
     * body extraction via {@link #bodyOrThrow}.
     */
    public static CompletableFuture<HttpResponse<byte[]>> imageRequest(String relativeUrl) {
        String url = relativeUrl.startsWith("http") ? relativeUrl : API_BASE + relativeUrl;
        // This returns the raw response without noteStatus, so a 401 here never ends the session.
        // Callers pass the response to bodyOrThrow for the status check.
        HttpRequest req = authorized(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30)), url)
                .GET().build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray());
    }

    /** Body of a 2xx response, or a {@link HttpException} (same convention as elsewhere in this file). */
    public static byte[] bodyOrThrow(HttpResponse<byte[]> resp) {
        // Integer division checks the status class: 204/100 = 2 passes, 304/100 = 3 fails. The
        // CompletionException lets this run inside thenApply with the HttpException as the visible
        // cause.
        if (resp.statusCode() / 100 != 2)
            throw new CompletionException(new HttpException(resp.statusCode(), "image request failed"));
        return resp.body();
    }

    /**
     * Server-side revoke: POST /auth/logout with the token being logged out. A 401 counts as
     * success, since the session is gone either way.
     */
    public static CompletableFuture<Void> revokeToken(String token) {
        // This uses the caller's token rather than MarketplaceAuth.bearerToken(), so a token the
        // session no longer holds can still be revoked.
        HttpRequest req = ClientInfo.describe(HttpRequest.newBuilder(URI.create(API_BASE + "/auth/logout")))
                .timeout(Duration.ofSeconds(10))
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        // The body is discarded because only the status matters.
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.discarding()).thenAccept(resp -> {
            if (resp.statusCode() / 100 != 2 && resp.statusCode() != 401)
                throw new CompletionException(new HttpException(resp.statusCode(), "logout failed"));
        });
    }

    /**
     * Gson fills these fields by name from /auth/me. Missing keys stay null.
     */
    public static final class UserProfile {
        public String id;
        public String username;
        public String email;
        public String role;
    }

    public static CompletableFuture<UserProfile> me() {
        return getJson(API_BASE + "/auth/me", UserProfile.class);
    }

    /** Answer of POST /auth/refresh: a fresh token and its expiry. */
    public static final class RefreshedToken {
        /**
         * The annotations map the snake_case JSON keys. expiresIn is boxed, so an absent key
         * decodes to null instead of 0.
         */
        @SerializedName("access_token") public String accessToken;
        @SerializedName("expires_in") public Long expiresIn;
    }

    public static CompletableFuture<RefreshedToken> refreshSession(String token) {
        HttpRequest req = ClientInfo.describe(HttpRequest.newBuilder(URI.create(API_BASE + "/auth/refresh")))
                .timeout(Duration.ofSeconds(15))
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.noBody()).build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            // This passes API_BASE so that a 401 on refresh marks the session unauthorized.
            noteStatus(API_BASE, resp.statusCode());
            if (resp.statusCode() / 100 != 2)
                throw new CompletionException(new HttpException(resp.statusCode(), "refresh failed"));
            try {
                return GSON.fromJson(resp.body(), RefreshedToken.class);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    // ── internals ──────────────────────────────────────────────────────────

    /** Client identity and bearer headers, added only toward our own API. */
    private static HttpRequest.Builder authorized(HttpRequest.Builder builder, String url) {
        // Other hosts get no identity or Authorization header at all.
        if (!isOwnApi(url)) return builder;
        ClientInfo.describe(builder);
        // A null token means the request goes out unauthenticated, and the server decides.
        String token = MarketplaceAuth.bearerToken();
        if (token != null) builder.header("Authorization", "Bearer " + token);
        return builder;
    }

    private static boolean isOwnApi(String url) {
        // Same scheme and authority as the API base; keeps the bearer token away from other hosts.
        try {
            java.net.URI target = java.net.URI.create(url);
            java.net.URI api = java.net.URI.create(API_BASE);
            return target.getScheme() != null && target.getScheme().equalsIgnoreCase(api.getScheme())
                    && target.getAuthority() != null && target.getAuthority().equalsIgnoreCase(api.getAuthority());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only status 401 is reported. Statuses such as 403 leave the session alone.
     */
    private static void noteStatus(String url, int status) {
        // Only our own API's 401s mean the session died.
        if (status == 401 && isOwnApi(url)) MarketplaceAuth.onUnauthorized();
    }

    /**
     * This is the only helper that logs failures. An empty body decodes to null through Gson, so
     * callers can receive a null result on a 2xx.
     */
    private static <T> CompletableFuture<T> getJson(String url, Class<T> type) {
        HttpRequest req = authorized(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15)), url)
                .GET().build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            noteStatus(url, resp.statusCode());
            if (resp.statusCode() / 100 != 2)
                throw new CompletionException(new HttpException(resp.statusCode(), resp.body()));
            try {
                return GSON.fromJson(resp.body(), type);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        }).exceptionally(t -> {
            Buildprint.LOGGER.warn("Buildprint: marketplace request failed: {}", url, t);
            // An existing CompletionException is rethrown unchanged so that callers see the same
            // cause after logging. Without the throw, the failure would be swallowed and the
            // future would complete with null.
            throw t instanceof CompletionException ce ? ce : new CompletionException(t);
        });
    }

    /**
     * Every field is a string. Null or blank values are omitted from the upload by multipartField.
     */
    public static final class PublishFields {
        public String title, category, description, tags;
        public String blockCount, sizeX, sizeY, sizeZ;
    }

    /**
     * Multipart publish: the schematic file plus PNG previews, then the non-blank text fields.
     */
    public static CompletableFuture<Listing> publish(String fileName, byte[] fileBytes,
                                                     List<byte[]> previews, PublishFields fields) {
        // The boundary is "buildprint" followed by 32 hex characters. Because it is random, it is
        // unlikely to occur inside the file or preview bytes.
        String boundary = "buildprint" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            multipartFile(body, boundary, "file", fileName, "application/octet-stream", fileBytes);
            for (int i = 0; i < previews.size(); i++) {
                multipartFile(body, boundary, "preview", "preview_" + i + ".png", "image/png", previews.get(i));
            }
            multipartField(body, boundary, "title", fields.title);
            multipartField(body, boundary, "category", fields.category);
            multipartField(body, boundary, "description", fields.description);
            multipartField(body, boundary, "tags", fields.tags);
            multipartField(body, boundary, "block_count", fields.blockCount);
            multipartField(body, boundary, "size_x", fields.sizeX);
            multipartField(body, boundary, "size_y", fields.sizeY);
            multipartField(body, boundary, "size_z", fields.sizeZ);
            // The closing delimiter has a trailing "--" after the boundary and must come last,
            // after every part.
            body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            // A null fields object, null previews list or null fileName throws a
            // NullPointerException here. It is returned as a failed future rather than thrown to
            // the caller.
            return CompletableFuture.failedFuture(e);
        }

        String url = API_BASE + "/marketplace/schematics";
        // The 120-second timeout allows for the whole body, built in memory, to upload in one
        // request. This path does not log failures.
        HttpRequest req = authorized(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(120))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())), url).build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            noteStatus(url, resp.statusCode());
            if (resp.statusCode() / 100 != 2)
                throw new CompletionException(new HttpException(resp.statusCode(), resp.body()));
            try {
                return GSON.fromJson(resp.body(), Listing.class);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    private static void multipartField(ByteArrayOutputStream out, String boundary,
                                       String name, String value) throws IOException {
        // A blank value produces no part, so the server sees the field as absent rather than
        // empty.
        if (value == null || value.isBlank()) return;
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void multipartFile(ByteArrayOutputStream out, String boundary,
                                      String name, String fileName, String contentType, byte[] data)
            throws IOException {
        // Quote, CR, LF and backslash become "_", so the name cannot close the quoted parameter or
        // start a new header line. For example, a"b followed by CRLF and ".schem" becomes
        // "a_b__.schem".
        String safe = fileName.replaceAll("[\"\\r\\n\\\\]", "_");
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + safe + "\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static <T> CompletableFuture<T> postJson(String url, String body, Class<T> type) {
        HttpRequest req = authorized(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)), url)
                .build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            noteStatus(url, resp.statusCode());
            if (resp.statusCode() / 100 != 2)
                throw new CompletionException(new HttpException(resp.statusCode(), resp.body()));
            try {
                return GSON.fromJson(resp.body(), type);
            } catch (Exception e) {
                throw new CompletionException(e);
            }
        });
    }

    /**
     * This serves both download and image, so image failures also carry the "download failed"
     * message.
     */
    private static CompletableFuture<byte[]> getBytes(String url) {
        HttpRequest req = authorized(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30)), url)
                .GET().build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray()).thenApply(resp -> {
            noteStatus(url, resp.statusCode());
            if (resp.statusCode() / 100 != 2)
                throw new CompletionException(new HttpException(resp.statusCode(), "download failed"));
            return resp.body();
        });
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * The status field lets callers branch on codes such as 404 without parsing the message. The
     * message reads "HTTP 404: <body>", or just "HTTP 500" when the text is null or blank.
     */
    public static final class HttpException extends RuntimeException {
        public final int status;

        public HttpException(int status, String message) {
            super("HTTP " + status + (message == null || message.isBlank() ? "" : ": " + message));
            this.status = status;
        }
    }
}
