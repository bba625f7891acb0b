// Stand-in for YACL's ConfigCategory: a named tab of options and option groups.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class ConfigCategory {
    private final Component name;
    final List<Option<?>> options;
    final List<OptionGroup> groups;

    ConfigCategory(Component name, List<Option<?>> options, List<OptionGroup> groups) {
        this.name = name;
        this.options = List.copyOf(options);
        this.groups = List.copyOf(groups);
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public Component name() {
        return name;
    }

    public static class Builder {
        private Component name;
        private final List<Option<?>> options = new ArrayList<>();
        private final List<OptionGroup> groups = new ArrayList<>();

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder option(Option<?> option) {
            options.add(option);
            return this;
        }

        public Builder group(OptionGroup group) {
            groups.add(group);
            return this;
        }

        public ConfigCategory build() {
            // No checks here; YACL's builder rejects a missing name and a category with no options
            // or groups.
            return new ConfigCategory(name, options, groups);
        }
    }
}
