package com.nordedex.geneious.publicapi.documents;

import java.util.Date;
import java.util.List;

/**
 * One event in the history of a document (created, imported, downloaded, changed by an operation...).
 */
public interface DocumentHistoryEntry {
    Date getDate();

    /**
     * @return the labelled values describing the event, in order
     */
    List<DocumentHistoryEntryField> getFields();
}
