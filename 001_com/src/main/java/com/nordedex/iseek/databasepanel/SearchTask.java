/*
 * Runs one retrieval for DatabaseServiceModel: execute fills the shared live result list, then
 * reports the outcome as completed, cancelled or failed. It reports through the owner's status,
 * the optional listener list and the optional completion callback. A CancelWatcher thread, started
 * when the task is constructed, watches the same results and finished flag, so a cancel is
 * reported while population is still running. Setting finished ends that watcher.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.tasks.Task;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class SearchTask extends Task {
    Runnable cancelChecker = new CancelWatcher(this);
    Thread cancelThread = new Thread(cancelChecker, "Retrieve Cancel Checker");

    final DatabaseServiceModel owner;
    final LiveMemoryDocumentList results;
    final AtomicBoolean finished;
    final AtomicBoolean populated;
    final DatabaseService service;
    final String verb;
    final boolean local;
    final DatabaseServiceModel.CompletionCallback callback;
    /**
     * Holds the LifecycleListenerList chosen for the query type, or null when startRetrieval was
     * given no search query, in which case no stopped event is fired.
     */
    final AtomicReference listenerList;


    SearchTask(DatabaseServiceModel owner, String taskName, String addDescription, Task.Priority priority, LiveMemoryDocumentList results,
               AtomicBoolean populated, DatabaseService service,
               String verb, boolean local, DatabaseServiceModel.CompletionCallback callback,
               AtomicReference listenerList, AtomicBoolean finished)
    {
        super(taskName, addDescription, priority);
        this.owner = owner;
        this.results = results;
        this.populated = populated;
        this.service = service;
        this.verb = verb;
        this.local = local;
        this.callback = callback;
        this.listenerList = listenerList;
        this.finished = finished;
        cancelThread.start();
    }

    protected Result execute() {
        System.currentTimeMillis();
        boolean failed = false;
        try {
            results.populateList();
            populated.set(true);
        } catch (DatabaseServiceException e) {
            populated.set(true);
            // Failures caused by an interrupt request or by the service shutting down are dropped
            // silently, and the task is not marked as failed.
            if (results.isInterruptRequested() || service.hasShutdownOrStartedShuttingDown()) {
                //interrupted or shutting down: no error is reported
            } else {
                failed = true;
                e.printStackTrace();
                // Built from the verb and the user message, plus a proxy hint for network errors
                // and the raw message when it differs. For example, verb Search, user message
                // "Timeout" and raw message "Read timed out" give "Search failed - Timeout"
                // followed by "Additional information: Read timed out".
                String errorMessage = verb + " failed - " + e.getUserMessage();
                if (e.isNetworkConnectionError()) {
                    String proxyHint = "\r\n\r\nThis may be because you need to use a proxy server, you don't have an internet connection or the database server is temporarily unavailable. " +
                            "Proxy server settings are available in the preferences under \"General\".";
                    errorMessage += proxyHint;
                }
                String exceptionMessage = e.getMessage();
                if (exceptionMessage != null && !exceptionMessage.equals(e.getUserMessage())) {
                    errorMessage += "\n\nAdditional information: " + exceptionMessage;
                }
                // The wrapped exception keeps the original cause when there is one. The dialog is
                // skipped when the raw message is "canceled" in any letter case.
                DatabaseServiceException searchFailedException = new DatabaseServiceException(e.getCause() != null ? e.getCause() : e, errorMessage, e.isNetworkConnectionError());
                if (exceptionMessage == null || !exceptionMessage.equalsIgnoreCase("canceled")) {
                    ErrorUtilities.showErrorDialog(searchFailedException, verb + " Failed", Dialogs.DialogIcon.ERROR);
                }
            }
        } finally {
            // Runs on every exit from population, including exceptions not caught here.
            ListSearch.setShowSearchText(false);
        }
        // Local services get no completion text unless the list supplies a final status. For
        // example, a remote download with final status "12 documents" set to append logs "Download
        // completed 12 documents".
        String logMessage = "";
        if (!local) {
            logMessage = verb + " completed";
        }

        Result returnValue = COMPLETED;
        // On cancel, only the list status and the callback are handled here. The status text,
        // stopped event and finished flag are left to the CancelWatcher, which sees the same
        // interrupt request. The callback still reports success.
        if (results.isInterruptRequested()) {
            returnValue = CANCELLED;
            results.setStatus(LiveDocumentList.Status.INTERRUPTED);
            if(callback != null) {
                callback.onCompleted(true);
            }
        } else {
            if(failed) {
                returnValue = FAILED;
                owner.setStatus(2, verb+" failed");
                if(listenerList.get() != null) {
                    ((LifecycleListenerList) listenerList.get()).fireStopped();
                }
                results.setStatus(LiveDocumentList.Status.INTERRUPTED);
                finished.set(true);
                if(callback != null) {
                    callback.onCompleted(false);
                }
            } else {
                if (results.getFinalStatus() != null) {
                    if (results.getAppendFinalStatus()) {
                        logMessage += " " + results.getFinalStatus();
                    } else {
                        logMessage = results.getFinalStatus();
                    }
                } else if (service instanceof WritableDatabaseService) {
                    WritableDatabaseService writableService = (WritableDatabaseService)service;
                    // An empty, writable service with no final status shows a drop-to-import hint
                    // instead.
                    if (writableService.getDocumentCount(false) == 0 && !writableService.isReadOnly()) {                                        
                        logMessage = "<span style=\"color: #888888;\">Drop files here to import</span>";
                    }
                }
                // Status, listeners and list status are updated before finished is set, and the
                // callback runs last.
                owner.setStatus(0, logMessage);
                if(listenerList.get() != null) {
                    ((LifecycleListenerList) listenerList.get()).fireStopped();
                }
                results.setStatus(LiveDocumentList.Status.POPULATED);
                finished.set(true);
                if(callback != null) {
                    callback.onCompleted(true);
                }
            }
        }
        return returnValue;
    }
}
