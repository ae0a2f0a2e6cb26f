package com.nordedex.utilities;

/**
 * Whether documents are being printed (or rendered for printing) now, so views can draw for paper rather than
 * the screen. Begin and end calls may nest.
 */
public final class PrintingState {

    private static int depth = 0;

    private PrintingState() {
    }

    public static synchronized void begin() {
        depth++;
    }

    public static synchronized void end() {
        if (depth > 0) {
            depth--;
        }
    }

    public static synchronized boolean isPrinting() {
        return depth > 0;
    }
}
