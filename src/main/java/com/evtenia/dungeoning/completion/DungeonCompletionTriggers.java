/*
 * Listens to entity-death and post-tick player events and turns a player's progress toward their
 * active dungeon's configured completion goal into an extraction request. Both handlers read the
 * player's dungeon data attachment and look the active dungeon up in the currently loaded config.
 * They stop unless that dungeon defines a completion of the matching type. Kill goals fire when
 * the victim's type matches the configured entity, item goals are polled once a second against the
 * inventory, and end-pad goals count consecutive ticks in a shared per-player map. Each success
 * calls DungeonCompletionService.requestExtract tagged as TRIGGER.
 */
package com.evtenia.dungeoning.completion;

import com.evtenia.dungeoning.config.DungeonCompletionConfig;
import com.evtenia.dungeoning.config.DungeonConfigLoader;
import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.player.ModAttachments;
import com.evtenia.dungeoning.player.PlayerDungeonData;
import com.evtenia.dungeoning.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Declarative completion triggers driven by dungeon config. */
public final class DungeonCompletionTriggers {

    /**
     * Consecutive ticks each player has spent on an end pad, keyed by UUID. The entry is cleared
     * when the player steps off, has no active session, or reaches the required count, so only an
     * unbroken stay counts.
     */
    private static final Map<UUID, Integer> END_PAD_TICKS = new HashMap<>();

    private DungeonCompletionTriggers() {
    }

    public static void onLivingDeath(LivingDeathEvent event) {
        // The kill is credited to the entity the damage source names as responsible, so only
        // deaths caused by a server-side player can complete a dungeon.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        if (!data.hasActiveSession()) {
            return;
        }
        // A dungeon id that is no longer in the loaded config yields null, and the kill is
        // ignored.
        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(data.activeDungeonId());
        if (definition == null || definition.completion().isEmpty()) {
            return;
        }
        DungeonCompletionConfig completion = definition.completion().get();
        if (completion.type() != DungeonCompletionConfig.Type.KILL_ENTITY || completion.entityId().isEmpty()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // Compares by registry key, so a configured minecraft:zombie matches only zombies and no
        // other entity type.
        ResourceLocation victimId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        if (!completion.entityId().get().equals(victimId)) {
            return;
        }
        DungeonCompletionService.requestExtract(player.server, data.activeDungeonId(), player, ExtractSource.TRIGGER);
    }

    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide) {
            return;
        }
        PlayerDungeonData data = player.getData(ModAttachments.PLAYER_DUNGEON_DATA.get());
        if (!data.hasActiveSession()) {
            // Leaving the dungeon discards any partial pad count, so a later session starts from
            // zero.
            END_PAD_TICKS.remove(player.getUUID());
            return;
        }
        DungeonDefinition definition = DungeonConfigLoader.get().findDungeon(data.activeDungeonId());
        if (definition == null || definition.completion().isEmpty()) {
            return;
        }
        DungeonCompletionConfig completion = definition.completion().get();
        if (completion.type() == DungeonCompletionConfig.Type.COLLECT_ITEMS) {
            // The inventory is scanned once every 20 ticks (one second at the normal tick rate)
            // rather than on every tick.
            if (player.tickCount % 20 != 0) {
                return;
            }
            if (hasRequiredItems(player, completion)) {
                DungeonCompletionService.requestExtract(player.server, data.activeDungeonId(), player, ExtractSource.TRIGGER);
            }
            return;
        }
        if (completion.type() != DungeonCompletionConfig.Type.REACH_END) {
            END_PAD_TICKS.remove(player.getUUID());
            return;
        }
        BlockPos feet = player.blockPosition();
        // Checks both the block the player occupies and the one beneath, so a pad counts whether
        // the player stands inside it or on top of it.
        boolean onPad = player.level().getBlockState(feet).is(ModBlocks.DUNGEON_END_PAD.get())
                || player.level().getBlockState(feet.below()).is(ModBlocks.DUNGEON_END_PAD.get());
        if (!onPad) {
            END_PAD_TICKS.remove(player.getUUID());
            return;
        }
        // merge stores 1 on the first tick and adds 1 on each later tick, returning the new total.
        int ticks = END_PAD_TICKS.merge(player.getUUID(), 1, Integer::sum);
        // Example: stand_seconds 3 needs 60 consecutive ticks. The entry is removed before
        // extracting so that the count restarts.
        int required = completion.standSeconds() * 20;
        if (ticks >= required) {
            END_PAD_TICKS.remove(player.getUUID());
            DungeonCompletionService.requestExtract(player.server, data.activeDungeonId(), player, ExtractSource.TRIGGER);
        }
    }

    /**
     * Returns true only when, for each required entry, the summed stack counts across every
     * inventory slot reach its count; for example, two stacks of 32 satisfy a requirement of 64.
     * An id absent from the registry resolves to air, whose default stack is empty, so that goal
     * can then never be met. An empty requirement list returns true, though the parser never
     * produces one.
     */
    private static boolean hasRequiredItems(ServerPlayer player, DungeonCompletionConfig completion) {
        for (DungeonCompletionConfig.RequiredItem required : completion.items()) {
            Item item = required.resolveItem();
            if (item.getDefaultInstance().isEmpty()) {
                return false;
            }
            int found = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                ItemStack stack = player.getInventory().getItem(i);
                if (stack.is(item)) {
                    found += stack.getCount();
                }
            }
            if (found < required.count()) {
                return false;
            }
        }
        return true;
    }
}
