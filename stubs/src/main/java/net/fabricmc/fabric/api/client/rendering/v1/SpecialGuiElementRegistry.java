// Stand-in for Fabric API's SpecialGuiElementRegistry: the mods' picture-in-picture GUI renderers,
// which the game's GUI renderer makes once and draws their render states with.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

public final class SpecialGuiElementRegistry {
    private static final List<Factory> FACTORIES = new CopyOnWriteArrayList<>();

    private SpecialGuiElementRegistry() {}

    public static void register(Factory factory) {
        FACTORIES.add(factory);
    }

    /** Stand-in only: the factories registered, in order. */
    public static List<Factory> factories() {
        return List.copyOf(FACTORIES);
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> createSpecialRenderer(Context context);
    }

    /** What a factory is handed; the stand-in's carries nothing Buildprint reads. */
    public interface Context {
    }
}
