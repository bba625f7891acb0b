// Stand-in for YACL's Option: a config value with its name, description, binding (default, getter,
// setter), controller, availability and change listeners. On the config screen it holds the value
// being edited, which saving writes through the binding's setter.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public interface Option<T> {
    Component name();

    boolean available();

    void setAvailable(boolean available);

    /** Stand-in only: the value on the config screen, the bound value until edited. */
    T editedValue();

    /** Stand-in only: the config screen edits the value; the listeners hear of a change. */
    void edit(T value);

    /** Stand-in only: whether the edited value differs from the bound one. */
    boolean changed();

    /** Stand-in only: writes the edited value through the binding's setter. */
    void apply();

    /** Stand-in only: the widget that edits the option on {@code screen}, greyed out while unavailable. */
    AbstractWidget widget(Screen screen, int x, int y, int width);

    static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    class Builder<T> {
        private Component name;
        private OptionDescription description;
        private T defaultValue;
        private Supplier<T> getter;
        private Consumer<T> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;
        private final List<BiConsumer<Option<T>, T>> listeners = new ArrayList<>();
        private boolean available = true;

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder<T> binding(T defaultValue, Supplier<T> getter, Consumer<T> setter) {
            this.defaultValue = defaultValue;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Builder<T> available(boolean available) {
            this.available = available;
            return this;
        }

        public Builder<T> listener(BiConsumer<Option<T>, T> listener) {
            listeners.add(listener);
            return this;
        }

        public Option<T> build() {
            Built<T> option = new Built<>(this);
            // No checks here; YACL's builder rejects a missing name, binding or controller.
            option.controller = controller == null ? null : controller.apply(option);
            return option;
        }

        private static final class Built<T> implements Option<T> {
            private final Component name;
            private final OptionDescription description;
            /**
             * Stored but never read here; YACL uses the default when the option is reset.
             */
            private final T defaultValue;
            private final Supplier<T> getter;
            private final Consumer<T> setter;
            private final List<BiConsumer<Option<T>, T>> listeners;
            private ControllerBuilder<T> controller;
            private boolean available;
            private T edited;
            private AbstractWidget widget;

            Built(Builder<T> b) {
                this.name = b.name;
                this.description = b.description;
                this.defaultValue = b.defaultValue;
                this.getter = b.getter;
                this.setter = b.setter;
                this.listeners = List.copyOf(b.listeners);
                this.available = b.available;
                this.edited = getter.get();
            }

            @Override
            public Component name() {
                return name;
            }

            @Override
            public boolean available() {
                return available;
            }

            @Override
            public void setAvailable(boolean available) {
                this.available = available;
                if (widget != null) widget.active = available;
            }

            @Override
            public T editedValue() {
                return edited;
            }

            @Override
            public void edit(T value) {
                if (Objects.equals(value, edited)) return;
                edited = value;
                for (BiConsumer<Option<T>, T> listener : listeners) listener.accept(this, value);
            }

            @Override
            public boolean changed() {
                return !Objects.equals(edited, getter.get());
            }

            @Override
            public void apply() {
                setter.accept(edited);
            }

            @Override
            public AbstractWidget widget(Screen screen, int x, int y, int width) {
                widget = controller.widget(x, y, width);
                widget.active = available;
                if (description != null) widget.setTooltip(Tooltip.create(description.text()));
                return widget;
            }
        }
    }
}
