/*
 * Runs a wrapped DocumentOperation as a job on a server and brings its results back. A fresh run
 * copies every input document, and every document referenced only by URNs in the options, into the
 * destination database unless it is already there, rewriting those URNs in the options. It then
 * submits the job and saves the job id as XML resumable state. A resumed run rebuilds the job from
 * that state instead. Both paths then register a ProgressForwarder with the server service, poll
 * once a second until progress reaches 1.0 or the user cancels, and then either cancel the server
 * job or import the results and select them.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * A DocumentOperation that runs an operation remotely on Geneious Server
 */
public class GeneiousServerDocumentOperation extends DocumentOperation {

    /**
     * Server that receives the job, reports its progress, cancels it and supplies its results.
     */
    private GeneiousServerService serverService;
    /**
     * Wrapped operation; its unique id, name, description, options and isDocumentGenerator flag
     * are passed through, and it is what actually runs on the server.
     */
    private DocumentOperation internalOperation;

    /**
     * First segment of every id built by uniqueIdFor.
     */
    private static final String SERVICE_PREFIX = "GeneiousServer";
    private static final String SEPARATOR = ".";

    public GeneiousServerDocumentOperation(GeneiousServerService serverService, DocumentOperation internalOperation) {
        this.serverService = serverService;
        this.internalOperation = internalOperation;
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener operationProgressListener, Options _options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        // A null _options also fails this test, and then throws NullPointerException while the
        // message is built.
        if(!(_options instanceof RemoteServiceOperationOptions)) {
            throw new IllegalStateException("Options used with GeneiousServerDocumentOperation should be an instance of RemoteServiceOperationOptions, was "+_options.getClass().getName());
        }
        RemoteServiceOperationOptions options = (RemoteServiceOperationOptions)_options;
        Options operationOptions = options.getOperationOptions();

        // A null state means this is a new run; a non-null state is the XML stored by submitJob,
        // so the job is resumed rather than submitted again.
        Element resumableState = callback.getResumableState();

        Job job;

        // Splits overall progress into two subtasks weighted 0.1 and 0.9: submitting or resuming,
        // then the server's own progress.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(operationProgressListener, 0.1, 0.9);
        // Snapshot compared by downloadResults; if the selection changes while the job runs,
        // results are still imported but not selected.
        int selectionChangeCount = OperationManager.getSelectionChangeCount();
        if(resumableState == null) {
            job = submitJob(annotatedDocuments, sequenceSelection, callback, options, operationOptions, compositeProgressListener);
        }
        else {
            // A resumed job has no snapshot from when it was started, so downloadResults gets a
            // count that cannot match the one it reads.
            selectionChangeCount = -1; // so we don't download results incorrectly
            compositeProgressListener.beginSubtask("Resuming job state...");
            try {
                job = new Job(resumableState);
            } catch (XMLSerializationException e) {
                throw new DocumentOperationException("Failed to resume server operation. Could not deserialize job state", e);
            }
        }

        compositeProgressListener.beginSubtask();
        compositeProgressListener.setMessage("Requesting progress from server...");
        // Passes the server job id and its service to the callback.
        callback.setRemoteJobId(serverService, job.jobId);

        // Poll for progress from server and give it to operationProgressListener
        ProgressForwarder progressForwarder = new ProgressForwarder(compositeProgressListener);
        // The server service feeds progress into the forwarder, which relays it to the second
        // subtask and sets finished when progress hits 1.0.
        serverService.addProgressListener(job.jobId, progressForwarder);

        // This loop has no timeout; it ends only on completion or on cancellation read from the
        // caller's listener.
        while (!progressForwarder.finished && !progressForwarder.isCanceled()) {
            ThreadUtilities.sleep(1000);
        }

        // If the server cancel fails, the failure is shown as a warning dialog rather than thrown.
        // Either way no results are downloaded on this path.
        if(progressForwarder.isCanceled()) {
            try {
                serverService.cancelJob(Collections.singletonList(job.jobId));
            } catch (GeneiousRemoteService.SomeJobsFailedException e1) {
                Dialogs.showMessageDialog(
                        "Operation was cancelled locally but failed to cancel on the server.  \n\n" +
                        "<b>The operation can be cancelled from the Operations " +
                                "table the next time you connect to Geneious Server</b>\n\n" +
                                "<strong>Reason</strong>:\n"+e1.getMessage(),
                        "Failed to Cancel Operation on Server", null, Dialogs.DialogIcon.WARNING);
            }
        }
        else {
            // Download results
            WritableDatabaseService destination = options.getResultsDestination();
            // Falls back to the database holding the first input document, or throws
            // DocumentOperationException if none is found.
            if(destination == null) {
                destination = findDestinationService(annotatedDocuments);
            }
            compositeProgressListener.setMessage("Downloading results from server...");

            downloadResults(destination, job, selectionChangeCount);
        }
    }

