/*
 * Collects a file name and description for a selection and writes it as a .litematic file. init
 * lays out two text boxes and three buttons. Quick export resolves the cleaned-up name inside the
 * library root. Save-as passes that root and name to NativeFileDialog with a callback that does
 * the save. Both routes call SchematicLoader.saveSelection, clear the editor selection only when
 * it returns a value, and close the screen. Rendering adds the title, a region and block summary,
 * and the field labels around the widgets.
 */
package com.brivezo.client.gui;

import com.brivezo.client.NativeFileDialog;
import com.brivezo.client.edit.EditorController;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.selection.SelectionSet;

import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * Asks for a name and description, then saves the selection through
 * {@link com.brivezo.schematic.SchematicLoader#saveSelection}, either straight
 * into the library folder or through a native file dialog.
 */
public class EditorSaveScreen extends Screen {
    private static final int BTN_W = 200;
    private static final int FIELD_W = 200;

    private final SelectionSet selection;
    /** Total volume captured when the screen is created. */
    private final long blockVolume;

    private EditBox nameBox;
    private EditBox descBox;

    public EditorSaveScreen(SelectionSet selection) {
        super(Component.translatable("buildprint.save.title"));
        this.selection = selection;
        // Only the multi-region summary uses this value; the single-region line reads
        // totalVolume() again on every frame.
        this.blockVolume = selection.totalVolume();
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // Every row hangs off this anchor: labels at top+10 and top+44, boxes at top+22 and
        // top+56, and buttons from top+88 in 24-pixel steps. extractRenderState recomputes the
        // same value, so both must change together.
        int top = this.height / 2 - 68;
        // init runs again on a resize; the text typed so far carries over.
        String name = this.nameBox == null ? "selection" : this.nameBox.getValue();
        String desc = this.descBox == null ? "" : this.descBox.getValue();

        this.nameBox = new EditBox(this.font, cx - FIELD_W / 2, top + 22, FIELD_W, 20,
                Component.translatable("buildprint.save.name"));
        this.nameBox.setMaxLength(64);
        this.nameBox.setValue(name);
        this.nameBox.setHint(Component.translatable("buildprint.save.name"));
        this.addRenderableWidget(nameBox);
        this.setInitialFocus(nameBox);

        this.descBox = new EditBox(this.font, cx - FIELD_W / 2, top + 56, FIELD_W, 20,
                Component.translatable("buildprint.save.description"));
        this.descBox.setMaxLength(256);
        this.descBox.setValue(desc);
        this.descBox.setHint(Component.translatable("buildprint.save.description_hint"));
        this.addRenderableWidget(descBox);

        int by = top + 88;
        this.addRenderableWidget(Button.builder(Component.translatable("buildprint.save.quick"),
                b -> quickExport()).bounds(cx - BTN_W / 2, by, BTN_W, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("buildprint.save.as"),
                b -> saveAs()).bounds(cx - BTN_W / 2, by + 24, BTN_W, 20).build());
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                b -> onClose()).bounds(cx - BTN_W / 2, by + 48, BTN_W, 20).build());
    }

    /**
     * Example: "  my house/v2 " trims to "my house/v2", the slash becomes an underscore and so
     * does the space, giving "my_house_v2.litematic". A blank box yields "selection.litematic",
     * and "Tower.LITEMATIC" is kept as is because the suffix check ignores case.
     */
    private String fileName() {
        String raw = nameBox.getValue().trim();
        if (raw.isEmpty()) raw = "selection";
        raw = raw.replaceAll("[\\\\/:*?\"<>|]", "_").replaceAll("\\s+", "_");
        if (!raw.toLowerCase(Locale.ROOT).endsWith(".litematic")) raw = raw + ".litematic";
        return raw;
    }

    private String description() {
        return descBox.getValue().trim();
    }

    private void quickExport() {
        SchematicLibrary.ensureRootExists();
        Path target = SchematicLibrary.rootDir().resolve(fileName());
        // The selection is cleared only when saveSelection yields a path; the screen closes
        // whether or not it did.
        SchematicLoader.saveSelection(selection, target, description())
                .ifPresent(p -> EditorController.clearSelection());
        this.onClose();
    }

    private void saveAs() {
        NativeFileDialog.saveSchematic(SchematicLibrary.rootDir(), fileName(),
                path -> SchematicLoader.saveSelection(selection, path, description())
                        .ifPresent(p -> EditorController.clearSelection()));
        // The screen closes as soon as saveSchematic returns; clearing the selection is left to
        // the callback.
        this.onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        int cx = this.width / 2;
        int top = this.height / 2 - 68;
        ctx.centeredText(this.font, this.title, cx, top - 24, 0xFFFFFFFF);
        // One region shows just its block count; more regions show the region count and the volume
        // taken at construction.
        String info = (selection.size() == 1)
                ? (selection.totalVolume() + " blocks")
                : (selection.size() + " regions · " + blockVolume + " blocks");
        ctx.centeredText(this.font, Component.literal(info), cx, top - 12, 0xFFA0A0A0);
        ctx.text(this.font, Component.translatable("buildprint.save.name"), cx - FIELD_W / 2, top + 10, 0xFFA0A0A0);
        ctx.text(this.font, Component.translatable("buildprint.save.description"), cx - FIELD_W / 2, top + 44, 0xFFA0A0A0);
    }

    /**
     * Returning false keeps the game from pausing while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
