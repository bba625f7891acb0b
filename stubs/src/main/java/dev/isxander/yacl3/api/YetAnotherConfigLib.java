// Stand-in for YACL's YetAnotherConfigLib: a titled config of categories with a save action, and
// the screen that shows it.
package dev.isxander.yacl3.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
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

    /**
     * Stand-in only: the screen generateScreen opens: a button per category, the chosen category's
     * options and groups as rows of widgets (a group folds and unfolds by its header; a list option
     * has a field per entry, with remove and add buttons), scrolled by the wheel; Save writes every
     * changed value through its binding and runs the save action; Done (Cancel while edits are
     * unsaved) closes without saving.
     */
    private static final class ConfigScreen extends Screen {
        private static final int ROW = 24;
        private static final int TOP = 46;

        private final YetAnotherConfigLib config;
        private final Screen parent;
        private final Set<OptionGroup> unfolded = new HashSet<>();
        private int category;
        private int scroll;
        private int maxScroll;
        private Button save;

        ConfigScreen(YetAnotherConfigLib config, Screen parent) {
            super(config.title);
            this.config = config;
            this.parent = parent;
            for (ConfigCategory c : config.categories) {
                for (OptionGroup g : c.groups) if (!g.collapsed()) unfolded.add(g);
            }
        }

        @Override
        protected void init() {
            int n = config.categories.size();
            int cw = Math.min(120, (width - 20) / Math.max(1, n));
            for (int i = 0; i < n; i++) {
                int index = i;
                Button tab = addRenderableWidget(Button.builder(config.categories.get(i).name(), b -> {
                    category = index;
                    scroll = 0;
                    rebuildWidgets();
                }).bounds(width / 2 - cw * n / 2 + i * cw, 20, cw - 2, 20).build());
                tab.active = i != category;
            }
            List<List<AbstractWidget>> rows = rows(width / 2 - 150, 300);
            maxScroll = Math.max(0, rows.size() * ROW - (height - 32 - TOP));
            scroll = Math.clamp(scroll, 0, maxScroll);
            for (int r = 0; r < rows.size(); r++) {
                int y = TOP + r * ROW - scroll;
                for (AbstractWidget w : rows.get(r)) {
                    w.setY(y);
                    w.visible = y >= TOP && y + 20 <= height - 32;
                    addRenderableWidget(w);
                }
            }
            boolean changed = changed();
            save = addRenderableWidget(Button.builder(Component.literal("Save Changes"), b -> {
                forEachValue(Option::apply, ListOption::apply);
                if (config.saveFunction != null) config.saveFunction.run();
                rebuildWidgets();
            }).bounds(width / 2 - 154, height - 26, 150, 20).build());
            save.active = changed;
            addRenderableWidget(Button.builder(Component.translatable(changed ? "gui.cancel" : "gui.done"),
                    b -> onClose()).bounds(width / 2 + 4, height - 26, 150, 20).build());
        }

        /** The chosen category's rows, each one or two widgets. */
        private List<List<AbstractWidget>> rows(int x, int w) {
            List<List<AbstractWidget>> rows = new ArrayList<>();
            ConfigCategory c = config.categories.get(category);
            // Each row is only the controller's widget, with no description panel and no
            // reset-to-default button, though YACL shows both for an option.
            for (Option<?> o : c.options) rows.add(List.of(o.widget(this, x, 0, w)));
            for (OptionGroup g : c.groups) {
                boolean open = unfolded.contains(g);
                rows.add(List.of(Button.builder(Component.literal(open ? "▼ " : "▶ ").append(g.name()), b -> {
                    if (!unfolded.remove(g)) unfolded.add(g);
                    rebuildWidgets();
                }).bounds(x, 0, w, 20).build()));
                if (!open) continue;
                for (Option<?> o : g.options()) rows.add(List.of(o.widget(this, x + 10, 0, w - 10)));
                if (g instanceof ListOption<?> list) listRows(list, rows, x + 10, w - 10);
            }
            return rows;
        }

        private <T> void listRows(ListOption<T> list, List<List<AbstractWidget>> rows, int x, int w) {
            for (Option<T> entry : list.entries()) {
                // Entries get only a remove button here, while YACL's list entries also have move
                // up and move down buttons.
                rows.add(List.of(entry.widget(this, x, 0, w - 24), Button.builder(Component.literal("−"), b -> {
                    list.removeEntry(entry);
                    rebuildWidgets();
                }).bounds(x + w - 20, 0, 20, 20).build()));
            }
            rows.add(List.of(Button.builder(Component.literal("+"), b -> {
                list.addEntry();
                rebuildWidgets();
            }).bounds(x, 0, 20, 20).build()));
        }

        private void forEachValue(Consumer<Option<?>> option, Consumer<ListOption<?>> list) {
            for (ConfigCategory c : config.categories) {
                c.options.forEach(option);
                for (OptionGroup g : c.groups) {
                    g.options().forEach(option);
                    if (g instanceof ListOption<?> l) list.accept(l);
                }
            }
        }

        private boolean changed() {
            boolean[] any = {false};
            forEachValue(o -> any[0] |= o.changed(), l -> any[0] |= l.changed());
            return any[0];
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double hAmt, double vAmt) {
            int next = Math.clamp(scroll - (int) (vAmt * ROW), 0, maxScroll);
            if (next == scroll) return false;
            scroll = next;
            rebuildWidgets();
            return true;
        }

        @Override
        public void tick() {
            // Edits change the Save and Done/Cancel buttons.
            if (changed() != save.active) rebuildWidgets();
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
            super.extractRenderState(ctx, mouseX, mouseY, delta);
            ctx.centeredText(font, title, width / 2, 6, 0xFFFFFFFF);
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

        /**
         * Accepts a null title and an empty category list, unlike YACL, whose build throws on
         * either.
         */
        public YetAnotherConfigLib build() {
            return new YetAnotherConfigLib(title, categories, saveFunction);
        }
    }
}
