package com.brivezo.schematic.migration;

import com.brivezo.Buildprint;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;

/**
 * Aggregates the Litematica and Schematica importers and drives the one-time
 * migration prompt.
 */
public final class MigrationManager {

    private MigrationManager() {}

    /** True if either Litematica or Schematica data is present on disk. */
    public static boolean anyPresent() {
        return LitematicaImporter.isPresent() || SchematicaImporter.isPresent();
    }

    /** Placements available from the Litematica importer. */
    public static int countAvailable() {
        // Only Litematica is counted, since the Schematica importer never adds placements.
        return LitematicaImporter.countAvailable();
    }

    /** Should the prompt be shown? (never shown before, data present) */
    public static boolean shouldPrompt() {
        BuildprintConfig cfg = ConfigManager.get();
        // Disk is scanned on every call until the flag is set.
        return !cfg.migrationPromptShown && anyPresent();
    }

    /** Runs both importers; returns total placements imported. */
    public static int runImport() {
        // Both importers always run; the Schematica side contributes 0.
        int imported = LitematicaImporter.importAll() + SchematicaImporter.importAll();
        Buildprint.LOGGER.info("Migration imported {} placement(s)", imported);
        return imported;
    }

    /** Records that the prompt has been shown so it never reappears. */
    public static void markPromptShown() {
        BuildprintConfig cfg = ConfigManager.get();
        // Saves only when the flag actually changes, so repeated calls do not rewrite the config.
        if (!cfg.migrationPromptShown) {
            cfg.migrationPromptShown = true;
            ConfigManager.save();
        }
    }
}
