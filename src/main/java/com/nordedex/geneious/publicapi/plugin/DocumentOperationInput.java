package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What an operation is about to run on: the documents, the selected residues, where it will run and where its
 * results will go. The setters return this object so calls can be chained.
 */
public class DocumentOperationInput {
    private final List<AnnotatedPluginDocument> documents;
    private SequenceSelection sequenceSelection = null;
    private OperationLocationOptions locationOptions = null;
    private WritableDatabaseService resultsLocation = null;

    public DocumentOperationInput(AnnotatedPluginDocument... documents) {
        this(Arrays.asList(documents));
    }

    public DocumentOperationInput(List<AnnotatedPluginDocument> documents) {
        this.documents = Collections.unmodifiableList(new ArrayList<>(documents));
    }

    public List<AnnotatedPluginDocument> getInputDocumentsList() {
        return documents;
    }

    public AnnotatedPluginDocument[] getInputDocumentsArray() {
        return documents.toArray(new AnnotatedPluginDocument[0]);
    }

    public DocumentOperationInput setSequenceSelection(SequenceSelection sequenceSelection) {
        this.sequenceSelection = sequenceSelection;
        return this;
    }

    /**
     * @return the selected residues, or null if none are selected
     */
    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }

    public DocumentOperationInput setLocationOptions(OperationLocationOptions locationOptions) {
        this.locationOptions = locationOptions;
        return this;
    }

    /**
     * @return where the operation will run, or null if it runs on this computer only
     */
    public OperationLocationOptions getLocationOptions() {
        return locationOptions;
    }

    public DocumentOperationInput setResultsLocation(WritableDatabaseService resultsLocation) {
        this.resultsLocation = resultsLocation;
        return this;
    }

    /**
     * @return the folder the results will be saved in, or null if not yet known
     */
    public WritableDatabaseService getResultsLocation() {
        return resultsLocation;
    }
}
