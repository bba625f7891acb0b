// Stand-in for Fabric API's ResourceManagerHelper: one helper per pack type, keeping its reload listeners.
package net.fabricmc.fabric.api.resource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.packs.PackType;

public final class ResourceManagerHelper {
    private static final Map<PackType, ResourceManagerHelper> HELPERS = new ConcurrentHashMap<>();

    private final List<SimpleSynchronousResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {}

    public static ResourceManagerHelper get(PackType type) {
        return HELPERS.computeIfAbsent(type, t -> new ResourceManagerHelper());
    }

    public void registerReloadListener(SimpleSynchronousResourceReloadListener listener) {
        // Adds every listener, while Fabric warns and skips one whose id is already registered.
        listeners.add(listener);
    }

    /** Stand-in only: the registered listeners, for the host to call on a resource reload. */
    public List<SimpleSynchronousResourceReloadListener> listeners() {
        return listeners;
    }
}
