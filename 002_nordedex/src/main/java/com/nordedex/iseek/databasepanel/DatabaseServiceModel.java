/*
 * Starts document retrievals against a database service and reports their progress through a
 * status provider. Both search and retrieveDocuments go through startRetrieval, which builds a
 * DatabaseServiceDocumentList, cancels any earlier retrieval, submits a RetrievalTask to the
 * TaskManager and returns the list at once while it fills in the background. The task shares
 * finished and populated flags and a listener-manager reference with this class, and calls back
 * into updateStatus when it ends.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.core.tasks.TaskManager;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.virion.jam.panels.StatusProvider;

/**
 * Performs the document retrieval for the DatabasePanel.
 */
public class DatabaseServiceModel {
    /**
     * Hears the end of a basic query's retrieval; advanced and compound queries notify
     * advancedListeners instead.
     */
    private final SearchListenerManager basicListeners;
    private final SearchListenerManager advancedListeners;
    private final DatabaseService databaseService;
    private final List<WritableDatabaseService> writableServices;
    /**
     * Latest submitted task; startRetrieval cancels it before starting another, so only one
     * retrieval is tracked at a time.
     */
    private BackgroundTask currentRetrieval = null;
    private StatusProvider statusProvider = new StatusProvider.Helper();

    public DatabaseServiceModel(DatabaseService databaseService, List<WritableDatabaseService> writableServices) {
        this.databaseService = databaseService;
        this.writableServices = writableServices;
        basicListeners = new SearchListenerManager();
        advancedListeners = new SearchListenerManager();
    }

    public SearchListenerManager getBasicListeners() {
        return basicListeners;
    }

    public SearchListenerManager getAdvancedListeners() {
        return advancedListeners;
    }

    /**
     * Fetches given documents rather than running a query: with a null query no listener manager
     * is chosen and the task is labelled Download.
     */
    public LiveMemoryDocumentList retrieveDocuments(DatabaseService service, AnnotatedPluginDocument[] docs, RetrievalCallback callback) {
        return startRetrieval(service, writableServices, null, docs, callback);
    }

    private LiveMemoryDocumentList startRetrieval(final DatabaseService service, final List<WritableDatabaseService> allWritableServices, final Query query, final AnnotatedPluginDocument[] docs, final RetrievalCallback callback) {

        // A null service yields a null list with no task submitted, so the callback is never
        // called.
        if(service == null) {
            return null;
        }

        final DatabaseServiceDocumentList documentList = new DatabaseServiceDocumentList(service, allWritableServices, query, new URN[0], docs, statusProvider);

        // Cancel and remove the old task first so it stops feeding its list and doesn't linger in
        // the task manager.
        if (currentRetrieval != null) {
            currentRetrieval.cancel();
            TaskManager.remove(currentRetrieval);
            currentRetrieval = null;
        }

        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicBoolean populated = new AtomicBoolean(false);
        final AtomicReference<SearchListenerManager> listenerManagerRef = new AtomicReference<SearchListenerManager>(null);
        // Other query types, and the null query of retrieveDocuments, leave the reference null so
        // no listener fires.
        if (query instanceof BasicSearchQuery) {
            listenerManagerRef.set(basicListeners);
        } else if (query instanceof AdvancedSearchQueryTerm || query instanceof CompoundSearchQuery) {
            listenerManagerRef.set(advancedListeners);
        }
        // A local writable service with a non-browse query shows Loading..., a remote one
        // Searching..., and any browse or null query Downloading....
        final boolean isSearch = query != null && !query.isBrowse();
        final boolean local = service instanceof WritableDatabaseService && ((WritableDatabaseService)service).isLocal();
        final BackgroundTask r = new RetrievalTask(this,
                databaseService.getName(),
                isSearch ? "Search" : "Download",
                BackgroundTask.Kind.GENERAL, documentList, populated, service,
                isSearch ? "Search" : "Download",
                local, callback, listenerManagerRef, finished);
        TaskManager.submit(r);
        String downloadStatus = isSearch ? (local ? "Loading..." : "Searching...") : "Downloading...";
        // Type 1 marks the busy state; RetrievalTask later posts 0 on success or cancel and 2 on
        // failure.
        updateStatus(1, downloadStatus);
        currentRetrieval = r;
        return documentList;
    }

    /**
     * Accepts only the three recognised query kinds; anything else, null included, throws, and
     * startup exceptions are rewrapped keeping only their message.
     */
    public LiveDocumentList search(Query query) throws DatabaseServiceModelException {
        if(query instanceof AdvancedSearchQueryTerm || query instanceof CompoundSearchQuery || query instanceof BasicSearchQuery) {
               try {
                   return startRetrieval(databaseService, writableServices, query, null, null);
               } catch (Exception e) {
                   throw new DatabaseServiceModelException(e.getMessage());
               }
        } else {
            throw new DatabaseServiceModelException("Query is not a recognised type");
        }
    }

    public StatusProvider getStatusProvider() {
        return statusProvider;
    }
    
    /**
     * Routes the change through ThreadUtilities.invokeNowOrLater rather than firing directly from
     * the task's worker or checker thread.
     */
    final void updateStatus(final int type, final String text) {
        ThreadUtilities.invokeNowOrLater(new Runnable() { public void run() {
            statusProvider.fireStatusChanged(type, text);
        }});
    }

    /**
     * RetrievalTask calls this once per run: true on success or interrupt, false on failure.
     */
    public abstract static class RetrievalCallback {
        public abstract void onRetrievalFinished(boolean success);
    }
}
