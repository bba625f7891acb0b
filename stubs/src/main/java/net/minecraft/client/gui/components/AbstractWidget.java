// Stand-in for Minecraft's AbstractWidget: a GUI element with position, size, message, tooltip,
// active/visible flags and focus; left clicks inside it go to onClick; its tooltip is drawn while
// it is hovered.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean active = true;
    public boolean visible = true;
    private int x;
    private int y;
    private int width;
    private int height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;
    private boolean hovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public Tooltip getTooltip() {
        return tooltip;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    /** True when the mouse was over the widget when it was last drawn. */
    public boolean isHovered() {
        return hovered;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** Draws the widget when visible, and its tooltip beside the mouse while hovered. */
    public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        if (!visible) return;
        hovered = isMouseOver(mouseX, mouseY);
        extractWidgetRenderState(ctx, mouseX, mouseY, delta);
        // The tooltip is drawn here as one plain text call, so it lands in drawnText, while
        // Minecraft draws tooltips as a framed box over the rest of the screen.
        if (hovered && tooltip != null) ctx.text(Minecraft.getInstance().font, tooltip.message(), mouseX + 12, mouseY - 12, 0xFFFFFFFF);
    }

    protected void extractWidgetRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
    }

    public boolean mouseClicked(MouseButtonEvent click, boolean doubled) {
        if (!active || click.button() != 0 || !isMouseOver(click.x(), click.y())) return false;
        // No click sound is played here, unlike Minecraft's widget, which plays one before calling
        // onClick.
        onClick(click, doubled);
        return true;
    }

    public void onClick(MouseButtonEvent click, boolean doubled) {
    }

    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent click) {
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
        return false;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    /** Stand-in only: text typed while the widget has the focus. */
    public boolean charTyped(String text) {
        return false;
    }
}
