package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakReferenceList;

import java.util.ArrayList;
import java.util.List;

/**
 * A service holding documents that can be searched (and perhaps browsed): a local or shared database, or a
 * public database on the internet. Results are passed to a {@link RetrieveCallback} as they are found.
 */
public abstract class DatabaseService extends GeneiousService {
    private final List<DatabaseServiceListener> listeners = new ArrayList<DatabaseServiceListener>();
    private final WeakReferenceList<DatabaseServiceListener> weakListeners = new WeakReferenceList<DatabaseServiceListener>();

    /**
     * The kinds of sequence a sequence search can be run against.
     */
    public enum SequenceSearchQueryType {
        NUCLEOTIDE, PROTEIN, NUCLEOTIDE_ALIGNMENT, PROTEIN_ALIGNMENT
    }

    /**
     * @return true if the service's documents can be listed without searching
     */
    public abstract boolean isBrowsable();

    /**
     * @return the fields the service can be searched on in an advanced search; may be empty
     */
    public abstract QueryField[] getSearchFields();

    /**
     * @param allOptions true for all the service's extended search options, false for those shown beside the
     *                   search terms
     * @return the extended search options; may be empty
     */
    public abstract ExtendedSearchOption[] getExtendedSearchOptions(boolean allOptions);

    /**
     * @return true if documents in this service are marked unread until they are viewed
     */
    public abstract boolean isDocumentUnreadStatusEnabled();

    /**
     * @return true to open the advanced rather than the basic search for this service
     */
    public abstract boolean showAdvancedSearchByDefault();

    /**
     * Finds documents matching a query, passing each to the callback as it is found.
     *
     * @param query              what to find
     * @param callback           receives the documents and reports progress; retrieval stops when it is canceled
     * @param urnsToNotRetrieve  documents the caller already has, which needn't be passed to the callback
     * @throws DatabaseServiceException if the search fails
     */
    public abstract void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException;

    /**
     * Downloads the full documents for summary documents earlier returned by this service.
     *
     * @param summaryDocuments  summaries returned by {@link #retrieve(Query, RetrieveCallback, URN[])}
     * @param callback          receives the full documents
     * @param urnsToNotRetrieve documents the caller already has
     * @throws DatabaseServiceException if the download fails
     */
    public abstract void retrieve(AnnotatedPluginDocument[] summaryDocuments, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException;

    /**
     * Finds which of the summary documents a full document downloaded by
     * {@link #retrieve(AnnotatedPluginDocument[], RetrieveCallback, URN[])} belongs to. A full document has its
     * summary's URN.
     *
     * @return the index in summaryDocuments, or -1 if none matches
     */
    public int locateSummaryDocument(AnnotatedPluginDocument fullDocument, AnnotatedPluginDocument[] summaryDocuments) {
        for (int i = 0; i < summaryDocuments.length; i++) {
            if (summaryDocuments[i].getURN().equals(fullDocument.getURN())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Adds a listener, which is kept until removed.
     */
    public void addDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Adds a listener that is kept only while something else refers to it.
     */
    public void addWeakDatabaseServiceListener(DatabaseServiceListener listener) {
        weakListeners.add(listener);
    }

    public void removeDatabaseServiceListener(DatabaseServiceListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
        weakListeners.remove(listener);
    }

    private List<DatabaseServiceListener> getListeners() {
        List<DatabaseServiceListener> all;
        synchronized (listeners) {
            all = new ArrayList<DatabaseServiceListener>(listeners);
        }
        all.addAll(weakListeners.toList());
        return all;
    }

    /**
     * Tells the listeners that the service became, or stopped being, searchable.
     */
    protected void fireSearchableStatusChanged(boolean isSearchable, String message) {
        for (DatabaseServiceListener listener : getListeners()) {
            listener.searchableStatusChanged(isSearchable, message);
        }
    }

    /**
     * Tells the listeners that {@link #getSearchFields()} changed.
     */
    protected void fireFieldsChanged() {
        for (DatabaseServiceListener listener : getListeners()) {
            listener.fieldsChanged();
        }
    }

    /**
     * Tells the listeners that the documents shown when browsing changed, on the event thread, where the panels
     * showing the service browse it again: changes made one after another are then each followed by a browse.
     */
    protected void fireBrowsableContentsChanged() {
        ThreadUtilities.invokeNowOrLater(() -> {
            for (DatabaseServiceListener listener : getListeners()) {
                listener.browsableContentsChanged();
            }
        });
    }

    /**
     * Tells the listeners that a copy of document is about to be added to this service.
     */
    protected void fireDocumentCopyAboutToBeAdded(AnnotatedPluginDocument document) {
        for (DatabaseServiceListener listener : getListeners()) {
            listener.documentCopyAboutToBeAdded(document);
        }
    }
}
