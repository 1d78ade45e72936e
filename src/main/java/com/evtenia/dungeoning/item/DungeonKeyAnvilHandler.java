package com.evtenia.dungeoning.item;

import com.evtenia.dungeoning.config.DungeonDefinition;
import com.evtenia.dungeoning.registry.ModDataComponents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.AnvilRepairEvent;

/**
 * Implements anvil-attunement of dungeon keys: a Blank Dungeon Key on the anvil left
 * slot, with the dungeon's attunement item on the right slot, yields a matching
 * Dungeon Key (consuming 1 sacrifice item).
 */
public final class DungeonKeyAnvilHandler {

    private DungeonKeyAnvilHandler() {}

    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left  = event.getLeft();
        ItemStack right = event.getRight();

        // Only an unbound key in the left slot is handled here. Attuned keys get the normal anvil
        // behaviour.
        if (!DungeonKeyVariants.isUnbound(left)) return;

        DungeonDefinition dungeon = DungeonKeyVariants.findByAttunementItem(right);
        if (dungeon == null) return;

        // The output is always a single key, whatever the size of the left stack. onAnvilRepair
        // hands the surplus back.
        event.setOutput(DungeonKeyVariants.attunedKey(dungeon));
        event.setCost(1);     // 1 XP level
        event.setMaterialCost(1); // 1 sacrifice item
    }

    /**
     * When the left stack held more blank keys than were attuned, gives the surplus
     * back to the player as blank keys. On the server the refund is scheduled as a
     * server task rather than applied immediately; the client adds none of its own.
     */
    public static void onAnvilRepair(AnvilRepairEvent event) {
        ItemStack left   = event.getLeft();
        ItemStack output = event.getOutput();
        if (!DungeonKeyVariants.isUnbound(left)) return;
        if (!(output.getItem() instanceof DungeonKeyItem)) return;

        String dungeonId = output.get(ModDataComponents.DUNGEON_ID.get());
        if (dungeonId == null || dungeonId.isBlank()) return;

        // Example: five blank keys on the left and one key taken give a refund of four.
        int taken = Math.max(1, output.getCount());
        int leftover = left.getCount() - taken;
        if (leftover <= 0) return;

        ItemStack refund = DungeonKeyVariants.unboundKey();
        refund.setCount(leftover);

        Player anyPlayer = event.getEntity();
        if (anyPlayer instanceof ServerPlayer sp) {
            // Deferred so the anvil finishes taking its inputs first. If it ran now, a refund
            // placed in slot 0 would be cleared along with the consumed left stack.
            sp.server.execute(() -> giveLeftoverKeys(sp, refund));
        } else if (!anyPlayer.level().isClientSide()) {
            giveLeftoverKeys(anyPlayer, refund);
        }
    }

    private static void giveLeftoverKeys(Player player, ItemStack refund) {
        // Prefer putting the refund back into an empty anvil left slot; otherwise
        // add it to the inventory, dropping it if the inventory is full.
        if (player.containerMenu instanceof AnvilMenu anvil
                && anvil.getSlot(0).getItem().isEmpty()) {
            anvil.getSlot(0).set(refund);
            anvil.broadcastChanges();
            return;
        }
        if (!player.getInventory().add(refund)) {
            player.drop(refund, false);
        }
    }
}
