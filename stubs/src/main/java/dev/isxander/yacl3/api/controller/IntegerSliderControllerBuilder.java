// Stand-in for YACL's IntegerSliderControllerBuilder: a slider over a range of Integer values in steps, with
// the shown text for a value.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

import java.util.function.Function;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public final class IntegerSliderControllerBuilder implements ControllerBuilder<Integer> {
    private final Option<Integer> option;
    private Integer min;
    private Integer max;
    private Integer step;
    /**
     * Plain String.valueOf, so 12000 shows as 12000, while YACL's default groups the digits as
     * 12,000.
     */
    private Function<Integer, Component> formatter = v -> Component.literal(String.valueOf(v));

    private IntegerSliderControllerBuilder(Option<Integer> option) {
        this.option = option;
    }

    public static IntegerSliderControllerBuilder create(Option<Integer> option) {
        return new IntegerSliderControllerBuilder(option);
    }

    public IntegerSliderControllerBuilder range(Integer min, Integer max) {
        this.min = min;
        this.max = max;
        return this;
    }

    public IntegerSliderControllerBuilder step(Integer step) {
        this.step = step;
        return this;
    }

    public IntegerSliderControllerBuilder formatValue(Function<Integer, Component> formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    public AbstractWidget widget(int x, int y, int width) {
        return new SliderWidget<>(option, min, max, step, d -> (int) Math.round(d), formatter, x, y, width);
    }
}
