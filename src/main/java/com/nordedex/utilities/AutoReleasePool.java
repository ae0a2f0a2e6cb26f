package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import ca.weblite.objc.Client;
import ca.weblite.objc.Proxy;

/**
 * An Objective-C autorelease pool around long work on a thread Cocoa doesn't manage, so native objects
 * made meanwhile (e.g. by file dialogs or image readers) are freed when the work ends.
 * Mac only: elsewhere {@link #create()} returns null and {@link #release(Proxy)} does nothing.
 */
public final class AutoReleasePool {

    private AutoReleasePool() {
    }

    /**
     * @return a new pool, or null when not on a Mac
     */
    public static Proxy create() {
        if (!SystemUtilities.isMac()) {
            return null;
        }
        return Client.getInstance().sendProxy("NSAutoreleasePool", "new");
    }

    /**
     * Drains a pool made by {@link #create()}; null (no pool) is ignored.
     */
    public static void release(Proxy pool) {
        if (pool != null) {
            pool.send("drain");
        }
    }
}
