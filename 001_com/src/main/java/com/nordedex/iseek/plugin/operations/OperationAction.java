/*
 * Swing action that runs a DocumentOperation on what the user has selected. On the event that
 * fires it, pending edits can be saved through the subclass's save action. The documents and
 * sequence selection come from the subclass, order-dependent operations let the user confirm the
 * order, and the documents are checked against the operation's selection signatures. A
 * low-priority background thread then picks a results destination for document-generating
 * operations and hands everything to OperationLauncher.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.components.OrderDependentDocumentsDialog;
import com.nordedex.core.documents.DocumentListConverter;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/**
 * Class for creating actions for operations.
 */
public abstract class OperationAction extends NordedexAction {

    private final GeneiousActionOptions actionOptions;
    private final DocumentOperation operation;
    /**
     * Held weakly so the action does not keep the owning component alive after its window closes.
     */
    private final WeakReference<JComponent> dialogOwner;

    public OperationAction(DocumentOperation operation, JComponent dialogOwner) {
        super(operation.getActionOptions());
        this.dialogOwner = new WeakReference<JComponent>(dialogOwner);
        this.actionOptions = operation.getActionOptions();
        this.operation = operation;
    }

    public void actionDone(ActionEvent e) {
        final GeneiousAction saveAction = getSaveAction();
        // Saving is only considered for operations that take documents, matching the contract on
        // getSaveAction.
        final boolean saveNeeded = saveAction != null && operation.getSelectionSignatures().length > 0;
        boolean triedSaving = false;
        if(saveNeeded && saveAction.isEnabled()) {
            boolean confirmed = ViewersPanelUtilities.confirmSaveChanges(saveAction, "To have these changes apply to the operation they must be saved.", "Changes could not be saved. Do you want to continue and perform the operation without the changes?", null);
            if(!confirmed) return;
            // The save action turning disabled after confirmation is read as the changes having
            // been saved; this decides how a later signature mismatch is handled.
            triedSaving = !saveAction.isEnabled();
        }
        final Pair<List<AnnotatedPluginDocument>, SequenceSelection> documentsAndSelection = getDocumentsAndSelection();
        List<AnnotatedPluginDocument> docList = documentsAndSelection.getItemA();

        if (operation.getSelectionSignatures().length == 0) {
            // An operation with no selection signatures always runs with no documents, whatever is
            // selected.
            docList = Collections.emptyList();
        }
        String orderDependentOperationMessage = operation.getOrderDependentOperationMessage();
        if(orderDependentOperationMessage != null) {
            // The user may reorder the documents in the dialog; cancelling aborts, and confirming
            // replaces docList with the new order.
            List batchDocuments = DocumentListConverter.toOrderableList(docList);
            boolean confirm = OrderDependentDocumentsDialog.confirmOrder(orderDependentOperationMessage, batchDocuments);
            if(!confirm) return;
            docList = DocumentListConverter.fromOrderableList(batchDocuments);
        }
        // Copied so the list handed to the worker thread cannot change after it has been checked.
        final List<AnnotatedPluginDocument> selectedDocuments = new ArrayList<AnnotatedPluginDocument>(docList);
        if(!DocumentSelectionSignature.matches(operation.getSelectionSignatures(), selectedDocuments)) {
            // A mismatch right after saving is reported to the user. Without a save, it throws
            // IllegalStateException naming the operation and the document count.
            if(triedSaving) {//indicates whether the changes were saved
                Dialogs.showMessageDialog("After saving those changes, this operation is no longer applicable to the selected document(s)");
                return;
            } else {
                throw new IllegalStateException("Operation "+actionOptions.getName()+'/'+operation.getUniqueId()+" somehow got invoked with a non-matching document set of "+selectedDocuments.size()+" documents");
            }

        }
        Runnable r = new Runnable() {
            public void run() {
                performAction(selectedDocuments, documentsAndSelection.getItemB());
            }
        };
        final Thread thread = new Thread(r, ".perform an operation on selected documents: " + operation.getActionOptions().getName());
        // Priority 3 is below Thread.NORM_PRIORITY (5), so the operation runs off the event thread
        // at lower priority.
        thread.setPriority(3);
        thread.start();

    }

    private void performAction(List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection selection) {
        Utils.ensureInitialized();
        Logs.fine("doing operation "+actionOptions.getName());

        WritableDatabaseService destination = null;
        // Only document generators need a destination. The subclass hook is tried first, then
        // ResultsManager, and if both give null the operation is dropped without a message.
        if(operation.isDocumentGenerator()) {
            destination = getDestination(selectedDocuments);
            if(destination == null) {
                destination = ResultsManager.getResultsDestination(false, null, null, null, null, null);
                if (destination == null) {
                    return;
                }
            }

        }

        OperationLauncher operationLauncher = new OperationLauncher(operation, selectedDocuments, selection, destination, actionOptions.getName(), dialogOwner);
        operationLauncher.runOperation();
    }

    /**
     * Returns the {@link GeneiousAction} representing a command to save any changes that the user might have made to the selected document(s).  This action will only be referenced if the operation has a non-zero number of documentSelectionSignatures, so it's safe to return null if the operation is always available
     */
    public abstract GeneiousAction getSaveAction();

    public abstract Pair<List<AnnotatedPluginDocument>, SequenceSelection> getDocumentsAndSelection();

    /**
     * Default hook returning null, which leaves the choice to ResultsManager in performAction.
     */
    public WritableDatabaseService getDestination(List<AnnotatedPluginDocument> selectedDocuments) {
        return null;
    }
}
