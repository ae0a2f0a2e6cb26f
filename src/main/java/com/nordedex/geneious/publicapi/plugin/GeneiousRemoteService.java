package com.nordedex.geneious.publicapi.plugin;

/**
 * A service that runs document operations somewhere other than this program (a server or a compute grid).
 * Its presence in the service tree makes the operations it supports offer it as a location to run on.
 */
public abstract class GeneiousRemoteService extends GeneiousService {

    /**
     * @return true if this service can run the given operation
     */
    public abstract boolean supportsOperation(DocumentOperation operation);

    /**
     * Thrown when a request about several remote jobs (e.g. cancelling them) failed for some of them.
     * The message says which jobs failed and why.
     */
    public static class SomeJobsFailedException extends Exception {
        public SomeJobsFailedException(String message) {
            super(message);
        }
    }
}
