package com.brivezo.schematic.compare;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.persistence.WorldKey;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Persists {@link SchematicDiff} caches under {@code BuildprintPaths.diffs()/<world>/}
 * so a build's statuses are available the moment it loads — no full-volume rescan.
 * One gzip'd DataOutput file per (schematic source + placement + dimension + block swaps); the
 * world folder comes from {@link WorldKey}. Filename: a mixed hash of the signature — the embedded
 * signature is what's actually verified, so a hash collision only costs a wasted rescan.
 *
 * <p><b>Format v1:</b> magic {@code "BPDF"} u32, version u8, signature (u32-len-prefixed UTF-8),
 * schematic dims u32×3, section count u32, then that many × {@code (sX int, sY int, sZ int, 4096 bytes)}.
 * Aggregates are recomputed on load (no derived data on disk).
 *
 * <p>All I/O failures log and degrade to "no snapshot".
 */
public final class DiffStore {

    private static final int MAGIC = 0x42504446; // "BPDF"
    private static final int FORMAT = 1;

    private DiffStore() {}

    /** {@code …/diffs/<world-stem>/} — this world's dir under the active root. */
    private static Path storeDir() {
        String stem = WorldKey.toFileStem(WorldKey.current());
        return BuildprintPaths.diffs().resolve(stem);
    }

    /** Placement + source + dimension identity, pinned inside the file and hashed into the name. */
    private static String signature(LoadedSchematic loaded) {
        Placement p = loaded.placement();
        String swaps = loaded.blockSwaps().signature();
        // Any change to source path, origin, rotation, flip, dimension or swaps changes the
        // signature. A snapshot is therefore never restored onto a different placement.
        return loaded.sourcePath().toAbsolutePath() + "|" + p.originX + ',' + p.originY + ',' + p.originZ
                + '|' + p.rotation.name() + '|' + (p.flipped ? "LEFT_RIGHT" : "NONE")
                + '|' + loaded.dimension() + (swaps.isEmpty() ? "" : "|" + swaps);
    }

    private static Path fileFor(LoadedSchematic loaded) {
        // Java hashCode is 32-bit; spread it so the filename width is visually uniform.
        long h = signature(loaded).hashCode() & 0xFFFFFFFFL;
        h *= 0x9E3779B97F4A7C15L;
        return storeDir().resolve(Long.toHexString(h) + ".bin");
    }

    /** Writes {@code diff}'s sections to this world's snapshot file. No-op (silently) for
     *  sources without a path. Overwrites any previous snapshot for this signature. */
    public static void save(LoadedSchematic loaded, SchematicDiff diff) {
        // Without a source path there is no signature to file the snapshot under.
        if (loaded.sourcePath() == null) return;
        Path file = fileFor(loaded);
        try {
            Files.createDirectories(file.getParent());
            // Files.newOutputStream truncates an existing file. Try-with-resources closes the
            // DataOutputStream first, which finishes the gzip trailer before the file closes.
            try (OutputStream raw = Files.newOutputStream(file);
                 DataOutputStream out = new DataOutputStream(
                         new GZIPOutputStream(new BufferedOutputStream(raw)))) {
                out.writeInt(MAGIC);
                out.writeByte(FORMAT);
                writeString(out, signature(loaded));
                out.writeInt(diff.width());
                out.writeInt(diff.height());
                out.writeInt(diff.length());
                int[] count = {0}; // counted in a first pass so the count precedes the sections
                diff.forEachSection((sx, sy, sz, data) -> count[0]++);
                out.writeInt(count[0]);
                // The callback can't throw a checked IOException. The first failure is parked
                // here, later sections are skipped, and it is rethrown into the logging catch.
                final IOException[] err = {null};
                diff.forEachSection((sx, sy, sz, data) -> {
                    if (err[0] != null) return;
                    try {
                        out.writeInt(sx);
                        out.writeInt(sy);
                        out.writeInt(sz);
                        out.write(data);
                    } catch (IOException e) {
                        err[0] = e;
                    }
                });
                if (err[0] != null) throw err[0];
            }
        } catch (IOException e) {
            Buildprint.LOGGER.warn("Failed to save diff for {}", loaded.displayName(), e);
        }
    }

    /** Restores this world's snapshot (if any, matching signature + dims) into {@code diff}.
     *  Leaves it untouched otherwise. */
    public static void load(LoadedSchematic loaded, SchematicDiff diff) {
        if (loaded.sourcePath() == null) return;
        Path file = fileFor(loaded);
        if (!Files.exists(file)) return;
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(
                     new GZIPInputStream(new BufferedInputStream(raw)))) {
            // A wrong magic or version returns quietly without logging. The diff stays as it was,
            // and scanning fills it.
            if (in.readInt() != MAGIC || in.readByte() != FORMAT) return;
            String sig = readString(in);
            if (!sig.equals(signature(loaded))) return;
            int w = in.readInt(), h = in.readInt(), l = in.readInt();
            // Dims must match exactly, or section coordinates would address a different grid.
            if (w != diff.width() || h != diff.height() || l != diff.length()) return;
            int sections = in.readInt();
            for (int i = 0; i < sections; i++) {
                int sx = in.readInt(), sy = in.readInt(), sz = in.readInt();
                byte[] data = new byte[4096];
                // Each payload is a fixed 4096 bytes. readFully throws on a truncated file, which
                // lands in the catch below.
                in.readFully(data);
                diff.putSection(sx, sy, sz, data);
            }
            // Aggregates are not stored, so they are rebuilt only after every section is in place.
            diff.recomputeAggregates();
            diff.clearDirty(); // a fresh restore has nothing to flush
        } catch (IOException e) {
            Buildprint.LOGGER.warn("Failed to load diff for {}", loaded.displayName(), e);
        }
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readString(DataInputStream in) throws IOException {
        int len = in.readInt();
        // The length is capped at 65536 bytes so a corrupt header can't force a huge allocation.
        // Negative lengths are rejected too.
        if (len < 0 || len > 1 << 16) throw new IOException("bad signature length " + len);
        byte[] b = new byte[len];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
