/*
 * Connects the public general-utilities API to the application's status logger; setImplementation
 * must run before the public API can delegate here.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.StatusLogger;

public class GeneralUtilitiesImplementation implements GeneralUtilities.Implementation {

    /**
     * Associates this implementation with the public API.
     */
    public static void setImplementation() {
        GeneralUtilities.setImplementation(new GeneralUtilitiesImplementation());
    }

    /**
     * Passes the message unchanged to StatusLogger for command-line style output.
     */
    public void printCliFormat(String message) {
        StatusLogger.logCliFormat(message);
    }
}
