package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.DocumentType;

import org.virion.jam.util.SimpleListener;

import java.util.List;

/**
 * The documents of one type found in the user's databases, collected by a search that runs in the background so
 * the documents can be offered for choosing at once.
 *
 * @param <T> the kind of plugin document collected
 */
public interface DocumentSearchCache<T extends PluginDocument> {
    /**
     * @return the type of the documents collected
     */
    DocumentType<T> getDocumentType();

    /**
     * @return true once the search has gone through every database
     */
    boolean hasSearchedEntireDatabase();

    /**
     * @param waitForCompleteSearch true to wait until the search has gone through every database
     * @return the documents found so far, in a new list the caller may change
     */
    List<AnnotatedPluginDocument> getDocuments(boolean waitForCompleteSearch);

    /**
     * @param listener told whenever more documents have been found or found documents have changed
     */
    void addDocumentsUpdatedListener(SimpleListener listener);
}
