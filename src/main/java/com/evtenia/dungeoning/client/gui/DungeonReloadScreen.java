/*
 * Shows a progress screen while the server reloads dungeons. Each frame it redraws a title, a
 * translated status line, a filled bar and a step counter from ClientDungeonReloadState. Escape
 * cannot close it, and it reports itself as a pause screen. ClientDungeonHandlers closes it when
 * the reload finishes.
 */
package com.evtenia.dungeoning.client.gui;

import com.evtenia.dungeoning.client.ClientDungeonReloadState;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DungeonReloadScreen extends Screen {
    private static final int BAR_WIDTH = 220;
    private static final int BAR_HEIGHT = 10;

    public DungeonReloadScreen() {
        super(Component.translatable("screen.evtenia_dungeoning.reload.title"));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;
        int centerY = this.height / 2;

        graphics.drawCenteredString(this.font, this.title, centerX, centerY - 28, 0xFFFFFF);

        Component status = this.statusText();
        graphics.drawCenteredString(this.font, status, centerX, centerY - 14, 0xC0C0C0);

        int barX = centerX - BAR_WIDTH / 2;
        int barY = centerY + 4;
        // Width of the filled part, capped at the bar width when the step exceeds the total.
        // Example: progress 0.5 fills 110 of 220 pixels.
        int filled = Math.min(BAR_WIDTH, Math.round(BAR_WIDTH * ClientDungeonReloadState.progress()));

        // Draws a frame one pixel wider on each side, then the track, then the filled part last so
        // it stays on top.
        graphics.fill(barX - 1, barY - 1, barX + BAR_WIDTH + 1, barY + BAR_HEIGHT + 1, 0xFF101010);
        graphics.fill(barX, barY, barX + BAR_WIDTH, barY + BAR_HEIGHT, 0xFF404040);
        graphics.fill(barX, barY, barX + filled, barY + BAR_HEIGHT, 0xFF55AAFF);

        String stepLabel = ClientDungeonReloadState.currentStep() + " / " + ClientDungeonReloadState.totalSteps();
        graphics.drawCenteredString(this.font, stepLabel, centerX, barY + BAR_HEIGHT + 6, 0x909090);
    }

    private Component statusText() {
        String key = ClientDungeonReloadState.statusKey();
        // A missing or blank key gives empty text, and a blank argument uses the key without
        // arguments.
        if (key == null || key.isBlank()) {
            return Component.empty();
        }

        String arg = ClientDungeonReloadState.statusArg();
        if (arg == null || arg.isBlank()) {
            return Component.translatable(key);
        }

        return Component.translatable(key, arg);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return true;
    }
}
