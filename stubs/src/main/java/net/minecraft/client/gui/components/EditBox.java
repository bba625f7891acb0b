// Stand-in for Minecraft's EditBox: a one-line text field with a value, maximum length, hint,
// editable flag and a responder told of each change; typing adds at the end, Backspace removes the
// last character.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private static final int KEY_BACKSPACE = 259;

    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private boolean editable = true;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    /** Sets the text, cut to the maximum length; the responder hears of a change. */
    public void setValue(String value) {
        String next = value.length() > maxLength ? value.substring(0, maxLength) : value;
        // An unchanged value tells the responder nothing here, whereas Minecraft's setValue
        // notifies it on every call the filter accepts.
        if (next.equals(this.value)) return;
        this.value = next;
        if (responder != null) responder.accept(next);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    public boolean charTyped(String text) {
        if (!editable) return false;
        setValue(value + text);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!editable || event.key() != KEY_BACKSPACE) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        ctx.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, 0xFF000000);
        int textY = getY() + (getHeight() - 8) / 2;
        if (!value.isEmpty()) ctx.text(font, value, getX() + 4, textY, editable ? 0xFFE0E0E0 : 0xFF707070);
        else if (hint != null && !isFocused()) ctx.text(font, hint, getX() + 4, textY, 0xFF707070);
    }
}
