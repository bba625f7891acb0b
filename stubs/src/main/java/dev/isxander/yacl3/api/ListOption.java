// Stand-in for YACL's ListOption: a group holding an editable list value, each entry edited with
// the given controller and new entries starting from the initial value.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public interface ListOption<T> extends OptionGroup {
    static <T> Builder<T> createBuilder() {
        return new Builder<>();
    }

    class Builder<T> {
        private Component name;
        private OptionDescription description;
        private List<T> defaultValue;
        private Supplier<List<T>> getter;
        private Consumer<List<T>> setter;
        private Function<Option<T>, ControllerBuilder<T>> controller;
        private T initial;

        public Builder<T> name(Component name) {
            this.name = name;
            return this;
        }

        public Builder<T> description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder<T> binding(List<T> defaultValue, Supplier<List<T>> getter, Consumer<List<T>> setter) {
            this.defaultValue = defaultValue;
            this.getter = getter;
            this.setter = setter;
            return this;
        }

        public Builder<T> controller(Function<Option<T>, ControllerBuilder<T>> controller) {
            this.controller = controller;
            return this;
        }

        public Builder<T> initial(T initial) {
            this.initial = initial;
            return this;
        }

        public ListOption<T> build() {
            return new Built<>(name, description, defaultValue, getter, setter, controller, initial);
        }

        /** The entries are the list value, so the group holds no fixed options. */
        private record Built<T>(Component name, OptionDescription description, List<T> defaultValue,
                                Supplier<List<T>> getter, Consumer<List<T>> setter,
                                Function<Option<T>, ControllerBuilder<T>> controller, T initial)
                implements ListOption<T> {
            @Override
            public List<Option<?>> options() {
                return List.of();
            }
        }
    }
}
