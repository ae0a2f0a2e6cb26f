package com.nordedex.geneious.publicapi.components;

import jebl.util.ProgressListener;

/**
 * A task that reports its progress and can be cancelled through a progress listener, and gives a result.
 */
public interface RunnableWithProgress {
    /**
     * @param progressListener to report progress to; its isCanceled() tells whether the user cancelled
     * @return the task's result (may be null)
     */
    Object run(ProgressListener progressListener);
}
