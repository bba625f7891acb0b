// Stand-in for Minecraft's StateDefinition: a block's properties and its one instance per state.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final Block owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final BlockState any;

    public StateDefinition(Block owner, Property<?>... props) {
        this.owner = owner;
        Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
        for (Property<?> p : props) {
            properties.put(p.getName(), p);
            defaults.put(p, p.getPossibleValues().getFirst());
        }
        any = state(defaults);
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The properties in the order the block defines them. */
    Collection<Property<?>> properties() {
        return properties.values();
    }

    public BlockState any() {
        return any;
    }

    /** The one state with exactly these values. */
    synchronized BlockState state(Map<Property<?>, Comparable<?>> values) {
        // States are made here on first request, unlike Minecraft, which builds every combination
        // of values when the definition is created.
        return states.computeIfAbsent(values, v -> new BlockState(owner, Map.copyOf(v), this));
    }
}
