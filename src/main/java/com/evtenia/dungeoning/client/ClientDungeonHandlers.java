/*
 * Client entry points for server packets that drive dungeon screens. They open the selection
 * screen and show, update and close the reload progress screen, whose state lives in
 * ClientDungeonReloadState.
 */
package com.evtenia.dungeoning.client;

import com.evtenia.dungeoning.client.gui.DungeonPreviewTextures;
import com.evtenia.dungeoning.client.gui.DungeonReloadScreen;
import com.evtenia.dungeoning.client.gui.DungeonSelectScreen;
import com.evtenia.dungeoning.network.payload.DungeonReloadFinishedPayload;
import com.evtenia.dungeoning.network.payload.DungeonReloadProgressPayload;
import com.evtenia.dungeoning.network.payload.OpenDungeonSelectPayload;

import net.minecraft.client.Minecraft;

public final class ClientDungeonHandlers {
    private ClientDungeonHandlers() {
    }

    public static void openDungeonSelectScreen(OpenDungeonSelectPayload payload) {
        // Dropping cached previews makes each opening read the images from disk again instead of
        // reusing textures loaded for an earlier list.
        DungeonPreviewTextures.clearCache();
        Minecraft.getInstance().setScreen(new DungeonSelectScreen(payload));
    }

    public static void handleReloadProgress(DungeonReloadProgressPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Reopens the reload screen whenever a progress packet arrives while it is not showing,
        // for example after another screen replaced it.
        if (!ClientDungeonReloadState.isActive() || !(minecraft.screen instanceof DungeonReloadScreen)) {
            ClientDungeonReloadState.begin();
            minecraft.setScreen(new DungeonReloadScreen());
        }
        ClientDungeonReloadState.update(payload);
    }

    public static void handleReloadFinished(DungeonReloadFinishedPayload payload) {
        ClientDungeonReloadState.clear();
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen instanceof DungeonReloadScreen) {
            minecraft.setScreen(null);
        }
    }
}
