package com.nordedex.iseek.application.cli.nucleus;

import com.nordedex.geneious.cli.jto.CliTaskRequest;
import com.nordedex.geneious.cli.jto.CliTaskRequests;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.utilities.ConsoleProgressListener;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Runs a second-version batch file ("batchTasksV2=" argument): a JSON array of task requests (see
 * {@link CliTaskRequest}), run in order. The batch stops at the first task that fails; each task writes its
 * exception to its own exception file.
 */
public final class NucleusBatchRunner {

    private NucleusBatchRunner() {
    }

    /**
     * @param batchFile the JSON file holding the array of task requests
     * @throws IOException if the file can't be read or isn't a valid array of task requests
     */
    public static void runBatch(File batchFile) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        List<CliTaskRequest> requests = mapper.readValue(batchFile,
                mapper.getTypeFactory().constructCollectionType(List.class, CliTaskRequest.class));
        CliRunner.runBatchRequests(new CliTaskRequests(requests, true), new ConsoleProgressListener(System.out, System.in));
    }
}
