// Stand-in for Fabric API's HudElementRegistry: the HUD elements by id, in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD element " + id + " already added");
    }

    /** Stand-in only: the elements in drawing order, for the game's HUD to draw each frame. */
    public static List<HudElement> elements() {
        return List.copyOf(ELEMENTS.values());
    }

    /** Replaces the element in place; an element the stand-in's HUD lacks is replaced as one that draws nothing. */
    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement previous = ELEMENTS.getOrDefault(id, (context, tickCounter) -> {});
        ELEMENTS.put(id, replacer.apply(previous));
    }
}
