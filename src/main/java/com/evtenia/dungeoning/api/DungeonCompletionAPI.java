package com.evtenia.dungeoning.api;

import com.evtenia.dungeoning.completion.DungeonCompletionService;
import com.evtenia.dungeoning.completion.ExtractSource;
import com.evtenia.dungeoning.player.ModAttachments;
import com.evtenia.dungeoning.player.PlayerDungeonData;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Public API for addons.
 */
public final class DungeonCompletionAPI {

    /**
     * Static API only; never instantiated.
     */
    private DungeonCompletionAPI() {
    }

    /**
     * Request dungeon completion.
     *
     * @param dungeonId dungeon id
     * @param triggerer player who triggered the completion, or null to request it without a player
     * @return result of the extract request; false if no server is running
     */
    public static boolean complete(String dungeonId, @Nullable ServerPlayer triggerer) {
        // With a triggerer, the player-based overload runs; without one, the running server is
        // looked up globally.
        if (triggerer != null) {
            return DungeonCompletionService.requestExtract(dungeonId, triggerer, ExtractSource.API);
        }
        // Null when no server is running, for example on a client at the main menu.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return false;
        }
        return DungeonCompletionService.requestExtract(server, dungeonId, null, ExtractSource.API);
    }

    /**
     * Complete using the player's currently stored dungeon session id.
     */
    public static boolean completeForPlayer(ServerPlayer player) {
        // Uses the session id stored on the player; returns false when no session is active,
        // without firing any request.
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        if (!data.hasActiveSession()) {
            return false;
        }
        return DungeonCompletionService.requestExtract(data.activeDungeonId(), player, ExtractSource.API);
    }

    @Nullable
    public static String getActiveDungeonId(ServerPlayer player) {
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        // Null whenever no session is active, even if an old id is still stored.
        return data.hasActiveSession() ? data.activeDungeonId() : null;
    }
}
