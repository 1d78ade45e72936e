// Stand-in for Minecraft's ConfirmScreen: a yes/no question whose answer goes to a callback.
package net.minecraft.client.gui.screens;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    private final Component message;
    protected final Component yesButton;
    protected final Component noButton;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        // A fixed row; Minecraft clamps the row below the wrapped message, so long messages push
        // its buttons down.
        int y = Math.min(height / 6 + 96, height - 24);
        addRenderableWidget(Button.builder(yesButton, b -> callback.accept(true)).bounds(width / 2 - 155, y, 150, 20).build());
        addRenderableWidget(Button.builder(noButton, b -> callback.accept(false)).bounds(width / 2 + 5, y, 150, 20).build());
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        int y = 90;
        List<FormattedCharSequence> lines = font.split(message, width - 50);
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, width / 2 - font.width(line) / 2, y, 0xFFFFFF, true);
            y += font.lineHeight;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
