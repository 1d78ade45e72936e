// Stand-in for Minecraft's BuiltInRegistries: the static registries, themselves listed in REGISTRY by their key.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY =
            new Registry<>(ResourceKey.createRegistryKey(Registry.ROOT_REGISTRY_NAME));
    private static final ResourceLocation AIR = ResourceLocation.withDefaultNamespace("air");

    public static final Registry<Block> BLOCK = add(new Registry<>(Registries.BLOCK, AIR));
    public static final Registry<Item> ITEM = add(new Registry<>(Registries.ITEM, AIR));
    /**
     * The game's entity-type registry falls back to pig for unknown ids; this one has no default,
     * so get returns null.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = add(new Registry<>(Registries.ENTITY_TYPE));
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = add(new Registry<>(Registries.BLOCK_ENTITY_TYPE));
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = add(new Registry<>(Registries.CREATIVE_MODE_TAB));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new Registry<>(Registries.DATA_COMPONENT_TYPE));
    public static final Registry<SoundEvent> SOUND_EVENT = add(new Registry<>(Registries.SOUND_EVENT));
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = add(new Registry<>(Registries.PARTICLE_TYPE));

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> add(Registry<T> registry) {
        return REGISTRY.register(registry.key().location(), registry);
    }
}
