/*
 * Draws a square button showing an item icon and enables it only once a supplied count of
 * remaining ticks reaches zero. refreshState reads the supplier on every render and again on every
 * click, so the active flag and tooltip follow the cooldown without outside updates. A click that
 * arrives after the cooldown starts is dropped, even if the last frame showed the button enabled.
 */
package com.evtenia.dungeoning.client.gui;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class ItemIconButton extends Button {
    private final ItemStack icon;
    private final Supplier<Long> cooldownRemainingTicks;

    public ItemIconButton(
            int x,
            int y,
            int size,
            ItemStack icon,
            Supplier<Long> cooldownRemainingTicks,
            Button.OnPress onPress,
            Button.CreateNarration narration
    ) {
        super(x, y, size, size, Component.empty(), onPress, narration);
        this.icon = icon;
        this.cooldownRemainingTicks = cooldownRemainingTicks;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Re-checks the cooldown at click time because it may have started since the last frame.
        refreshState();
        if (active) {
            super.onClick(mouseX, mouseY);
        }
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        refreshState();

        if (isHovered() && active) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x60FFFFFF);
        }

        // The 2-pixel inset centres a 16-pixel item in the 20-pixel button that
        // ReturnToSpawnButton creates.
        graphics.renderItem(icon, getX() + 2, getY() + 2);

        if (!active) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xA0000000);
        }
    }

    private void refreshState() {
        long remaining = cooldownRemainingTicks.get();
        active = remaining <= 0L;
        if (remaining > 0L) {
            setTooltip(Tooltip.create(Component.translatable(
                    "screen.evtenia_dungeoning.return_cooldown",
                    (int) Math.ceil(remaining / 1200.0D)
            )));
        } else {
            setTooltip(Tooltip.create(Component.translatable("screen.evtenia_dungeoning.return_to_spawn")));
        }
    }
}
