package com.brivezo.schematic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The on-disk schematic library under {@code .minecraft/schematics/}. The {@link #KNOWN_FORMATS} map
 * carries labels for the schematic file extensions the library recognises.
 */
public final class SchematicLibrary {

    /** Extension → display label. */
    public static final Map<String, String> KNOWN_FORMATS = Map.of(
            "litematic", "Litematica",
            "schem", "Sponge",
            "schematic", "Schematic",
            "nbt", "Structure",
            "bp", "Axiom"
    );

    private SchematicLibrary() {}

    /** {@code .minecraft/schematics/}. */
    public static Path rootDir() {
        // Resolved under the game directory reported by Fabric.
        return FabricLoader.getInstance().getGameDir().resolve("schematics");
    }

    /** Ensures the library directory exists. */
    public static void ensureRootExists() {
        try {
            Files.createDirectories(rootDir());
        } catch (IOException ignored) {
            // Non-fatal: the library just stays empty.
        }
    }

    /**
     * Display name for an entry — the file name with a <em>known</em> schematic extension stripped.
     * Unknown extensions are kept.
     */
    public static String displayName(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A leading dot counts as no extension, so ".schem" keeps its full name.
        if (dot <= 0) return fileName;
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        // For example, "house.schem" becomes "house", while "notes.txt" stays as it is.
        return KNOWN_FORMATS.containsKey(ext) ? fileName.substring(0, dot) : fileName;
    }

    /** The human format label for a file, or empty when the extension isn't a known schematic type. */
    public static Optional<String> formatLabelFor(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A trailing dot yields no label. Unlike displayName, ".nbt" still gets the "Structure"
        // label.
        if (dot < 0 || dot == fileName.length() - 1) return Optional.empty();
        String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return Optional.ofNullable(KNOWN_FORMATS.get(ext));
    }
}
