/*
 * Connects the public thread-utilities API to ThreadDumps; setImplementation must run before the
 * public API can delegate here.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.utilities.ThreadDumps;

public class ThreadUtilitiesImplementation implements ThreadUtilities.Implementation {

    /**
     * Associates this implementation with the public API.
     */
    public static void setImplementation() {
        ThreadUtilities.setImplementation(new ThreadUtilitiesImplementation());
    }

    public String getAllThreadStackTraces() {
        // Returns the stack traces of all threads as one string.
        return ThreadDumps.getAllStackTraces();
    }
}
