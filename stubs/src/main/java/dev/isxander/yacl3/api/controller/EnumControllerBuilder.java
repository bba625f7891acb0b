// Stand-in for YACL's EnumControllerBuilder: cycles an enum option through its constants, with the
// shown text for each.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

import java.util.function.Function;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class EnumControllerBuilder<E extends Enum<E>> implements ControllerBuilder<E> {
    private final Option<E> option;
    private Class<E> enumClass;
    private Function<E, Component> formatter = v -> Component.literal(v.name());

    private EnumControllerBuilder(Option<E> option) {
        this.option = option;
    }

    public static <E extends Enum<E>> EnumControllerBuilder<E> create(Option<E> option) {
        return new EnumControllerBuilder<>(option);
    }

    public EnumControllerBuilder<E> enumClass(Class<E> enumClass) {
        this.enumClass = enumClass;
        return this;
    }

    public EnumControllerBuilder<E> formatValue(Function<E, Component> formatter) {
        this.formatter = formatter;
        return this;
    }

    /** A button showing the value; a press moves to the next constant, after the last the first. */
    @Override
    public AbstractWidget widget(int x, int y, int width) {
        return Button.builder(text(), b -> {
            E[] values = enumClass.getEnumConstants();
            option.edit(values[(option.editedValue().ordinal() + 1) % values.length]);
            b.setMessage(text());
        }).bounds(x, y, width, 20).build();
    }

    private Component text() {
        return ControllerBuilder.label(option, formatter.apply(option.editedValue()));
    }
}
