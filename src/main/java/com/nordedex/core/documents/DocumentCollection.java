package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * The documents shown in a document table, e.g. the contents of a folder or the results of a search, with the
 * extra properties the list gives them. Readers hold {@link #getReadWriteLock()}'s read lock while they go
 * through the list; a writer making several changes that readers should see at once holds
 * {@link #getReadBlockingLock()}, which readers take first.
 */
public interface DocumentCollection extends List<AnnotatedPluginDocument> {

    void addDocument(AnnotatedPluginDocument document);

    /**
     * Gives a document values for extra fields, by field code (see {@link #getSearchResultPropertyFields()}).
     */
    void setProperties(AnnotatedPluginDocument document, Map<String, Object> properties);

    /**
     * @return a copy of the documents' extra values
     */
    DocumentPropertyProvider getPropertyProviderCopy();

    /**
     * @return the extra fields the list gives its documents
     */
    List<DocumentField> getSearchResultPropertyFields();

    /**
     * @return the field to sort the list by unless the user chooses another, or null
     */
    DocumentField getDefaultSortingField();

    /**
     * @param listener told when {@link #getSearchResultPropertyFields()} or {@link #getDefaultSortingField()} change
     */
    void addPropertyFieldsChangedListener(SimpleListener listener);

    void removePropertyFieldsChangedListener(SimpleListener listener);

    void addDocumentListener(DocumentChangeListener listener);

    void removeDocumentListener(DocumentChangeListener listener);

    ReadWriteLock getReadWriteLock();

    Lock getReadBlockingLock();

    /**
     * @return true if documents of this list can be moved to the folder, rather than copied
     */
    boolean supportsMovingTo(WritableDatabaseService newDatabase);

    /**
     * Moves documents of this list to a folder; only if {@link #supportsMovingTo(WritableDatabaseService)}.
     */
    void moveDocuments(List<AnnotatedPluginDocument> documents, WritableDatabaseService newDatabase, ProgressListener progress) throws DatabaseServiceException;

    /**
     * Copies of document lists.
     */
    final class Copies {
        private Copies() {
        }

        /**
         * @return the documents in the list now, copied while holding its locks; none for no list (yet)
         */
        public static List<AnnotatedPluginDocument> copyOf(DocumentCollection documents) {
            if (documents == null) {
                return new ArrayList<AnnotatedPluginDocument>();
            }
            documents.getReadBlockingLock().lock();
            documents.getReadWriteLock().readLock().lock();
            try {
                return new ArrayList<AnnotatedPluginDocument>(documents);
            } finally {
                documents.getReadWriteLock().readLock().unlock();
                documents.getReadBlockingLock().unlock();
            }
        }
    }
}
