package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

/**
 * Thrown by a database's retrieve when the retrieval was canceled (its callback or progress listener asked it to
 * stop) before it finished: a normal end, not a failure, so the caller drops the partial results and reports
 * nothing.
 */
public class DocumentRetrievalCanceledException extends DatabaseServiceException.Canceled {

    public DocumentRetrievalCanceledException() {
    }
}
