package com.nordedex.geneious.publicapi.utilities;

import java.util.logging.Level;

/**
 * Gives the program access to the parts of {@link Logs} that plugins don't see.
 */
public final class LogsAccessor {

    private LogsAccessor() {
    }

    /**
     * Messages at this level or above are printed to standard out.
     */
    public static void setPrintLogsToStandardOutLevel(Level level) {
        Logs.setPrintLogsToStandardOutLevel(level);
    }

    /**
     * @return the recent messages at WARNING level or above, one a line
     */
    public static String getWarningHistory() {
        return Logs.getWarningHistory();
    }

    /**
     * @return the recent messages at INFO level or above, one a line
     */
    public static String getInfoHistory() {
        return Logs.getInfoHistory();
    }

    /**
     * @return all recent messages, one a line
     */
    public static String getDebugHistory() {
        return Logs.getDebugHistory();
    }
}
