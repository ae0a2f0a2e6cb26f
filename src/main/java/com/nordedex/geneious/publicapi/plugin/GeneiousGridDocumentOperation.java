package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import jebl.util.ProgressListener;

/**
 * An operation that runs an external program as a job on a {@link GeneiousGridService}: running it submits the
 * job and hands the job's results to the callback.
 */
public abstract class GeneiousGridDocumentOperation extends DocumentOperation {

    /**
     * @return the name under which the grid knows the program this operation runs
     */
    public abstract String getProgramName();

    @Override
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options,
                                 SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        PluginUtilities.runJobForGeneiousGridOperation(this, documents, progressListener, options, selection, callback);
    }
}
