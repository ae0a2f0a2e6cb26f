package com.nordedex.geneious.publicapi.utilities;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;

/**
 * Small general helpers.
 */
public final class GeneralUtilities {

    /**
     * What the program provides at start-up.
     */
    public interface Implementation {
        /**
         * Prints a line of output in the program's command line format.
         */
        void printCliFormat(String message);
    }

    private static volatile Implementation implementation;

    private GeneralUtilities() {
    }

    /**
     * Called once at start-up by the program.
     */
    public static void setImplementation(Implementation implementation) {
        GeneralUtilities.implementation = implementation;
    }

    /**
     * Prints a line of output: through the program's command line format once the program has started, else to standard out.
     *
     * @param message a {@link String#format(String, Object...)} pattern when arguments are given
     */
    public static void println(String message, Object... args) {
        String text = args.length > 0 ? String.format(message, args) : message;
        Implementation current = implementation;
        if (current != null) {
            current.printCliFormat(text);
        } else {
            System.out.println(text);
        }
    }

    /**
     * Closes the stream, reader, channel...; a failure to close is logged, not thrown. Null is ignored.
     */
    public static void attemptClose(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            Logs.fine("Failed to close " + closeable + ": " + e.getMessage());
        }
    }

    /**
     * @return true if both are null or they are equal
     */
    public static boolean safeEquals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /**
     * Throws the throwable again: a RuntimeException or Error as it is, any other wrapped in a RuntimeException.
     */
    public static void rethrow(Throwable throwable) {
        if (throwable instanceof RuntimeException) {
            throw (RuntimeException) throwable;
        }
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        throw new RuntimeException(throwable);
    }
}
