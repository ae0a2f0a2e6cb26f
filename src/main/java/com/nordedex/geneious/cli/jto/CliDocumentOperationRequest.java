package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Runs a document operation on the input documents.
 */
public class CliDocumentOperationRequest extends CliTaskRequest {

    @JsonProperty(required = true)
    private String uniqueId;

    @JsonProperty
    private String sequenceSelectionFile;

    /**
     * @return the unique id of the operation to run
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * @return an XML file holding the sequence selection the operation runs on, or null for whole documents
     */
    @Nullable
    public String getSequenceSelectionFile() {
        return sequenceSelectionFile;
    }
}
