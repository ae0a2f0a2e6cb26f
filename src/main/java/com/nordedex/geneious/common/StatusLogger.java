package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.PrintStream;

/**
 * What the command line program tells its user on the console: plain output (help, option and operation listings),
 * error messages, and the status of the task under way.
 * <p>
 * Output and status go to standard out, errors to standard error, through the streams that were current when
 * {@link #initialize()} was called, so that they reach the console even after the program filters what other code
 * prints. Status messages are for a command line run; in the graphical program they are only logged.
 */
public final class StatusLogger {

    private static final String INDENT = "    ";
    private static final int SEPARATOR_WIDTH = 72;

    private static volatile PrintStream out = System.out;
    private static volatile PrintStream err = System.err;

    private StatusLogger() {
    }

    /**
     * Takes the console streams as they are now for all later output. Called when the command line program starts.
     */
    public static void initialize() {
        out = System.out;
        err = System.err;
    }

    // ---------------------------------------------------------------- output

    public static void printLine(String text) {
        out.println(text);
    }

    /**
     * @param level how many steps to indent the text
     */
    public static void printIndented(String text, int level) {
        out.println(indent(level) + text);
    }

    public static void newLine() {
        out.println();
    }

    /**
     * Prints the closing line of a listing.
     *
     * @param level how many steps to indent it
     * @param boxed true to set it between separator lines
     */
    public static void printSummary(String text, int level, boolean boxed) {
        if (boxed) {
            out.println(indent(level) + separator());
        }
        out.println(indent(level) + text);
        if (boxed) {
            out.println(indent(level) + separator());
        }
    }

    public static void printError(String text) {
        err.println(text);
    }

    /**
     * Prints an error message and logs it.
     */
    public static void error(String text) {
        err.println(text);
        Logs.infoButNotToStandardOut(text);
    }

    // ---------------------------------------------------------------- status

    /**
     * Tells the user what the command line task is doing; in the graphical program the message is only logged.
     */
    public static void log(String message) {
        if (Geneious.isCommandLine()) {
            out.println(message);
            Logs.infoButNotToStandardOut(message);
        } else {
            Logs.info(message);
        }
    }

    /**
     * A message printed in the command line format, e.g. by a plugin ({@code GeneralUtilities.println}).
     */
    public static void logCliFormat(String message) {
        log(message);
    }

    /**
     * A status message that starts a part of the task's report, e.g. "Operation Completed Successfully", usually set
     * between {@link #logSeparator() separators}.
     */
    public static void logHeader(String title) {
        log(title);
    }

    /**
     * A line between parts of the task's report.
     */
    public static void logSeparator() {
        log(separator());
    }

    /**
     * Details of the task that only matter when looking into a problem: logged at the debug level.
     */
    public static void debug(String message) {
        Logs.fine(message);
    }

    public static void flush() {
        out.flush();
        err.flush();
    }

    private static String indent(int level) {
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < level; i++) {
            indent.append(INDENT);
        }
        return indent.toString();
    }

    private static String separator() {
        StringBuilder line = new StringBuilder(SEPARATOR_WIDTH);
        for (int i = 0; i < SEPARATOR_WIDTH; i++) {
            line.append('-');
        }
        return line.toString();
    }
}
