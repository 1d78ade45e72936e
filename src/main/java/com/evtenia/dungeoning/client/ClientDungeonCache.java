/*
 * Keeps the last dungeon status the server synced to this client and derives live values from it
 * between syncs. update copies a payload into static fields and records the local player's tick
 * count at that moment. estimatedOverworldGameTime advances the synced overworld time by the
 * player ticks counted since then, so returnCooldownRemainingTicks can count down the return
 * cooldown without a new packet. Dimension checks fall back to the player's current level when the
 * synced flag is false.
 */
package com.evtenia.dungeoning.client;

import com.evtenia.dungeoning.dimension.DungeonDimensions;
import com.evtenia.dungeoning.network.payload.SyncPlayerDungeonDataPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class ClientDungeonCache {
    private static boolean inDungeonDimension;
    private static long syncedOverworldGameTime;
    private static long syncedLastReturnGameTime;
    private static long returnCooldownTicks;
    private static int syncedAtPlayerTick;
    /**
     * Used until the first sync arrives.
     */
    private static ResourceLocation returnButtonItem = ResourceLocation.parse("minecraft:compass");

    private ClientDungeonCache() {
    }

    public static void update(SyncPlayerDungeonDataPayload payload) {
        inDungeonDimension = payload.inDungeonDimension();
        syncedOverworldGameTime = payload.overworldGameTime();
        syncedLastReturnGameTime = payload.lastReturnGameTime();
        returnCooldownTicks = payload.returnCooldownTicks();
        returnButtonItem = payload.returnButtonItem();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null) {
            // Left unchanged when no player exists yet, so the extrapolation base is only
            // refreshed while a live player is present.
            syncedAtPlayerTick = minecraft.player.tickCount;
        }
    }

    public static boolean inDungeonDimension() {
        return inDungeonDimension || isLocalPlayerInDungeonDimension();
    }

    public static boolean isLocalPlayerInDungeonDimension() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return false;
        }
        return minecraft.player.level().dimension().location().equals(DungeonDimensions.DUNGEONS_DIMENSION_ID);
    }

    public static long returnCooldownRemainingTicks() {
        if (!inDungeonDimension()) {
            return 0L;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player != null && minecraft.player.isCreative()) {
            return 0L;
        }
        // Example: time 1000 was synced at player tick 50 and the player is now at tick 80, so the
        // estimate is 1030. With a last return at 900 and a cooldown of 200, elapsed is 130 and 70
        // ticks remain.
        long elapsed = estimatedOverworldGameTime() - syncedLastReturnGameTime;
        return elapsed >= returnCooldownTicks ? 0L : returnCooldownTicks - elapsed;
    }

    private static long estimatedOverworldGameTime() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return syncedOverworldGameTime;
        }
        return syncedOverworldGameTime + (minecraft.player.tickCount - syncedAtPlayerTick);
    }

    public static ResourceLocation returnButtonItem() {
        return returnButtonItem;
    }
}
