/*
 * Asks whether to import the schematics MigrationManager reports, then hands control back to the
 * parent screen. init reads the available count and stacks three buttons under the screen center.
 * Import runs the import, records the prompt as shown and posts the imported count to chat. Later
 * only leaves, and Never records the prompt without importing. Escape goes through onClose to the
 * same close as Later.
 */
package com.brivezo.client.gui;

import com.brivezo.schematic.migration.MigrationManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Prompt offering to import the schematics found by {@link MigrationManager}.
 * Import runs the import and marks the prompt shown, Later just closes, and
 * Never marks the prompt shown without importing.
 * <p>
 * Every answer returns to the parent screen.
 * </p>
 */
public class MigrationScreen extends Screen {

    private static final int COLOR_TITLE = 0xFFFFFFFF;
    private static final int COLOR_BODY  = 0xFFB0B6BD;
    private static final int BTN_W = 220;
    private static final int BTN_H = 20;

    private final Screen parent;
    /**
     * Refreshed on every init, including after a resize, and read by extractRenderState for the
     * body line.
     */
    private int available;

    public MigrationScreen(Screen parent) {
        super(Component.translatable("buildprint.migrate.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Count of importable schematics, shown in the body text.
        available = MigrationManager.countAvailable();

        int cx = this.width / 2 - BTN_W / 2;
        int y = this.height / 2 - 10;

        this.addRenderableWidget(Button.builder(
                Component.translatable("buildprint.migrate.import"),
                b -> {
                    // runImport's return value is the number shown in the done message; the prompt
                    // is marked only after the import call returns.
                    int imported = MigrationManager.runImport();
                    MigrationManager.markPromptShown();
                    // Without a loaded player the message is skipped; the import and the mark have
                    // already happened.
                    if (minecraft != null && minecraft.player != null) {
                        minecraft.player.sendSystemMessage(
                                Component.translatable("buildprint.migrate.done", imported));
                    }
                    close();
                })
                .bounds(cx, y, BTN_W, BTN_H).build());

        // Each button sits 24 pixels below the previous one: 20 of height plus a 4-pixel gap.
        y += BTN_H + 4;
        this.addRenderableWidget(Button.builder(
                Component.translatable("buildprint.migrate.later"),
                b -> close())
                .bounds(cx, y, BTN_W, BTN_H).build());

        y += BTN_H + 4;
        this.addRenderableWidget(Button.builder(
                Component.translatable("buildprint.migrate.never"),
                b -> { MigrationManager.markPromptShown(); close(); })
                .bounds(cx, y, BTN_W, BTN_H).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        String title = this.getTitle().getString();
        // Centered by subtracting half the string's pixel width from the screen midpoint.
        ctx.text(this.font, title, this.width / 2 - this.font.width(title) / 2, this.height / 2 - 60, COLOR_TITLE);
        String body = Component.translatable("buildprint.migrate.body", available).getString();
        ctx.text(this.font, body, this.width / 2 - this.font.width(body) / 2, this.height / 2 - 40, COLOR_BODY);
    }

    private void close() {
        Minecraft.getInstance().gui.setScreen(this.parent);
    }

    /**
     * Escape lands here and, like Later, leaves without marking the prompt shown.
     */
    @Override public void onClose() { close(); }
}
