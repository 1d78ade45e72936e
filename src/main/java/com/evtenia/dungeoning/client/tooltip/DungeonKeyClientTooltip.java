/*
 * Lays out a dungeon key tooltip with the preview image on top, the name below it, then at most
 * six wrapped description lines. The description is wrapped once at 160 pixels in the constructor
 * and reused on every frame. getHeight and renderText both apply the same six-line cap, so the
 * reserved height matches the drawn text. renderImage draws the preview at the tooltip origin, and
 * renderText shifts the text down by the image height plus a gap.
 */
package com.evtenia.dungeoning.client.tooltip;

import com.evtenia.dungeoning.client.gui.DungeonPreviewTextures;
import com.evtenia.dungeoning.item.DungeonKeyTooltip;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class DungeonKeyClientTooltip implements ClientTooltipComponent {
    private static final int IMAGE_SIZE = 48;
    private static final int TEXT_WIDTH = 160;
    private static final int MAX_DESCRIPTION_LINES = 6;
    private static final int GAP = 4;

    private final DungeonKeyTooltip tooltip;
    private final List<FormattedCharSequence> descriptionLines;

    public DungeonKeyClientTooltip(DungeonKeyTooltip tooltip) {
        this.tooltip = tooltip;

        Minecraft minecraft = Minecraft.getInstance();

        // Wrapping uses the client font at construction time, so the font must be loaded before a
        // tooltip is built.
        this.descriptionLines = minecraft.font.split(Component.literal(tooltip.description()), TEXT_WIDTH);
    }

    @Override
    public int getHeight() {
        Minecraft minecraft = Minecraft.getInstance();
        // With 9-pixel lines and 3 description lines this is 48 + 4 + 9 + 4 + 27 = 92.
        return IMAGE_SIZE
                + GAP
                + minecraft.font.lineHeight
                + GAP
                + Math.min(descriptionLines.size(), MAX_DESCRIPTION_LINES) * minecraft.font.lineHeight;
    }

    @Override
    public int getWidth(Font font) {
        int nameWidth = font.width(tooltip.name());
        // The width never drops below 160 even for short text; the name is not wrapped, so a
        // longer name widens the tooltip.
        return Math.max(IMAGE_SIZE, Math.max(nameWidth, TEXT_WIDTH));
    }

    @Override
    public void renderImage(Font font, int x, int y, GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();

        DungeonPreviewTextures.drawPreview(graphics, minecraft, tooltip.dungeonId(), tooltip.image(), x, y, IMAGE_SIZE);
    }

    @Override
    public void renderText(Font font, int mouseX, int mouseY, Matrix4f matrix, MultiBufferSource.BufferSource bufferSource) {
        // The two position parameters act as the tooltip's top-left corner, as in renderImage, so
        // the name starts 52 pixels below it.
        int textY = mouseY + IMAGE_SIZE + GAP;
        font.drawInBatch(
                tooltip.name(),
                mouseX,
                textY,
                0xFFFFFF,
                true,
                matrix,
                bufferSource,
                Font.DisplayMode.NORMAL,
                0,
                LightTexture.FULL_BRIGHT
        );
        textY += font.lineHeight + GAP;

        // Lines past the sixth are dropped without any marker.
        int lines = Math.min(descriptionLines.size(), MAX_DESCRIPTION_LINES);
        for (int i = 0; i < lines; i++) {
            font.drawInBatch(
                    descriptionLines.get(i),
                    mouseX,
                    textY,
                    0xA0A0A0,
                    true,
                    matrix,
                    bufferSource,
                    Font.DisplayMode.NORMAL,
                    0,
                    LightTexture.FULL_BRIGHT
            );
            textY += font.lineHeight;
        }
    }
}
