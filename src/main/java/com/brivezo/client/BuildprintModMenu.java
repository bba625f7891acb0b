/*
 * Gives Mod Menu's config button its screen factory by returning SettingsScreen::create.
 */
package com.brivezo.client;

import com.brivezo.client.gui.SettingsScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class BuildprintModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return SettingsScreen::create;
    }
}
