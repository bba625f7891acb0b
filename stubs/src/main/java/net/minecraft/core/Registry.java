// Stand-in for Minecraft's registry: ids to values and back; in a defaulted registry unknown ids give
// the default (null without one).
package net.minecraft.core;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public class Registry<T> implements Iterable<T>, HolderLookup.RegistryLookup<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();
    private final Identifier defaultId;

    /** Stand-in only: {@code defaultId} null makes a registry without a default. */
    public Registry(String defaultId) {
        this.defaultId = defaultId == null ? null : Identifier.parse(defaultId);
    }

    /** Stand-in only: how the stand-in's Blocks and Items enter the registry. */
    public <V extends T> V register(String id, V value) {
        Identifier key = Identifier.parse(id);
        // A repeated id replaces the value here, and the old value keeps its reverse entry, where
        // the game's registry throws on a duplicate key.
        byId.put(key, value);
        byValue.put(value, key);
        return value;
    }

    /** Stand-in only: puts registered values into a tag. */
    @SafeVarargs
    public final void tag(TagKey<T> tag, T... values) {
        Set<T> members = tags.computeIfAbsent(tag, k -> Collections.newSetFromMap(new IdentityHashMap<>()));
        Collections.addAll(members, values);
    }

    boolean isInTag(TagKey<T> tag, T value) {
        Set<T> members = tags.get(tag);
        return members != null && members.contains(value);
    }

    public T getValue(Identifier id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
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

    @Override
    public Iterator<T> iterator() {
        return values().iterator();
    }

    /** Stand-in only: the holder of a registered value (one per value). */
    public Holder.Reference<T> wrapAsHolder(T value) {
        // Throws for an unregistered value here, while the game's registry wraps such a value in a
        // direct holder.
        if (!byValue.containsKey(value)) throw new IllegalStateException("Unregistered value: " + value);
        return holders.computeIfAbsent(value, v -> new Holder.Reference<>(this, v));
    }

    @Override
    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        T value = byId.get(key.identifier());
        if (value == null) throw new IllegalStateException("Missing key in registry: " + key);
        return wrapAsHolder(value);
    }
}
