/*
 * Lists the dungeons sent by the server and lets the player pick one or reset them all. init sizes
 * a DungeonSelectionList between the header and footer and fills it from the payload, marking the
 * selected ID. It also adds a reset button and a cancel button. openConfirm shows a confirmation
 * dialog for an entry and sends SelectDungeonPayload only if the player accepts. Everything shown
 * comes from the payload kept when the screen was created.
 */
package com.evtenia.dungeoning.client.gui;

import com.evtenia.dungeoning.network.payload.DungeonListEntry;
import com.evtenia.dungeoning.network.payload.OpenDungeonSelectPayload;
import com.evtenia.dungeoning.network.payload.ResetDungeonsPayload;
import com.evtenia.dungeoning.network.payload.SelectDungeonPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class DungeonSelectScreen extends Screen {
    private static final int LIST_WIDTH = 360;
    private static final int FOOTER_HEIGHT = 56;

    private final OpenDungeonSelectPayload payload;
    private DungeonSelectionList dungeonList;

    public DungeonSelectScreen(OpenDungeonSelectPayload payload) {
        super(Component.translatable("screen.evtenia_dungeoning.dungeon_select"));
        this.payload = payload;
    }

    @Override
    protected void init() {
        // Example: on a 300-pixel-wide screen the list is min(360, 260) = 260 pixels wide and
        // starts at x 20. It runs from y 36 to 56 pixels above the bottom.
        int listWidth = Math.min(LIST_WIDTH, this.width - 40);
        int listTop = 36;
        int listBottom = this.height - FOOTER_HEIGHT;
        int listX = (this.width - listWidth) / 2;

        this.dungeonList = new DungeonSelectionList(this, this.minecraft, listWidth, listBottom - listTop, listTop);
        this.dungeonList.setX(listX);
        this.dungeonList.setWidth(listWidth);
        this.dungeonList.replaceEntries(this.payload.dungeons(), this.payload.selectedDungeonId());
        this.addRenderableWidget(this.dungeonList);

        // && binds before ||, so the button is enabled for a creative player, or for anyone once
        // the reset cooldown has run out.
        boolean resetEnabled = this.minecraft.player != null && this.minecraft.player.isCreative()
                || this.payload.resetCooldownRemainingTicks() <= 0L;

        // While disabled, the label shows the remaining ticks rounded up in units of 1200; for
        // example, 1300 ticks shows 2.
        Component resetLabel = resetEnabled
                ? Component.translatable("screen.evtenia_dungeoning.reset_all")
                : Component.translatable("screen.evtenia_dungeoning.reset_cooldown",
                        (int) Math.ceil(this.payload.resetCooldownRemainingTicks() / 1200.0));

        // Sends the reset request directly with one shared payload instance, without a
        // confirmation dialog.
        Button resetButton = Button.builder(resetLabel,
                        button -> PacketDistributor.sendToServer(ResetDungeonsPayload.INSTANCE))
                .bounds(this.width / 2 - 150, this.height - 48, 300, 20)
                .build();
        resetButton.active = resetEnabled;
        this.addRenderableWidget(resetButton);

        this.addRenderableWidget(Button.builder(CommonComponents.GUI_CANCEL,
                        button -> this.onClose())
                .bounds(this.width / 2 - 75, this.height - 24, 150, 20)
                .build());
    }

    public void openConfirm(DungeonListEntry entry) {
        Component body = Component.empty()
                .append(Component.literal(entry.description()))
                .append(Component.literal("\n\n"))
                .append(Component.translatable("screen.evtenia_dungeoning.confirm_hint"));

        // The dialog replaces this screen. Accepting sends the selection and closes all screens.
        // Declining reopens this same instance, which rebuilds its widgets from the stored
        // payload.
        this.minecraft.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                PacketDistributor.sendToServer(new SelectDungeonPayload(entry.id()));
                this.minecraft.setScreen(null);
            } else {
                this.minecraft.setScreen(this);
            }
        }, Component.translatable("screen.evtenia_dungeoning.confirm_title", entry.name()),
                body, Component.translatable("screen.evtenia_dungeoning.confirm_select"),
                CommonComponents.GUI_CANCEL));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 8, 0xFFFFFF);
        graphics.drawCenteredString(this.font,
                Component.translatable("screen.evtenia_dungeoning.selection_hint"),
                this.width / 2, 20, 0xA0A0A0);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
