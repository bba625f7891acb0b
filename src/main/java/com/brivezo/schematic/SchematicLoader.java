package com.brivezo.schematic;

import com.brivezo.Buildprint;
import com.brivezo.schematic.capture.CaptureRegion;
import com.brivezo.schematic.capture.SelectionCapture;
import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.format.litematica.LitematicaFormat;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.schematic.persistence.WorldKey;
import com.brivezo.schematic.selection.SelectionSet;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Reads schematic files off disk and places them in the world at the player's position. Also
 * writes schematics and captured selections out as {@code .litematic} files.
 */
public final class SchematicLoader {
    /** The canonical on-disk format. */
    public static final String EXPORT_EXTENSION = "litematic";

    private SchematicLoader() {}

    /**
     * Reads the schematic at {@code path} on a background thread and places it in the world.
     * Success and failure are reported in chat; {@code onLoaded} is invoked with the entry and
     * {@code onError} with the failure message.
     */
    public static void loadIntoWorld(Path path, Consumer<LoadedSchematic> onLoaded) {
        loadIntoWorld(path, onLoaded, null);
    }

    public static void loadIntoWorld(Path path, Consumer<LoadedSchematic> onLoaded,
                                     Consumer<Component> onError) {
        Minecraft mc = Minecraft.getInstance();
        String name = path.getFileName().toString();

        // Fail fast on formats that can't be read rather than wasting I/O on them.
        Optional<SchematicFormat> format = SchematicFormatRegistry.forFileName(name);
        // Checked before any thread starts, so unreadable formats fail on the calling thread.
        if (format.isEmpty() || !format.get().canRead()) {
            String label = SchematicLibrary.formatLabelFor(name).orElse("Unknown");
            Component msg = Component.translatable("buildprint.loaded.unsupported", name, label);
            reportFailure(mc, msg, ChatFormatting.GRAY, onError);
            return;
        }

        // Decoding runs off the client thread, and every result is handed back through mc.execute,
        // so chat and the registry are touched only on the client thread.
        Thread t = new Thread(() -> {
            Schematic schematic;
            try {
                schematic = SchematicFormatRegistry.read(path);
            } catch (Exception e) {
                Buildprint.LOGGER.warn("Failed to read schematic {}", name, e);
                mc.execute(() -> reportFailure(mc,
                        Component.translatable("buildprint.loaded.error", name),
                        ChatFormatting.RED, onError));
                return;
            }
            mc.execute(() -> placeDecoded(mc, path, name, schematic, onLoaded));
        }, "buildprint-load-" + name);
        // Daemon, so a load still running does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /** Sends a load failure both to chat and to the caller's {@code onError} hook. */
    private static void reportFailure(Minecraft mc, Component msg,
                                       ChatFormatting color, Consumer<Component> onError) {
        // The styled copy goes to chat; onError gets the unstyled message.
        if (mc.player != null) mc.player.sendSystemMessage(msg.copy().withStyle(color));
        if (onError != null) onError.accept(msg);
    }

    /** Registers the decoded schematic at the player's position and confirms the load in chat. */
    private static void placeDecoded(Minecraft mc, Path path, String name, Schematic schematic,
                                     Consumer<LoadedSchematic> onLoaded) {
        // Places at the world origin when there is no player.
        BlockPos at = mc.player != null ? mc.player.blockPosition() : BlockPos.ZERO;
        Placement placement = new Placement(at.getX(), at.getY(), at.getZ());
        // Dimension is stamped before saving, so the persisted entry includes it.
        LoadedSchematic loaded = SchematicManager.add(
                SchematicLibrary.displayName(name), schematic, placement, path);
        // Entries are dimension-scoped; stamp the dimension now.
        loaded.setDimension(WorldKey.currentDimension());
        // Persist the loaded list so every load path saves.
        PlacementPersistence.saveCurrent();
        // Move this source file to the front of the recent history.
        SchematicHistory.recordOpened(path);
        if (mc.player != null) {
            mc.player.sendSystemMessage(Component.translatable("buildprint.loaded.ok",
                    name, schematic.blockCount(), schematic.width(),
                    schematic.height(), schematic.length()).withStyle(ChatFormatting.GREEN));
        }
        // onLoaded runs last, after the entry is registered, saved and recorded in history.
        if (onLoaded != null) onLoaded.accept(loaded);
    }

    /**
     * Writes {@code schematic} to {@code target} as a {@code .litematic} file. Appends the extension if
     * missing; creates parent dirs. Blocking.
     */
    public static Optional<Path> saveAsLitematic(Schematic schematic, Path target) {
        Path out = target;
        // Case-insensitive: "Tower.LITEMATIC" is kept, while "tower.schem" becomes
        // "tower.schem.litematic".
        if (!out.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".litematic")) {
            out = out.resolveSibling(out.getFileName() + ".litematic");
        }
        try {
            if (out.getParent() != null) Files.createDirectories(out.getParent());
            try (OutputStream os = Files.newOutputStream(out)) {
                new LitematicaFormat().write(schematic, os);
            }
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable("buildprint.saved.ok",
                        out.getFileName().toString()).withStyle(ChatFormatting.GREEN));
            }
            // Returns the path actually written, which may differ from target.
            return Optional.of(out);
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed to save schematic to {}", out, e);
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.sendSystemMessage(Component.translatable("buildprint.saved.error",
                        out.getFileName().toString()).withStyle(ChatFormatting.RED));
            }
            return Optional.empty();
        }
    }

    /**
     * Blocking. Returns empty with no message when there is no world or player, or the selection
     * is empty.
     */
    public static Optional<Path> saveSelection(SelectionSet set, Path target, String description) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null || set.isEmpty()) return Optional.empty();
        SelectionCapture.Result cap = SelectionCapture.captureSet(
                mc.level, set, mc.level.registryAccess());
        // An incomplete capture is still saved after a warning about the missing chunks.
        if (!cap.complete()) {
            mc.player.sendSystemMessage(Component.translatable("buildprint.capture.incomplete",
                    cap.missingChunks()).withStyle(ChatFormatting.YELLOW));
        }
        Path out = target;
        if (!out.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".litematic")) {
            out = out.resolveSibling(out.getFileName() + ".litematic");
        }
        Schematic flatten = cap.flatten();
        // Override metadata: name from the file, author is the player.
        flatten.name = SchematicLibrary.displayName(out.getFileName().toString());
        flatten.author = mc.player.getName().getString();
        flatten.description = description == null ? "" : description.trim();
        try {
            if (out.getParent() != null) Files.createDirectories(out.getParent());
            try (OutputStream os = Files.newOutputStream(out)) {
                new LitematicaFormat().writeRegions(flatten,
                        nameRegions(cap.regions(), flatten.name), os);
            }
            mc.player.sendSystemMessage(Component.translatable("buildprint.saved.ok",
                    out.getFileName().toString()).withStyle(ChatFormatting.GREEN));
            return Optional.of(out);
        } catch (Exception e) {
            Buildprint.LOGGER.warn("Failed to save selection to {}", out, e);
            mc.player.sendSystemMessage(Component.translatable("buildprint.saved.error",
                    out.getFileName().toString()).withStyle(ChatFormatting.RED));
            return Optional.empty();
        }
    }

    /**
     * Names regions after {@code base}: a single region takes the bare base name, multiple regions
     * carry " 1", " 2", …. A null or blank base leaves the regions as-is.
     */
    private static List<CaptureRegion> nameRegions(List<CaptureRegion> regions, String base) {
        // An empty region list is returned unchanged.
        if (base == null || base.isBlank() || regions.isEmpty()) return regions;
        boolean multi = regions.size() > 1;
        List<CaptureRegion> named = new ArrayList<>(regions.size());
        for (int i = 0; i < regions.size(); i++) {
            CaptureRegion r = regions.get(i);
            // For example, base "Tower" with three regions gives "Tower 1", "Tower 2" and "Tower
            // 3".
            String name = multi ? base + " " + (i + 1) : base;
            named.add(new CaptureRegion(name, r.offX(), r.offY(), r.offZ(), r.box()));
        }
        return named;
    }

}
