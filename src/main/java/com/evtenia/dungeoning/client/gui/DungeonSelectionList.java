/*
 * Shows a scrolling list of dungeons with one 70-pixel row each: the name and a preview image sit
 * in a fixed left column, and wrapped description text fills the rest. The owning screen fills it
 * through replaceEntries, which rebuilds every row and flags the rows whose id matches the given
 * selected id. A left click on a row makes it the list's selection and passes its data to the
 * owning screen's openConfirm through the list's own openConfirm.
 */
package com.evtenia.dungeoning.client.gui;

import com.evtenia.dungeoning.network.payload.DungeonListEntry;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DungeonSelectionList extends ObjectSelectionList<DungeonSelectionList.DungeonEntry> {
    public static final int ROW_HEIGHT = 70;
    public static final int LEFT_COLUMN_WIDTH = 112;
    public static final int IMAGE_SIZE = 48;

    private static final int ROW_PADDING = 4;
    private static final int TITLE_HEIGHT = 10;

    private final DungeonSelectScreen screen;

    public DungeonSelectionList(DungeonSelectScreen screen, Minecraft minecraft, int width, int height, int top) {
        super(minecraft, width, height, top, ROW_HEIGHT);
        this.screen = screen;
    }

    @Override
    public int getRowWidth() {
        // Rows are 12 pixels narrower than the list, so a 300-wide list gives 288-wide rows.
        return width - 12;
    }

    public void replaceEntries(List<DungeonListEntry> dungeons, String selectedDungeonId) {
        clearEntries();
        for (DungeonListEntry dungeon : dungeons) {
            // Ids are compared with equals, so a null selectedDungeonId flags no row, and repeated
            // ids flag every matching row.
            addEntry(new DungeonEntry(this, dungeon, dungeon.id().equals(selectedDungeonId)));
        }
    }

    public void openConfirm(DungeonListEntry entry) {
        screen.openConfirm(entry);
    }

    public static class DungeonEntry extends ObjectSelectionList.Entry<DungeonEntry> {
        private final DungeonSelectionList parent;
        private final DungeonListEntry entry;
        /**
         * Fixed when the row is built and separate from the list's live selection; it only sets
         * the background tint and the green title.
         */
        private final boolean currentlySelected;

        public DungeonEntry(DungeonSelectionList parent, DungeonListEntry entry, boolean currentlySelected) {
            this.parent = parent;
            this.entry = entry;
            this.currentlySelected = currentlySelected;
        }

        public DungeonListEntry entry() {
            return entry;
        }

        @Override
        public Component getNarration() {
            return Component.literal(entry.name());
        }

        @Override
        public void render(GuiGraphics graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovering, float partialTick) {
            Minecraft minecraft = this.parent.minecraft;
            boolean selected = this.parent.getSelected() == this;
            // List selection beats hover and hover beats the currentlySelected tint; the border
            // ignores currentlySelected.
            int backgroundColor = selected ? 0x90486B9A
                    : hovering ? 0x60404040
                    : currentlySelected ? 0x40305070
                    : 0x20000000;
            int borderColor = selected ? 0xFFE0E0E0 : hovering ? 0xFFB0B0B0 : 0xFF606060;

            graphics.fill(left, top, left + width, top + height, backgroundColor);
            graphics.renderOutline(left, top, width, height, borderColor);

            int leftColumnX = left + ROW_PADDING;
            int titleWidth = LEFT_COLUMN_WIDTH - ROW_PADDING * 2;
            Component title = currentlySelected
                    ? Component.literal(entry.name()).withStyle(ChatFormatting.GREEN)
                    : Component.literal(entry.name());
            List<FormattedCharSequence> titleLines = minecraft.font.split(title, titleWidth);
            int titleY = top + ROW_PADDING;
            if (!titleLines.isEmpty()) {
                // Only the first wrapped title line is drawn, centred in 104 pixels (112 minus two
                // paddings); a 60-wide line starts 22 pixels in, and Math.max keeps a wider line
                // from moving left of the column.
                int centeredX = leftColumnX + Math.max(0, (titleWidth - minecraft.font.width(titleLines.getFirst())) / 2);
                graphics.drawString(minecraft.font, titleLines.getFirst(), centeredX, titleY, 0xFFFFFF, false);
            }

            int imageX = leftColumnX;
            // The image starts below the 10-pixel title band, 14 pixels under the row top.
            int imageY = top + ROW_PADDING + TITLE_HEIGHT;
            DungeonPreviewTextures.drawPreview(graphics, minecraft, entry.id(), entry.image(), imageX, imageY, IMAGE_SIZE);

            int descriptionX = left + LEFT_COLUMN_WIDTH + ROW_PADDING;
            // For a 288-wide row this leaves 288 - 112 - 8 = 168 pixels for the description.
            int descriptionWidth = width - LEFT_COLUMN_WIDTH - ROW_PADDING * 2;
            List<FormattedCharSequence> descriptionLines = minecraft.font.split(Component.literal(entry.description()), descriptionWidth);
            int descriptionY = top + ROW_PADDING + 2;
            // Assumes 9-pixel lines: a 70-pixel row fits (70 - 8) / 9 = 6 lines, and further
            // wrapped lines are dropped.
            int maxLines = (height - ROW_PADDING * 2) / 9;
            for (int line = 0; line < descriptionLines.size() && line < maxLines; line++) {
                graphics.drawString(minecraft.font, descriptionLines.get(line), descriptionX, descriptionY, 0xC0C0C0, false);
                descriptionY += 9;
            }
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            // Non-primary buttons return false, so the click is reported as unhandled and nothing
            // is selected.
            if (button != 0) {
                return false;
            }

            parent.setSelected(this);
            parent.openConfirm(entry);
            return true;
        }
    }
}
