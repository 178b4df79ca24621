// Stand-in for the game's Registry: an open id <-> value table.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Adds value under id; a second registration of the same id or value throws. */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        synchronized (registry) {
            if (registry.byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in " + registry);
            if (registry.byValue.containsKey(value)) throw new IllegalStateException("Value registered twice in " + registry + ": " + id);
            registry.byId.put(id, value);
            registry.byValue.put(value, id);
        }
        return value;
    }

    /** The value registered under id, or null. */
    public synchronized T get(Identifier id) {
        return byId.get(id);
    }

    /** The id of a registered value, or null. */
    public synchronized Identifier getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
