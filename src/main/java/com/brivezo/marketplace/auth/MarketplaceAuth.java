/*
 * Keeps the marketplace session in static fields and runs the device-code flow. signIn posts to
 * /auth/device, and poll asks /auth/device/token on a delayed executor until approval, expiry or
 * refusal. finish then fetches the profile with the new token, and remember saves both through
 * AccountStore. Every transition happens under LOCK and bumps or checks attempt, so callbacks from
 * a cancelled or superseded attempt do nothing. The volatile fields let the getters read without
 * the lock, and changed runs the listener on the client thread. Until init runs, the state is
 * SIGNED_OUT even when an account is saved.
 */
package com.brivezo.marketplace.auth;

import com.brivezo.Buildprint;
import com.brivezo.marketplace.ClientInfo;
import com.brivezo.marketplace.MarketplaceApi;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;

/**
 * The marketplace session: a device-code sign-in (the game shows a short code and a link, the
 * player approves it in a browser, the game polls until the marketplace hands over a token),
 * remembered through {@link AccountStore}.
 *
 * <p>State changes may come from HTTP threads; they are made under one lock, and the change
 * listener always runs on the client thread.
 */
public final class MarketplaceAuth {

    /**
     * init sets SIGNED_IN or SIGNED_OUT; signIn goes to LINKING; finish goes to SIGNED_IN, or fail
     * and cancelSignIn go back to SIGNED_OUT; signOut and onUnauthorized end SIGNED_IN.
     */
    public enum State { SIGNED_OUT, LINKING, SIGNED_IN }

    private static final Gson GSON = new Gson();
    /**
     * Redirects are never followed, so a 3xx reply arrives as is; in signIn it counts as a failed
     * start.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /** A remembered session with less than a day left is refreshed at start. */
    private static final long REFRESH_BEFORE_MS = Duration.ofDays(1).toMillis();

    /**
     * Guards every transition and attempt; the getters read the volatile fields without it.
     */
    private static final Object LOCK = new Object();
    private static volatile State state = State.SIGNED_OUT;
    /** Non-null exactly while signed in. */
    private static volatile AccountStore.Account account;
    /** The new token while its profile is fetched, before the state turns SIGNED_IN. */
    private static volatile String pendingToken;
    private static volatile String userCode;
    private static volatile String verificationUrl;
    private static volatile String errorKey;
    private static volatile Runnable listener;
    /** Bumped by every sign-in, cancel and sign-out, so the replies of an abandoned attempt are dropped. */
    private static int attempt;

    private MarketplaceAuth() {
    }

    /** Answer of POST /auth/device. */
    private static final class DeviceStart {
        @SerializedName("device_code") String deviceCode;
        @SerializedName("user_code") String userCode;
        @SerializedName("verification_uri") String verificationUri;
        @SerializedName("verification_uri_complete") String verificationUriComplete;
        @SerializedName("expires_in") Long expiresIn;
        Integer interval;
    }

    /** Answer of POST /auth/device/token: the token, or an error such as "authorization_pending". */
    private static final class DeviceToken {
        @SerializedName("access_token") String accessToken;
        @SerializedName("expires_in") Long expiresIn;
        String error;
    }

    /** Restores the remembered session; one close to expiry is refreshed in the background. */
    public static void init() {
        AccountStore.Account saved = AccountStore.load();
        synchronized (LOCK) {
            // init also bumps attempt, so replies from a flow begun earlier are ignored.
            attempt++;
            account = saved;
            state = saved != null ? State.SIGNED_IN : State.SIGNED_OUT;
            // The chained assignment clears all four transient fields together.
            pendingToken = userCode = verificationUrl = errorKey = null;
        }
        if (saved != null && saved.expiresAt > 0
                && saved.expiresAt - System.currentTimeMillis() < REFRESH_BEFORE_MS) {
            refresh(saved);
        }
    }

    /** The token for the Authorization header, or null when signed out. */
    public static String bearerToken() {
        String pending = pendingToken;
        // A pending token takes precedence over the saved account's token.
        if (pending != null) return pending;
        AccountStore.Account a = account;
        return a == null ? null : a.token;
    }

    /** The marketplace refused our token (401): the session is over. */
    public static void onUnauthorized() {
        synchronized (LOCK) {
            // Only a live session is ended; a 401 while linking or already signed out changes
            // nothing.
            if (state != State.SIGNED_IN) return;
            attempt++;
            account = null;
            state = State.SIGNED_OUT;
            errorKey = "buildprint.account.error.expired";
            // The saved file goes too, so the next start is signed out.
            AccountStore.clear();
        }
        changed();
    }

    public static boolean isSignedIn() {
        return state == State.SIGNED_IN;
    }

    public static State state() {
        return state;
    }

    public static AccountStore.Account account() {
        return account;
    }

