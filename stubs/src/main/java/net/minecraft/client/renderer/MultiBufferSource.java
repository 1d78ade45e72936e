// Stand-in for Minecraft's MultiBufferSource: where draw calls go; BufferSource records them.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;

public interface MultiBufferSource {
    /**
     * Stores draw records, not vertex buffers; no getBuffer(RenderType) exists here.
     */
    class BufferSource implements MultiBufferSource {
        public final List<GuiGraphics.Drawn> drawn;

        public BufferSource() {
            this(new ArrayList<>());
        }

        public BufferSource(List<GuiGraphics.Drawn> drawn) {
            this.drawn = drawn;
        }

        public void record(GuiGraphics.Drawn entry) {
            drawn.add(entry);
        }
    }
}
