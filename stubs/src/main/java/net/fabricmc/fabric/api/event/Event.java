// Stand-in for Fabric API's Event: the listeners registered for one hook, in registration order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    /**
     * No invoker() here; Fabric's Event calls its listeners through it.
     */
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** Stand-in only: the registered listeners, for the host to call when the hook fires. */
    public List<T> listeners() {
        return listeners;
    }
}
