package com.brivezo.client.gui;

import static org.junit.jupiter.api.Assertions.fail;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** A player at the open screen: finds widgets by their label, clicks, types, scrolls. */
public final class ScreenDriver {
    private ScreenDriver() {}

    public static Screen screen() {
        return Minecraft.getInstance().gui.screen();
    }

    /** The shown widgets whose label starts with {@code label}; the wheel scrolls down until one shows. */
    public static List<AbstractWidget> findAll(String label) {
        for (int i = 0; i < 40; i++) {
            List<AbstractWidget> hits = screen().children().stream()
                    .filter(w -> w.visible && w.getMessage().getString().startsWith(label)).toList();
            if (!hits.isEmpty()) return hits;
            if (!screen().mouseScrolled(screen().width / 2.0, screen().height / 2.0, 0, -1)) break;
        }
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
        clickAt(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    public static boolean clickAt(double x, double y) {
        return screen().mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), false);
    }

    public static void type(String text) {
        screen().charTyped(text);
    }

    /** One frame of the open screen, the mouse in a corner: the text drawn, a line per call. */
    public static String frame() {
        return String.join("\n", texts().stream().map(GuiGraphicsExtractor.Text::text).toList());
    }

    /** The texts one frame of the open screen draws, the mouse in a corner. */
    public static List<GuiGraphicsExtractor.Text> texts() {
        GuiGraphicsExtractor ctx = new GuiGraphicsExtractor(new GuiRenderState(), screen().width, screen().height);
        screen().extractRenderState(ctx, 0, 0, 0f);
        return ctx.drawnAt();
    }

    /** Clicks on a text drawn (a list row, say), {@code dx} pixels right of where it starts. */
    public static void clickText(String text, int dx, boolean doubled) {
        GuiGraphicsExtractor.Text t = texts().stream().filter(d -> d.text().equals(text)).findFirst()
                .orElseGet(() -> fail("no text '" + text + "' drawn: " + frame()));
        screen().mouseClicked(new MouseButtonEvent(t.x() + dx, t.y() + 4, new MouseButtonInfo(0, 0)), doubled);
    }
}
