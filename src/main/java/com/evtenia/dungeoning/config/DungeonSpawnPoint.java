/*
 * Immutable position plus yaw and pitch, with a DEFAULT fallback point.
 */
package com.evtenia.dungeoning.config;

public record DungeonSpawnPoint(double x, double y, double z, float yaw, float pitch) {
    public static final DungeonSpawnPoint DEFAULT = new DungeonSpawnPoint(0.0D, 64.0D, 0.0D, 180.0F, 0.0F);
}
