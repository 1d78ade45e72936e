/*
 * Sends a player's dungeon state as one payload: whether they are in the dungeon dimension, the
 * overworld game time, the game time of their last return, the return cooldown length in ticks and
 * the return button item id. All five components are written in declaration order.
 */
package com.evtenia.dungeoning.network.payload;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncPlayerDungeonDataPayload(
        boolean inDungeonDimension,
        long overworldGameTime,
        long lastReturnGameTime,
        long returnCooldownTicks,
        ResourceLocation returnButtonItem
) implements CustomPacketPayload {
    public static final Type<SyncPlayerDungeonDataPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "sync_player_dungeon_data")
    );

    /**
     * The three long values use VAR_LONG at seven bits per byte. A game time of 24000 needs 15
     * bits and so takes three bytes, while any negative value takes the full ten.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPlayerDungeonDataPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, SyncPlayerDungeonDataPayload::inDungeonDimension,
            ByteBufCodecs.VAR_LONG, SyncPlayerDungeonDataPayload::overworldGameTime,
            ByteBufCodecs.VAR_LONG, SyncPlayerDungeonDataPayload::lastReturnGameTime,
            ByteBufCodecs.VAR_LONG, SyncPlayerDungeonDataPayload::returnCooldownTicks,
            ResourceLocation.STREAM_CODEC, SyncPlayerDungeonDataPayload::returnButtonItem,
            SyncPlayerDungeonDataPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
