package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Retrieves the full documents for the summary documents (BLAST hits) given as input.
 */
public class CliRetrieveFromSummariesRequest extends CliTaskRequest {

    @JsonProperty(required = true)
    private String blastProgram;

    /**
     * @return the BLAST program whose service retrieves the documents
     */
    public String getBlastProgram() {
        return blastProgram;
    }
}
