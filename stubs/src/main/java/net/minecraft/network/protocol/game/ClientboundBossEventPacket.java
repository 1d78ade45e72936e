// Stand-in for Minecraft's ClientboundBossEventPacket: adds, updates or removes a boss bar on the client.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.world.BossEvent;

public class ClientboundBossEventPacket {
    public enum Operation {
        ADD,
        REMOVE,
        UPDATE_PROGRESS,
        UPDATE_NAME
    }

    private final UUID id;
    private final Operation operation;
    /**
     * The live bar, so later changes show; Minecraft's packet copies the bar's values when
     * created.
     */
    private final BossEvent event;

    private ClientboundBossEventPacket(UUID id, Operation operation, BossEvent event) {
        this.id = id;
        this.operation = operation;
        this.event = event;
    }

    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), Operation.ADD, event);
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, Operation.REMOVE, null);
    }

    public static ClientboundBossEventPacket createUpdateProgressPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), Operation.UPDATE_PROGRESS, event);
    }

    public static ClientboundBossEventPacket createUpdateNamePacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), Operation.UPDATE_NAME, event);
    }

    public UUID getId() {
        return id;
    }

    public Operation getOperation() {
        return operation;
    }

    /** The bar for ADD and the updates; null for REMOVE. */
    public BossEvent getEvent() {
        return event;
    }
}