    /**
     * Returns a Job for the newly submitted server job. IOException, DatabaseServiceException and
     * JDOMException from copying or option rewriting are wrapped in DocumentOperationException, as
     * is a null job id.
     */
    private Job submitJob(AnnotatedPluginDocument[] annotatedDocuments, SequenceSelection sequenceSelection, OperationCallback callback, RemoteServiceOperationOptions options, Options operationOptions, CompositeProgressListener compositeProgressListener) throws DocumentOperationException {
        Job job;
        // First copy all documents and input urns to options to destination service
        try {
            // Options are serialized to XML so that document URNs inside them can be found and
            // rewritten as text.
            Element optionsState = operationOptions.valuesToXML(XMLSerializable.ROOT_ELEMENT_NAME);
            File tempFileWithDocumentUrnsInOptions = GeneiousServerOperationUtilities.writeFileForElement(optionsState);
            List<AnnotatedPluginDocument> inputDocuments = Arrays.asList(annotatedDocuments);
            Set<String> urnsInOptions = GeneiousServerOperationUtilities.getUrnsReferencedByOptions(optionsState);
            // Documents named in the options but not among the inputs; they must also be reachable
            // from the destination.
            List<AnnotatedPluginDocument> documentInputDocuments = GeneiousServerOperationUtilities.getDocumentsWithUrnOnlyInOptions(inputDocuments, urnsInOptions);
            List<AnnotatedPluginDocument> allDocuments = new ArrayList<AnnotatedPluginDocument>(documentInputDocuments);
            // Order is option-only documents first, then inputs; toCopy is a set, so a document
            // appearing twice is copied once.
            allDocuments.addAll(inputDocuments);

            WritableDatabaseService destination = options.getResultsDestination();
            if(destination == null) {
                destination = findDestinationService(annotatedDocuments);
            }

            Set<AnnotatedPluginDocument> toCopy = new HashSet<AnnotatedPluginDocument>();
            for(AnnotatedPluginDocument d : allDocuments) {
                // Skips documents whose writable database has the same root object as the
                // destination (reference comparison). Documents in non-writable databases are
                // always copied.
                if(d.getDatabase() instanceof WritableDatabaseService &&
                        ((WritableDatabaseService)d.getDatabase()).getDatabaseRoot() == destination.getDatabaseRoot()) {
                    continue;
                }
                toCopy.add(d);
            }

            // When nothing needs copying, inputDocuments stays the original array view and the
            // options keep their original URNs.
            if(!toCopy.isEmpty()) {
                // only copy the document if it isn't already in the destination service!
                inputDocuments = copyDocumentsForRemote(annotatedDocuments, operationOptions, tempFileWithDocumentUrnsInOptions, documentInputDocuments, destination, toCopy);
            }

            compositeProgressListener.beginSubtask("Submitting job to server");
            // Uses the inputs, possibly replaced by copies, and the options, possibly rewritten to
            // point at the copies.
            String jobId = serverService.runDocumentOperationRemotely(internalOperation, operationOptions, inputDocuments, sequenceSelection, compositeProgressListener);

            if(jobId == null) {
                throw new DocumentOperationException("Failed to submit job to server");
            }
            job = new Job(jobId);
            // Stored so a later call with this state resumes the same job instead of resubmitting
            // it.
            callback.setResumableState(job.toXML());
        } catch (IOException e) {
            throw new DocumentOperationException("Failed to handle documents for exporting to Geneious Server: "+e.getMessage(), e);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Failed to copy input documents to destination for operation on Geneious Server", e);
        } catch (JDOMException e) {
            throw new DocumentOperationException("Failed to submit operation options to Geneious Server", e);
        }
        return job;
    }

