// Stand-in for Minecraft's Minecraft: the client instance holding the player, level, open screen, HUD, font and renderers.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Minecraft {
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    public Player player;
    public Level level;
    public Screen screen;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        // This stub builds a client when none exists yet. The game's getInstance only returns the
        // one already stored.
        return instance != null ? instance : new Minecraft();
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
        }
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }
}
