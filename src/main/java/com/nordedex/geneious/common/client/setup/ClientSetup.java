package com.nordedex.geneious.common.client.setup;

import com.nordedex.geneious.publicapi.plugin.Geneious;

/**
 * Prepares the Java virtual machine for the desktop client, first thing at start-up.
 */
public final class ClientSetup {

    private static final String AWT_HEADLESS_PROPERTY = "java.awt.headless";

    private ClientSetup() {
    }

    /**
     * A client run without a user interface (the command line) tells AWT that there is no display, so that it never
     * looks for one; a choice made on the command line (-Djava.awt.headless=...) is kept.
     */
    public static void initialize() {
        if (Geneious.isHeadless() && System.getProperty(AWT_HEADLESS_PROPERTY) == null) {
            System.setProperty(AWT_HEADLESS_PROPERTY, Boolean.TRUE.toString());
        }
    }
}