    /**
     * Copies each document in toCopy into destination and maps its old URN string to its copy's
     * URN string. It rewrites every occurrence in the options file and reloads the options from
     * it. It returns the inputs in their original order with copies substituted. Example: inputs
     * [A already in the destination, B elsewhere] give [A, B'] and the map {urn(B) to urn(B')}.
     */
    private List<AnnotatedPluginDocument> copyDocumentsForRemote(AnnotatedPluginDocument[] annotatedDocuments, Options operationOptions, File tempFileWithDocumentUrnsInOptions, List<AnnotatedPluginDocument> documentInputDocuments, WritableDatabaseService destination, Set<AnnotatedPluginDocument> toCopy) throws DatabaseServiceException, IOException, JDOMException, DocumentOperationException {
        List<AnnotatedPluginDocument> inputDocuments;// Replace URNs of input documents/referenced documents in options with urns of copied documents
        Map<String, String> urnReplacementMap = new HashMap<String, String>();

        inputDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument d : annotatedDocuments) {
            AnnotatedPluginDocument document = d;
            if(toCopy.contains(d)) {
                document = destination.addDocumentCopy(d, ProgressListener.EMPTY);
                urnReplacementMap.put(d.getURN().toString(), document.getURN().toString());
            }
            inputDocuments.add(document);
        }

        // Option-only documents are copied and remapped but not added to the returned inputs; they
        // are reached only through the rewritten options.
        for(AnnotatedPluginDocument d : documentInputDocuments) {
            if(toCopy.contains(d)) {
            AnnotatedPluginDocument document = destination.addDocumentCopy(d, ProgressListener.EMPTY);
                urnReplacementMap.put(d.getURN().toString(), document.getURN().toString());
            }
        }

        // Plain text replacement, so each mapped URN string is replaced wherever it appears in the
        // serialized options.
        GeneiousServerOperationUtilities.replaceStringsInTextFile(tempFileWithDocumentUrnsInOptions, urnReplacementMap);

