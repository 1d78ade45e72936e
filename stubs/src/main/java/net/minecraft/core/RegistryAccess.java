// Stand-in for Minecraft's RegistryAccess: the registries a level can see (built-in ones plus added dynamic ones).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceLocation, Registry<?>> dynamic = new LinkedHashMap<>();

    /**
     * The game has no such method; here a registry added later replaces one with the same location
     * and hides a built-in registry of that name.
     */
    public synchronized <T> Registry<T> addRegistry(Registry<T> registry) {
        dynamic.put(registry.key().location(), registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public synchronized <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> found = dynamic.get(key.location());
        if (found == null) {
            found = BuiltInRegistries.REGISTRY.get(key.location());
        }
        return Optional.ofNullable((Registry<E>) found);
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    public <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registryOrThrow(key).asLookup();
    }
}
