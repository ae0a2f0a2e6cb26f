package com.nordedex.geneious.common.operations;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;

import java.util.Collections;
import java.util.List;

/**
 * The callback the program gives a document operation it runs: it saves what the operation makes and knows the
 * operation, the documents it runs on and the frame showing its progress. {@link OperationTracker} keeps the
 * callbacks of the operations that are running. A callback can be written to XML, so that an operation that can be
 * resumed is carried on after a restart.
 */
public abstract class OperationManagerCallback extends DocumentOperation.OperationCallback implements XMLSerializable {

    /**
     * @return the frame showing the operation's progress; null if there is none (e.g. from the command line)
     */
    public abstract ProgressFrame getProgressFrame();

    /**
     * @return the documents the operation was run on
     */
    public abstract List<AnnotatedPluginDocument> getSelectedDocuments();

    /**
     * @return the operation this callback was made for
     */
    public abstract DocumentOperation getOperation();

    /**
     * @return the documents the operation has made so far
     */
    public abstract List<AnnotatedPluginDocument> getResultDocuments();

    /**
     * @return the documents the operation works on, which shouldn't be edited while it runs; never null
     */
    public List<AnnotatedPluginDocument> getDocuments() {
        List<AnnotatedPluginDocument> documents = getSelectedDocuments();
        return documents != null ? documents : Collections.<AnnotatedPluginDocument>emptyList();
    }

    /**
     * @return true if the operation has told how to resume it after a restart (see {@link #setResumableState})
     */
    boolean isResumable() {
        return getResumableState() != null;
    }

    /**
     * @return true if the user has cancelled the operation (it may still be finishing)
     */
    boolean isCanceled() {
        ProgressFrame progressFrame = getProgressFrame();
        return progressFrame != null && progressFrame.isCanceled();
    }
}
