package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentListener;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A document list held in memory. Its listeners are told about documents added or removed, and about changes to
 * the documents in it. Two lists are equal only if they are the same list.
 */
public class MemoryDocumentList extends AbstractList<AnnotatedPluginDocument> implements DocumentCollection {
    private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final ReentrantLock readBlockingLock = new ReentrantLock();
    private final DocumentPropertyProvider properties = new DocumentPropertyProvider();
    private final List<DocumentChangeListener> listeners = new CopyOnWriteArrayList<DocumentChangeListener>();
    private final SimpleListenerManager propertyFieldsChangedListeners = new SimpleListenerManager();
    private volatile List<DocumentField> propertyFields = Collections.emptyList();
    private volatile DocumentField defaultSortingField;

    /** passes the documents' changes on; documents hold it weakly, so the list keeps it */
    private final DocumentListener documentListener = (document, repopulateDocumentViewers) -> {
        for (DocumentChangeListener listener : listeners) {
            listener.documentChanged(document, repopulateDocumentViewers);
        }
    };

    public MemoryDocumentList() {
    }

    @Override
    public AnnotatedPluginDocument get(int index) {
        readWriteLock.readLock().lock();
        try {
            return documents.get(index);
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public int size() {
        readWriteLock.readLock().lock();
        try {
            return documents.size();
        } finally {
            readWriteLock.readLock().unlock();
        }
    }

    @Override
    public void add(int index, AnnotatedPluginDocument document) {
        readWriteLock.writeLock().lock();
        try {
            documents.add(index, document);
            modCount++;
        } finally {
            readWriteLock.writeLock().unlock();
        }
        document.addWeakReferenceDocumentListener(documentListener);
        for (DocumentChangeListener listener : listeners) {
            listener.documentAdded(document);
        }
    }

    @Override
    public AnnotatedPluginDocument set(int index, AnnotatedPluginDocument document) {
        AnnotatedPluginDocument replaced = remove(index);
        add(index, document);
        return replaced;
    }

    @Override
    public AnnotatedPluginDocument remove(int index) {
        AnnotatedPluginDocument removed;
        readWriteLock.writeLock().lock();
        try {
            removed = documents.remove(index);
            modCount++;
        } finally {
            readWriteLock.writeLock().unlock();
        }
        removed.removeWeakReferenceDocumentListener(documentListener);
        properties.removeProperties(removed);
        for (DocumentChangeListener listener : listeners) {
            listener.documentRemoved(removed);
        }
        return removed;
    }

    @Override
    public void addDocument(AnnotatedPluginDocument document) {
        add(document);
    }

    /**
     * Adds a document together with its extra values, by field code.
     */
    public void addDocumentWithProperties(AnnotatedPluginDocument document, Map<String, Object> documentProperties) {
        if (documentProperties != null) {
            properties.setProperties(document, documentProperties);
        }
        add(document);
    }

    @Override
    public void setProperties(AnnotatedPluginDocument document, Map<String, Object> documentProperties) {
        properties.setProperties(document, documentProperties);
        documentListener.documentChanged(document, false);
    }

    /**
     * @return the document's extra values, by field code
     */
    public Map<String, Object> getProperties(AnnotatedPluginDocument document) {
        return properties.getProperties(document);
    }

    @Override
    public DocumentPropertyProvider getPropertyProviderCopy() {
        return properties.copy();
    }

    /**
     * @param fields              the extra fields the list gives its documents
     * @param defaultSortingField the field to sort by unless the user chooses another, or null
     */
    public void setPropertyFields(List<DocumentField> fields, DocumentField defaultSortingField) {
        this.propertyFields = Collections.unmodifiableList(new ArrayList<DocumentField>(fields));
        this.defaultSortingField = defaultSortingField;
        propertyFieldsChangedListeners.fire();
    }

    @Override
    public List<DocumentField> getSearchResultPropertyFields() {
        return propertyFields;
    }

    @Override
    public DocumentField getDefaultSortingField() {
        return defaultSortingField;
    }

    @Override
    public void addPropertyFieldsChangedListener(SimpleListener listener) {
        propertyFieldsChangedListeners.add(listener);
    }

    @Override
    public void removePropertyFieldsChangedListener(SimpleListener listener) {
        propertyFieldsChangedListeners.remove(listener);
    }

    @Override
    public void addDocumentListener(DocumentChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeDocumentListener(DocumentChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ReadWriteLock getReadWriteLock() {
        return readWriteLock;
    }

    @Override
    public Lock getReadBlockingLock() {
        return readBlockingLock;
    }

    /**
     * @return false: the documents of a list held in memory aren't in a folder of the list, so they are copied
     */
    @Override
    public boolean supportsMovingTo(WritableDatabaseService newDatabase) {
        return false;
    }

    /**
     * @throws IllegalStateException always, see {@link #supportsMovingTo(WritableDatabaseService)}
     */
    @Override
    public void moveDocuments(List<AnnotatedPluginDocument> documentsToMove, WritableDatabaseService newDatabase, ProgressListener progress) throws DatabaseServiceException {
        throw new IllegalStateException("The documents of this list can't be moved, only copied");
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
