// Stand-in for Minecraft's Screen: a titled GUI page of widgets sized to the window; input goes to
// the widgets (a click focuses the widget hit; keys and typed text go to the focused one), drawing
// draws the renderable ones.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private static final int KEY_ESCAPE = 256;

    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opens the screen at a GUI size: builds its widgets through init(). */
    public final void init(int width, int height) {
        this.minecraft = Minecraft.getInstance();
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    public void tick() {
    }

    /** Draws the renderable widgets. */
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        for (AbstractWidget w : List.copyOf(renderables)) w.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    /** Stand-in only: the widgets that take input, in the order added (for the tests and the console). */
    public List<AbstractWidget> children() {
        return List.copyOf(children);
    }

    /** Adds a widget that gets input and is drawn by the screen. */
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    /** Adds a widget that gets input; the screen does not draw it. */
    protected <T extends AbstractWidget> T addWidget(T widget) {
        children.add(widget);
        return widget;
    }

    protected void removeWidget(AbstractWidget widget) {
        children.remove(widget);
        renderables.remove(widget);
        if (focused == widget) setFocused(null);
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
        focused = null;
    }

    protected void setInitialFocus(AbstractWidget widget) {
        setFocused(widget);
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        if (widget != null) widget.setFocused(true);
    }

    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.mouseClicked(click, doubled)) {
                setFocused(w);
                return true;
            }
        }
        return false;
    }

    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        // Drags and releases go straight to the focused widget, whatever the button and whether or
        // not a click began a drag, where Minecraft forwards only a left-button drag that started
        // with a click on that widget.
        return focused != null && focused.mouseDragged(click, dx, dy);
    }

    public boolean mouseReleased(MouseButtonEvent click) {
        return focused != null && focused.mouseReleased(click);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        // Every widget under the mouse is tried in turn until one takes the scroll, where
        // Minecraft offers it only to the first child at that point.
        for (AbstractWidget w : List.copyOf(children)) {
            if (w.isMouseOver(mouseX, mouseY) && w.mouseScrolled(mouseX, mouseY, hAmt, vAmt)) return true;
        }
        return false;
    }

    /** Escape closes the screen; other keys go to the focused widget. */
    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here, where Minecraft first asks shouldCloseOnEsc(), which a screen
        // can override to stay open; Tab and the arrow keys do not move focus in this stub as they
        // do in the game.
        if (event.key() == KEY_ESCAPE) {
            onClose();
            return true;
        }
        return focused != null && focused.keyPressed(event);
    }

    /** Stand-in only: text typed on the keyboard, for the focused widget. */
    public boolean charTyped(String text) {
        return focused != null && focused.charTyped(text);
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /** Called when the screen is closed or replaced. */
    public void removed() {
    }

    public boolean isPauseScreen() {
        return true;
    }
}
