// Stand-in for Minecraft's DamageTypes: keys of the vanilla damage types the mod and host use.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    public static final ResourceKey<DamageType> FALL = create("fall");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = create("player_attack");

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> create(String name) {
        return ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}
