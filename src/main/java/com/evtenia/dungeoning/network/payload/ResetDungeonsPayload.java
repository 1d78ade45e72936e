/*
 * Holds no fields. Its meaning comes entirely from its type id, so it acts as a bare reset signal
 * between the two sides.
 */
package com.evtenia.dungeoning.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ResetDungeonsPayload() implements CustomPacketPayload {
    public static final ResetDungeonsPayload INSTANCE = new ResetDungeonsPayload();

    public static final Type<ResetDungeonsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "reset_dungeons")
    );

    /**
     * StreamCodec.unit writes no bytes and decodes to INSTANCE. On encode it requires the value to
     * equal INSTANCE, and every instance of this field-less record is equal to it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ResetDungeonsPayload> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
