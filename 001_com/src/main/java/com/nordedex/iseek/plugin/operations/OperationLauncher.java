/*
 * Runs one DocumentOperation from start to finish for a fixed list of documents. runOperation
 * first loads or caches the documents as the operation requests. It then prepares the options and
 * shows the options dialog through ThreadUtilities.invokeNowOrWait. After that it loads or caches
 * anything still pending, builds an OperationManagerCallbackImplementation and hands it to
 * OperationManager to run. Options given through setOptions before runOperation are passed to
 * prepareOptions. A failed load or cache, or a declined dialog, ends the run with no further
 * steps.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.OperationLocationOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.jdom.Element;

/**
 * A wrapper class that launches a {@link DocumentOperation}.
 */
public class OperationLauncher {

    private final DocumentOperation operation;
    private final List<AnnotatedPluginDocument> documents;
    private final SequenceSelection selection;
    private final WritableDatabaseService database;
    private final String dialogTitle;
    /**
     * Held weakly, so the parent may have been collected by the time the dialog opens, and null is
     * then passed as the parent.
     */
    private final WeakReference<JComponent> parentComponent;
    /**
     * The only mutable field; it is null unless setOptions is called, and it is read when the
     * options are prepared.
     */
    private Options options;

    /**
     * Launches the specified operation
     *
     * @param operation The operation to run
     * @param documents The documents that the operation will be run on
     * @param selection The current sequence selection
     * @param database The database to store the result in
     * @param dialogTitle The title for the options dialog
     * @param parentComponent The parent component of the options dialog
     */
    public OperationLauncher(
            DocumentOperation operation,
            List<AnnotatedPluginDocument> documents,
            SequenceSelection selection,
            WritableDatabaseService database,
            String dialogTitle,
            WeakReference<JComponent> parentComponent
    ) {
        this.operation = operation;
        this.documents = documents;
        this.selection = selection;
        this.database = database;
        this.dialogTitle = dialogTitle;
        this.parentComponent = parentComponent;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    /**
     * Runs the operation
     */
    public void runOperation() {
        // The loader is closed when runOperation returns, including on every early return below.
        try(DocumentLoader cache = new DocumentLoader()) {
            // Holds the documents still waiting to be cached. Whenever an earlier step loads or
            // caches them the list is emptied, so the cache step after the dialog is skipped.
            List<AnnotatedPluginDocument> toCacheBeforeOptions = new ArrayList<>(documents);
            // Loading before the options takes precedence over caching before them; only one of
            // the two runs.
            if(operation.loadDocumentsBeforeShowingOptions()) {
                if(!cache.loadDocuments(documents, true)) {
                    return;
                }
                toCacheBeforeOptions = List.of();
            }
            else if(operation.cacheDocumentsBeforeShowingOptions()) {
                if(!cache.cacheDocuments(toCacheBeforeOptions)) {
                    return;
                }
                toCacheBeforeOptions = List.of();
            }
            ListSearch.checkpoint();
            AnnotatedPluginDocument[] docs = this.documents.toArray(new AnnotatedPluginDocument[0]);
            // These holders carry results out of the lambda, which cannot assign local variables,
            // and back to this thread.
            AtomicReference<Options> optionsHolder = new AtomicReference<>(null);
            AtomicBoolean optionsAccepted = new AtomicBoolean(false);
            // Prepare and show the options on the event dispatch thread
            ThreadUtilities.invokeNowOrWait(() -> {
                Options opts;
                try {
                    // The dialog result is stored for the check after invokeNowOrWait; a failure
                    // while preparing options shows an error and counts as declined.
                    opts = OperationManager.prepareOptions(operation, docs, selection, database, options);
                    optionsHolder.set(opts);
                    optionsAccepted.set(showOptionsDialog(opts));
                } catch (DocumentOperationException e) {
                    ErrorUtilities.showErrorDialog(e, "Unable to Perform Operation", Dialogs.DialogIcon.INFORMATION);
                    optionsAccepted.set(false);
                }
            });

            if(!optionsAccepted.get()) {
                return;
            }
            Options ops = optionsHolder.get();
            // Loading after the dialog happens only if it was not already done before it, and it
            // also clears the pending cache list.
            if(operation.loadDocumentsBeforeRunningOperation() && !operation.loadDocumentsBeforeShowingOptions()) {
                if(!cache.loadDocuments(documents, false)) {
                    return;
                }
                toCacheBeforeOptions = List.of();
            }
            // Documents are cached here only when no load step and no earlier cache step handled
            // them.
            if(!toCacheBeforeOptions.isEmpty() && !cache.cacheDocuments(toCacheBeforeOptions)) {
                return;
            }
            try {
                // For remote options this may differ from the operation that was launched; it is
                // the one put into the callback.
                final DocumentOperation op = OperationManager.resolveRemoteOperation(ops, operation);
                DocumentOperation operationToTrack = operation;
                // Use is recorded for the operation chosen inside a category, not for the category
                // itself.
                if(ops instanceof OperationCategoryManager.CategoryOptions) {
                    operationToTrack = ((OperationCategoryManager.CategoryOptions)ops).getSelectedOperation();
                }
                OperationTracker.recordOperationUse(operationToTrack.getUniqueId());
                OperationLocationOptions locationOptions = OperationManager.getLocationOptions(ops);
                GeneiousRemoteService service = null;
                // service stays null when the options carry no location options.
                if(locationOptions != null) {
                    service = (GeneiousRemoteService) (Object) locationOptions.getSelectedLocation();
                }
                OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(database, op, documents, OperationManager.unwrapRemoteOptions(ops), selection, service, OperationManager.createProgressFrame(ops, operation));
                // The callback is serialized to XML and rebuilt once; if rebuilding fails, the
                // message is shown and the operation is not started.
                Element element = callback.toXML();
                try {
                    new OperationManagerCallbackImplementation(element);
                } catch (XMLSerializationException e) {
                    Dialogs.showMessageDialog(e.getMessage());
                    return;
                }
                // The start event is reported before the callback is run.
                OperationManager.reportOperationEvent("operationStarted=", callback);
                ListSearch.checkpoint();
                OperationManager.runOperationCallback(callback);
                ListSearch.checkpoint();
            } catch (DatabaseServiceException e) {
                // Both failure kinds are shown as errors; a database failure gets a prefix naming
                // the database write.
                ErrorUtilities.showError("Geneious could not write to your database: " + e.getMessage(), e);
            } catch (DocumentOperationException e) {
                ErrorUtilities.showError(e.getMessage(), e);
            }
        }
    }

    protected boolean showOptionsDialog(Options options) {
        // Overridable dialog step; it returns whether the user accepted the options.
        return PublicApiComponentsAccessor.showOptionsDialog(options, dialogTitle, operation, documents, selection, null, true, parentComponent.get());
    }
}
