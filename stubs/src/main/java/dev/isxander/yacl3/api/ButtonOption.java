// Stand-in for YACL's ButtonOption: an option row that runs an action when pressed; it holds no value
// to save.
package dev.isxander.yacl3.api;

import java.util.function.BiConsumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public interface ButtonOption extends Option<BiConsumer<Screen, ButtonOption>> {
    /** The action, run with the config screen the button was pressed on. */
    BiConsumer<Screen, ButtonOption> action();

    static Builder createBuilder() {
        return new Builder();
    }

    class Builder {
        private Component name;
        private Component text;
        private OptionDescription description;
        private BiConsumer<Screen, ButtonOption> action;

        public Builder name(Component name) {
            this.name = name;
            return this;
        }

        public Builder text(Component text) {
            this.text = text;
            return this;
        }

        public Builder description(OptionDescription description) {
            this.description = description;
            return this;
        }

        public Builder action(BiConsumer<Screen, ButtonOption> action) {
            this.action = action;
            return this;
        }

        public ButtonOption build() {
            // No checks here; YACL's builder rejects a missing name or action when building.
            return new Built(this);
        }

        private static final class Built implements ButtonOption {
            private final Component name;
            private final Component text;
            private final OptionDescription description;
            private final BiConsumer<Screen, ButtonOption> action;
            private boolean available = true;

            Built(Builder b) {
                this.name = b.name;
                this.text = b.text;
                this.description = b.description;
                this.action = b.action;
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
            }

            @Override
            public BiConsumer<Screen, ButtonOption> action() {
                return action;
            }

            @Override
            public BiConsumer<Screen, ButtonOption> editedValue() {
                return action;
            }

            @Override
            public void edit(BiConsumer<Screen, ButtonOption> value) {
            }

            @Override
            public boolean changed() {
                return false;
            }

            @Override
            public void apply() {
            }

            @Override
            public AbstractWidget widget(Screen screen, int x, int y, int width) {
                Button button = Button.builder(Component.empty().append(name).append(Component.literal(": ")).append(text),
                        b -> action.accept(screen, this)).bounds(x, y, width, 20).build();
                button.active = available;
                if (description != null) button.setTooltip(Tooltip.create(description.text()));
                return button;
            }
        }
    }
}
