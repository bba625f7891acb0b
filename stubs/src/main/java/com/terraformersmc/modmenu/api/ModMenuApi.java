// Stand-in for Mod Menu's ModMenuApi: the entrypoint through which a mod gives its config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    /**
     * Abstract here; Mod Menu gives it a default that returns no screen.
     */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
