// Stand-in for YACL's StringControllerBuilder: the controller of a String option, a text field.
package dev.isxander.yacl3.api.controller;

import dev.isxander.yacl3.api.Option;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;

public final class StringControllerBuilder implements ControllerBuilder<String> {
    private final Option<String> option;

    private StringControllerBuilder(Option<String> option) {
        this.option = option;
    }

    public static StringControllerBuilder create(Option<String> option) {
        return new StringControllerBuilder(option);
    }

    /** A text field holding the value; every change is an edit. */
    @Override
    public AbstractWidget widget(int x, int y, int width) {
        EditBox box = new EditBox(Minecraft.getInstance().font, x, y, width, 20, option.name());
        box.setMaxLength(256);
        box.setValue(option.editedValue());
        box.setResponder(option::edit);
        return box;
    }
}
