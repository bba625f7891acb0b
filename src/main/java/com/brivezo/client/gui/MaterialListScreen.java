/*
 * Lists a build's materials with required, owed and carried counts. forFile reads the file on a
 * worker thread, then calls show on the client thread. Until then list is null and the status
 * reads "reading"; if reading threw, failed is set. forLoaded instead passes a supplier that init
 * calls on every rebuild. tick rebuilds the widgets every REFRESH_TICKS, which re-runs init,
 * fetching the live list and a fresh inventory tally.
 */
package com.brivezo.client.gui;

import com.brivezo.Buildprint;
import com.brivezo.client.gui.widget.ScrollList;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.compare.CrafterContents;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.MaterialList;
import com.brivezo.schematic.compare.SignMaterials;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.Schematic;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;

/**
 * A build's bill of materials: each block, and the dyes and crafter items it needs besides, with
 * how many the build needs, how many are still missing and how many the player carries (loose or
 * packed in boxes and bundles). From a file nothing is placed yet; from a loaded build the missing
 * counts come from its comparison with the world (only the shown layers while slicing).
 */
public class MaterialListScreen extends Screen {

    private static final int COLOR_HEAD = 0xFFCBD0D6;
    private static final int COLOR_LABEL = 0xFF8A9199;
    private static final int LIST_W = 360;
    /** Ticks between refreshes of a loaded build's counts and the inventory, about a second. */
    private static final int REFRESH_TICKS = 20;

    private final Screen parent;
    /** Null for a file: its list is made once, when the file has been read. */
    private final Supplier<MaterialList> live;
    /**
     * The label and detail functions are fixed here once, but the detail reads the carried field
     * each time a row is drawn, so it uses the tally init last stored.
     */
    private final ScrollList<MaterialList.Entry> rows;
    /**
     * Null until the file is read or init first runs with a live supplier; a file's list survives
     * rebuilds because live is null.
     */
    private MaterialList list;
    /**
     * Set only by show when the read produced no list; the status then reads unreadable.
     */
    private boolean failed;
    /**
     * Starts with only the rows still owed; the toggle button flips it and rebuilds.
     */
    private boolean missingOnly = true;
    private InventoryTally carried = InventoryTally.EMPTY;
    private int refreshTicks;

    private MaterialListScreen(Screen parent, String name, Supplier<MaterialList> live) {
        super(Component.translatable("buildprint.materials.title", name));
        this.parent = parent;
        this.live = live;
        this.rows = new ScrollList<>(e -> BlockIcons.displayName(e.blockId(), BlockIcons.stackFor(e.blockId())),
                e -> Component.translatable("buildprint.materials.row",
                        e.required(), e.owed(), carried.totalForBlock(e.blockId())).getString());
    }

    /** The materials of a schematic file, read off the client thread. */
    public static MaterialListScreen forFile(Screen parent, Path file, String name) {
        MaterialListScreen screen = new MaterialListScreen(parent, name, null);
        // The registries are taken on the calling thread before the worker starts, and a loaded
        // level is required.
        RegistryAccess registries = Minecraft.getInstance().level.registryAccess();
        Thread t = new Thread(() -> {
            MaterialList list = null;
            try {
                Schematic s = SchematicFormatRegistry.read(file);
                list = MaterialList.fromSchematic(s).withExtras(extras(s, registries));
            } catch (Exception e) {
                Buildprint.LOGGER.warn("Buildprint: could not read {} for its materials", file, e);
            }
            // An effectively final copy for the lambda, since list is reassigned inside the try.
            MaterialList read = list;
            // show is called even after a failure, with null, so failed gets set and the screen
            // leaves the reading state.
            Minecraft.getInstance().execute(() -> screen.show(read));
        }, "buildprint-materials");
        t.setDaemon(true);
        t.start();
        return screen;
    }

