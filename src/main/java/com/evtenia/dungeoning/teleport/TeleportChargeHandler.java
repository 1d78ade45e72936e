/*
 * Forwards player events to TeleportChargeManager. Each post-tick advances the player's pending
 * charge, any incoming damage while a charge is pending interrupts it, and logout drops the
 * player's pending entry without feedback.
 */
package com.evtenia.dungeoning.teleport;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class TeleportChargeHandler {

    private TeleportChargeHandler() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TeleportChargeManager.tick(player);
        }
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        // Damage of any type, fall damage included, stops the charge.
        if (event.getEntity() instanceof ServerPlayer player && TeleportChargeManager.hasPending(player)) {
            TeleportChargeManager.interrupt(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            TeleportChargeManager.clear(player);
        }
    }
}
