package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import jebl.util.ProgressListener;

/**
 * Runs the jobs of {@link GeneiousGridDocumentOperation}s. This program holds no client for a compute grid (a
 * {@link GeneiousGridService} only offers the job's settings, no way to submit it), so a grid job can't be run
 * here: running one fails with a message saying so.
 */
final class GeneiousGridDocumentOperationRunner {

    private GeneiousGridDocumentOperationRunner() {
    }

    /**
     * @throws DocumentOperationException always: no compute grid can take the job
     */
    static void runJob(GeneiousGridDocumentOperation operation, AnnotatedPluginDocument[] documents, ProgressListener progressListener,
                       Options options, SequenceSelection selection, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        throw new DocumentOperationException(operation.getActionOptions().getName() + " runs " + operation.getProgramName()
                + " on a compute grid, and " + ProductName.getProductName() + " has no connection to a compute grid.");
    }
}
