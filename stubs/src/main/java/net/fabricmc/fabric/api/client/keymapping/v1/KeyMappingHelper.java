// Stand-in for Fabric API's KeyMappingHelper: keeps the key mappings mods register.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        // Keeps duplicates, while Fabric throws on a repeated mapping or name.
        REGISTERED.add(mapping);
        return mapping;
    }

    /** Stand-in only: the mappings registered so far, in order. */
    public static List<KeyMapping> registered() {
        return REGISTERED;
    }
}
