/*
 * Handles the screen-init post event by adding a return button to the player inventory screen
 * while the client is in a dungeon dimension. Each time an inventory screen initialises, it checks
 * the cached dimension state, resolves the cached icon item id in the item registry, and places an
 * ItemIconButton near the panel's top-right corner. The button reads its cooldown from
 * ClientDungeonCache on every frame, and pressing it sends the return payload to the server.
 */
package com.evtenia.dungeoning.client.gui;

import com.evtenia.dungeoning.client.ClientDungeonCache;
import com.evtenia.dungeoning.network.payload.ReturnFromDungeonPayload;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ReturnToSpawnButton {
    private ReturnToSpawnButton() {
    }

    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof InventoryScreen screen)) {
            return;
        }

        if (!ClientDungeonCache.inDungeonDimension()) {
            return;
        }

        ResourceLocation itemId = ClientDungeonCache.returnButtonItem();
        // An id that is missing from the item registry leaves the inventory without any button,
        // rather than showing a blank icon.
        Item item = BuiltInRegistries.ITEM.getOptional(itemId).orElse(null);
        if (item == null) {
            return;
        }

        ItemIconButton button = new ItemIconButton(
                screen.getGuiLeft() + screen.getXSize() - INVENTORY_BUTTON_SIZE - 4,
                screen.getGuiTop() + 4,
                INVENTORY_BUTTON_SIZE,
                new ItemStack(item),
                ClientDungeonCache::returnCooldownRemainingTicks,
                btn -> PacketDistributor.sendToServer(ReturnFromDungeonPayload.INSTANCE),
                narration -> Component.translatable("screen.evtenia_dungeoning.return_to_spawn")
        );

        event.addListener(button);
    }

    private static final int INVENTORY_BUTTON_SIZE = 20;
}
