package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;

/**
 * Tells macOS that long work is running, so App Nap doesn't slow the program down while its windows are hidden.
 * Mac only: elsewhere {@link #begin()} returns null and {@link #end(Proxy)} does nothing.
 */
public final class ObjcActivities {

    /** NSActivityUserInitiatedAllowingIdleSystemSleep: user-started work that may let the system sleep when idle. */
    private static final long USER_INITIATED_ALLOWING_IDLE_SYSTEM_SLEEP = 0x00FFFFFFL & ~(1L << 20);

    private ObjcActivities() {
    }

    /**
     * @return the token of the activity begun, to pass to {@link #end(Proxy)}; null when not on a Mac
     */
    public static Proxy begin() {
        if (!SystemUtilities.isMac()) {
            return null;
        }
        Proxy processInfo = Client.getInstance().sendProxy("NSProcessInfo", "processInfo");
        Proxy activity = processInfo.sendProxy("beginActivityWithOptions:reason:", USER_INITIATED_ALLOWING_IDLE_SYSTEM_SLEEP, "Long running task");
        return (Proxy) Proxy.retain(activity);
    }

    /**
     * Ends an activity begun by {@link #begin()}; null (no activity) is ignored.
     */
    public static void end(Proxy activity) {
        if (activity == null) {
            return;
        }
        Proxy processInfo = Client.getInstance().sendProxy("NSProcessInfo", "processInfo");
        processInfo.send("endActivity:", activity);
        Proxy.release(activity);
    }
}