    /** The account's username, else its email; "" when signed out. */
    public static String displayName() {
        AccountStore.Account a = account;
        if (a == null) return "";
        if (a.username != null && !a.username.isBlank()) return a.username;
        return a.email != null ? a.email : "";
    }

    /** The code the player types or checks on the verification page; null until the server gave one. */
    public static String userCode() {
        return userCode;
    }

    public static String verificationUrl() {
        return verificationUrl;
    }

    /** Lang key of the last sign-in problem, or null. */
    public static String errorKey() {
        return errorKey;
    }

    /** One listener (or null): called on the client thread after every change. */
    public static void setChangeListener(Runnable l) {
        // Replaces any earlier listener, and null stops the calls; a queued call reads the field
        // when it runs.
        listener = l;
    }

    /** Starts a device-code sign-in; does nothing unless signed out. */
    public static void signIn() {
        int id;
        synchronized (LOCK) {
            if (state != State.SIGNED_OUT) return;
            // Every later callback of this attempt carries this id, and any later bump makes them
            // stale.
            id = ++attempt;
            state = State.LINKING;
            pendingToken = userCode = verificationUrl = errorKey = null;
        }
        // Announced before the request, so a screen can show LINKING at once.
        changed();
        post("/auth/device", null).whenComplete((resp, err) -> {
            // A transport error, a non-2xx status or an unparseable body all give null; resp is
            // read only when err is null.
            DeviceStart start = err == null && resp.statusCode() / 100 == 2 ? parse(resp.body(), DeviceStart.class) : null;
            if (start == null || start.deviceCode == null || start.userCode == null) {
                fail(id, "buildprint.account.error.start", err);
                return;
            }
            synchronized (LOCK) {
                // Checked under the lock, so a cancel made while the request was out wins.
                if (attempt != id) return;
                userCode = start.userCode;
                // The complete link carries the code, so opening it is all the player has to do.
                verificationUrl = start.verificationUriComplete != null ? start.verificationUriComplete : start.verificationUri;
            }
            changed();
            // Defaults for missing fields: 600 seconds to expiry, and a poll every 5 seconds; an
            // interval below 1 is raised to 1. Example: expires_in 900 puts the deadline 900 000
            // ms from now.
            long expiresIn = start.expiresIn != null ? start.expiresIn : 600;
            int interval = start.interval != null ? Math.max(1, start.interval) : 5;
            poll(id, start.deviceCode, interval, System.currentTimeMillis() + expiresIn * 1000);
        });
    }

    /** Asks every {@code interval} seconds whether the code was approved, until it expires. */
    private static void poll(int id, String deviceCode, int interval, long deadline) {
        // Each poll schedules the next only after its own reply, so at most one token request of
        // an attempt is in flight.
        CompletableFuture.delayedExecutor(interval, TimeUnit.SECONDS).execute(() -> {
            synchronized (LOCK) {
                if (attempt != id) return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail(id, "buildprint.account.error.code_expired", null);
                return;
            }
            post("/auth/device/token", GSON.toJson(Map.of("device_code", deviceCode))).whenComplete((resp, err) -> {
                // The body is parsed whatever the status, because the pending and refusal codes
                // arrive in error replies.
                DeviceToken reply = err == null ? parse(resp.body(), DeviceToken.class) : null;
                if (reply == null) {
                    fail(id, "buildprint.account.error.start", err);
                } else if (resp.statusCode() / 100 == 2 && reply.accessToken != null) {
                    finish(id, reply);
                } else if ("authorization_pending".equals(reply.error)) {
                    poll(id, deviceCode, interval, deadline);
                } else if ("slow_down".equals(reply.error)) {
                    // slow_down adds 5 seconds for this poll and every later one, e.g. 5 becomes
                    // 10.
                    poll(id, deviceCode, interval + 5, deadline);
                } else if ("expired_token".equals(reply.error)) {
                    fail(id, "buildprint.account.error.code_expired", null);
                } else {
                    // Any other error, and a 2xx reply without a token, count as a refusal.
                    fail(id, "buildprint.account.error.denied", null);
                }
            });
        });
    }

    /** The code was approved: fetch the profile with the new token, then remember both. */
    private static void finish(int id, DeviceToken token) {
        synchronized (LOCK) {
            if (attempt != id) return;
            // The token is kept out of account until the profile answers, so a failed profile
            // fetch saves no session.
            pendingToken = token.accessToken;
        }
        MarketplaceApi.me().whenComplete((me, err) -> {
            synchronized (LOCK) {
                // Cleared only if it is still this token.
                if (token.accessToken.equals(pendingToken)) pendingToken = null;
                if (attempt != id) {
                    // Cancelled meanwhile: the token is no one's, so end it on the server.
                    MarketplaceApi.revokeToken(token.accessToken).exceptionally(t -> null);
                    return;
                }
                if (err == null && me != null) {
                    // remember runs under LOCK as it requires; it writes the file and sets account
                    // before the state flips.
                    remember(token.accessToken, token.expiresIn, me.id, me.username, me.email, me.role);
                    state = State.SIGNED_IN;
                    userCode = verificationUrl = null;
                }
            }
            // Outside the lock, because fail takes the lock itself and checks attempt again.
            if (err != null || me == null) fail(id, "buildprint.account.error.profile", err);
            else changed();
        });
    }

