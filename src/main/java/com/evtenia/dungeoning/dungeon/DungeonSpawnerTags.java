/*
 * Key names for the custom compound a trial spawner's block entity NBT can carry, read when
 * scanning structure templates for spawners.
 */
package com.evtenia.dungeoning.dungeon;

public final class DungeonSpawnerTags {

    public static final String ROOT = "evtenia_dungeoning";
    public static final String REMOVE_ON_SPAWN_COMPLETE = "remove_on_spawn_complete";
    public static final String EXPECTED_MOBS = "expected_mobs";

    private DungeonSpawnerTags() {}
}
