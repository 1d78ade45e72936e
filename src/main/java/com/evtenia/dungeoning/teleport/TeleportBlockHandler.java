/*
 * Watches each server player's tick and, when the player stands in or on an active dungeon portal
 * whose block entity has a bound dungeon, asks DungeonTeleportService to start a teleport to that
 * dungeon. A per-player debounce map keyed by UUID, plus a check for a charge already pending in
 * TeleportChargeManager, keeps the request from repeating every tick while the player stays on the
 * portal.
 */
package com.evtenia.dungeoning.teleport;

import com.evtenia.dungeoning.block.DungeonPortalBlock;
import com.evtenia.dungeoning.block.entity.DungeonPortalBlockEntity;
import com.evtenia.dungeoning.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Requests a dungeon teleport when a player stands on an active dungeon portal.
 */
public final class TeleportBlockHandler {

    private static final int DEBOUNCE_TICKS = 20;
    /**
     * Game time of each player's last successful request. An entry is written only when a request
     * is actually made, not on every portal check.
     */
    private static final Map<UUID, Long> LAST_TELEPORT_TICK = new HashMap<>();

    private TeleportBlockHandler() {
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide) {
            return;
        }
        long gameTime = player.level().getGameTime();
        Long lastTick = LAST_TELEPORT_TICK.get(player.getUUID());
        // Example: a request at tick 500 blocks further checks until tick 520, where 520 - 500 =
        // 20 is no longer below DEBOUNCE_TICKS.
        if (lastTick != null && gameTime - lastTick < DEBOUNCE_TICKS) {
            return;
        }
        if (TeleportChargeManager.hasPending(player)) {
            return;
        }

        BlockPos feetPos = player.blockPosition();
        // The block at the feet covers standing inside the portal and the block below covers
        // standing on top of it. The second is checked only if the first fails.
        if (tryActivePortalTeleport(player, feetPos) || tryActivePortalTeleport(player, feetPos.below())) {
            LAST_TELEPORT_TICK.put(player.getUUID(), gameTime);
        }
    }

    private static boolean tryActivePortalTeleport(ServerPlayer player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        if (!state.is(ModBlocks.DUNGEON_PORTAL.get())) {
            return false;
        }
        if (!state.getValue(DungeonPortalBlock.ACTIVE)) {
            return false;
        }
        if (player.level().getBlockEntity(pos) instanceof DungeonPortalBlockEntity portalEntity
                && portalEntity.hasBoundDungeon()) {
            DungeonTeleportService.requestTeleportToDungeon(player, portalEntity.boundDungeonId(), pos);
            return true;
        }
        return false;
    }
}
