/*
 * Holds the process-wide list of SequenceGraphFactory instances. Every method is synchronized on
 * the class. getGraphFactories returns an unmodifiable copy, so later add or remove calls never
 * change a list a caller already holds.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SequenceGraphFactoryRegistry {
    private static List<SequenceGraphFactory> graphFactories = new ArrayList<SequenceGraphFactory>();

    public synchronized static void addGraphFactory(SequenceGraphFactory graph) {
        graphFactories.add(graph);
    }

    public synchronized static void removeGraphFactory(SequenceGraphFactory graph) {
        // Removes only the first equal entry; adding the same factory twice needs two removes.
        graphFactories.remove(graph);
    }

    public synchronized static List<SequenceGraphFactory> getGraphFactories() {
        return Collections.unmodifiableList(new ArrayList<SequenceGraphFactory>(graphFactories));
    }
}
