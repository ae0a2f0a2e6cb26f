package com.nordedex.core.documents;

/**
 * A document list that is filled in the background, e.g. by a search.
 */
public interface LiveDocumentList extends DocumentCollection {
    enum Status {
        UNPOPULATED, POPULATING, POPULATED, INTERRUPTED
    }

    Status getStatus();

    /**
     * Asks the list to stop filling.
     */
    void interrupt();
}
