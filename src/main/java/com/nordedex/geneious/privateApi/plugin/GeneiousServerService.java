package com.nordedex.geneious.privateApi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A connection to a server that runs document operations as jobs: the operation and its input are sent, the job
 * is followed through its progress, and its results are brought back into a database. A plugin provides it; each
 * operation that can run on a server is then offered on each of these services too.
 */
public abstract class GeneiousServerService extends GeneiousRemoteService {

    /**
     * @return the server services among the program's services (empty if no server plugin is installed or no server
     * is connected)
     */
    public static List<GeneiousService> getGeneiousServerServices() {
        List<GeneiousService> servers = new ArrayList<GeneiousService>();
        for (GeneiousService service : PluginUtilities.getGeneiousServices()) {
            if (service instanceof GeneiousServerService) {
                servers.add(service);
            }
        }
        return servers;
    }

    /**
     * Submits a job that runs the operation on the server.
     *
     * @param operation         the operation to run
     * @param options           its options
     * @param inputDocuments    its input, already in a database the server can read
     * @param sequenceSelection the selected part of the input sequences, or null
     * @param progressListener  reports the submission's progress
     * @return the id of the job on the server, or null if the server took no job
     */
    public abstract String runDocumentOperationRemotely(DocumentOperation operation, Options options, List<AnnotatedPluginDocument> inputDocuments,
                                                        SequenceSelection sequenceSelection, CompositeProgressListener progressListener) throws DocumentOperationException;

    /**
     * Passes the job's progress, as the server reports it, to the listener until the job ends, when the progress
     * reported is 1.
     */
    public abstract void addProgressListener(String jobId, ProgressListener progressListener);

    /**
     * Cancels jobs on the server.
     *
     * @throws SomeJobsFailedException if some of them could not be cancelled
     */
    public abstract void cancelJob(List<String> jobIds) throws SomeJobsFailedException;

    /**
     * Brings the results of a finished job into a database.
     *
     * @return the result documents, in the destination
     */
    public abstract List<AnnotatedPluginDocument> importResults(WritableDatabaseService destination, String jobId) throws DocumentOperationException;
}
