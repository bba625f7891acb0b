package com.brivezo.client.gui;

import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lazily decoded schematic metadata, keyed by path.
 *
 * <p>Each path is decoded once, on its own worker thread, and every caller gets the same answer.
 */
public final class SchematicMetaCache {

    public static final class Meta {
        /** True once the worker thread has finished, successfully or not. */
        public volatile boolean ready;
        public volatile boolean error;
        public String name = "";
        public String author = "";
        public int width, height, length;
        public long blockCount;
    }

    private static final Map<Path, Meta> CACHE = new ConcurrentHashMap<>();

    private SchematicMetaCache() {}

    /**
     * The metadata for {@code path}, starting the decode on first ask.
     *
     * <p>Decoding runs on a daemon worker thread via {@link SchematicFormatRegistry#read}. Callers get a
     * Meta that is not yet {@code ready} until the worker finishes.
     */
    public static Meta get(Path path) {
        // computeIfAbsent makes sure only one worker starts per path. Entries are never removed,
        // so a failed decode stays cached as an error.
        return CACHE.computeIfAbsent(path, SchematicMetaCache::startLoad);
    }

    private static Meta startLoad(Path path) {
        Meta meta = new Meta();
        Thread t = new Thread(() -> decode(path, meta), "buildprint-meta-" + path.getFileName());
        // A daemon worker does not keep the JVM alive if a decode is still running at exit.
        t.setDaemon(true);
        t.start();
        return meta;
    }

    private static void decode(Path path, Meta meta) {
        try {
            Schematic s = SchematicFormatRegistry.read(path);
            meta.name = s.name;
            meta.author = s.author;
            meta.width = s.width();
            meta.height = s.height();
            meta.length = s.length();
            meta.blockCount = s.blockCount();
            // Written last. A caller that reads ready as true also sees the fields written before
            // it.
            meta.ready = true;
        } catch (Exception e) {
            // error is set before ready, so a caller that sees ready also sees the error.
            meta.error = true;
            meta.ready = true;
        }
    }
}
