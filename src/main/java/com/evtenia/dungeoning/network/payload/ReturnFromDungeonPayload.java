/*
 * Holds no fields and works as a return signal identified only by its type id. Encoding writes no
 * bytes at all.
 */
package com.evtenia.dungeoning.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ReturnFromDungeonPayload() implements CustomPacketPayload {
    public static final ReturnFromDungeonPayload INSTANCE = new ReturnFromDungeonPayload();

    public static final Type<ReturnFromDungeonPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "return_from_dungeon")
    );

    /**
     * The unit codec returns the shared INSTANCE on decode. Encoding succeeds for any
     * ReturnFromDungeonPayload, since record equality over zero components makes all instances
     * equal.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReturnFromDungeonPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
