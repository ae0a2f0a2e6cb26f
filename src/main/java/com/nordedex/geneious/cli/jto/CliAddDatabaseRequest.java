package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Adds a database (made from the input documents, or from a file already in database form) to a search service.
 */
public class CliAddDatabaseRequest extends CliTaskRequest {

    @JsonProperty(required = true)
    private String searchSuperServiceId;

    @JsonProperty(required = true)
    private String databaseName;

    @JsonProperty
    private String databaseTypeString;

    /**
     * @return the unique id of the service the database is added to
     */
    public String getSearchSuperServiceId() {
        return searchSuperServiceId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * @return the type of a database given as a ready file (the first input file), or null when the database is
     * made from the imported input documents
     */
    @Nullable
    public String getDatabaseTypeString() {
        return databaseTypeString;
    }
}
