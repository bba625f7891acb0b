// Stand-in for Minecraft's MenuTabBar: a row of equal-width tab buttons across the screen's top;
// selecting one makes it the tab manager's current tab; the current tab's title is drawn lit.
package net.minecraft.client.gui.components.tabs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class MenuTabBar extends AbstractWidget {
    private static final int HEIGHT = 24;

    private final TabManager tabManager;
    private final List<Tab> tabs;

    private MenuTabBar(TabManager tabManager, int width, List<Tab> tabs) {
        super(0, 0, width, HEIGHT, Component.empty());
        this.tabManager = tabManager;
        this.tabs = List.copyOf(tabs);
    }

    public static Builder builder(TabManager tabManager, int width) {
        return new Builder(tabManager, width);
    }

    /** Spreads the tabs over {@code width}. */
    public void arrangeElements(int width) {
        // The game also lays out its tab buttons here, but this stub only stores the width and
        // works out each tab's span when drawing.
        setWidth(width);
    }

    public void selectTab(int index, boolean playClickSound) {
        tabManager.setCurrentTab(tabs.get(index), playClickSound);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor ctx, int mouseX, int mouseY, float delta) {
        int w = getWidth() / tabs.size();
        for (int i = 0; i < tabs.size(); i++) {
            boolean current = tabs.get(i) == tabManager.getCurrentTab();
            ctx.fill(getX() + i * w, getY() + getHeight() - 2, getX() + (i + 1) * w, getY() + getHeight(),
                    current ? 0xFFFFFFFF : 0xFF404040);
            ctx.centeredText(Minecraft.getInstance().font, tabs.get(i).getTabTitle(), getX() + i * w + w / 2,
                    getY() + 8, current ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
    }

    @Override
    public void onClick(MouseButtonEvent click, boolean doubled) {
        // With 3 tabs on a bar 300 wide, a click at x 250 gives 250 * 3 / 300 = 2; the clamp
        // covers clicks at or past either edge.
        int index = (int) ((click.x() - getX()) * tabs.size() / getWidth());
        selectTab(Math.clamp(index, 0, tabs.size() - 1), true);
    }

    public static class Builder {
        private final TabManager tabManager;
        private final int width;
        private final List<Tab> tabs = new ArrayList<>();

        Builder(TabManager tabManager, int width) {
            this.tabManager = tabManager;
            this.width = width;
        }

        public Builder addTabs(Tab... tabs) {
            this.tabs.addAll(List.of(tabs));
            return this;
        }

        public MenuTabBar build() {
            return new MenuTabBar(tabManager, width, tabs);
        }
    }
}
