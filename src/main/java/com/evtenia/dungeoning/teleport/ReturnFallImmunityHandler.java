/*
 * Cancels fall damage to a server player for a short window after their last recorded dungeon
 * return, but only while the config switch is on. It reads the return time stored in the player's
 * dungeon data attachment and compares it with overworld game time.
 */
package com.evtenia.dungeoning.teleport;

import com.evtenia.dungeoning.config.DungeonConfig;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.player.ModAttachments;
import com.evtenia.dungeoning.player.PlayerDungeonData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Brief fall damage immunity after returning from a dungeon. */
@EventBusSubscriber(modid = "evtenia_dungeoning")
public final class ReturnFallImmunityHandler {

    private ReturnFallImmunityHandler() {
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        DungeonConfig config = DungeonConfigLoader.get();
        if (!config.returnFallDamageImmunity()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!event.getSource().is(DamageTypes.FALL)) {
            return;
        }
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        long gameTime = player.server.overworld().getGameTime();
        long elapsed = gameTime - data.lastReturnGameTime();
        // A stored time of zero counts as no return yet. Example: a return recorded at tick 1000
        // and a fall at tick 1040 give elapsed 40, so the damage is cancelled only if 40 is below
        // RETURN_FALL_IMMUNITY_TICKS.
        if (data.lastReturnGameTime() > 0 && elapsed < DungeonConfig.RETURN_FALL_IMMUNITY_TICKS) {
            event.setCanceled(true);
        }
    }
}
