package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.stream.Collectors;

import org.virion.jam.util.SimpleListener;

/**
 * The callback for the FindAllThread. Receives search results as they are discovered and wraps them with the time
 * elapsed since the search started.
 */
class FindAllCollector extends Findable.FindAllCallback {
    /** The thread that is gathering search results in the background. */
    final FindAllThread thread;

    /** Sole constructor. */
    FindAllCollector(FindAllThread thread) {
        this.thread = thread;
    }

    @Override public void add(List<Findable.FindResult> results) {
        long now = SystemUtilities.milliTime();
        long discoveryTime = now - thread.startTime;
        List<FindResultItem> docs = results.stream().map(result -> new FindResultItem(result, discoveryTime)).collect(Collectors.toList());
        SimpleListener listener = thread.listener;
        ThreadUtilities.invokeLater(() -> {
            thread.search.documents.addAll(docs);
            listener.objectChanged();
        });
    }
}
