/*
 * Holds the mod-wide settings and an unmodifiable list of dungeon definitions, and converts
 * configured minutes and seconds into game ticks at 20 per second. defaults() supplies the values
 * used when no usable config file loads.
 */
package com.evtenia.dungeoning.config;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Mod config plus all dungeon definitions. */
public class DungeonConfig {
    private final ResourceLocation returnButtonItem;
    private final int returnCooldownMinutes;
    private final int resetCooldownMinutes;
    private final boolean protectStructures;
    private final boolean returnFallDamageImmunity;
    private final double teleportChargeSeconds;
    private final int portalActivationRadius;
    private final List<DungeonDefinition> dungeons;
    /**
     * 100 ticks is 5 seconds at 20 ticks per second.
     */
    public static final int RETURN_FALL_IMMUNITY_TICKS = 100;

    public DungeonConfig(
            ResourceLocation returnButtonItem,
            int returnCooldownMinutes,
            int resetCooldownMinutes,
            boolean protectStructures,
            boolean returnFallDamageImmunity,
            double teleportChargeSeconds,
            int portalActivationRadius,
            List<DungeonDefinition> dungeons
    ) {
        this.returnButtonItem = returnButtonItem;
        this.returnCooldownMinutes = returnCooldownMinutes;
        this.resetCooldownMinutes = resetCooldownMinutes;
        this.protectStructures = protectStructures;
        this.returnFallDamageImmunity = returnFallDamageImmunity;
        this.teleportChargeSeconds = teleportChargeSeconds;
        // The radius is forced to at least 1, so 0 or -5 become 1.
        this.portalActivationRadius = Math.max(1, portalActivationRadius);
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach this config.
        this.dungeons = List.copyOf(dungeons);
    }

    /**
     * These values match the ones the loader writes into a freshly generated config file and uses
     * for absent keys.
     */
    public static DungeonConfig defaults() {
        return new DungeonConfig(
                ResourceLocation.parse("minecraft:compass"),
                20,
                60,
                true,
                true,
                2.0D,
                16,
                Collections.emptyList()
        );
    }

    public ResourceLocation returnButtonItem() {
        return returnButtonItem;
    }

    public int returnCooldownMinutes() {
        return returnCooldownMinutes;
    }

    public int resetCooldownMinutes() {
        return resetCooldownMinutes;
    }

    public boolean protectStructures() {
        return protectStructures;
    }

    public boolean returnFallDamageImmunity() {
        return returnFallDamageImmunity;
    }

    public double teleportChargeSeconds() {
        return teleportChargeSeconds;
    }

    public int portalActivationRadius() {
        return portalActivationRadius;
    }

    /**
     * Rounds to the nearest tick, so 2.0 s gives 40 ticks and 1.26 s gives 25.
     */
    public int teleportChargeTicks() {
        return (int) Math.round(teleportChargeSeconds * 20.0D);
    }

    public List<DungeonDefinition> dungeons() {
        return dungeons;
    }

    /**
     * Multiplies in long so that large minute values do not overflow an int; for example, 20
     * minutes gives 24000 ticks.
     */
    public long returnCooldownTicks() {
        return returnCooldownMinutes * 60L * 20L;
    }

    public long resetCooldownTicks() {
        return resetCooldownMinutes * 60L * 20L;
    }

    /**
     * Returns null when the id is not a registered item, so callers must check the result.
     */
    public Item resolveReturnButtonItem() {
        return BuiltInRegistries.ITEM.getOptional(returnButtonItem).orElse(null);
    }

    /**
     * A linear scan that returns the first definition with an equal id, or null for a null or
     * unknown id.
     */
    public DungeonDefinition findDungeon(String id) {
        if (id == null) {
            return null;
        }
        for (DungeonDefinition dungeon : dungeons) {
            if (dungeon.id().equals(id)) {
                return dungeon;
            }
        }
        return null;
    }
}
