/*
 * Lets a player edit the event ID and replacement block of an event marker at a block position.
 * The constructor normalizes the initial values, and init builds two text boxes plus Done and
 * Cancel buttons centered on the screen. Done sends both box values with the position to the
 * server and then closes; Cancel closes without sending. render draws the widgets first, then the
 * title and a label above each box.
 */
package com.evtenia.dungeoning.client.gui;

import com.evtenia.dungeoning.network.payload.SetDungeonEventMarkerPayload;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public class DungeonEventMarkerScreen extends Screen {
    private final BlockPos pos;
    private final String initialEventId;
    private final String initialBlockReplace;

    private EditBox eventIdBox;
    private EditBox blockReplaceBox;

    public DungeonEventMarkerScreen(BlockPos pos, String initialEventId, String initialBlockReplace) {
        super(Component.translatable("gui.evtenia_dungeoning.event_marker"));
        this.pos = pos;
        // A null event ID becomes an empty box. A null or blank replacement falls back to
        // minecraft:air, the same value the box shows as its hint.
        this.initialEventId = initialEventId == null ? "" : initialEventId;
        this.initialBlockReplace = initialBlockReplace == null || initialBlockReplace.isBlank()
                ? "minecraft:air"
                : initialBlockReplace;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        int cy = this.height / 2;

        this.eventIdBox = new EditBox(this.font, cx - 100, cy - 30, 200, 20,
                Component.translatable("gui.evtenia_dungeoning.event_marker.event_id"));
        // Both boxes accept up to 256 characters, so long namespaced IDs are not cut off.
        this.eventIdBox.setMaxLength(256);
        this.eventIdBox.setValue(this.initialEventId);
        this.eventIdBox.setHint(Component.literal("mypack:event_1"));
        this.addRenderableWidget(this.eventIdBox);

        this.blockReplaceBox = new EditBox(this.font, cx - 100, cy + 5, 200, 20,
                Component.translatable("gui.evtenia_dungeoning.event_marker.block_replace"));
        this.blockReplaceBox.setMaxLength(256);
        this.blockReplaceBox.setValue(this.initialBlockReplace);
        this.blockReplaceBox.setHint(Component.literal("minecraft:air"));
        this.addRenderableWidget(this.blockReplaceBox);
        // Typing starts in the event ID box.
        this.setInitialFocus(this.eventIdBox);

        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> saveAndClose())
                .bounds(cx - 100, cy + 35, 95, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(cx + 5, cy + 35, 95, 20).build());
    }

    private void saveAndClose() {
        // Values are sent exactly as typed, with no checks here. An emptied replacement box is
        // sent as an empty string, not as minecraft:air.
        PacketDistributor.sendToServer(new SetDungeonEventMarkerPayload(
                this.pos,
                this.eventIdBox.getValue(),
                this.blockReplaceBox.getValue()));
        this.onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        int cy = this.height / 2;

        // Each label sits 12 pixels above its box: cy-42 over cy-30 and cy-7 over cy+5. The title
        // is higher, at cy-70.
        graphics.drawCenteredString(this.font, this.title, cx, cy - 70, 0xFFFFFF);
        graphics.drawCenteredString(this.font,
                Component.translatable("gui.evtenia_dungeoning.event_marker.event_id"),
                cx, cy - 42, 0xA0A0A0);
        graphics.drawCenteredString(this.font,
                Component.translatable("gui.evtenia_dungeoning.event_marker.block_replace"),
                cx, cy - 7, 0xA0A0A0);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
