package com.nordedex.geneious.common;

/**
 * Holds the main window's {@link FrameActions}, which the main window sets once it exists.
 */
public final class FrameCallbacks {

    private static volatile FrameActions callback;

    private FrameCallbacks() {
    }

    public static void setCallback(FrameActions actions) {
        callback = actions;
    }
}
