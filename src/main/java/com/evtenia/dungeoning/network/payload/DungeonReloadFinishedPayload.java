/*
 * Marks the end of a reload with two booleans, whether it succeeded and whether the selection
 * screen should open, each written as a single byte.
 */
package com.evtenia.dungeoning.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DungeonReloadFinishedPayload(boolean success, boolean openSelectionScreen) implements CustomPacketPayload {
    /**
     * This id under the evtenia_dungeoning namespace identifies the payload on the wire and
     * selects STREAM_CODEC for incoming bytes.
     */
    public static final Type<DungeonReloadFinishedPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "dungeon_reload_finished")
    );

    /**
     * success is written and read first and openSelectionScreen second, so swapping the two pairs
     * would swap their meanings on decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DungeonReloadFinishedPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, DungeonReloadFinishedPayload::success,
            ByteBufCodecs.BOOL, DungeonReloadFinishedPayload::openSelectionScreen,
            DungeonReloadFinishedPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
