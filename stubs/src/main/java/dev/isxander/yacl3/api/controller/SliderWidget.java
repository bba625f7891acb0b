// Stand-in only: YACL's slider: a click or drag sets the value from the pointer's place along it,
// snapped to the step; the arrow keys move it one step.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

import java.util.function.DoubleFunction;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

final class SliderWidget<T extends Number> extends AbstractWidget {
    private static final int KEY_RIGHT = 262;
    private static final int KEY_LEFT = 263;

    private final Option<T> option;
    private final double min;
    private final double max;
    private final double step;
    private final DoubleFunction<T> fromDouble;
    private final Function<T, Component> formatter;

    SliderWidget(Option<T> option, Number min, Number max, Number step, DoubleFunction<T> fromDouble,
                 Function<T, Component> formatter, int x, int y, int width) {
        super(x, y, width, 20, Component.empty());
        this.option = option;
        this.min = min.doubleValue();
        this.max = max.doubleValue();
        this.step = step.doubleValue();
        this.fromDouble = fromDouble;
        this.formatter = formatter;
        setMessage(ControllerBuilder.label(option, formatter.apply(option.editedValue())));
    }

    @Override
    public void onClick(MouseButtonEvent click, boolean doubled) {
        set(min + (click.x() - getX()) / (getWidth() - 1) * (max - min));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent click, double dx, double dy) {
        onClick(click, false);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!active || (event.key() != KEY_RIGHT && event.key() != KEY_LEFT)) return false;
        set(option.editedValue().doubleValue() + (event.key() == KEY_RIGHT ? step : -step));
        return true;
    }

    private void set(double value) {
        double snapped = min + Math.round((value - min) / step) * step;
        option.edit(fromDouble.apply(Math.clamp(snapped, min, max)));
        setMessage(ControllerBuilder.label(option, formatter.apply(option.editedValue())));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        ctx.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF2A2A2A);
        double at = max > min ? (option.editedValue().doubleValue() - min) / (max - min) : 0;
        int knob = getX() + (int) Math.round(at * (getWidth() - 8));
        ctx.fill(knob, getY(), knob + 8, getY() + getHeight(), active ? 0xFFC0C0C0 : 0xFF606060);
        ctx.centeredText(Minecraft.getInstance().font, getMessage(), getX() + getWidth() / 2, getY() + 6,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
