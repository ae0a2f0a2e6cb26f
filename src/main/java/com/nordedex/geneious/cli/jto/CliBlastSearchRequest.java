package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Runs a BLAST search on the input documents.
 */
public class CliBlastSearchRequest extends CliTaskRequest {

    @JsonProperty(required = true)
    private String blastProgram;

    @JsonProperty
    private String sequenceSelectionFile;

    public String getBlastProgram() {
        return blastProgram;
    }

    /**
     * @return an XML file holding the sequence selection to search with, or null to search with whole sequences
     */
    @Nullable
    public String getSequenceSelectionFile() {
        return sequenceSelectionFile;
    }
}