    /** The materials a loaded build still needs, as compared with the world. */
    public static MaterialListScreen forLoaded(Screen parent, LoadedSchematic loaded) {
        // Counted once here; each refresh reuses this map while only the block counts are fetched
        // again.
        Map<String, Integer> extras = extras(loaded.schematic(), Minecraft.getInstance().level.registryAccess());
        // While slicing, only the shown layers' materials, as the status HUD counts them.
        return new MaterialListScreen(parent, SchematicLibrary.displayName(loaded.displayName()),
                () -> (loaded.sliceEnabled() ? DiffCache.viewMaterials(loaded) : DiffCache.displayMaterials(loaded))
                        .withExtras(extras));
    }

    /** Dyes and glow ink for sign text, and crafter contents: needed besides the blocks. */
    private static Map<String, Integer> extras(Schematic s, RegistryAccess registries) {
        // Copied into a mutable map so the crafter counts can be merged in; an id found in both
        // gets the sum, e.g. 2 and 3 give 5.
        Map<String, Integer> out = new HashMap<>(SignMaterials.extras(s, registries));
        CrafterContents.extras(s, registries).forEach((id, n) -> out.merge(id, n, Integer::sum));
        return out;
    }

    private void show(MaterialList read) {
        list = read;
        failed = read == null;
        // Rebuilding re-runs init, which loads the rows from the new list.
        rebuildWidgets();
    }

    @Override
    protected void init() {
        if (live != null) list = live.get();
        carried = InventoryTally.ofPlayer();
        // Null items while the file is still being read; otherwise the owed subset or every entry,
        // following missingOnly.
        rows.setItems(list == null ? null : missingOnly ? list.owedEntries() : list.allEntries());
        int left = (width - LIST_W) / 2;
        // The list starts at y 44, below the title and status, and leaves 34 pixels for the
        // buttons, with 18 pixels per row. Example: a height of 240 gives a 162-pixel list.
        rows.setGeometry(left, 44, LIST_W, height - 44 - 34, 18);

        addRenderableWidget(Button.builder(Component.translatable(missingOnly
                        ? "buildprint.materials.show_missing" : "buildprint.materials.show_all"), b -> {
                    missingOnly = !missingOnly;
                    rebuildWidgets();
                }).bounds(left, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), b -> onClose())
                .bounds(left + LIST_W - 100, height - 28, 100, 20).build());
    }

    @Override
    public void tick() {
        // A build's counts change as it is built, and the inventory as blocks are used.
        if (++refreshTicks >= REFRESH_TICKS) {
            refreshTicks = 0;
            rebuildWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        ctx.centeredText(font, title, width / 2, 10, COLOR_HEAD);
        String status;
        if (failed) status = Component.translatable("buildprint.detail.unreadable").getString();
        else if (list == null) status = Component.translatable("buildprint.detail.reading").getString();
        else {
            status = Component.translatable("buildprint.materials.summary",
                    list.requiredTotal() - list.placedTotal(), list.requiredTotal()).getString();
            // Only a loaded build is compared with the world; a file's list is whole at once.
            if (live != null && !list.fullyScanned()) status += " " + Component.translatable("buildprint.materials.scanning").getString();
        }
        ctx.centeredText(font, status, width / 2, 26, COLOR_LABEL);
        if (list != null) {
            // The list has loaded, but the current filter leaves no rows, as when nothing is owed.
            if (rows.items().isEmpty()) {
                ctx.centeredText(font, Component.translatable("buildprint.materials.none"), width / 2, 60, COLOR_LABEL);
            }
            rows.render(ctx, font, mouseX, mouseY);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        // Consumed only when scrollBy reports that the list moved; otherwise the event goes on to
        // the screen.
        if (rows.isInside(mouseX, mouseY) && rows.scrollBy(vAmt)) return true;
        return super.mouseScrolled(mouseX, mouseY, hAmt, vAmt);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        // A click that starts a scrollbar drag is consumed before any button sees it.
        if (rows.startScrollDrag(click.x(), click.y())) return true;
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        if (rows.isDraggingScroll()) {
            rows.scrollDragTo(click.y());
            return true;
        }
        return super.mouseDragged(click, dx, dy);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent click) {
        // The drag always ends on release, whatever else the release does.
        rows.endScrollDrag();
        return super.mouseReleased(click);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps ticking, so the owed and carried counts can change while the screen is
        // open.
        return false;
    }
}