    /** Ends a sign-in in progress. */
    public static void cancelSignIn() {
        synchronized (LOCK) {
            // Only a sign-in in progress can be cancelled; the bump stops the pending poll, and a
            // profile fetch still under way revokes its token.
            if (state != State.LINKING) return;
            attempt++;
            state = State.SIGNED_OUT;
            pendingToken = userCode = verificationUrl = errorKey = null;
        }
        changed();
    }

    /** Forgets the session here at once and ends it on the server in the background. */
    public static void signOut() {
        AccountStore.Account a;
        synchronized (LOCK) {
            // Captured under the lock, so the revoke uses the token that was current at sign-out.
            a = account;
            attempt++;
            account = null;
            state = State.SIGNED_OUT;
            pendingToken = userCode = verificationUrl = errorKey = null;
            AccountStore.clear();
        }
        changed();
        // The revoke starts only after the local state is cleared, and its failure is only logged.
        if (a != null) {
            MarketplaceApi.revokeToken(a.token).exceptionally(t -> {
                Buildprint.LOGGER.warn("Buildprint: could not end the marketplace session on the server", t);
                return null;
            });
        }
    }

    /** Opens the verification link, through the game's link confirmation, returning to {@code parent}. */
    public static void openVerificationPage(Screen parent) {
        String url = verificationUrl;
        // Nothing opens until the server has given a link.
        if (url != null) ConfirmLinkScreen.confirmLinkNow(parent, URI.create(url));
    }

    /** Swaps the remembered token for a fresh one; a 401 has already signed out through the API. */
    private static void refresh(AccountStore.Account old) {
        MarketplaceApi.refreshSession(old.token).whenComplete((fresh, err) -> {
            // A failed or empty refresh leaves the old session in place; only transport errors are
            // logged.
            if (err != null || fresh == null || fresh.accessToken == null) {
                if (err != null) Buildprint.LOGGER.warn("Buildprint: could not refresh the marketplace session", err);
                return;
            }
            synchronized (LOCK) {
                // Signed out or signed in anew meanwhile.
                if (account != old) return;
                // The profile fields are copied from the old account; only the token and its
                // expiry change.
                remember(fresh.accessToken, fresh.expiresIn, old.id, old.username, old.email, old.role);
            }
            changed();
        });
    }

    /** Makes this the session, here and on disk; the caller holds the lock. */
    private static void remember(String token, Long expiresIn, String id, String username, String email, String role) {
        AccountStore.Account a = new AccountStore.Account();
        a.token = token;
        // expires_in is in seconds, e.g. 3600 gives now plus 3 600 000 ms; with none the value is
        // 0, which init never refreshes.
        a.expiresAt = expiresIn != null ? System.currentTimeMillis() + expiresIn * 1000 : 0;
        a.id = id;
        a.username = username;
        a.email = email;
        a.role = role;
        AccountStore.save(a);
        account = a;
    }

    /**
     * Stale attempts are ignored. errorKey stays set for the screen until the next sign-in, cancel
     * or sign-out clears it.
     */
    private static void fail(int id, String key, Throwable err) {
        synchronized (LOCK) {
            if (attempt != id) return;
            state = State.SIGNED_OUT;
            pendingToken = userCode = verificationUrl = null;
            errorKey = key;
        }
        if (err != null) Buildprint.LOGGER.warn("Buildprint: marketplace sign-in failed", err);
        changed();
    }

    private static void changed() {
        // Goes through the client's executor, so a change made on an HTTP thread reaches the
        // listener on the client thread.
        Minecraft.getInstance().execute(() -> {
            Runnable l = listener;
            if (l != null) l.run();
        });
    }

    private static CompletableFuture<HttpResponse<String>> post(String path, String json) {
        // A null json sends an empty body, as /auth/device does.
        HttpRequest req = ClientInfo.describe(HttpRequest.newBuilder(URI.create(MarketplaceApi.API_BASE + path)))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/json")
                .POST(json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json))
                .build();
        return CLIENT.sendAsync(req, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Any parse error becomes null, which callers treat as an unusable reply.
     */
    private static <T> T parse(String body, Class<T> type) {
        try {
            return GSON.fromJson(body, type);
        } catch (Exception e) {
            return null;
        }
    }
}
