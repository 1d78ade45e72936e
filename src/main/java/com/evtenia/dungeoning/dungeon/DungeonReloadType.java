package com.evtenia.dungeoning.dungeon;

/**
 * What a reload through DungeonReloadService does.
 */
public enum DungeonReloadType {
    /**
     * Config file, jigsaw packs, persisted instances and dungeon event data, as /dungeon reload.
     */
    FULL,
    /**
     * Only re-reads the config file, for example before the selection screen opens.
     */
    REFRESH,
    /**
     * Re-reads the config, pulls every player out of their session and wipes every instance.
     */
    RESET_ALL
}
