// Stand-in for Minecraft's EntityType: a registered kind of entity with its hitbox size.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item", 0.25F, 0.25F);
    public static final EntityType<Player> PLAYER = register("player", 0.6F, 1.8F);
    /**
     * Both constants are typed over LivingEntity in this stub, whereas the game declares ZOMBIE as
     * EntityType<Zombie> and SKELETON as EntityType<Skeleton>.
     */
    public static final EntityType<LivingEntity> ZOMBIE = register("zombie", 0.6F, 1.95F);
    public static final EntityType<LivingEntity> SKELETON = register("skeleton", 0.6F, 1.99F);

    private final float width;
    private final float height;

    public EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    private static <T extends Entity> EntityType<T> register(String name, float width, float height) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(name), new EntityType<>(width, height));
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
