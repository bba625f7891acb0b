// Stand-in for YACL's FloatSliderControllerBuilder: a slider over a range of Float values in steps, with
// the shown text for a value.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

import java.util.function.Function;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public final class FloatSliderControllerBuilder implements ControllerBuilder<Float> {
    private final Option<Float> option;
    private Float min;
    private Float max;
    private Float step;
    /**
     * Plain String.valueOf, so 1234.5 shows as 1234.5. YACL's default formats to one decimal with
     * grouping, as 1,234.5.
     */
    private Function<Float, Component> formatter = v -> Component.literal(String.valueOf(v));

    private FloatSliderControllerBuilder(Option<Float> option) {
        this.option = option;
    }

    public static FloatSliderControllerBuilder create(Option<Float> option) {
        return new FloatSliderControllerBuilder(option);
    }

    public FloatSliderControllerBuilder range(Float min, Float max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public FloatSliderControllerBuilder step(Float step) {
        this.step = step;
        return this;
    }

    public FloatSliderControllerBuilder formatValue(Function<Float, Component> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    public AbstractWidget widget(int x, int y, int width) {
        return new SliderWidget<>(option, min, max, step, d -> (float) d, formatter, x, y, width);
    }
}
