// Stand-in for Mod Menu's mod list, only its Configure button: opens the config screen a mod gives
// through its "modmenu" entrypoint.
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ModMenuApi;

import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ModMenu {
    private ModMenu() {}

    /** Stand-in only: Configure pressed on the mod list ({@code parent}); the screen opened, or null. */
    public static Screen configure(Screen parent) throws ReflectiveOperationException {
        List<String> mods = FabricLoader.getInstance().entrypointClasses("modmenu");
        if (mods.isEmpty()) return null;
        // Instantiates only the first modmenu entrypoint, while Mod Menu collects the entrypoints
        // of every mod.
        ModMenuApi api = (ModMenuApi) Class.forName(mods.getFirst()).getDeclaredConstructor().newInstance();
        Screen screen = api.getModConfigScreenFactory().create(parent);
        Minecraft.getInstance().gui.setScreen(screen);
        return screen;
    }
}
