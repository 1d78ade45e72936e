// Stand-in for Minecraft's Font: a plain monospace font (6 px a character, 9 px lines) that wraps text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        // Every character is 6 px wide here. The game's Font sums each glyph's own advance, so
        // real widths vary by character.
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(FormattedCharSequence text) {
        return width(text.text());
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (!line.isEmpty() && line.length() + 1 + word.length() > maxChars) {
                    lines.add(FormattedCharSequence.forward(line.toString()));
                    line.setLength(0);
                }
                if (!line.isEmpty()) {
                    line.append(' ');
                }
                line.append(word);
                while (line.length() > maxChars) {
                    lines.add(FormattedCharSequence.forward(line.substring(0, maxChars)));
                    line.delete(0, maxChars);
                }
            }
            lines.add(FormattedCharSequence.forward(line.toString()));
        }
        return lines;
    }

    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource bufferSource, DisplayMode mode, int backgroundColor, int packedLight) {
        // Shadow, display mode, background colour and light are ignored, and nothing is drawn.
        // Only this stub's BufferSource records the text.
        if (bufferSource instanceof MultiBufferSource.BufferSource recorder) {
            recorder.record(new GuiGraphics.Drawn("text", text, (int) x, (int) y, width(text), lineHeight, color,
                    matrix == null ? null : new Matrix4f(matrix)));
        }
        return (int) x + width(text);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource bufferSource, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(text.text(), x, y, color, shadow, matrix, bufferSource, mode, backgroundColor, packedLight);
    }

    public enum DisplayMode {
        NORMAL
    }
}
