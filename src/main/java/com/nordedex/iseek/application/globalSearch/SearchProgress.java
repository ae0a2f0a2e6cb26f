package com.nordedex.iseek.application.globalSearch;

import java.util.List;

/**
 * The progress of a running global search, from which a {@link SearchState} takes its flags.
 */
interface SearchProgress {
    /**
     * @return true if the search index was still being built, so results may be missing
     */
    boolean isIndexingIncomplete();

    /**
     * @return true if the query matched only special symbols, which the index doesn't hold
     */
    boolean isSpecialSymbolsMatched();

    /**
     * @return the names of the search tasks
     */
    List<String> getTaskNames();

    /**
     * @return true if the search index was found to be corrupt
     */
    boolean isIndexCorrupt();
}
