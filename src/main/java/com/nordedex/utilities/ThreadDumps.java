package com.nordedex.utilities;

import java.util.Map;

/**
 * Text dumps of the threads of this JVM, for logs and error reports.
 */
public final class ThreadDumps {

    private ThreadDumps() {
    }

    /**
     * @return every live thread with its state and stack trace
     */
    public static String getAllStackTraces() {
        StringBuilder dump = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            dump.append('"').append(thread.getName()).append('"')
                    .append(thread.isDaemon() ? " daemon" : "")
                    .append(" prio=").append(thread.getPriority())
                    .append(' ').append(thread.getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                dump.append("\tat ").append(element).append('\n');
            }
            dump.append('\n');
        }
        return dump.toString();
    }
}
