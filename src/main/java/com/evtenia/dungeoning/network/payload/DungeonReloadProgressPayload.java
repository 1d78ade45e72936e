/*
 * Reports reload progress as a step count out of a total, plus a status key and an optional
 * argument string. The codec maps a missing argument to an empty string on the wire.
 */
package com.evtenia.dungeoning.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DungeonReloadProgressPayload(
        int currentStep,
        int totalSteps,
        String statusKey,
        String statusArg
) implements CustomPacketPayload {
    public static final Type<DungeonReloadProgressPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "dungeon_reload_progress")
    );

    /**
     * A null statusArg is written as an empty string, and the decoding lambda turns an empty
     * string back into null. A null therefore survives the round trip, but an argument that really
     * was empty also arrives as null. The codec does not limit currentStep relative to totalSteps.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonReloadProgressPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, DungeonReloadProgressPayload::currentStep,
            ByteBufCodecs.VAR_INT, DungeonReloadProgressPayload::totalSteps,
            ByteBufCodecs.STRING_UTF8, DungeonReloadProgressPayload::statusKey,
            ByteBufCodecs.STRING_UTF8, payload -> payload.statusArg() == null ? "" : payload.statusArg(),
            (current, total, key, arg) -> new DungeonReloadProgressPayload(
                    current,
                    total,
                    key,
                    arg.isEmpty() ? null : arg
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
