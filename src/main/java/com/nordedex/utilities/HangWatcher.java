package com.nordedex.utilities;

/**
 * Whether the program is the application the user is working in (one of its windows is active), so a hang
 * report can say whether the user was waiting on it.
 */
public final class HangWatcher {

    private static volatile boolean applicationActive = false;

    private HangWatcher() {
    }

    public static void setApplicationActive(boolean active) {
        applicationActive = active;
    }

    public static boolean isApplicationActive() {
        return applicationActive;
    }
}
