/*
 * Finds Litematica per-dimension placement files (names starting with data_dim_) under three
 * candidate folders, parses each into PlacementEntry objects and merges them into per-world
 * storage through MigrationStore. isPresent, countAvailable and importAll all repeat the same
 * folder list, walk depth and name prefix, so a change to how files are found must be made in all
 * three. Parsing walks the whole JSON tree and treats any object with a primitive "schematic"
 * value as a placement. Failures become empty results, zero counts or logged warnings rather than
 * exceptions.
 */
package com.brivezo.schematic.migration;

import com.brivezo.Buildprint;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.persistence.PlacementEntry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Imports legacy Litematica placements into Buildprint placement JSON.
 *
 * <p>Reads placement data from Litematica's per-dimension config JSON
 * ({@code config/litematica/<world>/data_dim_*.json}); each entry's {@code enabled}
 * flag is treated as Buildprint's visible toggle and placements are merged into
 * {@link MigrationStore} (deduped against existing entries).
 */
public final class LitematicaImporter {

    private LitematicaImporter() {}

    /** Candidate base directories where Litematica stores its config. */
    static List<Path> candidateBaseDirs() {
        // Callers scan these bases one after another in list order, and each base is walked on its
        // own.
        Path game = FabricLoader.getInstance().getGameDir();
        Path cfg = FabricLoader.getInstance().getConfigDir();
        return List.of(
                game.resolve("litematica"),
                cfg.resolve("litematica"),
                game.resolve("config").resolve("litematica")
        );
    }

    /** True if Litematica config placement data ({@code data_dim_*.json}) exists. */
    public static boolean isPresent() {
        // Stops at the first base holding a matching file; bases that are not directories are
        // skipped.
        for (Path base : candidateBaseDirs()) {
            if (!Files.isDirectory(base)) continue;
            if (containsPlacementJson(base)) return true;
        }
        return false;
    }

    private static boolean containsPlacementJson(Path base) {
        // A walk depth of 3 reaches base/<world>/data_dim_x.json, which is at depth 2, plus one
        // more folder level; try-with-resources closes the walk stream.
        try (Stream<Path> walk = Files.walk(base, 3)) {
            // Only the lowercased name prefix is checked, not the extension; isRegularFile
            // excludes directories with that prefix.
            return walk.anyMatch(p -> Files.isRegularFile(p)
                    && p.getFileName().toString().toLowerCase(Locale.ROOT).startsWith("data_dim_"));
        } catch (Exception e) {
            return false;
        }
    }

