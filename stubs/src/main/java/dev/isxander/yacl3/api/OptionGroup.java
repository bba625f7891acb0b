// Stand-in for YACL's OptionGroup: a named, collapsible group of options in a category.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public interface OptionGroup {
    Component name();

    List<Option<?>> options();

    /** Stand-in only: whether the group starts folded on the config screen. */
    boolean collapsed();

    static Builder createBuilder() {
        return new Builder();
    }

    class Builder {
        private Component name;
        /**
         * Kept, but this stub's screen never shows it, unlike YACL, which shows descriptions on
         * its config screen.
         */
        private OptionDescription description;
        private boolean collapsed;
        private final List<Option<?>> options = new ArrayList<>();

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder collapsed(boolean collapsed) {
            this.collapsed = collapsed;
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public OptionGroup build() {
            return new Built(name, description, collapsed, List.copyOf(options));
        }

        private record Built(Component name, OptionDescription description, boolean collapsed,
                             List<Option<?>> options) implements OptionGroup {
        }
    }
}
