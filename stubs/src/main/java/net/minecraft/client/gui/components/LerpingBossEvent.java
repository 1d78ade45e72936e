// Stand-in for Minecraft's LerpingBossEvent: the client's copy of one boss bar.
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/**
 * Unlike Minecraft's, progress is not eased toward new values.
 */
public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay,
            boolean darkenScreen, boolean bossMusic, boolean worldFog) {
        super(id, name, color, overlay);
        setProgress(progress);
        setDarkenScreen(darkenScreen);
        setPlayBossMusic(bossMusic);
        setCreateWorldFog(worldFog);
    }
}
