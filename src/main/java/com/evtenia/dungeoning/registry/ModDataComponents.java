/*
 * Registers one item data component, DUNGEON_ID, which holds a string. It is stored with the item
 * through Codec.STRING and sent to clients as a UTF-8 string.
 */
package com.evtenia.dungeoning.registry;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModDataComponents {
    public static final DeferredRegister.DataComponents DATA_COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "evtenia_dungeoning");

    /**
     * Both codecs are required: persistent keeps the value in saved item data, and
     * networkSynchronized lets clients see it.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> DUNGEON_ID =
            DATA_COMPONENTS.registerComponentType(
                    "dungeon_id",
                    builder -> builder
                            .persistent(Codec.STRING)
                            .networkSynchronized(ByteBufCodecs.STRING_UTF8));

    private ModDataComponents() {
    }
}
