// Stand-in for YACL's ControllerBuilder: what an option's controller is made from; here it makes the
// option's widget on the config screen.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public interface ControllerBuilder<T> {
    /** Stand-in only: the widget that edits the option's value, at (x, y), {@code width} wide. */
    AbstractWidget widget(int x, int y, int width);

    /** Stand-in only: a widget's text, "Name: value". */
    static Component label(Option<?> option, Component value) {
        return Component.empty().append(option.name()).append(Component.literal(": ")).append(value);
    }
}