        // now, safe to update operation options using tempFileWithDocumentUrnsInOptions
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(tempFileWithDocumentUrnsInOptions, operationOptions, null, null);
        return inputDocuments;
    }

    /**
     * Relays progress, indeterminate state and messages to the delegate and takes its cancel state
     * from the delegate. It adds only the finished flag that ends the polling loop in
     * performOperation.
     */
    private static class ProgressForwarder extends ProgressListener {
        private ProgressListener delegate;
        private boolean finished = false;

        private ProgressForwarder(ProgressListener delegate) {
            this.delegate = delegate;
        }

        protected void _setProgress(double fractionComplete) {
            delegate.setProgress(fractionComplete);
            // Exact equality: 0.999 keeps polling, and only a report of exactly 1.0 counts as
            // finished.
            if(fractionComplete == 1.0) {
                finished = true;
            }
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }

    /**
     * Asks every writable database root where the first input document lives. If several answer,
     * the last non-null answer wins, and roots that throw are skipped. An empty array throws
     * ArrayIndexOutOfBoundsException; no answer at all throws DocumentOperationException.
     */
    private WritableDatabaseService findDestinationService(final AnnotatedPluginDocument[] annotatedDocuments) throws DocumentOperationException {
        WritableDatabaseService destination = null;
        for(WritableDatabaseService service : PluginUtilities.getWritableDatabaseServiceRoots()) {
            try {
                WritableDatabaseService documentLocation = service.getDocumentLocation(annotatedDocuments[0].getURN());
                if (documentLocation != null) {
                    destination = documentLocation;
                }
            } catch (DatabaseServiceException e) {
                // ignore
            }
        }

        if(destination == null) {
            throw new DocumentOperationException("Failed to get destination using input documents");
        }
        return destination;
    }

    /**
     * Imports the job's results into destination. No results produces an information dialog.
     * Otherwise the imported documents are selected only if the selection change count still
     * equals the snapshot taken in performOperation.
     */
    private void downloadResults(WritableDatabaseService destination, Job job, int originalSelectionChangeCount) throws DocumentOperationException {
        List<AnnotatedPluginDocument> results = serverService.importResults(destination, job.jobId);
        if(results.isEmpty()) {
            Dialogs.showMessageDialog("The operation produced no result documents.", "No results",
                    null, Dialogs.DialogIcon.INFORMATION);
        }
        else {
            if(originalSelectionChangeCount != OperationManager.getSelectionChangeCount()) {// The selection appears to have changed
                return;
            }
            List<URN> urns = new ArrayList<URN>();
            for(AnnotatedPluginDocument document : results) {
                urns.add(document.getURN());
            }
            DocumentUtilities.selectDocuments(urns);
        }
    }


    /**
     * Minimal resumable state: an XML root with one jobId child, written by submitJob and read
     * back when an operation resumes.
     */
    private static class Job implements XMLSerializable {
        private static final String JOB_ID_KEY = "jobId";

        String jobId;

        public Job(String jobId) {
            this.jobId = jobId;
        }

        public Job(Element root) throws XMLSerializationException {
            fromXML(root);
        }

        @Override
        public Element toXML() {
            Element root = new Element(XMLSerializable.ROOT_ELEMENT_NAME);
            root.addContent(new Element(JOB_ID_KEY).setText(jobId));
            return root;
        }

        public void fromXML(Element element) throws XMLSerializationException {
            // JDOM returns null when the jobId child is absent, so a malformed state yields a Job
            // with a null id rather than an exception.
            jobId = element.getChildText(JOB_ID_KEY);
        }
    }

    @Override
    public String getUniqueId() {
        return uniqueIdFor(serverService, internalOperation);
    }

    /**
     * Joins prefix, service id and operation id with dots; for example, service id s1 and
     * operation id op give GeneiousServer.s1.op. Being static, it can compute the id without
     * building an instance.
     */
    public static String uniqueIdFor(GeneiousServerService serverService, DocumentOperation internalOperation) {
        StringBuilder id = new StringBuilder();
        id.append(SERVICE_PREFIX);
        id.append(SEPARATOR);
        id.append(serverService.getUniqueID());
        id.append(SEPARATOR);
        id.append(internalOperation.getUniqueId());
        return id.toString();
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Only name and description are carried over from the wrapped operation's action options.
        GeneiousActionOptions internalActionOptions = internalOperation.getActionOptions();
        return new GeneiousActionOptions(internalActionOptions.getName(),
            internalActionOptions.getDescription());

    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // No signatures, so OperationAction.actionDone replaces any selection with an empty list
        // for this operation.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Options come from the wrapped operation; performOperation later requires them to be
        // RemoteServiceOperationOptions.
        return OperationManager.prepareOptions(internalOperation, documents, sequenceSelection, null, null);
    }

    @Override
    public boolean isDocumentGenerator() {
        return internalOperation.isDocumentGenerator();
    }

    @Override
    public boolean loadDocumentsBeforeRunningOperation() {
        return false;
    }
}
