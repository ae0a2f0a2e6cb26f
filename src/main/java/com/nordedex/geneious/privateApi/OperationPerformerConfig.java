package com.nordedex.geneious.privateApi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import javax.swing.JComponent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What {@link OperationPerformerUtilities#showOptionsAndRunOperation(OperationPerformerConfig)} is to run: an
 * operation, its input and where its results go.
 */
public final class OperationPerformerConfig {
    private final DocumentOperation operation;
    private final List<AnnotatedPluginDocument> selectedDocuments;
    private final SequenceSelection sequenceSelection;
    private final WritableDatabaseService destination;
    private final String actionName;
    private final JComponent dialogOwner;
    private final Options initialOptions;

    /**
     * @param operation         the operation to run
     * @param selectedDocuments its input documents
     * @param sequenceSelection the selected part of the input sequences, or null for none
     * @param destination       where generated documents are saved, or null to ask the user as usual
     * @param actionName        the title of the options dialog, or null for the operation's own name
     * @param dialogOwner       the component the options dialog belongs to, or null
     * @param initialOptions    options whose values the dialog starts with, or null for the operation's defaults
     */
    public OperationPerformerConfig(DocumentOperation operation, List<AnnotatedPluginDocument> selectedDocuments, SequenceSelection sequenceSelection,
                                    WritableDatabaseService destination, String actionName, JComponent dialogOwner, Options initialOptions) {
        this.operation = operation;
        this.selectedDocuments = Collections.unmodifiableList(new ArrayList<AnnotatedPluginDocument>(selectedDocuments));
        this.sequenceSelection = sequenceSelection;
        this.destination = destination;
        this.actionName = actionName;
        this.dialogOwner = dialogOwner;
        this.initialOptions = initialOptions;
    }

    public DocumentOperation getOperation() {
        return operation;
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return selectedDocuments;
    }

    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }

    /**
     * @return where generated documents are saved, or null to ask the user
     */
    public WritableDatabaseService getDestination() {
        return destination;
    }

    /**
     * @return the title of the options dialog, or null for the operation's own name
     */
    public String getActionName() {
        return actionName;
    }

    public JComponent getDialogOwner() {
        return dialogOwner;
    }

    /**
     * @return options whose values the dialog starts with, or null for the operation's defaults
     */
    public Options getInitialOptions() {
        return initialOptions;
    }
}
