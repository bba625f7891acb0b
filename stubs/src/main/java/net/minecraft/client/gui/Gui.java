// Stand-in for Minecraft's Gui: the in-game GUI, holding the open screen.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    /**
     * Closes the open screen and opens {@code screen} (null: none) at the window's GUI size; the game
     * lets the mouse go for a screen and takes it back without one.
     */
    public void setScreen(Screen screen) {
        Screen old = this.screen;
        this.screen = screen;
        if (old != null && old != screen) old.removed();
        Minecraft.getInstance().mouseHandler.setMouseGrabbed(screen == null && Minecraft.getInstance().player != null);
        if (screen != null) {
            var window = Minecraft.getInstance().getWindow();
            screen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Screen screen() {
        return screen;
    }
}
