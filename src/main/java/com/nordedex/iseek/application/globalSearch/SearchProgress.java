package com.nordedex.iseek.application.globalSearch;

import java.util.List;

/**
 * The progress of a running global search, from which a {@link SearchState} takes its flags.
 */
interface SearchProgress {
    /**
     * @return true while the search waits for the search index to be brought up to date
     */
    boolean isIndexingPending();

    /**
     * @return true while search tasks are running
     */
    boolean isSearchActive();

    /**
     * @return the names of the search tasks
     */
    List<String> getTaskNames();

    /**
     * @return true from the start of a search until its results are complete
     */
    boolean isInProgress();
}