    /** Count of parseable placements available to import (best-effort). */
    public static int countAvailable() {
        // Counts parsed entries without checking existing storage, so the total can exceed what
        // importAll later adds.
        int total = 0;
        for (Path base : candidateBaseDirs()) {
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> walk = Files.walk(base, 3)) {
                List<Path> files = walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).startsWith("data_dim_"))
                        .toList();
                for (Path f : files) {
                    try {
                        // parsePlacements never throws, so this catch only guards readString; an
                        // unreadable file adds 0.
                        total += parsePlacements(Files.readString(f)).size();
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return total;
    }

    /**
     * Imports all available Litematica placements into per-world storage, deduped against
     * existing entries. Returns the number of placements added.
     *
     * <p>Each {@code data_dim_*.json} file corresponds to one dimension; its filename
     * ({@code data_dim_<namespace>_<path>.json}) is translated to a dimension id so the
     * imported placements carry the dimension they were saved in.
     */
    public static int importAll() {
        int total = 0;
        for (Path base : candidateBaseDirs()) {
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> walk = Files.walk(base, 3)) {
                List<Path> files = walk.filter(Files::isRegularFile)
                        .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).startsWith("data_dim_"))
                        .toList();
                for (Path f : files) {
                    // importFile catches its own errors, so one bad file does not stop the others;
                    // total sums only the entries mergeInto actually added.
                    total += importFile(f);
                }
            } catch (Exception e) {
                Buildprint.LOGGER.warn("Failed scanning Litematica dir {}", base, e);
            }
        }
        return total;
    }

    private static int importFile(Path f) {
        try {
            // The world key is the parent folder's name, e.g.
            // litematica/MyWorld/data_dim_minecraft_overworld.json gives "MyWorld"; a file placed
            // directly in a base yields "litematica".
            String worldName = f.getParent() == null ? "unknown" : f.getParent().getFileName().toString();
            String dimension = dimensionFromFileName(f.getFileName().toString());
            List<PlacementEntry> parsed = parsePlacements(Files.readString(f));
            // Returning early skips loading and saving storage when the file yields nothing.
            if (parsed.isEmpty()) return 0;
            for (PlacementEntry p : parsed) {
                // The dimension taken from the file name is filled in only where an entry does not
                // already have one.
                if (p.dimension == null) p.dimension = dimension;
            }
            return MigrationStore.mergeInto(worldName, parsed);
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed importing Litematica placements from {}", f, e);
            return 0;
        }
    }

    // ---------------------------------------------------------------- parsing

    /**
     * Parses a Litematica placement JSON document into Buildprint placements.
     * Never throws.
     */
    public static List<PlacementEntry> parsePlacements(String json) {
        List<PlacementEntry> out = new ArrayList<>();
        if (json == null || json.isBlank()) return out;
        try {
            JsonElement root = JsonParser.parseString(json);
            // Entries are added to out as they are found, so if an exception stops the walk
            // part-way, the placements already collected are still returned.
            collect(root, out);
        } catch (Exception ignored) {
            // Never crash on malformed/unexpected migration input.
        }
        return out;
    }

    private static void collect(JsonElement el, List<PlacementEntry> out) {
        if (el == null || el.isJsonNull()) return;
        if (el.isJsonArray()) {
            for (JsonElement child : el.getAsJsonArray()) collect(child, out);
        } else if (el.isJsonObject()) {
            JsonObject obj = el.getAsJsonObject();
            // A placement entry contains a "schematic" path key.
            if (obj.has("schematic") && obj.get("schematic").isJsonPrimitive()) {
                PlacementEntry entry = translate(obj);
                if (entry != null) out.add(entry);
            }
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                collect(e.getValue(), out);
            }
        }
    }

    private static PlacementEntry translate(JsonObject obj) {
        String schematic = asString(obj, "schematic");
        // Entries without a usable schematic path are dropped rather than added with an empty
        // file.
        if (schematic == null || schematic.isBlank()) return null;
        PlacementEntry p = new PlacementEntry();
        p.file = schematic;
        p.name = obj.has("name") ? asString(obj, "name") : "";
        if (p.name == null || p.name.isBlank()) {
            // With no usable name, the display name comes from the last path segment of the
            // schematic; an invalid path throws here and ends parsing of the rest of the document.
            p.name = SchematicLibrary.displayName(Path.of(schematic).getFileName().toString());
        }
        // enabled -> visible toggle
        p.visible = !obj.has("enabled") || obj.get("enabled").getAsBoolean();

        // "pos" wins over "origin"; if neither parses, the origin fields keep the values
        // PlacementEntry starts with.
        int[] pos = parsePos(obj.has("pos") ? obj.get("pos") : obj.get("origin"));
        if (pos != null) {
            p.originX = pos[0];
            p.originY = pos[1];
            p.originZ = pos[2];
        }
        p.rotation = mapRotation(obj.get("rotation")).name();
        p.mirror = mapMirror(obj.get("mirror"));
        return p;
    }

    /** Accepts {x,y,z} object, "x,y,z" string, or [x,y,z] array. */
    private static int[] parsePos(JsonElement pos) {
        if (pos == null || pos.isJsonNull()) return null;
        try {
            if (pos.isJsonObject()) {
                JsonObject o = pos.getAsJsonObject();
                // Missing x, y or z components read as 0 through intOf.
                return new int[]{intOf(o, "x"), intOf(o, "y"), intOf(o, "z")};
            }
            if (pos.isJsonArray()) {
                JsonArray a = pos.getAsJsonArray();
                // Arrays with fewer than three elements fall through to null; extra elements are
                // ignored.
                if (a.size() >= 3) {
                    return new int[]{a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt()};
                }
            }
            if (pos.isJsonPrimitive()) {
                // The split tolerates spaces around commas, e.g. "10, 64 ,-5" gives 10, 64 and -5.
                String[] parts = pos.getAsString().split("\\s*,\\s*");
                if (parts.length >= 3) {
                    return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /** Maps Litematica rotation (int quadrant or string) to Buildprint Rotation. */
    static Placement.Rotation mapRotation(JsonElement el) {
        if (el == null || el.isJsonNull()) return Placement.Rotation.NONE;
        try {
            // getAsJsonPrimitive throws for objects and arrays, which the catch maps to NONE.
            if (el.getAsJsonPrimitive().isNumber()) {
                // Masking with 3 wraps any quadrant count into 0..3: 5 becomes 1 (CW_90), and -1
                // becomes 3 (CW_270), i.e. one counterclockwise turn.
                return switch (el.getAsInt() & 3) {
                    case 1 -> Placement.Rotation.CW_90;
                    case 2 -> Placement.Rotation.CW_180;
                    case 3 -> Placement.Rotation.CW_270;
                    default -> Placement.Rotation.NONE;
                };
            }
            String s = el.getAsString().toUpperCase(Locale.ROOT);
            return switch (s) {
                case "CLOCKWISE_90", "CW_90", "ROTATE_90", "_90" -> Placement.Rotation.CW_90;
                case "CLOCKWISE_180", "CW_180", "ROTATE_180", "_180" -> Placement.Rotation.CW_180;
                // A quarter turn counterclockwise is the same as three quarters clockwise, so it
                // maps to CW_270.
                case "COUNTERCLOCKWISE_90", "CCW_90", "CW_270", "ROTATE_270", "_270" -> Placement.Rotation.CW_270;
                default -> Placement.Rotation.NONE;
            };
        } catch (Exception e) {
            return Placement.Rotation.NONE;
        }
    }

    /** Maps Litematica mirror (string or int) to a Buildprint mirror name. */
    static String mapMirror(JsonElement el) {
        if (el == null || el.isJsonNull()) return "NONE";
        try {
            if (el.getAsJsonPrimitive().isNumber()) {
                // Unlike rotation, numbers are not masked, so 3 or any other unlisted value
                // becomes NONE.
                return switch (el.getAsInt()) {
                    case 1 -> "LEFT_RIGHT";
                    case 2 -> "FRONT_BACK";
                    default -> "NONE";
                };
            }
            String s = el.getAsString().toUpperCase(Locale.ROOT);
            return switch (s) {
                case "LEFT_RIGHT", "LEFTRIGHT" -> "LEFT_RIGHT";
                case "FRONT_BACK", "FRONTBACK" -> "FRONT_BACK";
                default -> "NONE";
            };
        } catch (Exception e) {
            return "NONE";
        }
    }

    /**
     * Extracts the dimension id from a Litematica per-dimension placement file name
     * ({@code data_dim_<namespace>_<path>.json}) — e.g. {@code data_dim_minecraft_the_end.json}
     * → {@code minecraft:the_end}. Returns {@code null} when the name carries no dimension.
     */
    static String dimensionFromFileName(String fileName) {
        // Example: data_dim_minecraft_the_nether.json loses its prefix and extension to give
        // minecraft_the_nether, and only the first underscore becomes the colon, giving
        // minecraft:the_nether.
        String stem = fileName;
        // The prefix check ignores case, but the prefix length removed is fixed.
        if (stem.toLowerCase(Locale.ROOT).startsWith("data_dim_")) {
            stem = stem.substring("data_dim_".length());
        }
        int dot = stem.lastIndexOf('.');
        if (dot >= 0) stem = stem.substring(0, dot);
        // A name such as data_dim_.json leaves an empty stem and gives null.
        if (stem.isBlank()) return null;
        int us = stem.indexOf('_');
        // Without an underscore, or with one only at the start, the stem is returned unchanged,
        // e.g. "overworld".
        if (us <= 0) return stem;
        return stem.substring(0, us) + ":" + stem.substring(us + 1);
    }

    private static String asString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // getAsString throws for objects and arrays; callers rely on the surrounding catches.
        return (e != null && !e.isJsonNull()) ? e.getAsString() : null;
    }

    private static int intOf(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Absent or null keys read as 0, so a partial {x,y,z} object still yields a position.
        return (e != null && !e.isJsonNull()) ? e.getAsInt() : 0;
    }
}
