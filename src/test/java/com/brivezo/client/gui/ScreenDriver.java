/*
 * Gives the GUI tests one way to act on whichever screen the client has open. Widgets are looked
 * up by the start of their label, text is read from one freshly extracted frame, and clicks, keys
 * and typing go straight to the screen's input handlers. Every call reads screen() afresh, so
 * after a click opens another screen the next call acts on the new one. Lookups that find nothing
 * fail the test and list what was there.
 */
package com.brivezo.client.gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** A player at the open screen: finds widgets by their label, clicks, types, scrolls. */
public final class ScreenDriver {
    private ScreenDriver() {}

    public static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** The shown widgets whose label starts with {@code label}; the wheel (low in the middle) scrolls until one shows. */
    public static List<AbstractWidget> findAll(String label) {
        // Up to 40 tries. Each one scrolls a notch at three-quarters height and stops early once
        // the screen reports that it did not handle the scroll.
        for (int i = 0; i < 40; i++) {
            List<AbstractWidget> hits = screen().children().stream()
                    .filter(w -> w.visible && w.getMessage().getString().startsWith(label)).toList();
            if (!hits.isEmpty()) return hits;
            if (!screen().mouseScrolled(screen().width / 2.0, screen().height * 0.75, 0, -1)) break;
        }
        // fail throws, so this return only gives the method its type.
        return fail("no '" + label + "' on " + screen().getTitle().getString() + ": "
                + screen().children().stream().map(w -> w.getMessage().getString()).toList());
    }

    public static AbstractWidget find(String label) {
        return findAll(label).getFirst();
    }

    public static void click(String label) {
        click(find(label));
    }

    public static void click(AbstractWidget w) {
        // Clicks the widget's centre. For example, x 10 and width 100 give x 60.
        clickAt(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    public static boolean clickAt(double x, double y) {
        // Button 0, the left button, with no modifiers, reported as a single click.
        return screen().mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), false);
    }

    public static void type(String text) {
        screen().charTyped(text);
    }

    /** Client ticks until {@code done} holds, failing after ten seconds. */
    public static void tickUntil(java.util.function.BooleanSupplier done) {
        com.brivezo.TestWorld.tickUntil(done);
    }

    /** A key pressed (GLFW's code), for the open screen. */
    public static void key(int key) {
        screen().keyPressed(new KeyEvent(key, 0, 0));
    }

    /** One frame of the open screen, the mouse in a corner: the text drawn, a line per call. */
    public static String frame() {
        return String.join("\n", texts().stream().map(GuiGraphicsExtractor.Text::text).toList());
    }

    /** The texts one frame of the open screen draws, the mouse in a corner. */
    public static List<GuiGraphicsExtractor.Text> texts() {
        // Made as the game makes it, with the mod's accessors.
        GuiGraphicsExtractor ctx = Mixins.create(GuiGraphicsExtractor.class, new GuiRenderState(), screen().width, screen().height);
        // The mouse is at (0, 0), so no widget draws a hover state into the frame.
        screen().extractRenderState(ctx, 0, 0, 0f);
        return ctx.drawnAt();
    }

    /** Clicks on a text drawn (a list row, say), {@code dx} pixels right of where it starts. */
    public static void clickText(String text, int dx, boolean doubled) {
        GuiGraphicsExtractor.Text t = texts().stream().filter(d -> d.text().equals(text)).findFirst()
                .orElseGet(() -> fail("no text '" + text + "' drawn: " + frame()));
        // y + 4 lands a little below the top of the text line. dx moves the click sideways, and a
        // negative value hits icons drawn left of the text.
        screen().mouseClicked(new MouseButtonEvent(t.x() + dx, t.y() + 4, new MouseButtonInfo(0, 0)), doubled);
    }
}
