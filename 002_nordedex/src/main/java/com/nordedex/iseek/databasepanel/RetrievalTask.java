/*
 * Background task that fills a live document list from a database service, then reports the
 * outcome. The constructor starts a checker thread that polls every 100 ms for an interrupt
 * request on the list; if one comes before the run ends, it posts a canceled status, notifies
 * listeners and sets the shared finished flag. execute runs populateList and shows an error dialog
 * for failures that are not cancels or shutdowns. It then sets the list's status, posts a message,
 * notifies the listener manager and calls the callback, depending on whether the run was
 * interrupted, failed or succeeded.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.tasks.BackgroundTask;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class RetrievalTask extends BackgroundTask {

    final LiveMemoryDocumentList documentList;
    final AtomicBoolean populated;
    final DatabaseService service;
    final String actionName;
    final boolean local;
    final DatabaseServiceModel.RetrievalCallback callback;
    final AtomicReference<SearchListenerManager> listenerManagerRef;
    final AtomicBoolean finished;
    final DatabaseServiceModel databaseServiceModel;

    // Watches for a cancel request until the retrieval has finished
    Runnable checker = new Runnable() {
        public void run() {
            // The loop ends when execute sets finished after a failure or success; on an interrupt
            // this thread sets finished itself, since execute's interrupted branch does not.
            while(!finished.get()) {
                if(documentList.isInterruptRequested()) {
                    databaseServiceModel.updateStatus(0, actionName + " canceled - Retrieved " + documentList.size() + " results");
                    if(listenerManagerRef.get() != null) {
                        listenerManagerRef.get().fireSearchFinished();
                    }
                    finished.set(true);
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    //oh well, try again
                }
            }
        }
    };

    Thread checkerThread = new Thread(checker, "Retrieve Cancel Checker");

    RetrievalTask(final DatabaseServiceModel databaseServiceModel, String title, String status, BackgroundTask.Kind registrationListener, LiveMemoryDocumentList documentList, AtomicBoolean populated, DatabaseService service,
                  String actionName, boolean local, DatabaseServiceModel.RetrievalCallback callback,
                  AtomicReference<SearchListenerManager> listenerManagerRef, AtomicBoolean finished) {
        super(title, status, registrationListener);
        this.databaseServiceModel = databaseServiceModel;
        this.documentList = documentList;
        this.populated = populated;
        this.service = service;
        this.actionName = actionName;
        this.local = local;
        this.callback = callback;
        this.listenerManagerRef = listenerManagerRef;
        this.finished = finished;
        // Started as soon as the task is built, so a cancel is noticed even while the task waits
        // to be run.
        checkerThread.start();
    }


    protected BackgroundTask.Result execute() {
        System.currentTimeMillis();
        boolean failed = false;
        try {
            // Blocks until the service has delivered all results or throws; populated is set on
            // either outcome.
            documentList.populateList();
            populated.set(true);
        } catch(DatabaseServiceException e) {
            populated.set(true);
            // Errors caused by a user cancel or a service shutdown are dropped: no dialog, and
            // failed stays false, so the run is reported as interrupted or completed.
            if(!documentList.isInterruptRequested() && !service.hasShutdownOrStartedShuttingDown()) {
                e.printStackTrace();
                String userMessage = actionName + " failed - " + e.getUserMessage();
                if (e.isNetworkConnectionError()) {
                    userMessage += "\r\n\r\nThis may be because you need to use a proxy server, you don't have an internet connection or the database server is temporarily unavailable. Proxy server settings are available in the preferences under \"General\".";
                }

                String anotherMessage = e.getMessage();
                if(anotherMessage != null) {
                    // The raw message is added only when it differs, e.g. user message "Timeout"
                    // with raw "Read timed out" shows both, while equal texts show once.
                    if(!anotherMessage.equals(e.getUserMessage())) {
                        userMessage = userMessage + "\n\nAdditional information: " + anotherMessage;
                    }
                }

                // Rewrap so the dialog shows the combined text while keeping the original cause
                // (or the exception itself if it has none) and the network flag.
                e = new DatabaseServiceException(e.getCause() != null ? e.getCause() : e, userMessage, e.isNetworkConnectionError());

                // A raw message of "canceled", in any case, suppresses the dialog yet the run is
                // still marked failed.
                if(anotherMessage == null || !anotherMessage.equalsIgnoreCase("canceled")) {
                    ErrorUtilities.showErrorDialog(e, actionName + " Failed", Dialogs.DialogIcon.ERROR);
                }
                failed = true;
            }
        } finally {
            ListSearch.setShowSearchText(false);
        }
        String status = "";
        // Local services start with an empty status, remote ones with e.g. "Search completed".
        if(!local) {
            status = actionName + " completed";
        }
        BackgroundTask.Result result = COMPLETED;

        // An interrupt request takes priority over failure; the status message and listener
        // notification are left to the checker thread.
        if(this.documentList.isInterruptRequested()) {
            result = INTERRUPTED;
            documentList.setStatus(LiveDocumentList.Status.INTERRUPTED);
            if(callback != null) callback.onRetrievalFinished(true);
        } else {
            if(failed) {
                result = FAILED;
                databaseServiceModel.updateStatus(2, actionName + " failed");
                if(listenerManagerRef.get() != null) {
                    listenerManagerRef.get().fireSearchFinished();
                }
                documentList.setStatus(LiveDocumentList.Status.INTERRUPTED);
                finished.set(true);
                if(callback != null) callback.onRetrievalFinished(false);
            } else {
                if(documentList.getFinalStatus() != null) {
                    // Appending turns "Search completed" plus final status "(partial)" into
                    // "Search completed (partial)"; otherwise the final status replaces it.
                    if(documentList.getAppendFinalStatus()) {
                        status += " " + documentList.getFinalStatus();
                    } else {
                        status = documentList.getFinalStatus();
                    }
                } else {
                    if (service instanceof WritableDatabaseService) {
                        WritableDatabaseService wds = (WritableDatabaseService) service;
                        // With no final status, an empty writable service that accepts writes
                        // shows a grey import hint, even when it is local and the default status
                        // is empty.
                        if (wds.getDocumentCount(false) == 0 && !wds.isReadOnly()) {
                            status = "<span style=\"color: #888888;\">Drop files here to import</span>";
                        }
                    }
                }
                databaseServiceModel.updateStatus(0, status);
                if(listenerManagerRef.get() != null) {
                    listenerManagerRef.get().fireSearchFinished();
                }
                // Status, listeners and finished are all set before the callback, so the callback
                // sees a populated list.
                documentList.setStatus(LiveDocumentList.Status.POPULATED);
                finished.set(true);
                if(callback != null) callback.onRetrievalFinished(true);
            }

        }

        return result;
    }
}
