/*
 * Drives one document operation from start to finish. It loads or caches the input documents at
 * the point the operation asks for, then builds and shows the options dialog on the Swing event
 * thread. It then builds a callback, checks that the callback survives an XML round trip, and
 * hands it to OperationManager to run. The DocumentLoader opened in runOperation spans every step,
 * and a failed load, a cancelled dialog or a failed check returns early.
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
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JComponent;

import org.jdom.Element;

public class DocumentOperationRunner {
    private final DocumentOperation operation;
    private final List<AnnotatedPluginDocument> documents;
    private final SequenceSelection selection;
    private final WritableDatabaseService databaseService;
    private final String title;
    /**
     * Held weakly; get() returns null once the component has been garbage-collected, and that null
     * is then passed as the dialog's parent.
     */
    private final WeakReference<JComponent> parentComponent;

    /**
     * Preset from setOptions, or null if it was not called before runOperation; it is handed to
     * prepareOptions unchanged.
     */
    private Options options;

    public DocumentOperationRunner(DocumentOperation operation, 
                                   List<AnnotatedPluginDocument> documents, 
                                   SequenceSelection selection, 
                                   WritableDatabaseService databaseService, 
                                   String title, 
                                   WeakReference<JComponent> parentComponent) {
        this.operation = operation;
        this.documents = documents;
        this.selection = selection;
        this.databaseService = databaseService;
        this.title = title;
        this.parentComponent = parentComponent;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void runOperation() {
        // Try-with-resources closes the loader on every early return below as well as on normal
        // completion.
        try(DocumentLoader documentLoader = new DocumentLoader()) {

            // Holds the documents that still need caching after the dialog. It is emptied whenever
            // an earlier step has already loaded or cached them, so none are processed twice. With
            // neither pre-dialog flag set, all of them are cached after the dialog is accepted.
            List<AnnotatedPluginDocument> docsToLoadBeforeShowingOptions = new ArrayList<>(documents);
            if (operation.loadDocumentsBeforeShowingOptions()) {
                if (!documentLoader.loadDocuments(documents, true)) {
                    return;
                }
                docsToLoadBeforeShowingOptions = List.of();
            } else if (operation.cacheDocumentsBeforeShowingOptions()) {
                if (!documentLoader.cacheDocuments(docsToLoadBeforeShowingOptions)) {
                    return;
                }
                docsToLoadBeforeShowingOptions = List.of();
            }
            
            
            ListSearch.checkpoint();

            // toArray makes a fixed copy for the dialog lambda to use.
            final AnnotatedPluginDocument[] documentsArray = documents.toArray(new AnnotatedPluginDocument[0]);

            // The dialog runs through invokeNowOrWait, so its results come back through these
            // holders. The flag stays false if prepareOptions throws.
            final AtomicReference<Options> optionsReference = new AtomicReference<>(null);
            final AtomicBoolean optionsSuccessfullyChosen = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(() -> {
                try {
                    Options options = OperationManager.prepareOptions(operation, documentsArray, selection, databaseService, this.options);
                    optionsReference.set(options);
                    optionsSuccessfullyChosen.set(showOptionsDialog(options));
                } catch (DocumentOperationException e) {
                    ErrorUtilities.showError(e, "Unable to Perform Operation", Dialogs.DialogIcon.INFORMATION);
                    optionsSuccessfullyChosen.set(false);
                }
            });

            if(!optionsSuccessfullyChosen.get()) {
                // The options dialog was cancelled or could not be shown
                return;
            }

            Options thisOptions = optionsReference.get();

            // This load runs only when the pre-dialog branch did not already load. A pre-dialog
            // cache does not count, so cached documents are still fully loaded here.
            if(operation.loadDocumentsBeforeRunningOperation() && !operation.loadDocumentsBeforeShowingOptions()) {
                if (!documentLoader.loadDocuments(documents, false)) {
                    return;
                }
                docsToLoadBeforeShowingOptions = List.of();
            }

            // Reached when no earlier step handled the documents, for example when both pre-dialog
            // flags are false and there is no load before running.
            if(!docsToLoadBeforeShowingOptions.isEmpty()) {
                if (!documentLoader.cacheDocuments(docsToLoadBeforeShowingOptions)) {
                    return;
                }
            }

            try {
                DocumentOperation operationToUse = OperationManager.resolveRemoteOperation(thisOptions, operation);

                // Usage is recorded against the operation chosen inside a category, while
                // operationToUse is whatever resolveRemoteOperation returned.
                DocumentOperation operationToRecord = operation;
                if (thisOptions instanceof OperationCategoryManager.CategoryOptions) {
                    operationToRecord = ((OperationCategoryManager.CategoryOptions) thisOptions).getSelectedOperation();
                }
                OperationTracker.recordOperationUse(operationToRecord.getUniqueId());

                OperationLocationOptions locationOptions = OperationManager.getLocationOptions(thisOptions);

                // Null when the options carry no location choice; otherwise the selected location
                // is cast to GeneiousRemoteService.
                GeneiousRemoteService remoteService = locationOptions != null ? (GeneiousRemoteService) (Object) locationOptions.getSelectedLocation() : null;
                OperationManagerCallbackImplementation callback = new OperationManagerCallbackImplementation(databaseService, operationToUse, documents, OperationManager.unwrapRemoteOptions(thisOptions), selection, remoteService, OperationManager.createProgressFrame(thisOptions, operation));

                // The callback is serialized and rebuilt once, purely as a check. Outside tests a
                // failure shows the message and aborts; under TestGeneious it only logs a warning
                // and the run continues.
                Element xmlRepresentation = callback.toXML();
                // Make sure the callback can be restored from its XML
                try {
                    //noinspection ResultOfObjectAllocationIgnored
                    new OperationManagerCallbackImplementation(xmlRepresentation);
                } catch (XMLSerializationException e) {
                    if(!TestGeneious.isRunningTest()) {
                        Dialogs.showMessageDialog(e.getMessage());
                        return;
                    } else {
                        Logs.warning("WARNING: the OperationManagerCallbackImplementation being used is not XML serializable: " + e.getMessage());
                    }
                }

                // The start event is reported only after the XML check has passed or been waived.
                OperationManager.reportOperationEvent("operationStarted=", callback);

                ListSearch.checkpoint();

                OperationManager.runOperationCallback(callback);

                ListSearch.checkpoint();
            } catch (DatabaseServiceException e1) {
                ErrorUtilities.reportError("Geneious could not write to your database: " + e1.getMessage(), e1);
            } catch (DocumentOperationException e1) {
                ErrorUtilities.reportError(e1.getMessage(), e1);
            }
        }
    }

    /**
     * Protected so a subclass can replace the dialog; its boolean result decides whether
     * runOperation continues.
     */
    protected boolean showOptionsDialog(Options options) {
        return PublicApiComponentsAccessor.showOptionsDialog(options, title, operation, documents, selection, null, true, parentComponent.get());
    }
}
