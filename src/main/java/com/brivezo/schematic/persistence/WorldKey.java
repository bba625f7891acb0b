/*
 * Builds string keys that identify the current world for per-world storage, and turns any key into
 * a file-name stem. current() chooses singleplayer before multiplayer. The multiplayer form goes
 * through serverAddress, so the same server typed with different case, surrounding spaces or an
 * explicit default port gives one key. The legacy key adds the dimension id to that multiplayer
 * form. All the methods read the shared Minecraft instance and return null whenever no level is
 * loaded.
 */
package com.brivezo.schematic.persistence;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.CRC32;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * Names the world the player is in, so placements, diffs and shared builds are kept per world:
 * {@code sp:<save name>} in singleplayer, {@code mp:<server address>} in multiplayer. The key
 * leaves the dimension out (entries carry their own), and a server's key is the same on every
 * client that joins it.
 */
public final class WorldKey {
    private static final String DEFAULT_PORT = ":25565";

    private WorldKey() {}

    /** The current world's key, or {@code null} at menus and while joining. */
    public static String current() {
        Minecraft mc = Minecraft.getInstance();
        // With no level, both singleplayer and multiplayer give null, which is how menus and the
        // joining phase are told apart.
        if (mc.level == null) return null;
        // Both checks come first, so an integrated server always gets the sp: form even when
        // current server data is also present.
        if (mc.hasSingleplayerServer() && mc.getSingleplayerServer() != null) {
            return "sp:" + mc.getSingleplayerServer().getWorldData().getLevelName();
        }
        String address = serverAddress(mc);
        // A server with a blank or missing address yields null rather than a key such as "mp:".
        return address == null ? null : "mp:" + address;
    }

    /** The current level's dimension id, e.g. {@code minecraft:overworld}, or {@code null} with no level. */
    public static String currentDimension() {
        Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? null : mc.level.dimension().identifier().toString();
    }

    /**
     * The key multiplayer placements were stored under before entries carried their dimension:
     * the server and the dimension together. {@code null} outside multiplayer.
     */
    public static String legacyMultiplayerKey() {
        Minecraft mc = Minecraft.getInstance();
        // The level check has already passed here, so the dimension appended below is never null.
        if (mc.level == null || mc.hasSingleplayerServer()) return null;
        String address = serverAddress(mc);
        // The dimension id is appended after a slash, as in mp:<address>/minecraft:overworld.
        return address == null ? null : "mp:" + address + "/" + currentDimension();
    }

    /**
     * A file name stem for a key: its safe characters, then a hash of the whole key, so two keys
     * that differ only in replaced characters still get different files. {@code null} gives
     * {@code "none"}.
     */
    public static String toFileStem(String key) {
        if (key == null) return "none";
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so
        // "sp:My World" reads "sp_My_World".
        String safe = key.replaceAll("[^A-Za-z0-9._-]", "_");
        // Truncation only shortens the readable part. The CRC still covers the full original key,
        // so long keys that share their first 64 characters stay distinct.
        if (safe.length() > 64) safe = safe.substring(0, 64);
        CRC32 crc = new CRC32();
        crc.update(key.getBytes(StandardCharsets.UTF_8));
        // %08x pads the 32-bit CRC to exactly eight lowercase hex digits.
        return safe + "-" + String.format(Locale.ROOT, "%08x", crc.getValue());
    }

    /** The server address as every client would name it: lower case, without the default port. */
    private static String serverAddress(Minecraft mc) {
        ServerData server = mc.getCurrentServer();
        if (server == null || server.ip == null || server.ip.isBlank()) return null;
        String ip = server.ip.trim().toLowerCase(Locale.ROOT);
        // Only the exact default-port suffix is stripped: an address ending in any other port
        // keeps it.
        return ip.endsWith(DEFAULT_PORT) ? ip.substring(0, ip.length() - DEFAULT_PORT.length()) : ip;
    }
}
