// Stand-in for YACL's TickBoxControllerBuilder: the controller of a Boolean option, an ON/OFF button.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class TickBoxControllerBuilder implements ControllerBuilder<Boolean> {
    private final Option<Boolean> option;

    private TickBoxControllerBuilder(Option<Boolean> option) {
        this.option = option;
    }

    public static TickBoxControllerBuilder create(Option<Boolean> option) {
        return new TickBoxControllerBuilder(option);
    }

    /** A button showing ON or OFF; a press flips the value. */
    @Override
    public AbstractWidget widget(int x, int y, int width) {
        return Button.builder(text(), b -> {
            option.edit(!option.editedValue());
            b.setMessage(text());
        }).bounds(x, y, width, 20).build();
    }

    private Component text() {
        // Shows ON or OFF as text, while YACL's tick box draws a box that is ticked when true.
        return ControllerBuilder.label(option, Component.translatable(option.editedValue() ? "options.on" : "options.off"));
    }
}
