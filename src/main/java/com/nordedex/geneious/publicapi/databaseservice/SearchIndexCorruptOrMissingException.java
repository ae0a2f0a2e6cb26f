package com.nordedex.geneious.publicapi.databaseservice;

/**
 * Thrown by a search when the database's search index is damaged or missing, so the search can't be done until
 * the index is rebuilt ({@link WritableDatabaseService#recreateSearchIndex()}).
 */
public class SearchIndexCorruptOrMissingException extends DatabaseServiceException {

    public SearchIndexCorruptOrMissingException(String message) {
        super(message, false);
    }
}
