/*
 * Server-side entry points for picking a dungeon, entering one, leaving it, and resetting every
 * dungeon. The request methods validate the input, skip if a teleport is already pending, and
 * offer the move to TeleportChargeManager. When begin returns false, they act at once through the
 * public teleport and return methods. Those methods repeat their own checks, so they can be called
 * directly. Cooldowns compare overworld game time against timestamps held in the player's
 * PlayerDungeonData attachment, and creative players bypass them. After selection, entry or
 * return, syncPlayerData pushes the resulting state to the client.
 */
package com.evtenia.dungeoning.teleport;

import com.evtenia.dungeoning.completion.DungeonCompletionService;
import com.evtenia.dungeoning.config.DungeonConfig;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.config.DungeonSpawnPoint;
import com.evtenia.dungeoning.dungeon.DungeonRegistry;
import com.evtenia.dungeoning.dungeon.DungeonReloadService;
import com.evtenia.dungeoning.dungeon.DungeonReloadType;
import com.evtenia.dungeoning.dungeon.DungeonSpawnHelper;
import com.evtenia.dungeoning.dungeon.DungeonWorldManager;
import com.evtenia.dungeoning.jigsaw.DungeonInstance;
import com.evtenia.dungeoning.network.payload.DungeonListEntry;
import com.evtenia.dungeoning.network.payload.OpenDungeonSelectPayload;
import com.evtenia.dungeoning.network.payload.SyncPlayerDungeonDataPayload;
import com.evtenia.dungeoning.player.ModAttachments;
import com.evtenia.dungeoning.player.PlayerDungeonData;
import com.evtenia.dungeoning.portal.DungeonPortalSupport;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.portal.DimensionTransition;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class DungeonTeleportService {
    private DungeonTeleportService() {
    }

    /**
     * Starts a REFRESH reload rather than sending the screen directly; a second call while a
     * reload is running is ignored.
     */
    public static void openSelectionScreen(ServerPlayer player) {
        if (DungeonReloadService.isReloading(player)) {
            return;
        }
        DungeonReloadService.start(player, DungeonReloadType.REFRESH, true);
    }

    public static void sendSelectionScreen(ServerPlayer player) {
        DungeonConfig config = DungeonConfigLoader.get();
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        List<DungeonListEntry> entries = new ArrayList<>();
        // Dungeons are listed in the order config.dungeons() returns them, copying only id, name,
        // description and image.
        for (DungeonDefinition definition : config.dungeons()) {
            entries.add(new DungeonListEntry(definition.id(), definition.name(), definition.description(), definition.image()));
        }
        // Overworld game time is the clock used for all the stored timestamps, so remaining time
        // stays consistent across dimensions; creative players get 0.
        long resetRemaining = cooldownRemainingTicks(player, player.getServer().overworld().getGameTime(), data.lastResetGameTime(), config.resetCooldownTicks());
        PacketDistributor.sendToPlayer(player, new OpenDungeonSelectPayload(entries, data.lastSelectedDungeonId(), resetRemaining, config.returnButtonItem()));
    }

    public static void selectDungeon(ServerPlayer player, String dungeonId) {
        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (definition == null) {
            player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.invalid_dungeon"), false);
            return;
        }
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        // Only the selection is stored; it does not teleport. The stored id is sent later as the
        // preselected entry in OpenDungeonSelectPayload.
        player.setData(ModAttachments.PLAYER_DUNGEON_DATA.get(), data.withSelectedDungeon(dungeonId));
        player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.dungeon_selected", definition.name()), false);
        syncPlayerData(player);
    }

    public static void requestTeleportToDungeon(ServerPlayer player, String dungeonId) {
        requestTeleportToDungeon(player, dungeonId, null);
    }

    /**
     * The order is validate, then drop the request if a teleport is already pending, then let
     * begin schedule it. A true result from begin means the charge manager now handles the
     * teleport, and false means teleport right away.
     */
    public static void requestTeleportToDungeon(ServerPlayer player, String dungeonId, @Nullable BlockPos entryPortalPos) {
        if (!canTeleportToDungeon(player, dungeonId)) {
            return;
        }
        if (TeleportChargeManager.hasPending(player)) {
            return;
        }
        if (TeleportChargeManager.begin(player, PendingTeleportType.TO_DUNGEON, dungeonId, entryPortalPos)) {
            return;
        }
        teleportToDungeon(player, dungeonId, entryPortalPos);
    }

    public static void teleportToDungeon(ServerPlayer player, String dungeonId) {
        teleportToDungeon(player, dungeonId, null);
    }

    public static void teleportToDungeon(ServerPlayer player, String dungeonId, @Nullable BlockPos entryPortalPos) {
        // This check is repeated because this public method can be reached without going through
        // the request path.
        if (!canTeleportToDungeon(player, dungeonId)) {
            return;
        }
        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        ServerLevel entryLevel = player.serverLevel();
        BlockPos keystonePos = null;
        // A keystone is only searched for near an entry portal; without one, keystonePos stays
        // null and the definition's shared instance is used below.
        if (entryPortalPos != null) {
            keystonePos = DungeonPortalSupport.findNearbyKeystone(entryLevel, entryPortalPos, dungeonId).orElse(null);
        }
        // When preparation fails, the message depends on the cause: a missing dungeon level gives
        // dimension_unavailable, and any other failure is reported as a generation failure.
        if (!DungeonWorldManager.preparePlayerTeleport(player.getServer(), definition, entryLevel, keystonePos)) {
            ServerLevel dungeonLevel = DungeonWorldManager.getDungeonLevel(player.getServer());
            if (dungeonLevel == null) {
                player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.dimension_unavailable"), false);
            } else {
                player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.generation_failed", definition.name()), false);
            }
            return;
        }
        ServerLevel dungeonLevel = DungeonWorldManager.getDungeonLevel(player.getServer());
        if (dungeonLevel == null) {
            player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.dimension_unavailable"), false);
            return;
        }
        // A portal entry starts a session tied to that portal, while any other entry starts one
        // without a keystone.
        if (entryPortalPos != null) {
            DungeonCompletionService.beginSessionFromPortal(player, dungeonId, entryPortalPos);
        } else {
            DungeonCompletionService.beginSessionWithoutKeystone(player, dungeonId);
        }

        // A keystone found near the portal selects the instance bound to that keystone in the
        // entry dimension; otherwise the instance is looked up by dungeon id.
        DungeonInstance instance = keystonePos != null
                ? DungeonWorldManager.getInstanceForKeystone(entryLevel.dimension(), keystonePos)
                : DungeonWorldManager.getInstance(definition.id());
        if (instance == null) {
            player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.generation_failed", definition.name()), false);
            return;
        }

        DungeonSpawnPoint spawn = DungeonSpawnHelper.resolveSpawn(instance);
        // The spawn point carries position and facing, so the player arrives turned as the
        // instance's spawn defines.
        player.teleportTo(dungeonLevel, spawn.x(), spawn.y(), spawn.z(), spawn.yaw(), spawn.pitch());
        player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.entered_dungeon", definition.name()), false);
        syncPlayerData(player);
    }

    /**
     * A player with an active session takes the extract path: only the return cooldown is checked,
     * with no dungeon-dimension check and no charge, and leaving is handed to leaveInstance. Other
     * players take the charged return below.
     */
    public static void requestReturnToSpawn(ServerPlayer player) {
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        if (data.hasActiveSession()) {
            if (!canStartExtractReturn(player)) {
                return;
            }
            DungeonCompletionService.leaveInstance(player);
            return;
        }
        if (!canReturnToSpawn(player)) {
            return;
        }
        if (TeleportChargeManager.hasPending(player)) {
            return;
        }
        // With no entry portal, the pending spawn teleport carries no dungeon id.
        if (TeleportChargeManager.begin(player, PendingTeleportType.TO_SPAWN, null)) {
            return;
        }
        returnToSpawn(player);
    }

    public static void returnToSpawn(ServerPlayer player) {
        if (!canReturnToSpawn(player)) {
            return;
        }
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        // The time is read before the dimension change and is stored only if the change succeeds.
        long now = player.server.overworld().getGameTime();
        // The destination is the player's respawn location, and it is resolved the same way a
        // respawn would resolve it.
        DimensionTransition transition = player.findRespawnPositionAndUseSpawnBlock(false, DimensionTransition.DO_NOTHING);
        // A null result means the transfer did not happen, so no return time is stamped and
        // nothing is synced.
        if (player.changeDimension(transition) == null) {
            return;
        }
        // Any fall distance built up in the dungeon is cleared so it cannot deal damage after
        // arrival.
        player.resetFallDistance();
        // Creative players never get a return timestamp, which fits cooldownRemainingTicks
        // ignoring them anyway.
        if (!player.isCreative()) {
            player.setData(ModAttachments.PLAYER_DUNGEON_DATA.get(), data.withReturnTime(now));
        }
        syncPlayerData(player);
        player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.returned_to_spawn"), false);
    }

    /**
     * With resetCooldownTicks 36000, lastReset 10000 and now 20000, elapsed is 10000 and remaining
     * is 26000, which formatMinutes shows as ceil(21.67) = 22 minutes.
     */
    public static void resetAllDungeons(ServerPlayer player) {
        if (DungeonReloadService.isReloading(player)) {
            return;
        }
        DungeonConfig config = DungeonConfigLoader.get();
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        long now = player.server.overworld().getGameTime();
        long remaining = cooldownRemainingTicks(player, now, data.lastResetGameTime(), config.resetCooldownTicks());
        if (remaining > 0) {
            player.displayClientMessage(Component.translatable(
                    "message.evtenia_dungeoning.reset_cooldown",
                    formatMinutes(remaining)), true);
            return;
        }
        if (!player.isCreative()) {
            // The reset time is stamped before the reload starts, so the cooldown applies even
            // while that reload is still running.
            player.setData(ModAttachments.PLAYER_DUNGEON_DATA.get(), data.withResetTime(now));
        }
        player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.dungeons_reset"), true);

        DungeonReloadService.start(player, DungeonReloadType.RESET_ALL, true);
    }

    public static void syncPlayerData(ServerPlayer player) {
        DungeonConfig config = DungeonConfigLoader.get();
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        long now = player.server.overworld().getGameTime();
        // Sends whether the player is in a dungeon dimension, the current overworld time, the last
        // return time and the return cooldown. The client can then count the cooldown down itself.
        PacketDistributor.sendToPlayer(player, new SyncPlayerDungeonDataPayload(
                DungeonRegistry.isDungeonDimension(player.level().dimension()),
                now,
                data.lastReturnGameTime(),
                config.returnCooldownTicks(),
                config.returnButtonItem()));
    }

    /**
     * Null or blank ids give no_dungeon_selected, ids missing from the config give
     * invalid_dungeon, and both return false.
     */
    private static boolean canTeleportToDungeon(ServerPlayer player, String dungeonId) {
        if (dungeonId == null || dungeonId.isBlank()) {
            player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.no_dungeon_selected"), false);
            return false;
        }
        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(dungeonId);
        if (definition == null) {
            player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.invalid_dungeon"), false);
            return false;
        }
        return true;
    }

    /**
     * Shares the return cooldown with canReturnToSpawn but skips the dimension check, because an
     * active session alone decides this path.
     */
    private static boolean canStartExtractReturn(ServerPlayer player) {
        DungeonConfig config = DungeonConfigLoader.get();
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        long now = player.server.overworld().getGameTime();
        long remaining = cooldownRemainingTicks(player, now, data.lastReturnGameTime(), config.returnCooldownTicks());
        if (remaining > 0) {
            player.displayClientMessage(Component.translatable(
                    "message.evtenia_dungeoning.return_cooldown",
                    formatMinutes(remaining)), false);
            return false;
        }
        return true;
    }

    /**
     * Both conditions must pass: the player must be in a dungeon dimension, and the return
     * cooldown must have run out.
     */
    private static boolean canReturnToSpawn(ServerPlayer player) {
        if (!DungeonRegistry.isDungeonDimension(player.level().dimension())) {
            player.displayClientMessage(Component.translatable("message.evtenia_dungeoning.not_in_dungeon"), false);
            return false;
        }

        DungeonConfig config = DungeonConfigLoader.get();
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        long now = player.server.overworld().getGameTime();
        long remaining = cooldownRemainingTicks(player, now, data.lastReturnGameTime(), config.returnCooldownTicks());
        if (remaining > 0) {
            player.displayClientMessage(Component.translatable(
                    "message.evtenia_dungeoning.return_cooldown",
                    formatMinutes(remaining)), false);
            return false;
        }

        return true;
    }

    /**
     * Creative players always get 0, so no cooldown ever blocks them.
     */
    private static long cooldownRemainingTicks(ServerPlayer player, long now, long lastUsed, long cooldownTicks) {
        if (player.isCreative()) {
            return 0L;
        }
        return remainingTicks(now, lastUsed, cooldownTicks);
    }

    /**
     * With now 5000, lastUsed 4000 and cooldown 2400, elapsed is 1000 and 1400 ticks remain; once
     * elapsed reaches the cooldown, the result is 0.
     */
    private static long remainingTicks(long now, long lastUsed, long cooldownTicks) {
        long elapsed = now - lastUsed;
        return elapsed >= cooldownTicks ? 0L : cooldownTicks - elapsed;
    }

    /**
     * 1200 ticks make one minute at 20 ticks per second. The value rounds up, so 1 tick shows as 1
     * minute and 0 shows as 0.
     */
    private static int formatMinutes(long ticks) {
        return (int) Math.ceil(ticks / 1200.0);
    }

}
