/*
 * Mod id that both the server and client entry points share.
 */
package com.evtenia.dungeoning;

public final class EvteNiaDungeoningConstants {

    public static final String MODID = "evtenia_dungeoning";

    private EvteNiaDungeoningConstants() {
    }
}
