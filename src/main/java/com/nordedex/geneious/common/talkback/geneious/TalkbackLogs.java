package com.nordedex.geneious.common.talkback.geneious;

import com.nordedex.geneious.common.talkback.shared.Field;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * The recent log that reports and support requests carry, fed by the program's log handler
 * ({@code com.nordedex.geneious.common.logging.LogHandler}).
 */
public final class TalkbackLogs {

    public static final TalkbackLogs instance = new TalkbackLogs();

    private final Collector collector = new Collector();

    private TalkbackLogs() {
    }

    public Collector getCollector() {
        return collector;
    }

    /**
     * Keeps the most recent log messages, and the most recent warnings and errors apart so that they aren't pushed
     * out by ordinary messages.
     */
    public static final class Collector {
        private static final int MAXIMUM_LOG_LINES = 500;
        private static final int MAXIMUM_WARNING_LINES = 100;
        private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

        private final Deque<String> log = new ArrayDeque<>();
        private final Deque<String> warnings = new ArrayDeque<>();

        private Collector() {
        }

        public void add(LogRecord record) {
            String line = format(record);
            synchronized (this) {
                append(log, line, MAXIMUM_LOG_LINES);
                if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
                    append(warnings, line, MAXIMUM_WARNING_LINES);
                }
            }
        }

        private static void append(Deque<String> lines, String line, int maximum) {
            lines.addLast(line);
            while (lines.size() > maximum) {
                lines.removeFirst();
            }
        }

        /**
         * @return the recent warnings and the recent log, each as text with a message a line
         */
        public synchronized Map<Field, String> getFieldValues() {
            Map<Field, String> values = new LinkedHashMap<>();
            values.put(Field.RECENT_WARNINGS, String.join("\n", warnings));
            values.put(Field.RECENT_LOG, String.join("\n", log));
            return values;
        }

        private static String format(LogRecord record) {
            StringBuilder line = new StringBuilder();
            line.append(TIME_FORMAT.format(record.getInstant())).append(' ').append(record.getLevel().getName()).append(": ");
            String message = record.getMessage();
            if (message != null && record.getParameters() != null && record.getParameters().length > 0) {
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
    }
}
