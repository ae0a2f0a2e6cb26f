package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import jebl.util.ProgressListener;

/**
 * Keeps track of the document operations that are running (through their {@link OperationManagerCallback}) and of
 * other long tasks (such as a backup), so that the program can tell the user what is still running when it shuts
 * down, keep documents from being edited while an operation works on them, and save resumable operations.
 */
public final class OperationTracker {

    /**
     * Told when an operation starts and when it finishes (whether it succeeded, failed or was cancelled).
     */
    public interface Listener {
        void operationStarted(OperationManagerCallback callback);

        void operationFinished(OperationManagerCallback callback);
    }

    /**
     * A piece of an operation's work (typically plugin code) run with {@link #execute()}. An out of memory error it
     * runs into becomes a {@link DocumentOperationException}, so it is reported like any other failure of the
     * operation instead of ending the thread.
     */
    public abstract static class TrackedTask {
        protected abstract void perform() throws DocumentOperationException;

        public void execute() throws DocumentOperationException {
            try {
                perform();
            } catch (OutOfMemoryError e) {
                throw outOfMemory(e);
            }
        }
    }

    /**
     * Like {@link TrackedTask}, for work that gives a result.
     */
    public abstract static class TrackedComputation<T> {
        protected abstract T compute() throws DocumentOperationException;

        /**
         * @return what {@link #compute()} returned
         */
        public T execute() throws DocumentOperationException {
            try {
                return compute();
            } catch (OutOfMemoryError e) {
                throw outOfMemory(e);
            }
        }
    }

    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** The callbacks of the running operations, in the order they started. */
    private static final Set<OperationManagerCallback> runningOperations = new LinkedHashSet<>();
    /** The names of the running tasks, one entry for each time a task was begun. */
    private static final List<String> runningTasks = new ArrayList<>();

    private OperationTracker() {
    }

    private static DocumentOperationException outOfMemory(OutOfMemoryError e) {
        Logs.warning("Ran out of memory: " + e.getMessage());
        return new DocumentOperationException("There is not enough memory to complete this. Try it on fewer or smaller documents, "
                + "or give the program more memory.", e);
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Records that the operation using the callback has started and tells the listeners.
     */
    public static void operationStarted(OperationManagerCallback callback) {
        synchronized (runningOperations) {
            runningOperations.add(callback);
        }
        for (Listener listener : listeners) {
            listener.operationStarted(callback);
        }
    }

    /**
     * Records that the operation using the callback has finished and tells the listeners.
     */
    public static void operationFinished(OperationManagerCallback callback) {
        boolean wasRunning;
        synchronized (runningOperations) {
            wasRunning = runningOperations.remove(callback);
        }
        if (!wasRunning) {
            Logs.warning("Operation finished that wasn't recorded as started: " + describe(callback));
            return;
        }
        for (Listener listener : listeners) {
            listener.operationFinished(callback);
        }
    }

    private static String describe(OperationManagerCallback callback) {
        return callback.getOperation() != null ? callback.getOperation().getUniqueId() : callback.toString();
    }

    /**
     * @param resumable        true for the operations that can be resumed after a restart, false for the others
     * @param includeCancelled true to include operations the user has cancelled but which haven't finished yet
     * @return the running operations of that kind, in a new list the caller may change
     */
    public static List<OperationManagerCallback> getRunningOperations(boolean resumable, boolean includeCancelled) {
        List<OperationManagerCallback> result = new ArrayList<>();
        synchronized (runningOperations) {
            for (OperationManagerCallback callback : runningOperations) {
                if (callback.isResumable() == resumable && (includeCancelled || !callback.isCanceled())) {
                    result.add(callback);
                }
            }
        }
        return result;
    }

    /**
     * Records that a long task (that isn't a document operation) has begun, until {@link #endOperation(String)}.
     *
     * @param taskName the name the user is shown, e.g. "Backup"
     */
    public static void beginOperation(String taskName) {
        synchronized (runningTasks) {
            runningTasks.add(taskName);
        }
    }

    /**
     * Records that a task begun with {@link #beginOperation(String)} has ended.
     */
    public static void endOperation(String taskName) {
        synchronized (runningTasks) {
            if (!runningTasks.remove(taskName)) {
                Logs.warning("Task ended that wasn't recorded as begun: " + taskName);
            }
        }
    }

    /**
     * @return the names of the tasks begun and not yet ended
     */
    public static List<String> getRunningTasks() {
        synchronized (runningTasks) {
            return new ArrayList<>(runningTasks);
        }
    }

    /**
     * Records in the usage log that the user ran an operation.
     *
     * @param operationId the operation's unique id
     */
    public static void recordOperationUse(String operationId) {
        UsageTrackingConstants.trackEvent("operationUsed=" + operationId);
    }

    /**
     * Records that an operation runs as a job on a remote service.
     *
     * @return the identifier the operation's callback keeps for the job
     */
    public static String trackRemoteJob(GeneiousRemoteService service, String jobId) {
        if (jobId == null || jobId.isEmpty()) {
            throw new IllegalArgumentException("A remote job needs an id (service " + service.getUniqueID() + ")");
        }
        Logs.info("Operation running as job " + jobId + " on " + service.getUniqueID());
        return jobId;
    }

    /**
     * Removes from the destination the documents stored there under the same URNs as the given documents, so that
     * copies of the documents can take their place.
     */
    public static void removeExistingDocuments(List<AnnotatedPluginDocument> documents, WritableDatabaseService destination) throws DatabaseServiceException {
        List<URN> urns = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            URN urn = document.getURN();
            if (urn != null && destination.containsDocumentInThisFolder(urn)) {
                urns.add(urn);
            }
        }
        if (!urns.isEmpty()) {
            destination.removeDocuments(destination.getDocuments(urns), ProgressListener.EMPTY);
        }
    }

    /**
     * @param actionName the name of an operation or action
     * @param help       the operation's help (may be HTML); may be null
     * @return what to tell the user who chooses the action when the selected documents don't suit it
     */
    public static String createSemiDisabledMessage(String actionName, String help) {
        StringBuilder message = new StringBuilder("<html><b>").append(actionName).append("</b> can't be used with the selected documents.");
        String helpBody = help == null ? "" : stripHtmlTags(help).trim();
        if (!helpBody.isEmpty()) {
            message.append("<br><br>").append(helpBody);
        }
        return message.append("</html>").toString();
    }

    private static String stripHtmlTags(String html) {
        return html.replaceAll("(?i)</?html>", "");
    }
}
