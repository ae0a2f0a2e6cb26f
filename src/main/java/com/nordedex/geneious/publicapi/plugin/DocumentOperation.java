package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An operation on selected documents that makes new documents (or changes the selected ones). It offers
 * options, says which selections it runs on, and is performed with a progress listener. An operation
 * implements one of the performOperation methods.
 */
public abstract class DocumentOperation {

    /** Share of an operation's progress taken by saving its results, unless an operation says otherwise. */
    private static final double DEFAULT_FRACTION_OF_TIME_TO_SAVE_RESULTS = 0.1;

    /**
     * @return where and how the operation is offered
     */
    public abstract GeneiousActionOptions getActionOptions();

    public abstract String getHelp();

    /**
     * @return the selections the operation runs on
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * @return an identifier that stays the same between runs; by default the class name
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    /**
     * @return options for running on the documents, or null for none
     */
    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return null;
    }

    /**
     * @return options for running on the documents with the selection; by default {@link #getOptions(AnnotatedPluginDocument...)}
     */
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        return getOptions(documents);
    }

    /**
     * @return options for running on the input; by default {@link #getOptions(SequenceSelection, AnnotatedPluginDocument...)}
     */
    public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
        return getOptions(input.getSequenceSelection(), input.getInputDocumentsArray());
    }

    /**
     * @return the options when no documents are known; by default the options for no documents
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return getOptions(new AnnotatedPluginDocument[0]);
    }

    /**
     * @return where the operation can run, when it can run on a remote service (see {@link GeneiousRemoteService});
     * null when it runs only on this computer or no remote service can run it
     */
    public OperationLocationOptions getLocationOptions(AnnotatedPluginDocument[] documents) {
        if (!canRunOnGeneiousServer()) {
            return null;
        }
        Map<GeneiousService, Options> services = PluginUtilities.getGeneiousRemoteServicesThatCanRunOperation(this, documents);
        if (services.isEmpty()) {
            return null;
        }
        return new OperationLocationOptions(canRunOnLocalGeneious(), services);
    }

    /**
     * Runs the operation. Operations that don't work on a selection or a callback implement this one.
     *
     * @return the new documents
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options)
            throws DocumentOperationException {
        throw new UnsupportedOperationException(getUniqueId() + " implements none of the performOperation methods");
    }

    /**
     * Runs the operation on the selected residues; by default ignores the selection.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options,
                                                          SequenceSelection selection) throws DocumentOperationException {
        return performOperation(documents, progressListener, options);
    }

    /**
     * Runs the operation, handing each new document to the callback as it is made; by default hands over the
     * documents {@link #performOperation(AnnotatedPluginDocument[], ProgressListener, Options, SequenceSelection)} returns.
     */
    public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options,
                                 SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = performOperation(documents, progressListener, options, selection);
        if (results == null) {
            return;
        }
        for (AnnotatedPluginDocument result : results) {
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            // the operation has used up the progress: saving each document can't report any more of it
            callback.addDocument(result, false, ProgressListener.EMPTY);
        }
    }

    /**
     * @return true if the operation makes new documents that are saved in a destination folder
     */
    public boolean isDocumentGenerator() {
        return true;
    }

    /**
     * @return true if the documents must be loaded before the options are made
     */
    public boolean loadDocumentsBeforeShowingOptions() {
        return false;
    }

    /**
     * @return true if the documents should be loaded in the background while the options are shown
     */
    public boolean cacheDocumentsBeforeShowingOptions() {
        return false;
    }

    /**
     * @return true if the documents must be loaded before the operation runs
     */
    public boolean loadDocumentsBeforeRunningOperation() {
        return true;
    }

    public boolean canRunOnLocalGeneious() {
        return true;
    }

    public boolean canRunOnGeneiousServer() {
        return false;
    }

    /**
     * @return the share of the operation's progress taken by saving its results
     */
    public double getFractionOfTimeToSaveResults() {
        return DEFAULT_FRACTION_OF_TIME_TO_SAVE_RESULTS;
    }

    /**
     * @return a message explaining that the order of the selected documents matters, or null if it doesn't
     */
    public String getOrderDependentOperationMessage() {
        return null;
    }

    /**
     * Receives what an operation makes while it runs, and keeps what is needed to resume it.
     */
    public abstract static class OperationCallback {
        private volatile Element resumableState = null;

        /**
         * Saves a new document in the destination.
         *
         * @param dontSelectDocumentWhenComplete true to leave the document unselected when the operation ends
         * @return the saved document
         */
        public abstract AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean dontSelectDocumentWhenComplete,
                                                            ProgressListener progressListener) throws DocumentOperationException;

        /**
         * @param state what a resumable operation needs to carry on after a restart
         */
        public void setResumableState(Element state) {
            this.resumableState = state;
        }

        /**
         * @return the state set by {@link #setResumableState(Element)}, or null
         */
        public Element getResumableState() {
            return resumableState;
        }

        /**
         * @param service the remote service running the operation
         * @param jobId   the job's identifier on that service
         */
        public abstract void setRemoteJobId(GeneiousService service, String jobId);

        /**
         * Same as {@link #setOptionsForActivelyLinkedDescendants(Element, List, List, String)} without further information.
         */
        public void setOptionsForActivelyLinkedDescendants(Element options, List<AnnotatedPluginDocument> inputDocuments,
                                                           List<AnnotatedPluginDocument> additionalParentDocuments) throws DocumentOperationException {
            setOptionsForActivelyLinkedDescendants(options, inputDocuments, additionalParentDocuments, null);
        }

        /**
         * Records the options used, so documents made from these inputs can be brought up to date when the
         * inputs change.
         *
         * @param additionalInformation shown with the record, or null
         */
        public abstract void setOptionsForActivelyLinkedDescendants(Element options, List<AnnotatedPluginDocument> inputDocuments,
                                                                    List<AnnotatedPluginDocument> additionalParentDocuments,
                                                                    String additionalInformation) throws DocumentOperationException;

        /**
         * A callback that passes everything on to another callback; subclasses override what they do differently.
         */
        public static class Wrapper extends OperationCallback {
            private final OperationCallback callback;

            public Wrapper(OperationCallback callback) {
                this.callback = callback;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean dontSelectDocumentWhenComplete,
                                                       ProgressListener progressListener) throws DocumentOperationException {
                return callback.addDocument(document, dontSelectDocumentWhenComplete, progressListener);
            }

            @Override
            public void setResumableState(Element state) {
                callback.setResumableState(state);
            }

            @Override
            public Element getResumableState() {
                return callback.getResumableState();
            }

            @Override
            public void setRemoteJobId(GeneiousService service, String jobId) {
                callback.setRemoteJobId(service, jobId);
            }

            @Override
            public void setOptionsForActivelyLinkedDescendants(Element options, List<AnnotatedPluginDocument> inputDocuments,
                                                               List<AnnotatedPluginDocument> additionalParentDocuments,
                                                               String additionalInformation) throws DocumentOperationException {
                callback.setOptionsForActivelyLinkedDescendants(options, inputDocuments, additionalParentDocuments, additionalInformation);
            }
        }
    }

    /**
     * An operation that passes everything on to another operation; subclasses override what they do differently.
     */
    public static class Wrapper extends DocumentOperation {
        private final DocumentOperation wrappedOperation;

        protected Wrapper(DocumentOperation wrappedOperation) {
            this.wrappedOperation = wrappedOperation;
        }

        @Override
        public GeneiousActionOptions getActionOptions() {
            return wrappedOperation.getActionOptions();
        }

        @Override
        public String getHelp() {
            return wrappedOperation.getHelp();
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return wrappedOperation.getSelectionSignatures();
        }

        @Override
        public String getUniqueId() {
            return wrappedOperation.getUniqueId();
        }

        @Override
        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            return wrappedOperation.getOptions(documents);
        }

        @Override
        public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
            return wrappedOperation.getOptions(selection, documents);
        }

        @Override
        public Options getOptions(DocumentOperationInput input) throws DocumentOperationException {
            return wrappedOperation.getOptions(input);
        }

        @Override
        public Options getGeneralOptions() throws DocumentOperationException {
            return wrappedOperation.getGeneralOptions();
        }

        @Override
        public OperationLocationOptions getLocationOptions(AnnotatedPluginDocument[] documents) {
            return wrappedOperation.getLocationOptions(documents);
        }

        @Override
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options)
                throws DocumentOperationException {
            return wrappedOperation.performOperation(documents, progressListener, options);
        }

        @Override
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options,
                                                              SequenceSelection selection) throws DocumentOperationException {
            return wrappedOperation.performOperation(documents, progressListener, options, selection);
        }

        @Override
        public void performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options,
                                     SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
            wrappedOperation.performOperation(documents, progressListener, options, selection, callback);
        }

        @Override
        public boolean isDocumentGenerator() {
            return wrappedOperation.isDocumentGenerator();
        }

        @Override
        public boolean loadDocumentsBeforeShowingOptions() {
            return wrappedOperation.loadDocumentsBeforeShowingOptions();
        }

        @Override
        public boolean cacheDocumentsBeforeShowingOptions() {
            return wrappedOperation.cacheDocumentsBeforeShowingOptions();
        }

        @Override
        public boolean loadDocumentsBeforeRunningOperation() {
            return wrappedOperation.loadDocumentsBeforeRunningOperation();
        }

        @Override
        public boolean canRunOnLocalGeneious() {
            return wrappedOperation.canRunOnLocalGeneious();
        }

        @Override
        public boolean canRunOnGeneiousServer() {
            return wrappedOperation.canRunOnGeneiousServer();
        }

        @Override
        public double getFractionOfTimeToSaveResults() {
            return wrappedOperation.getFractionOfTimeToSaveResults();
        }

        @Override
        public String getOrderDependentOperationMessage() {
            return wrappedOperation.getOrderDependentOperationMessage();
        }
    }
}
