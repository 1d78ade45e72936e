// Stand-in for Minecraft's GuiGraphics: records every draw call (text, fills, outlines, images, items).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

public class GuiGraphics {
    private final List<Drawn> drawn = new ArrayList<>();
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(drawn);

    public List<Drawn> drawn() {
        return drawn;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is ignored and nothing is drawn. The game's GuiGraphics renders the
        // string, with a shadow when asked.
        drawn.add(new Drawn("text", text, x, y, font.width(text), font.lineHeight, color, null));
        return x + font.width(text);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.text(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        drawn.add(new Drawn("fill", "", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color, null));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        drawn.add(new Drawn("outline", "", x, y, width, height, color, null));
    }

    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // The texture region (u, v, its size and the texture size) is ignored. Only the texture id
        // and the target rectangle are recorded.
        drawn.add(new Drawn("image", texture.toString(), x, y, width, height, 0, null));
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (!stack.isEmpty()) {
            drawn.add(new Drawn("item", describe(stack), x, y, 16, 16, 0, null));
        }
    }

    public static String describe(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()) + (stack.getCount() == 1 ? "" : " x" + stack.getCount());
    }

    public record Drawn(String kind, String text, int x, int y, int width, int height, int color, Matrix4f pose) {
        @Override
        public String toString() {
            return kind + (text.isEmpty() ? "" : " \"" + text + "\"") + " at " + x + "," + y
                    + (width > 0 || height > 0 ? " size " + width + "x" + height : "")
                    + (color != 0 ? String.format(" #%08X", color) : "");
        }
    }
}
