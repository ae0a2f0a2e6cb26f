package com.nordedex.geneious.publicapi.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logging for the program and its plugins, over java.util.logging.
 * <p>
 * Messages go to the logger {@link #SHARED}, which passes them on to the handlers of the
 * "com.nordedex" logger. Logs gives that logger (and so every logger of the program) two handlers in place of
 * the console one: one prints to standard out from a level that the program chooses
 * ({@link LogsAccessor#setPrintLogsToStandardOutLevel(Level)}), the other keeps a recent history for the
 * log viewer.
 * <p>
 * A message with arguments is a {@link String#format(String, Object...)} pattern; a message without
 * arguments is logged as it is.
 */
public final class Logs {

    /**
     * The logger all messages of this class go to.
     */
    public static final Logger SHARED = Logger.getLogger(Logs.class.getName());

    private static final String PARENT_LOGGER_NAME = "com.nordedex";
    private static final int MAXIMUM_HISTORY_LINES = 5000;
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    /** Held strongly so that its configuration is not lost when java.util.logging drops unused loggers. */
    private static final Logger parentLogger = Logger.getLogger(PARENT_LOGGER_NAME);
    private static final StandardOutHandler standardOutHandler = new StandardOutHandler();
    private static final History warningHistory = new History();
    private static final History infoHistory = new History();
    private static final History debugHistory = new History();

    /** Set while a message that must not reach standard out is being logged. */
    private static final ThreadLocal<Boolean> notToStandardOut = ThreadLocal.withInitial(() -> Boolean.FALSE);

    static {
        SHARED.setLevel(Level.ALL);
        parentLogger.setUseParentHandlers(false);
        parentLogger.addHandler(standardOutHandler);
        parentLogger.addHandler(new HistoryHandler());
    }

    private Logs() {
    }

    public static void severe(String message, Object... args) {
        log(Level.SEVERE, message, args);
    }

    public static void warning(String message, Object... args) {
        log(Level.WARNING, message, args);
    }

    public static void info(String message, Object... args) {
        log(Level.INFO, message, args);
    }

    public static void fine(String message, Object... args) {
        log(Level.FINE, message, args);
    }

    /**
     * Logs at INFO level: the message goes to the history and the handlers but is not printed to standard out.
     */
    public static void infoButNotToStandardOut(String message) {
        notToStandardOut.set(Boolean.TRUE);
        try {
            log(Level.INFO, message);
        } finally {
            notToStandardOut.set(Boolean.FALSE);
        }
    }

    /**
     * @return the current value of {@link System#nanoTime()}, to be passed to {@link #duration(long, long, String)} later.
     */
    public static long start() {
        return System.nanoTime();
    }

    /**
     * Logs how long something took since {@link #start()}: at INFO level when it took longer than
     * thresholdMilliseconds, else at FINE level.
     *
     * @param startTime             the value {@link #start()} returned
     * @param thresholdMilliseconds durations above this are worth noting
     * @param description           what took that long
     * @return the duration in milliseconds
     */
    public static long duration(long startTime, long thresholdMilliseconds, String description) {
        long duration = (System.nanoTime() - startTime) / 1000000L;
        Level level = duration > thresholdMilliseconds ? Level.INFO : Level.FINE;
        log(level, "Took %,d milliseconds: %s", duration, description);
        return duration;
    }

    private static void log(Level level, String message, Object... args) {
        if (!SHARED.isLoggable(level)) {
            return;
        }
        String text = message;
        if (args != null && args.length > 0 && message != null) {
            try {
                text = String.format(message, args);
            } catch (java.util.IllegalFormatException e) {
                StringBuilder builder = new StringBuilder(message);
                for (Object arg : args) {
                    builder.append(' ').append(arg);
                }
                text = builder.toString();
            }
        }
        LogRecord record = new LogRecord(level, text);
        record.setLoggerName(SHARED.getName());
        SHARED.log(record);
    }

    static void setPrintLogsToStandardOutLevel(Level level) {
        standardOutHandler.setLevel(level);
    }

    static String getWarningHistory() {
        return warningHistory.getText();
    }

    static String getInfoHistory() {
        return infoHistory.getText();
    }

    static String getDebugHistory() {
        return debugHistory.getText();
    }

    private static String formatRecord(LogRecord record) {
        StringBuilder line = new StringBuilder();
        line.append(TIME_FORMAT.format(record.getInstant()));
        line.append(' ').append(record.getLevel().getName()).append(": ");
        String message = record.getMessage();
        if (record.getParameters() != null && record.getParameters().length > 0 && message != null) {
            message = java.text.MessageFormat.format(message, record.getParameters());
        }
        line.append(message);
        if (record.getThrown() != null) {
            StringWriter stackTrace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(stackTrace));
            line.append('\n').append(stackTrace.toString().trim());
        }
        return line.toString();
    }

    private static class StandardOutHandler extends Handler {
        StandardOutHandler() {
            setLevel(Level.INFO);
        }

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record) || notToStandardOut.get()) {
                return;
            }
            System.out.println(formatRecord(record));
        }

        @Override
        public void flush() {
            System.out.flush();
        }

        @Override
        public void close() {
            flush();
        }
    }

    private static class HistoryHandler extends Handler {
        @Override
        public void publish(LogRecord record) {
            String line = formatRecord(record);
            int level = record.getLevel().intValue();
            debugHistory.add(line);
            if (level >= Level.INFO.intValue()) {
                infoHistory.add(line);
            }
            if (level >= Level.WARNING.intValue()) {
                warningHistory.add(line);
            }
        }

        @Override
        public void flush() {
            // the history is kept in memory only: nothing to write out
        }

        @Override
        public void close() {
            // the history stays readable after the handler is closed
        }
    }

    /**
     * The most recent lines logged at one level.
     */
    private static class History {
        private final Deque<String> lines = new ArrayDeque<>();

        synchronized void add(String line) {
            lines.addLast(line);
            while (lines.size() > MAXIMUM_HISTORY_LINES) {
                lines.removeFirst();
            }
        }

        synchronized String getText() {
            StringBuilder text = new StringBuilder();
            for (String line : lines) {
                text.append(line).append('\n');
            }
            return text.toString();
        }
    }
}
