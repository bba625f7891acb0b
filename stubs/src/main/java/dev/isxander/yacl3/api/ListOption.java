// Stand-in for YACL's ListOption: a group holding an editable list value, each entry edited with
// the given controller and new entries starting from the initial value; saving writes the edited
// list through the binding's setter.
package dev.isxander.yacl3.api;

import dev.isxander.yacl3.api.controller.ControllerBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Only a group here; YACL's ListOption is also an Option holding the whole list.
 */
public interface ListOption<T> extends OptionGroup {
    /** Stand-in only: the entries on the config screen, each edited as an option. */
    List<Option<T>> entries();

    /** Stand-in only: adds an entry holding the initial value. */
    void addEntry();

    /** Stand-in only: removes an entry. */
    void removeEntry(Option<T> entry);

    /** Stand-in only: whether the edited entries differ from the bound list. */
    boolean changed();

    /** Stand-in only: writes the edited entries through the binding's setter. */
    void apply();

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
            // No checks here; YACL's builder requires a name, binding, controller and initial
            // value.
            return new Built<>(this);
        }

        /** The entries are the list value, so the group holds no fixed options. */
        private static final class Built<T> implements ListOption<T> {
            private final Builder<T> b;
            private final List<Option<T>> entries = new ArrayList<>();

            Built(Builder<T> b) {
                this.b = b;
                for (T value : b.getter.get()) entries.add(entry(value));
            }

            private Option<T> entry(T value) {
                return Option.<T>createBuilder().name(b.name).description(b.description)
                        .binding(b.initial, () -> value, v -> {}).controller(b.controller).build();
            }

            @Override
            public Component name() {
                return b.name;
            }

            /**
             * Always empty here; YACL's ListOption gives its entries as the group's options.
             */
            @Override
            public List<Option<?>> options() {
                return List.of();
            }

            @Override
            public boolean collapsed() {
                return false;
            }

            @Override
            public List<Option<T>> entries() {
                return List.copyOf(entries);
            }

            @Override
            public void addEntry() {
                entries.add(entry(b.initial));
            }

            @Override
            public void removeEntry(Option<T> entry) {
                entries.remove(entry);
            }

            private List<T> edited() {
                List<T> out = new ArrayList<>();
                for (Option<T> entry : entries) out.add(entry.editedValue());
                return out;
            }

            @Override
            public boolean changed() {
                return !edited().equals(b.getter.get());
            }

            @Override
            public void apply() {
                b.setter.accept(edited());
            }
        }
    }
}
