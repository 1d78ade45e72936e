/*
 * Bundles the dungeon list, the selected dungeon id, the remaining reset cooldown in ticks and an
 * item id for the return button into one payload. The list reuses DungeonListEntry's codec through
 * ByteBufCodecs.list(), which writes the element count and then each entry.
 */
package com.evtenia.dungeoning.network.payload;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenDungeonSelectPayload(
        List<DungeonListEntry> dungeons,
        String selectedDungeonId,
        long resetCooldownRemainingTicks,
        ResourceLocation returnButtonItem
) implements CustomPacketPayload {
    public static final Type<OpenDungeonSelectPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "open_dungeon_select")
    );

    /**
     * A null selectedDungeonId is written as an empty string and read back as null, so a truly
     * empty id also arrives as null. The cooldown uses VAR_LONG, so 200 ticks takes two bytes
     * because it needs eight bits. returnButtonItem is written with no null substitution.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenDungeonSelectPayload> STREAM_CODEC = StreamCodec.composite(
            DungeonListEntry.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenDungeonSelectPayload::dungeons,
            ByteBufCodecs.STRING_UTF8, payload -> payload.selectedDungeonId() == null ? "" : payload.selectedDungeonId(),
            ByteBufCodecs.VAR_LONG, OpenDungeonSelectPayload::resetCooldownRemainingTicks,
            ResourceLocation.STREAM_CODEC, OpenDungeonSelectPayload::returnButtonItem,
            (dungeons, selectedId, resetCooldown, returnItem) -> new OpenDungeonSelectPayload(
                    dungeons,
                    selectedId.isEmpty() ? null : selectedId,
                    resetCooldown,
                    returnItem
            )
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
