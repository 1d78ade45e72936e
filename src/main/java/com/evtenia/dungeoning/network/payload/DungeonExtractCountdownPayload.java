/*
 * Carries a dungeon's id, display name, remaining seconds and an active flag as one custom
 * payload, written to the buffer as two UTF-8 strings, a variable-length int and a boolean, in
 * that order.
 */
package com.evtenia.dungeoning.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DungeonExtractCountdownPayload(
        String dungeonId,
        String dungeonName,
        int remainingSeconds,
        boolean active
) implements CustomPacketPayload {
    public static final Type<DungeonExtractCountdownPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "extract_countdown"));

    /**
     * The order of pairs in composite fixes the wire order, and decoding reads in the same
     * sequence, so both ends must agree on it. With VAR_INT, 30 seconds fits in one byte because
     * it is below 128.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonExtractCountdownPayload> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.STRING_UTF8, DungeonExtractCountdownPayload::dungeonId,
                    ByteBufCodecs.STRING_UTF8, DungeonExtractCountdownPayload::dungeonName,
                    ByteBufCodecs.VAR_INT, DungeonExtractCountdownPayload::remainingSeconds,
                    ByteBufCodecs.BOOL, DungeonExtractCountdownPayload::active,
                    DungeonExtractCountdownPayload::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
