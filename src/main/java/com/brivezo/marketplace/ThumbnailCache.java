package com.brivezo.marketplace;

import com.brivezo.Buildprint;
import com.mojang.blaze3d.platform.NativeImage;

import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Downloads listing thumbnails off the render thread and hands back registered texture identifiers.
 *
 * <p>GPU uploads happen on the client thread (via the {@code Minecraft} executor); network and PNG
 * decode do not. The cache is capped and LRU-evicted; evicted textures are pending-freed until the
 * next {@link #beginFrame()}. {@link #clear()} releases everything immediately.
 */
public final class ThumbnailCache {

    private ThumbnailCache() {
    }

    private record Entry(Identifier id, DynamicTexture texture) {
    }

    /**
     * At most 96 textures are kept, 512 failure records are held before a reset, and 6 requests
     * run at once.
     */
    private static final int MAX_ENTRIES = 96;
    private static final int MAX_FAILED = 512;
    private static final int MAX_CONCURRENT = 6;

    /** LRU on access order, so eviction drops the thumbnail the user stopped looking at. */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * None of these collections are synchronized. Completion handlers touch them on the Minecraft
     * executor, so the public methods must run on that same thread.
     */
    private static final List<Entry> PENDING_FREE = new ArrayList<>();
    private static final Deque<String> QUEUE = new ArrayDeque<>();
    private static final Set<String> QUEUED = new HashSet<>();
    /** url -> the network request, so prioritize() can cancel requests that are no longer wanted. */
    private static final Map<String, CompletableFuture<HttpResponse<byte[]>>> INFLIGHT = new HashMap<>();
    /** url -> failure state. Avoids hammering failing URLs, but retries after a cooldown. */
    private record Failure(int attempts, long retryAtNanos) {}
    private static final Map<String, Failure> FAILED = new HashMap<>();
    /**
     * These are the backoff steps of 1 s, 5 s and 30 s. After three failures coolingDown stays
     * true until FAILED is emptied.
     */
    private static final long[] RETRY_DELAYS_NANOS = {
            1_000_000_000L,
            5_000_000_000L,
            30_000_000_000L
    };
    /** URLs whose in-flight fetches {@link #prioritize} must never cancel. */
    private static final Set<String> PROTECTED = new HashSet<>();

    /** Replaces the set of protected URLs. */
    public static void setProtected(Collection<String> urls) {
        // A null collection leaves nothing protected.
        PROTECTED.clear();
        if (urls != null) PROTECTED.addAll(urls);
    }
    private static final AtomicInteger SEQ = new AtomicInteger();

    /** Frees the textures evicted since the previous call. */
    public static void beginFrame() {
        // Eviction only queues textures, and freeing them waits for the next call here.
        if (PENDING_FREE.isEmpty()) return;
        for (Entry e : PENDING_FREE) releaseNow(e);
        PENDING_FREE.clear();
    }

    /** Returns the texture id if the thumbnail is ready, otherwise queues its fetch and returns null. */
    public static Identifier get(String url) {
        // A hit through CACHE.get also moves the entry to most-recently-used.
        if (url == null || url.isBlank() || coolingDown(url)) return null;
        Entry existing = CACHE.get(url);
        if (existing != null) return existing.id();

        enqueue(url, false);
        return null;
    }

    /** Reprioritizes thumbnails for the currently visible listing cards. */
    public static void prioritize(List<String> urls) {
        if (urls == null || urls.isEmpty()) return;

        Set<String> wanted = new HashSet<>(urls);

        // Cancel in-flight fetches that are neither wanted nor protected.
        List<CompletableFuture<HttpResponse<byte[]>>> toCancel = new ArrayList<>();
        Iterator<Map.Entry<String, CompletableFuture<HttpResponse<byte[]>>>> it =
                INFLIGHT.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, CompletableFuture<HttpResponse<byte[]>>> e = it.next();
            String u = e.getKey();
            if (wanted.contains(u) || PROTECTED.contains(u)) continue;
            // The entry is removed before cancelling so its slot frees at once for pump. The
            // completion handler's remove(url, root) then finds nothing to remove.
            it.remove();
            toCancel.add(e.getValue());
        }
        // Cancelling the root makes the later stages fail with a cancellation cause, which
        // isCancellation filters out, so cancelled URLs get no backoff.
        for (CompletableFuture<HttpResponse<byte[]>> f : toCancel) f.cancel(true);

        // Walking in reverse with addFirst leaves urls.get(0) at the head. For [a, b, c] the queue
        // starts a, b, c.
        for (int i = urls.size() - 1; i >= 0; i--) {
            enqueue(urls.get(i), true);
        }
        pump();
    }

    private static void enqueue(String url, boolean front) {
        if (url == null || url.isBlank() || coolingDown(url)) return;
        if (CACHE.containsKey(url) || INFLIGHT.containsKey(url)) return;

        // An URL that is already queued moves to the front only for a front enqueue. A back
        // enqueue keeps its place.
        if (QUEUED.contains(url)) {
            if (front) {
                QUEUE.remove(url);
                QUEUE.addFirst(url);
            }
            return;
        }

        QUEUED.add(url);
        if (front) QUEUE.addFirst(url);
        else QUEUE.addLast(url);
        pump();
    }

    private static void pump() {
        while (INFLIGHT.size() < MAX_CONCURRENT && !QUEUE.isEmpty()) {
            String url = QUEUE.pollFirst();
            QUEUED.remove(url);
            // State may have changed while the URL waited, so it is checked again before fetching.
            if (url == null || CACHE.containsKey(url) || INFLIGHT.containsKey(url) || coolingDown(url)) {
                continue;
            }
            start(url);
        }
    }

    /**
     * Fetch the bytes and decode the PNG to a {@link NativeImage} off the client thread, then
     * register the texture on the client thread.
     */
    private static void start(String url) {
        Buildprint.LOGGER.debug("Buildprint: fetching marketplace thumbnail {}", url);
        CompletableFuture<HttpResponse<byte[]>> root = MarketplaceApi.imageRequest(url);
        // The fetch is registered before chaining so prioritize and clear can find it and cancel
        // it.
        INFLIGHT.put(url, root);
        root
                .thenApply(MarketplaceApi::bodyOrThrow)
                .thenApply(bytes -> {
                    try {
                        return NativeImage.read(bytes);
                    } catch (Exception e) {
                        throw new CompletionException(e);
                    }
                })
                .whenCompleteAsync((img, err) -> {
                    // The two-argument remove leaves a newer fetch for the same URL untouched.
                    INFLIGHT.remove(url, root);
                    if (err != null || img == null) {
                        if (!isCancellation(err)) {
                            Buildprint.LOGGER.warn("Buildprint: marketplace thumbnail failed for {}", url, err);
                            markFailed(url);
                        }
                        pump();
                        return;
                    }
                    try {
                        DynamicTexture tex = new DynamicTexture(() -> "buildprint marketplace thumbnail", img);
                        Identifier id = Identifier.fromNamespaceAndPath("buildprint",
                                "marketplace_thumb_" + SEQ.getAndIncrement());
                        Minecraft.getInstance().getTextureManager().register(id, tex);
                        CACHE.put(url, new Entry(id, tex));
                        FAILED.remove(url);
                        evictDownToCap();
                    } catch (Throwable t) {
                        Buildprint.LOGGER.error("Buildprint: failed to upload marketplace thumbnail {}", url, t);
                        // The image is closed only when the upload fails. On success it was handed
                        // to the DynamicTexture.
                        img.close();
                        markFailed(url);
                    }
                    pump();
                }, Minecraft.getInstance()::execute);
    }

    private static boolean isCancellation(Throwable err) {
        Throwable cur = err;
        while (cur != null) {
            if (cur instanceof CancellationException) return true;
            cur = cur.getCause();
        }
        return false;
    }

    private static boolean coolingDown(String url) {
        Failure f = FAILED.get(url);
        if (f == null) return false;
        if (f.attempts() >= RETRY_DELAYS_NANOS.length) return true;
        return System.nanoTime() < f.retryAtNanos();
    }

    private static void markFailed(String url) {
        // When full, all failure records are dropped at once, which also lifts any permanent
        // block.
        if (FAILED.size() >= MAX_FAILED) FAILED.clear();
        Failure previous = FAILED.get(url);
        int attempts = previous == null ? 0 : previous.attempts();
        // The first failure waits 1 s, the second 5 s and the third 30 s. After that attempts is 3
        // and coolingDown blocks the URL.
        long delay = RETRY_DELAYS_NANOS[Math.min(attempts, RETRY_DELAYS_NANOS.length - 1)];
        FAILED.put(url, new Failure(attempts + 1, System.nanoTime() + delay));
    }

    private static void evictDownToCap() {
        if (CACHE.size() <= MAX_ENTRIES) return;
        Iterator<Map.Entry<String, Entry>> it = CACHE.entrySet().iterator();
        // Iteration runs least-recently-used first, so the oldest-viewed thumbnails go.
        while (CACHE.size() > MAX_ENTRIES && it.hasNext()) {
            Entry evicted = it.next().getValue();
            it.remove();
            PENDING_FREE.add(evicted);
        }
    }

    private static void releaseNow(Entry e) {
        try {
            // A failed release is ignored, so one bad entry cannot stop the rest being freed.
            Minecraft.getInstance().getTextureManager().release(e.id());
        } catch (Exception ignored) {
        }
    }

    /** Cancels every fetch and releases every texture immediately. */
    public static void clear() {
        QUEUE.clear();
        QUEUED.clear();
        // The futures are copied and the map cleared before cancelling, so completion handlers
        // find nothing to remove.
        List<CompletableFuture<HttpResponse<byte[]>>> inflight = new ArrayList<>(INFLIGHT.values());
        INFLIGHT.clear();
        for (CompletableFuture<HttpResponse<byte[]>> f : inflight) f.cancel(true);

        // Unlike eviction, textures are released right away instead of waiting for beginFrame.
        for (Entry e : CACHE.values()) {
            releaseNow(e);
        }
        for (Entry e : PENDING_FREE) {
            releaseNow(e);
        }
        CACHE.clear();
        PENDING_FREE.clear();
        FAILED.clear();
    }
}
