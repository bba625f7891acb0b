// Stand-in for YACL's YetAnotherConfigLib: a titled config of categories with a save action, and
// the screen that shows it.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class YetAnotherConfigLib {
    private final Component title;
    private final List<ConfigCategory> categories;
    private final Runnable saveFunction;

    YetAnotherConfigLib(Component title, List<ConfigCategory> categories, Runnable saveFunction) {
        this.title = title;
        this.categories = List.copyOf(categories);
        this.saveFunction = saveFunction;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    /** The config screen; closing it returns to {@code parent}. */
    public Screen generateScreen(Screen parent) {
        return new ConfigScreen(this, parent);
    }

    /** Stand-in only: the screen generateScreen opens. */
    private static final class ConfigScreen extends Screen {
        private final YetAnotherConfigLib config;
        private final Screen parent;

        ConfigScreen(YetAnotherConfigLib config, Screen parent) {
            super(config.title);
            this.config = config;
            this.parent = parent;
        }

        @Override
        public void onClose() {
            minecraft.gui.setScreen(parent);
        }
    }

    public static class Builder {
        private Component title;
        private final List<ConfigCategory> categories = new ArrayList<>();
        private Runnable saveFunction;

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder category(ConfigCategory category) {
            categories.add(category);
            return this;
        }

        public Builder save(Runnable saveFunction) {
            this.saveFunction = saveFunction;
            return this;
        }

        public YetAnotherConfigLib build() {
            return new YetAnotherConfigLib(title, categories, saveFunction);
        }
    }
}
