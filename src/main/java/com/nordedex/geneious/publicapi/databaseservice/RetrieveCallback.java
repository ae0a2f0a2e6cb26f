package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import jebl.util.ProgressListener;

import java.util.Map;

/**
 * Receives the documents a {@link DatabaseService} retrieves, as it finds them, and reports the retrieval's progress.
 * Progress is passed on to the progress listener given at construction; the retrieval stops when that listener or
 * {@link #_isCanceled()} reports cancellation.
 */
public abstract class RetrieveCallback extends ProgressListener {
    private final ProgressListener progressListener;

    protected RetrieveCallback() {
        this(ProgressListener.EMPTY);
    }

    /**
     * @param progressListener receives the progress of the retrieval
     */
    protected RetrieveCallback(ProgressListener progressListener) {
        this.progressListener = progressListener != null ? progressListener : ProgressListener.EMPTY;
    }

    /**
     * Passes on a document found.
     *
     * @param document               the document
     * @param searchResultProperties properties of this search result (e.g. its relevance), by field code
     */
    public final void add(PluginDocument document, Map<String, Object> searchResultProperties) {
        _add(document, searchResultProperties);
    }

    /**
     * Passes on a document found.
     *
     * @param document               the document
     * @param searchResultProperties properties of this search result (e.g. its relevance), by field code
     */
    public final void add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        _add(document, searchResultProperties);
    }

    protected abstract void _add(PluginDocument document, Map<String, Object> searchResultProperties);

    protected abstract void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties);

    /**
     * @return true if the receiver no longer wants documents; overridden by receivers that can be canceled
     * other than through the progress listener
     */
    protected boolean _isCanceled() {
        return false;
    }

    @Override
    public final boolean isCanceled() {
        return _isCanceled() || progressListener.isCanceled();
    }

    @Override
    protected void _setProgress(double fractionCompleted) {
        progressListener.setProgress(fractionCompleted);
    }

    @Override
    protected void _setIndeterminateProgress() {
        progressListener.setIndeterminateProgress();
    }

    @Override
    protected void _setMessage(String message) {
        progressListener.setMessage(message);
    }
}
