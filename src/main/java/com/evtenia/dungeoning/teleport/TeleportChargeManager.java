/*
 * Runs a timed charge before a dungeon or spawn teleport, holding one pending entry per player
 * UUID in a static map. begin records the start time, position and configured charge length. tick,
 * called each player tick, cancels the charge if the player has moved; otherwise it draws
 * particles and periodic sounds, and once the charge length has passed it removes the entry and
 * hands off to DungeonTeleportService. interrupt removes an entry from outside with feedback, and
 * clear removes one without it.
 */
package com.evtenia.dungeoning.teleport;

import com.evtenia.dungeoning.config.DungeonConfigLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Tracks active teleport charge sequences. */
public final class TeleportChargeManager {

    /**
     * Squared distance for 0.25 blocks, compared with distanceToSqr so no square root is needed.
     * Drifting more than a quarter block from the start position cancels the charge.
     */
    private static final double MOVE_CANCEL_DISTANCE_SQR = 0.25 * 0.25;
    private static final Map<UUID, PendingTeleport> PENDING = new HashMap<>();

    private TeleportChargeManager() {
    }

    public static boolean hasPending(ServerPlayer player) {
        return PENDING.containsKey(player.getUUID());
    }

    public static void clear(ServerPlayer player) {
        PENDING.remove(player.getUUID());
    }

    public static boolean begin(ServerPlayer player, PendingTeleportType type) {
        return begin(player, type, null, null);
    }

    public static boolean begin(ServerPlayer player, PendingTeleportType type, String dungeonId) {
        return begin(player, type, dungeonId, null);
    }

    /**
     * Returns false and stores nothing when a charge is already pending, when the configured
     * charge length is zero or negative, or when the player is in creative mode. It returns true
     * only when a new charge was started.
     */
    public static boolean begin(ServerPlayer player, PendingTeleportType type, @Nullable String dungeonId,
            @Nullable BlockPos entryPortalPos) {
        if (hasPending(player)) {
            return false;
        }
        int chargeTicks = DungeonConfigLoader.get().teleportChargeTicks();
        if (chargeTicks <= 0 || player.isCreative()) {
            return false;
        }
        PendingTeleport pending = new PendingTeleport(
                type,
                player.level().getGameTime(),
                player.position(),
                chargeTicks,
                dungeonId,
                entryPortalPos);
        PENDING.put(player.getUUID(), pending);
        player.playNotifySound(SoundEvents.PORTAL_TRIGGER, SoundSource.PLAYERS, 0.55F, 0.85F);
        player.displayClientMessage(
                Component.translatable("message.evtenia_dungeoning.teleport_charging"),
                true);
        return true;
    }

    public static void tick(ServerPlayer player) {
        PendingTeleport pending = PENDING.get(player.getUUID());
        if (pending == null) {
            return;
        }
        // Movement is checked before effects and completion, so a player who moved never completes
        // on that tick.
        if (player.position().distanceToSqr(pending.startPosition()) > MOVE_CANCEL_DISTANCE_SQR) {
            // The entry is removed before cancel or complete runs, so hasPending is already false
            // during those calls.
            PENDING.remove(player.getUUID());
            cancel(player, pending);
            return;
        }

        spawnChargeParticles(player, pending);
        playChargeSound(player, pending);

        long elapsed = pending.elapsedTicks(player.level().getGameTime());
        // Example: with chargeTicks 60 begun at game time 1000, the teleport fires on the first
        // tick at or after 1060.
        if (elapsed >= pending.chargeTicks()) {
            PENDING.remove(player.getUUID());
            complete(player, pending);
        }
    }

    private static void cancel(ServerPlayer player, PendingTeleport pending) {
        player.playNotifySound(SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.35F, 1.4F);
        player.displayClientMessage(
                Component.translatable("message.evtenia_dungeoning.teleport_interrupted"),
                true);
    }

    public static void interrupt(ServerPlayer player) {
        PendingTeleport pending = PENDING.remove(player.getUUID());
        if (pending != null) {
            cancel(player, null);
        }
    }

    private static void complete(ServerPlayer player, PendingTeleport pending) {
        player.playNotifySound(SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.65F, 1.0F);
        switch (pending.type()) {
            case TO_DUNGEON -> {
                // A to-dungeon charge with a null or blank dungeon id ends with only the
                // completion sound.
                if (pending.dungeonId() != null && !pending.dungeonId().isBlank()) {
                    DungeonTeleportService.teleportToDungeon(player, pending.dungeonId(), pending.entryPortalPos());
                }
            }
            case TO_SPAWN -> DungeonTeleportService.returnToSpawn(player);
            default -> {
            }
        }
    }

    private static void spawnChargeParticles(ServerPlayer player, PendingTeleport pending) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        long elapsed = pending.elapsedTicks(player.level().getGameTime());
        float progress = pending.chargeTicks() <= 0 ? 1.0F : (float) elapsed / pending.chargeTicks();
        // Progress runs from 0 to 1 over the charge, so the orbit radius grows from 0.7 to 1.2
        // blocks.
        double radius = 0.7 + progress * 0.5;
        double yOffset = player.getBbHeight() * 0.5;
        double baseY = player.getY() + yOffset;

        for (int ring = 0; ring < 2; ring++) {
            // Each ring completes a full circle every 40 ticks. The second ring is offset by 20
            // ticks, which is half a turn, so it sits opposite the first, and py bobs 0.25 up and
            // down twice per circle.
            double angle = ((elapsed + ring * 20L) % 40L) / 40.0 * Math.PI * 2.0;
            double px = player.getX() + Math.cos(angle) * radius;
            double pz = player.getZ() + Math.sin(angle) * radius;
            double py = baseY + Math.sin(angle * 2.0) * 0.25;
            level.sendParticles(ParticleTypes.PORTAL, px, py, pz, 2, 0.02, 0.04, 0.02, 0.0);
            level.sendParticles(ParticleTypes.ENCHANT, px, py + 0.2, pz, 1, 0.0, 0.0, 0.0, 0.4);
        }

        // The central burst grows from 2 particles at the start to 6 at full progress.
        level.sendParticles(ParticleTypes.END_ROD,
                player.getX(),
                baseY + 0.1,
                player.getZ(),
                (int) (2 + progress * 4),
                0.35,
                0.5,
                0.35,
                0.02);
    }

    private static void playChargeSound(ServerPlayer player, PendingTeleport pending) {
        long elapsed = pending.elapsedTicks(player.level().getGameTime());
        // Sounds play only when elapsed is a multiple of 18, starting at 0.
        if (elapsed % 18L != 0L) {
            return;
        }
        float progress = pending.chargeTicks() <= 0 ? 1.0F : (float) elapsed / pending.chargeTicks();
        // Example: with chargeTicks 60 at elapsed 36, progress is 0.6, which gives pitch 1.08 and
        // volume 0.37.
        float pitch = 0.75F + progress * 0.55F;
        player.playNotifySound(SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.25F + progress * 0.2F, pitch);
    }

    /**
     * Snapshot of one charge. startPosition anchors the movement check and startGameTime is the
     * base for elapsedTicks.
     */
    private record PendingTeleport(
            PendingTeleportType type,
            long startGameTime,
            Vec3 startPosition,
            int chargeTicks,
            @Nullable String dungeonId,
            @Nullable BlockPos entryPortalPos) {

        long elapsedTicks(long now) {
            return now - startGameTime;
        }
    }
}
