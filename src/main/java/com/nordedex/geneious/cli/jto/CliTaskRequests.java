package com.nordedex.geneious.cli.jto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents of a JSON batch file for the command line interface: the tasks, run in order.
 */
public class CliTaskRequests {

    @JsonProperty
    private boolean failBatchOnUncaughtException;

    @JsonProperty(required = true)
    private List<CliTaskRequest> requests = new ArrayList<>();

    /**
     * For reading from JSON.
     */
    public CliTaskRequests() {
    }

    /**
     * @param requests                     the tasks, run in order
     * @param failBatchOnUncaughtException true to stop the whole batch when a task fails
     */
    public CliTaskRequests(List<CliTaskRequest> requests, boolean failBatchOnUncaughtException) {
        this.requests = new ArrayList<>(requests);
        this.failBatchOnUncaughtException = failBatchOnUncaughtException;
    }

    /**
     * @return true to stop the whole batch (exit code 1) when a task fails, false to go on with the next task
     */
    public boolean getFailBatchOnUncaughtException() {
        return failBatchOnUncaughtException;
    }

    public List<CliTaskRequest> getRequests() {
        return requests == null ? new ArrayList<>() : requests;
    }
}
