/*
 * Holds the client's view of a server-side dungeon reload. begin resets to a starting state,
 * update copies each progress packet, and clear returns to idle. DungeonReloadScreen reads the
 * getters every frame.
 */
package com.evtenia.dungeoning.client;

import com.evtenia.dungeoning.network.payload.DungeonReloadProgressPayload;

public final class ClientDungeonReloadState {
    private static boolean active;
    private static int currentStep;
    private static int totalSteps;
    private static String statusKey = "";
    private static String statusArg;

    private ClientDungeonReloadState() {
    }

    public static void begin() {
        active = true;
        currentStep = 0;
        totalSteps = 1;
        statusKey = "screen.evtenia_dungeoning.reload.starting";
        statusArg = null;
    }

    public static void update(DungeonReloadProgressPayload payload) {
        active = true;
        currentStep = payload.currentStep();
        // Kept at least 1, so progress() never divides by zero even when the packet sends 0 total
        // steps.
        totalSteps = Math.max(1, payload.totalSteps());
        statusKey = payload.statusKey();
        statusArg = payload.statusArg();
    }

    public static void clear() {
        active = false;
        currentStep = 0;
        totalSteps = 1;
        statusKey = "";
        statusArg = null;
    }

    public static boolean isActive() {
        return active;
    }

    public static int currentStep() {
        return currentStep;
    }

    public static int totalSteps() {
        return totalSteps;
    }

    public static String statusKey() {
        return statusKey;
    }

    public static String statusArg() {
        return statusArg;
    }

    public static float progress() {
        // Example: step 3 of 4 gives 0.75. A step above the total gives more than 1.
        return totalSteps <= 0 ? 0.0f : (float) currentStep / totalSteps;
    }
}
