package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import org.virion.jam.util.SimpleListenerManager;

/**
 * A document list held in memory that {@link #populateList()} fills, typically on a background task. The task
 * reports its progress through {@link #setStatus(Status)}; the {@link #completionListeners} are told once the
 * list is populated or interrupted.
 */
public abstract class LiveMemoryDocumentList extends MemoryDocumentList implements LiveDocumentList, FinalStatusList {
    /** told once, when the status becomes {@link Status#POPULATED} or {@link Status#INTERRUPTED} */
    public final SimpleListenerManager completionListeners = new SimpleListenerManager();

    private volatile Status status = Status.UNPOPULATED;
    private volatile boolean interruptRequested = false;
    private boolean completed = false;

    /**
     * Fills the list; returns when it is filled or was interrupted.
     *
     * @throws DatabaseServiceException if the documents can't be retrieved
     */
    public abstract void populateList() throws DatabaseServiceException;

    @Override
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
        if (status == Status.POPULATED || status == Status.INTERRUPTED) {
            synchronized (completionListeners) {
                if (completed) {
                    return;
                }
                completed = true;
            }
            completionListeners.fire();
        }
    }

    @Override
    public void interrupt() {
        interruptRequested = true;
    }

    /**
     * @return true once {@link #interrupt()} was called; {@link #populateList()} should then stop
     */
    public boolean isInterruptRequested() {
        return interruptRequested;
    }

    /**
     * @return null: the list has no message of its own
     */
    @Override
    public String getFinalStatus() {
        return null;
    }

    /**
     * @return false: there is no message to add
     */
    @Override
    public boolean getAppendFinalStatus() {
        return false;
    }
}
