// Stand-in for Minecraft's (defaulted) registry: ids to values and back; unknown ids give the default.
package net.minecraft.core;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Identifier defaultId;

    public Registry(String defaultId) {
        this.defaultId = Identifier.parse(defaultId);
    }

    /** Stand-in only: how the stand-in's Blocks and Items enter the registry. */
    public <V extends T> V register(String id, V value) {
        Identifier key = Identifier.parse(id);
        byId.put(key, value);
        byValue.put(value, key);
        return value;
    }

    public T getValue(Identifier id) {
        T value = id == null ? null : byId.get(id);
        return value != null ? value : byId.get(defaultId);
    }

    public Identifier getKey(T value) {
        Identifier id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    public boolean containsKey(Identifier id) {
        return byId.containsKey(id);
    }

    public Collection<T> values() {
        return Collections.unmodifiableCollection(byId.values());
    }
}
