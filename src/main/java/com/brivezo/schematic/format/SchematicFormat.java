package com.brivezo.schematic.format;

import com.brivezo.schematic.model.Schematic;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Reads (and optionally writes) one schematic file format. */
public interface SchematicFormat {
    /** Stable id, used in logs/UI. */
    String id();

    /** Whether this format handles files with the given extension-ish name. */
    boolean matches(String fileName);

    /** Whether this format can {@link #read} files in {@code matches()}'s scope. */
    default boolean canRead() { return true; }

    /** Whether this format can {@link #write} files. */
    default boolean canWrite() { return true; }

    /** Parse the stream into a {@link Schematic}. */
    Schematic read(InputStream in) throws IOException;

    /** Serialize the schematic into the stream. */
    void write(Schematic schematic, OutputStream out) throws IOException;
}
