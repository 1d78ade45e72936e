/*
 * Registers the per-player dungeon-data attachment: new holders start at PlayerDungeonData.EMPTY,
 * the value is saved with its CODEC, carried over when the player dies, and synced with its
 * STREAM_CODEC only to the player who holds it.
 */
package com.evtenia.dungeoning.player;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ModAttachments {
    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "evtenia_dungeoning");

    public static final Supplier<AttachmentType<PlayerDungeonData>> PLAYER_DUNGEON_DATA =
            ATTACHMENT_TYPES.register("player_dungeon_data", () ->
                    AttachmentType.builder(() -> PlayerDungeonData.EMPTY)
                            .serialize(PlayerDungeonData.CODEC)
                            .copyOnDeath()
                            .sync(ModAttachments::shouldSyncToPlayer, PlayerDungeonData.STREAM_CODEC)
                            .build()
            );

    private ModAttachments() {}

    /**
     * Sync filter that is true only when the attachment's holder is the receiving player, so no
     * other client receives this player's data.
     */
    private static boolean shouldSyncToPlayer(IAttachmentHolder holder, ServerPlayer player) {
        return holder == player;
    }
}
