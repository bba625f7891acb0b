package com.brivezo.schematic.format;

import com.brivezo.schematic.model.Schematic;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Format discovery and dispatch by file name. */
public final class SchematicFormatRegistry {
    /**
     * Registration order is priority: forFileName() returns the first format whose matches()
     * accepts the name.
     */
    private static final List<SchematicFormat> FORMATS = new ArrayList<>();

    private SchematicFormatRegistry() {}

    public static void register(SchematicFormat format) {
        FORMATS.add(format);
    }

    public static Optional<SchematicFormat> forFileName(String fileName) {
        return FORMATS.stream().filter(f -> f.matches(fileName)).findFirst();
    }

    /** Open a file, picking the reader by its {@linkplain SchematicSniffer sniffed}
     *  content first and falling back to the filename extension. Content beats the
     *  name so a mis-named file ({@code .schematic} holding Sponge data) still
     *  loads. The bytes are buffered so both sniffing and parsing share them. */
    public static Schematic read(Path path) throws IOException {
        byte[] data = Files.readAllBytes(path);
        // The sniffed extension goes through the same matches() logic via a dummy "x." name. The
        // real filename is tried only when that finds no format. canRead is checked after the
        // choice, so a chosen format that cannot read throws instead of falling back further.
        SchematicFormat reader = Optional.ofNullable(SchematicSniffer.extensionOf(data))
                .flatMap(ext -> forFileName("x." + ext))
                .or(() -> forFileName(path.getFileName().toString()))
                .filter(SchematicFormat::canRead)
                .orElseThrow(() -> new IOException("No reader for " + path.getFileName()));
        return reader.read(new ByteArrayInputStream(data));
    }

    public static List<SchematicFormat> all() {
        // This is an immutable snapshot, so callers cannot add to or reorder the registry through
        // it.
        return List.copyOf(FORMATS);
    }
}
