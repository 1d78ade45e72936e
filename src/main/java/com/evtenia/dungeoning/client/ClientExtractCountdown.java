/*
 * Mirrors the server's extract countdown as a client-only boss bar under a fixed ID. A payload
 * that is inactive or at zero seconds removes the bar; any other payload builds a bar object with
 * a new title and progress. The first of these is added to the boss overlay, and later ones only
 * update its name and progress. The active flag records whether the overlay holds the bar, so
 * clear sends a remove only once.
 */
package com.evtenia.dungeoning.client;

import com.evtenia.dungeoning.completion.DungeonCompletionService;
import com.evtenia.dungeoning.network.payload.DungeonExtractCountdownPayload;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/**
 * Shows a vanilla boss bar counting down the 10-second extract-event timer.
 */
public final class ClientExtractCountdown {
    private static final UUID BAR_ID =
            UUID.fromString("a7e4c2b1-9d8f-4e3a-b6c5-1f0e9d8c7b6a");

    private static boolean active = false;

    private ClientExtractCountdown() {
    }

    public static void handle(DungeonExtractCountdownPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.gui == null) {
            return;
        }

        if (!payload.active() || payload.remainingSeconds() <= 0) {
            clear(minecraft);
            return;
        }

        // Fraction of the countdown left, clamped to 0..1. For example, with a 10-second countdown
        // and 4 seconds left it is 0.4.
        float progress = Math.max(0.0f, Math.min(1.0f,
                payload.remainingSeconds() / (float) DungeonCompletionService.COUNTDOWN_SECONDS));

        Component title = Component.translatable(
                "bossbar.evtenia_dungeoning.extract",
                payload.dungeonName(),
                payload.remainingSeconds());

        LerpingBossEvent bar = new LerpingBossEvent(
                BAR_ID,
                title,
                progress,
                BossEvent.BossBarColor.BLUE,
                BossEvent.BossBarOverlay.PROGRESS,
                false,
                false,
                false);

        if (!active) {
            minecraft.gui.getBossOverlay().update(ClientboundBossEventPacket.createAddPacket(bar));
            active = true;
            return;
        }

        // The overlay already holds an entry for BAR_ID, so only the changed name and progress are
        // pushed.
        minecraft.gui.getBossOverlay().update(ClientboundBossEventPacket.createUpdateNamePacket(bar));
        minecraft.gui.getBossOverlay().update(ClientboundBossEventPacket.createUpdateProgressPacket(bar));
    }

    public static void clear(Minecraft minecraft) {
        if (!active) {
            return;
        }
        active = false;
        if (minecraft.gui != null) {
            minecraft.gui.getBossOverlay().update(ClientboundBossEventPacket.createRemovePacket(BAR_ID));
        }
    }
}
