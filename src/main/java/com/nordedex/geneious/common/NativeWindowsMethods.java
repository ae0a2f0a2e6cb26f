package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

/**
 * Calls into the Windows console, which need the program's native Windows library.
 */
public final class NativeWindowsMethods {

    private NativeWindowsMethods() {
    }

    /**
     * Shows or hides the cursor of the Windows console the program runs in, e.g. so that progress output doesn't
     * flicker.
     * <p>
     * This build has no native Windows library (and off Windows there is no such console), so the cursor is left as
     * it is: the answer is always null, and the caller then has nothing to restore.
     *
     * @return whether the cursor was visible before, or null if it could not be changed
     */
    public static Boolean setConsoleCursorVisibility(boolean visible) {
        if (SystemUtilities.isWindows()) {
            Logs.fine("The console cursor can't be " + (visible ? "shown" : "hidden") + " without the native Windows library");
        }
        return null;
    }
}
