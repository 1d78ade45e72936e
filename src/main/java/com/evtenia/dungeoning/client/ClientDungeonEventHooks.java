/*
 * Opens the event marker editing screen on the client only, prefilled with the marker's block
 * position, event ID and replacement block.
 */
package com.evtenia.dungeoning.client;

import com.evtenia.dungeoning.client.gui.DungeonEventMarkerScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClientDungeonEventHooks {
    private ClientDungeonEventHooks() {
    }

    public static void openEditScreen(BlockPos pos, String eventId, String blockReplace) {
        Minecraft.getInstance().setScreen(new DungeonEventMarkerScreen(pos, eventId, blockReplace));
    }
}
