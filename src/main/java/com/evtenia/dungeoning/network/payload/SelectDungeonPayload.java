/*
 * Carries a single dungeon id as a UTF-8 string, the only content of this payload.
 */
package com.evtenia.dungeoning.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SelectDungeonPayload(String dungeonId) implements CustomPacketPayload {
    public static final Type<SelectDungeonPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "select_dungeon")
    );

    /**
     * Unlike the other payloads' optional strings, dungeonId gets no empty-string substitution, so
     * the payload should be built with a non-null id before it is encoded.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectDungeonPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, SelectDungeonPayload::dungeonId,
            SelectDungeonPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
