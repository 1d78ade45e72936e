package com.evtenia.dungeoning.teleport;

/**
 * What kind of delayed teleport is scheduled.
 */
public enum PendingTeleportType {
    /**
     * Scheduled with a dungeon id and an optional entry portal position.
     */
    TO_DUNGEON,
    /**
     * Scheduled with no dungeon id.
     */
    TO_SPAWN
}
