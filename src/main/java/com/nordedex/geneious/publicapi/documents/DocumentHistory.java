package com.nordedex.geneious.publicapi.documents;

import java.util.List;

/**
 * The history of a document: what was done to it and when, oldest first.
 */
public interface DocumentHistory {
    /**
     * @return a new, empty entry dated now, to be filled in and passed to {@link #addHistoryEntry(DocumentHistoryEntry, boolean)}
     */
    DocumentHistoryEntry createDocumentHistoryEntry();

    /**
     * @param entry a filled in entry from {@link #createDocumentHistoryEntry()}
     * @param save  true to save the document so the entry is stored at once
     */
    void addHistoryEntry(DocumentHistoryEntry entry, boolean save);

    /**
     * @return the entries, oldest first
     */
    List<DocumentHistoryEntry> getHistoryEntries();
}
