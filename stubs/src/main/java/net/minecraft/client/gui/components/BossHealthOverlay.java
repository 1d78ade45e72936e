// Stand-in for Minecraft's BossHealthOverlay: the boss bars shown on the HUD, kept up to date by boss event packets.
package net.minecraft.client.gui.components;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public void update(ClientboundBossEventPacket packet) {
        UUID id = packet.getId();
        BossEvent event = packet.getEvent();
        // Only four operations are handled; Minecraft also applies style and property updates
        // (colour, overlay, darken, music, fog).
        switch (packet.getOperation()) {
            case ADD -> events.put(id, new LerpingBossEvent(id, event.getName(), event.getProgress(), event.getColor(),
                    event.getOverlay(), event.shouldDarkenScreen(), event.shouldPlayBossMusic(), event.shouldCreateWorldFog()));
            case REMOVE -> events.remove(id);
            case UPDATE_NAME -> {
                LerpingBossEvent bar = events.get(id);
                if (bar != null) {
                    bar.setName(event.getName());
                }
            }
            case UPDATE_PROGRESS -> {
                LerpingBossEvent bar = events.get(id);
                if (bar != null) {
                    bar.setProgress(event.getProgress());
                }
            }
        }
    }

    public Map<UUID, LerpingBossEvent> getEvents() {
        return Collections.unmodifiableMap(events);
    }
}
