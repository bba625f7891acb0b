package com.brivezo.schematic;

import java.nio.file.Path;

/**
 * Metadata for one schematic on disk — what a list shows without deserializing block data.
 *
 * @param path        on-disk path
 * @param name        display name
 * @param sizeBytes   file size
 * @param modifiedMs  last-modified epoch millis
 * @param formatLabel short format tag
 */
public record SchematicFile(
        Path path, String name, long sizeBytes, long modifiedMs, String formatLabel) {
}
