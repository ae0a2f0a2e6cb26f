package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One task of a JSON batch file run by the command line interface ("batchTasks=" argument). The property
 * "type" says which kind of task it is; the files named here are paths on the machine running the task.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = CliAddDatabaseRequest.class, name = "addDatabase"),
        @JsonSubTypes.Type(value = CliBlastSearchRequest.class, name = "blastSearch"),
        @JsonSubTypes.Type(value = CliDocumentOperationRequest.class, name = "documentOperation"),
        @JsonSubTypes.Type(value = CliRetrieveFromSummariesRequest.class, name = "retrieveFromSummaries")
})
public abstract class CliTaskRequest {

    @JsonProperty(required = true)
    private String outputFile;

    @JsonProperty(required = true)
    private String exceptionFile;

    @JsonProperty
    private List<String> directInputFiles = new ArrayList<>();

    @JsonProperty
    private String extraOptionsFile;

    @JsonProperty
    private String exporterUniqueId;

    @JsonProperty
    private String exporterExtraOptionsFile;

    /**
     * @return the file the task's results are exported to
     */
    public String getOutputFile() {
        return outputFile;
    }

    /**
     * @return the file an exception stopping the task is written to
     */
    public String getExceptionFile() {
        return exceptionFile;
    }

    /**
     * @return the files imported as the task's input documents; never null
     */
    public List<String> getDirectInputFiles() {
        return directInputFiles == null ? new ArrayList<>() : directInputFiles;
    }

    /**
     * @return a JSON file holding a list of {@link ExtraOption}s applied to the task's options, or null
     */
    @Nullable
    public String getExtraOptionsFile() {
        return extraOptionsFile;
    }

    /**
     * @return the unique id of the exporter for the results, or null to choose one from the output file's extension
     */
    @Nullable
    public String getExporterUniqueId() {
        return exporterUniqueId;
    }

    /**
     * @return a JSON file holding a list of {@link ExtraOption}s applied to the exporter's options, or null
     */
    @Nullable
    public String getExporterExtraOptionsFile() {
        return exporterExtraOptionsFile;
    }
}
