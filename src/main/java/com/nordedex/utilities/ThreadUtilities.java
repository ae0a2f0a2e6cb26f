package com.nordedex.utilities;

import java.util.Map;
import java.util.TreeMap;

/**
 * Summaries of the threads of this JVM for diagnostic reports (the Swing and sleeping helpers are in
 * {@link com.nordedex.geneious.publicapi.utilities.ThreadUtilities}).
 */
public final class ThreadUtilities {

    private ThreadUtilities() {
    }

    /**
     * @return how many threads are alive, then their names with their states, one per line, sorted by name
     */
    public static String getRunningThreadsSummary() {
        Map<String, Integer> counts = new TreeMap<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            counts.merge(thread.getName() + " (" + thread.getState() + ")", 1, Integer::sum);
        }
        StringBuilder summary = new StringBuilder();
        int total = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            summary.append(entry.getKey());
            if (entry.getValue() > 1) {
                summary.append(" x").append(entry.getValue());
            }
            summary.append('\n');
            total += entry.getValue();
        }
        return total + " threads\n" + summary;
    }
}
