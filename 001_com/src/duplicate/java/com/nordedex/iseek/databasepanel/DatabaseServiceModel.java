package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.tasks.Task;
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
 * This is a model around a service which makes it easy to perform retrievals, searches and get results asynchronously
 **/
public class DatabaseServiceModel {    
    private final LifecycleListenerList basicListeners;
    private final LifecycleListenerList advancedListeners;

    private final DatabaseService service;
    private final List<WritableDatabaseService> writableServices;
    private Task currentTask = null;
    private StatusProvider statusProvider = new StatusProvider.Helper();
    
    public DatabaseServiceModel(DatabaseService service, List<WritableDatabaseService> writableServices) {
        this.service = service;
        this.writableServices = writableServices;
        this.basicListeners = new LifecycleListenerList();
        this.advancedListeners = new LifecycleListenerList();
    }

    public LifecycleListenerList getBasicListeners() {
        return basicListeners;
    }

    public LifecycleListenerList getAdvancedListeners() {
        return advancedListeners;
    }

    public LiveMemoryDocumentList downloadDocuments(final DatabaseService service, AnnotatedPluginDocument[] urns, CompletionCallback completionCallback) {
        return startRetrieval(service, writableServices, null, urns, completionCallback);
    }

    /**
     * Starts a task to retrieve/search/browse from a service 
     * @param service The service to retrieve from
     * @param query The query, null for browse/download
     * @param urns The documents for a download, null for search/browse
     * @param completionCallback A task to run on completion of the search
     * @return A list of documents that will be populated with the results as they arrive
     */
    private LiveMemoryDocumentList startRetrieval(final DatabaseService service, List<WritableDatabaseService> writableServices, Query query, AnnotatedPluginDocument[] urns, final CompletionCallback completionCallback) {
        if(service == null) {
            return null;
        }
        final DatabaseServiceDocumentList results = new DatabaseServiceDocumentList(service, writableServices, query, new URN[0], urns, statusProvider);

        //cancel and remove any previous task
        if(currentTask != null) {
            currentTask.cancel();
            TaskManager.remove(currentTask);
            currentTask = null;
        }
        final AtomicBoolean finished = new AtomicBoolean(false);
        final AtomicBoolean populated = new AtomicBoolean(false);
        final AtomicReference<LifecycleListenerList> listenerList = new AtomicReference(null);
        if(query instanceof BasicSearchQuery) {
            listenerList.set(basicListeners);
        }
        else if(query instanceof AdvancedSearchQueryTerm || query instanceof CompoundSearchQuery) {
            listenerList.set(advancedListeners);
        }
        boolean isSearch = query != null && !query.isBrowse();
        boolean isLocal = false;
        if (service instanceof WritableDatabaseService) {
            isLocal = ((WritableDatabaseService)service).isLocal();
        }
        final String verb = isSearch ? "Search" : "Download";
        Task searchTask = new SearchTask(DatabaseServiceModel.this, DatabaseServiceModel.this.service.getName(), verb, Task.DEFAULT_PRIORITY, results, populated, service, verb, isLocal, completionCallback, listenerList, finished);
        TaskManager.submit(searchTask);


        setStatus(1, isSearch ? (isLocal ? "Loading..." : "Searching...") : "Downloading..." );
        
        currentTask = searchTask;
        return results;
    }

    /**
     * Performs a search with the give terms and constraints
     * @param query The query
     * @return The LiveDocumentList which will be populated with the results on other threads
     * @throws DatabaseServiceModelException if the query is not a recognised type
     */
    public LiveDocumentList search(Query query) throws DatabaseServiceModelException {
        if (!(query instanceof AdvancedSearchQueryTerm) && !(query instanceof CompoundSearchQuery) && !(query instanceof BasicSearchQuery)) {
            throw new DatabaseServiceModelException("Query is not a recognised type");
        }
        try {
            return startRetrieval(service, writableServices, query, null, null);
        } catch (Exception e) {
            throw new DatabaseServiceModelException(e.getMessage());
        }
    }

    public StatusProvider getStatusProvider() {
        return statusProvider;
    }

    final void setStatus(final int type, final String message) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                statusProvider.fireStatusChanged(type, message);
            }
        });
    }

    /**
     * Callback called when a task completes or is cancelled
     */
    public static abstract class CompletionCallback {
        public abstract void onCompleted(boolean success);
    }
}
