package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;

/**
 * A database service that can also be searched by sequence similarity (e.g. BLAST).
 */
public abstract class SequenceSearchDatabaseService extends DatabaseService {

    /**
     * What to search with: the query sequences, the kind of search, its options and where the hits go.
     */
    public static class SequenceSearchInput {
        private final SequenceSelectionWithDocuments querySequences;
        private final String searchName;
        private final Options options;
        private final RetrieveCallback callback;

        /**
         * @param querySequences the query sequences (or parts of them)
         * @param searchName     the kind of search, as passed to {@link #getSequenceSearchOptions(String)}
         * @param options        the search options, from {@link #getSequenceSearchOptions(String)}
         * @param callback       receives the hits
         */
        public SequenceSearchInput(SequenceSelectionWithDocuments querySequences, String searchName, Options options, RetrieveCallback callback) {
            this.querySequences = querySequences;
            this.searchName = searchName;
            this.options = options;
            this.callback = callback;
        }

        public SequenceSelectionWithDocuments getQuerySequences() {
            return querySequences;
        }

        public String getSearchName() {
            return searchName;
        }

        public Options getOptions() {
            return options;
        }

        public RetrieveCallback getCallback() {
            return callback;
        }
    }

    /**
     * @param searchName the kind of search
     * @return the options of that kind of search
     */
    public abstract Options getSequenceSearchOptions(String searchName);

    /**
     * Runs a similarity search, passing the hits to the input's callback.
     *
     * @throws DatabaseServiceException if the search fails
     */
    public abstract void sequenceSearch(SequenceSearchInput input) throws DatabaseServiceException;
}
