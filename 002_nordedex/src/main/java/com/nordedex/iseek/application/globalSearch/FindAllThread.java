package com.nordedex.iseek.application.globalSearch;

import com.nordedex.geneious.publicapi.plugin.Findable;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import com.nordedex.utilities.Utils;
import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * Background thread used by Global Search to find all results from a Findable.
 */
class FindAllThread extends Thread {
    /** The query text that is being searched for. */
    final String query;
    /** The Findable that is being queried for search results. */
    final Findable findable;
    /** The time that the search was started. */
    final long startTime;
    /** Notified when new results arrive and when the search finishes. */
    final SimpleListener listener;
    /** The DocumentSearch that this thread is doing work for. */
    final GlobalSearch.DocumentSearch search;

    /** Sole constructor. */
    FindAllThread(
            GlobalSearch.DocumentSearch search, String name, String query, Findable findable, long startTime,
            SimpleListener listener
    ) {
        super(name);
        this.search = search;
        this.query = query;
        this.findable = findable;
        this.startTime = startTime;
        this.listener = listener;
    }

    @Override public void run() {
        Findable.FindOptions options = new Findable.FindOptions(query, false, true, true,
                findable.getAdditionalOptions(() -> query));
        options.setFindAll(true);
        FindAllCollector consumer = new FindAllCollector(this);
        ProgressListener progressListener = Utils.progressListenerFor(search.cancelFlag);
        findable.findAllResults(options, consumer, progressListener);
        ThreadUtilities.invokeLater(() -> {
            search.finished = true;
            listener.objectChanged();
        });
    }
}
