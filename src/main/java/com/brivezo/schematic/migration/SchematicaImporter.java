package com.brivezo.schematic.migration;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Schematica migration support.
 *
 * <p>Detects Schematica's config ({@code config/schematica.cfg}) as present so the
 * migration prompt can be offered, but performs no automatic placement import.
 */
public final class SchematicaImporter {

    private SchematicaImporter() {}

    /** True if Schematica config is detected on disk. */
    public static boolean isPresent() {
        // Resolved under the game directory's config folder; this single path is the only one
        // checked.
        Path config = FabricLoader.getInstance().getGameDir().resolve("config").resolve("schematica.cfg");
        return Files.isRegularFile(config);
    }

    /**
     * No-op placement importer. Returns 0 imported placements.
     */
    public static int importAll() {
        // Always 0, so runImport's total is the Litematica count alone.
        return 0;
    }
}
