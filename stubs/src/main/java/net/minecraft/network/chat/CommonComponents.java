// Stand-in for Minecraft's CommonComponents: shared GUI texts.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_CANCEL = Component.translatable("gui.cancel");

    private CommonComponents() {
    }
}
