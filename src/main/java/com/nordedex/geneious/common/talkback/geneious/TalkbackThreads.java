package com.nordedex.geneious.common.talkback.geneious;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The threads whose stacks a report shows: the event dispatch thread and those the program registers (start-up,
 * shutdown...).
 */
public final class TalkbackThreads {

    private static final String EVENT_THREAD_PREFIX = "AWT-EventQueue";
    private static final Set<String> threadNames = new CopyOnWriteArraySet<>();

    private TalkbackThreads() {
    }

    public static void registerThreadNames(List<String> names) {
        threadNames.addAll(names);
    }

    /**
     * @return the stack of each of those threads that is running, or an empty string if none is
     */
    static String getStackTraces() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            String name = entry.getKey().getName();
            if (!threadNames.contains(name) && !name.startsWith(EVENT_THREAD_PREFIX)) {
                continue;
            }
            text.append('"').append(name).append("\" ").append(entry.getKey().getState()).append('\n');
            for (StackTraceElement element : entry.getValue()) {
                text.append("\tat ").append(element).append('\n');
            }
            text.append('\n');
        }
        return text.toString();
    }
}
