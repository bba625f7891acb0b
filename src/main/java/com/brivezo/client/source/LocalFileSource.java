package com.brivezo.client.source;

import com.brivezo.client.NativeFileDialog;
import com.brivezo.schematic.ActiveSchematic;
import com.brivezo.schematic.SchematicFile;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Loads schematics from the local filesystem. Pops a native file picker rooted at the library
 * dir, marks the chosen file as the active schematic and loads it into the world.
 */
public class LocalFileSource implements SchematicSource {

    @Override
    public Component label() {
        return Component.translatable("buildprint.source.local");
    }

    @Override
    public void open(Screen parent) {
        // Create the library dir first so the picker opens in a folder that exists.
        SchematicLibrary.ensureRootExists();
        NativeFileDialog.openSchematic(SchematicLibrary.rootDir(), path -> {
            loadFile(path);
            // Close the open screen so the new schematic shows in-world.
            Minecraft.getInstance().gui.setScreen(null);
        });
    }

    private void loadFile(Path path) {
        String name = path.getFileName().toString();
        // Unrecognised formats still load, labelled "Unknown".
        String label = SchematicLibrary.formatLabelFor(name).orElse("Unknown");
        // The file is marked active before loading; loadIntoWorld gets the path directly, not the
        // ActiveSchematic entry.
        ActiveSchematic.set(new SchematicFile(path, name, safeSize(path), safeModified(path), label));
        SchematicLoader.loadIntoWorld(path, null);
    }

    /**
     * Size and modified time fall back to 0 when the file can't be read, and loading still goes
     * ahead.
     */
    private static long safeSize(Path p) {
        try { return Files.size(p); } catch (IOException e) { return 0L; }
    }

    private static long safeModified(Path p) {
        try { return Files.getLastModifiedTime(p).toMillis(); } catch (IOException e) { return 0L; }
    }
}
