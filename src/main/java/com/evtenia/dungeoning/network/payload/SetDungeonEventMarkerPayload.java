package com.evtenia.dungeoning.network.payload;

import com.evtenia.dungeoning.EvteNiaDungeoning;
import com.evtenia.dungeoning.block.entity.DungeonEventMarkerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Sent by the marker edit screen on Done: the marker's position and the two fields as typed. The
 * server normalizes both through the block entity.
 */
public record SetDungeonEventMarkerPayload(BlockPos pos, String eventId, String blockReplace) implements CustomPacketPayload {
    public static final Type<SetDungeonEventMarkerPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evtenia_dungeoning", "set_dungeon_event_marker")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, SetDungeonEventMarkerPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SetDungeonEventMarkerPayload::pos,
            ByteBufCodecs.STRING_UTF8, SetDungeonEventMarkerPayload::eventId,
            ByteBufCodecs.STRING_UTF8, SetDungeonEventMarkerPayload::blockReplace,
            SetDungeonEventMarkerPayload::new
    );

    /**
     * A marker more than 8 blocks from the sender is out of reach of any edit screen.
     */
    private static final double MAX_EDIT_DISTANCE_SQR = 8.0D * 8.0D;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Only a creative player may edit, as only creative players can open the editor, and only a
     * loaded marker within reach in the sender's own level. Anything else is dropped.
     */
    public static void handle(SetDungeonEventMarkerPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player) || !player.isCreative()) {
                return;
            }
            BlockPos pos = payload.pos();
            if (!player.level().isLoaded(pos)
                    || player.position().distanceToSqr(Vec3.atCenterOf(pos)) > MAX_EDIT_DISTANCE_SQR) {
                return;
            }
            if (player.level().getBlockEntity(pos) instanceof DungeonEventMarkerBlockEntity marker) {
                marker.setFields(payload.eventId(), payload.blockReplace());
                EvteNiaDungeoning.LOGGER.debug("{} set event marker at {} to '{}' / '{}'",
                        player.getGameProfile().getName(), pos, marker.getEventId(), marker.getBlockReplace());
            }
        });
    }
}
