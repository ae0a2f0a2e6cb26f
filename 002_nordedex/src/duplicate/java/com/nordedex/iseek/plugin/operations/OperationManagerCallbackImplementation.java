/*
 * Carries one run of a document-generating operation from start to finish: the destination folder,
 * the selected documents, the options, the sequence selection and the progress display. Each
 * generated document goes through addDocument. It is validated and given a usable destination,
 * which is re-chosen if the folder was deleted. It gets a history entry and a link to an operation
 * record, and is then saved through ResultsManager. The operation record is created lazily in a
 * hidden "parentDescendants" folder once a destination is known. It collects output URNs until
 * saveOperationRecord stores or deletes it, from setOptionsForActivelyLinkedDescendants,
 * stopCreatingOperationRecords or completeOperation. The state round-trips through toXML and
 * fromXML so a run can be resumed, so calls go: constructor or fromXML, then addDocument calls,
 * then completeOperation.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.CommandLineOption;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationManagerRegistry;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.OperationRecordDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.XMLSerializerImplementation;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationInput;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

public class OperationManagerCallbackImplementation extends OperationManagerCallback implements XMLSerializable {
    /** The destination folder the operation was started with. */
    private WritableDatabaseService originalDestination;
    /**
     * Folder that results are currently saved into. setSubFolder may point it at a child of
     * originalDestination, and addDocument replaces it when it is null or has been deleted.
     */
    private WritableDatabaseService destination;
    /**
     * Only assigned by fromXML; lets addDocument look the destination service up again when it
     * could not be resolved during deserialisation.
     */
    private String destinationId;
    /**
     * Maps an escaped folder-name segment passed to setSubFolder to the name of the folder
     * actually created for it, which may differ because it is made unique. Later calls reuse that
     * folder, and removeEmptyChildFolders walks the values.
     */
    private final Map<String,String> subfolderNames = new HashMap<String, String>();

    private DocumentOperation operation;

    /**
     * Documents the user selected, in order; serialised by toXML and returned by
     * getInputDocuments.
     */
    private List<AnnotatedPluginDocument> selectedDocuments;
    /**
     * The selected documents followed by local documents picked in DocumentSelectionOptions
     * anywhere in the options tree, without duplicates; used as the operation record's parents and
     * the history entry's input documents.
     */
    private List<AnnotatedPluginDocument> inputDocuments;

    private Options options;
    private SequenceSelection sequenceSelection;
    private ProgressFrame progressFrame;
    /**
     * Split 10% / 80% / 10%; createResultsProgressListener starts the middle segment and
     * completeOperation the last, so those calls must come in that order.
     */
    private CompositeProgressListener progressListener;
    /** Documents that have been added via addDocument and are to be selected. */
    private final List<AnnotatedPluginDocument> addedDocuments = new ArrayList<AnnotatedPluginDocument>();
    /** Documents that have been added via addDocument (selected or not). */
    private final List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Built by OperationManagerRegistry.createJobId in setRemoteJobId and written to XML so a
     * remote job can be found again after a restart.
     */
    private String remoteJobId;
    private GeneiousRemoteService remoteService;
    /**
     * URN of the hidden ReferenceDocument that lists the input documents; null until
     * createReferenceDocument succeeds and again after removeReferenceDocument.
     */
    private URN referenceDocumentUrn;
    /**
     * Passed to ResultsManager.saveResultDocuments for every result; setSubFolder turns it off
     * once it has created a new folder.
     */
    private boolean markUnselectedDocumentsUnread = true;
    private final DescendantRecorder descendantRecorder = new DescendantRecorder();
    /**
     * Stored copy of the current operation record; operationRecord below is the document inside
     * it. Both are set together by createOperationRecord and cleared together by
     * saveOperationRecord and deleteOperationRecord.
     */
    private AnnotatedPluginDocument operationRecordDocument;
    private OperationRecordDocument operationRecord;
    /**
     * Set the first time ensureOperationRecord runs with a destination, so the initial record is
     * attempted at most once even if that attempt fails or the record is later saved.
     */
    private boolean initialized = false;

    /**
     * Element and key names used by toXML and fromXML; changing them breaks reading previously
     * saved state.
     */
    private static final String REMOTE_JOB_ID_KEY = "remoteJobId";
    private static final String REMOTE_SERVICE_ID_KEY = "geneiousRemoteServiceUniqueId";
    private static final String RESULT_DOCUMENTS_URNS_KEY = "resultDocumentsUrns";
    /**
     * Hidden folder under the descendant database root that holds operation record documents;
     * looked up again whenever the destination changes.
     */
    private WritableDatabaseService parentDescendantsFolder;
    /**
     * When false, saveOperationRecord stores the record but leaves the parent documents'
     * descendant links unchanged.
     */
    private boolean updateParentDescendants = true;

    /**
     * Controls whether operation record documents are created when the operation record is initialised.
     */
    public static boolean parentDescendantsEnabled = true;

    /**
     * Generator operations must have a destination. The options are scanned here for extra input
     * documents, and the descendant recorder is bound to the initial destination. No operation
     * record or reference document is created yet; that waits for addDocument and
     * setResumableState.
     */
    public OperationManagerCallbackImplementation(WritableDatabaseService destination,
                                                  DocumentOperation operation,
                                                  List<AnnotatedPluginDocument> selectedDocuments,
                                                  Options options,
                                                  SequenceSelection sequenceSelection,
                                                  GeneiousRemoteService geneiousRemoteService,
                                                  ProgressFrame progress) throws DatabaseServiceException {
        if (operation.isDocumentGenerator() && destination == null) {
            throw new IllegalArgumentException("destination must not be null for document generator operation.");
        }

        this.destination = destination;
        this.originalDestination = destination;

        this.operation = operation;
        this.selectedDocuments = selectedDocuments;
        // Uses the options parameter, so it is correct even though the options field is only
        // assigned on the next line.
        inputDocuments = collectDocuments(selectedDocuments, options);
        this.options = options;
        this.sequenceSelection = sequenceSelection;
        this.remoteService = geneiousRemoteService;

        descendantRecorder.setDatabase(this.destination);

        setProgressFrame(progress);
    }

    /**
     * Creates the initial record with the input documents as parents, no auxiliary documents and
     * no option values, but only when the static switch is on and the hidden folder supports
     * references between documents.
     */
    private void initOperationRecord(ProgressListener listener) throws DatabaseServiceException {
        parentDescendantsFolder = getDescendantDatabase().getDatabaseRoot().getHiddenFolder("parentDescendants", false);
        if (parentDescendantsEnabled && parentDescendantsFolder.supportsReferencesBetweenDocuments()) {
            createOperationRecord(null, inputDocuments, Collections.<AnnotatedPluginDocument>emptyList(), null, listener);
        }
    }

    /**
     * Keeps selection order first, then option documents, dropping repeats. For example selected
     * [A, B] and option documents [B, C] give [A, B, C].
     */
    private static List<AnnotatedPluginDocument> collectDocuments(List<AnnotatedPluginDocument> selectedDocuments, com.nordedex.geneious.publicapi.plugin.Options options) {
        List<AnnotatedPluginDocument> docsFromOptions = collectOptionDocuments(options);
        Set<AnnotatedPluginDocument> alreadyAdded = new LinkedHashSet<AnnotatedPluginDocument>(selectedDocuments);
        alreadyAdded.addAll(docsFromOptions);
        return new ArrayList<AnnotatedPluginDocument>(alreadyAdded);
    }

    private static List<AnnotatedPluginDocument> collectOptionDocuments(com.nordedex.geneious.publicapi.plugin.Options options) {
        Set<AnnotatedPluginDocument> docs = new LinkedHashSet<AnnotatedPluginDocument>();
        addOptionDocuments(docs, options);
        return new ArrayList<AnnotatedPluginDocument>(docs);
    }

    /**
     * Recurses through child options and every value of each MultipleOptions, so documents chosen
     * at any depth are found. Only documents in the local repository are kept, and a null options
     * tree adds nothing.
     */
    private static void addOptionDocuments(Set<AnnotatedPluginDocument> docs, com.nordedex.geneious.publicapi.plugin.Options options) {
        if(options == null) {
            return;
        }
        for(com.nordedex.geneious.publicapi.plugin.Options.Option option : options.getOptions()) {
            if(option instanceof DocumentSelectionOption) {
                DocumentSelectionOption documentOption = (DocumentSelectionOption)option;
                for(AnnotatedPluginDocument document : documentOption.getDocuments()) {
                    if(document.isInLocalRepository()) {
                        docs.add(document);
                    }
                }

            }
        }
        for(com.nordedex.geneious.publicapi.plugin.Options options1 : options.getChildOptions().values()) {
            addOptionDocuments(docs, options1);
        }
        for(com.nordedex.geneious.publicapi.plugin.Options.MultipleOptions multipleOptions : options.getMultipleOptions()) {
            for(com.nordedex.geneious.publicapi.plugin.Options options1 : multipleOptions.getValues()) {
                addOptionDocuments(docs, options1);
            }
        }
        
    }

    /**
     * Replaces the current record fields without saving the previous record, so a caller that
     * already has a record must save it first, as setOptionsForActivelyLinkedDescendants does.
     * Does nothing when there is no descendant database, and records the operation chosen inside a
     * category rather than the category itself.
     */
    @SuppressWarnings({"ConstantConditions"})
    private void createOperationRecord(Element optionValues, List<AnnotatedPluginDocument> parentDocuments, List<AnnotatedPluginDocument> auxiliaryDocuments, String operationOptionsAttribute, ProgressListener listener) throws DatabaseServiceException {
        if(getDescendantDatabase() == null) {
            return;
        }
        if(parentDescendantsFolder == null) {
            parentDescendantsFolder = getDescendantDatabase().getDatabaseRoot().getHiddenFolder("parentDescendants", false);
        }
        DocumentOperation operation = this.operation;
        if(options instanceof OperationCategoryManager.CategoryOptions) {
            operation = ((OperationCategoryManager.CategoryOptions)options).getSelectedOperation();
        }
        List<URN> parentIds = toUrns(parentDocuments);
        List<URN> auxiliaryIds = toUrns(auxiliaryDocuments);
        // With option values the record also keeps the auxiliary documents and the options
        // attribute; without them only the parents, the operation id and the time are stored.
        operationRecord = optionValues != null ? new OperationRecordDocument(parentIds, auxiliaryIds, operation.getUniqueId(), operationOptionsAttribute, System.currentTimeMillis(), optionValues) :
            new OperationRecordDocument(parentIds, operation.getUniqueId(), System.currentTimeMillis());
        // The record is re-read from the stored copy so that addOutputDocument and addIntervals
        // change the document that saveOperationRecord will later save.
        operationRecordDocument = parentDescendantsFolder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(operationRecord), listener);
        operationRecord = (OperationRecordDocument) operationRecordDocument.getDocumentOrThrow(DatabaseServiceException.class);
        descendantRecorder.recordOperation(operationRecordDocument.getURN(), parentIds, auxiliaryIds);
    }

    private List<URN> toUrns(List<AnnotatedPluginDocument> docs) {
        List<URN> urns = new ArrayList<URN>();
        for(AnnotatedPluginDocument document : docs) {
            urns.add(document.getURN());
        }
        return urns;
    }


    /**
     * Runs only when documents were selected, yet lists every input document including those from
     * options. It is stored in a hidden folder of the root writable service of the first selected
     * document. A database failure is reported to the user and leaves referenceDocumentUrn null.
     */
    private void createReferenceDocument() {
        try {
            List<URN> urns = new ArrayList<URN>();
            if(selectedDocuments != null && selectedDocuments.size() > 0) {
                for (AnnotatedPluginDocument doc : inputDocuments) {
                    urns.add(doc.getURN());
                }
                ReferenceDocument refDoc = new ReferenceDocument(urns);
                referenceDocumentUrn = getDestinationService().getHiddenFolder("OperationCallbackImplementation", true).addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(refDoc), ProgressListener.EMPTY).getURN();
            }
        } catch (DatabaseServiceException e) {
            ErrorUtilities.reportError("Geneious could not write to your database: " + e.getMessage(), e);
        }
    }

    /**
     * The root of the first selected document's database, or the local database when nothing is
     * selected.
     */
    public WritableDatabaseService getDestinationService() {
        if(selectedDocuments != null && selectedDocuments.size() > 0) {
            return getRootWritableService(selectedDocuments.get(0));
        }
        return ListSearch.getLocalDatabase();
    }


    /**
     * Walks up the parent chain while each parent is writable, returning the highest writable
     * ancestor; a document whose database is missing or not writable falls back to the local
     * database.
     */
    private static WritableDatabaseService getRootWritableService(AnnotatedPluginDocument apd) {
        DatabaseService dbService = apd.getDatabase();
        if (dbService != null && dbService instanceof WritableDatabaseService) {
            WritableDatabaseService writableDatabaseService = (WritableDatabaseService) dbService;
            while (writableDatabaseService != null &&
                    writableDatabaseService.getParentService() != null &&
                    writableDatabaseService.getParentService() instanceof WritableDatabaseService) {
                writableDatabaseService = (WritableDatabaseService)writableDatabaseService.getParentService();
            }
            return writableDatabaseService;
        }
        else {
            return ListSearch.getLocalDatabase();
        }
    }

    @Override
    public ProgressFrame getProgressFrame(){
        return progressFrame;
    }

    /**
     * A null frame gets an empty listener so later beginNextSubtask calls still work. Replacing
     * the frame also restarts the 10/80/10 split from its first segment.
     */
    void setProgressFrame(ProgressFrame progressFrame){
        this.progressFrame = progressFrame;
        this.progressListener = new CompositeProgressListener(progressFrame != null ? progressFrame : ProgressListener.EMPTY, new double[]{0.1,0.8,0.1});
    }

    /**
     * Each call moves the outer listener to its next segment and splits that segment between
     * running and saving. For example a save fraction of 0.25 gives weights [0.75, 0.25].
     */
    public CompositeProgressListener createResultsProgressListener() {
        progressListener.beginNextSubtask();
        double resultsFraction = getOperation().getFractionOfTimeToSaveResults();
        return new CompositeProgressListener(progressListener, new double[]{1 - resultsFraction, resultsFraction});
    }

    @Override
    public List<AnnotatedPluginDocument> getInputDocuments() {
        // Returns the documents as selected, without those gathered from the options.
        return selectedDocuments;
    }

    /**
     * Each call resolves the path from originalDestination, not from the current destination; null
     * resets to it. For "a/b", child "a" is found or created under the original folder, then "b"
     * under "a", and destination ends at "b".
     */
    public void setSubFolder(String name) throws DatabaseServiceException {
        if(name == null) {
            destination = originalDestination;
            return;
        }

        WritableDatabaseService currentFolder = originalDestination;
        String[] folderNames = name.split("/");

        for(String unescaped : folderNames) {
            // Each segment is made a legal folder name, so "/" only ever separates levels.
            String folderName = FileUtilities.getLegalFileName(unescaped, "_"); // escape
            // A segment created earlier under a unique name maps to that name, so the same folder
            // is reused rather than a second one made.
            String unique = subfolderNames.get(folderName);
            if(unique != null) {
                folderName = unique;
            }
            WritableDatabaseService child = currentFolder.getChildService(folderName);
            if(child != null) {
                destination = child;
            } else {
                // The name passed to the new folder is made unique by FileUtils, so it may differ
                // from the escaped segment; the mapping below records the difference.
                destination = currentFolder.createChildFolder(FileUtils.getUniqueFolderName(folderName, originalDestination, false));
                // The main-frame cast only happens with a GUI, never in tests or headless runs.
                if(!TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
                    final WritableDatabaseService service = destination;
                    ((ISeekFrame)GuiUtilities.getMainFrame()).getServiceTree().boldifyService(service);
                }
                subfolderNames.put(folderName, destination.getFolderName());
                // Once a folder has been created for the results, later results are no longer
                // marked unread.
                markUnselectedDocumentsUnread = false;
            }
            currentFolder = destination;
        }
    }

    /**
     * @param value Whether documents which the user did not create should be marked as unread.
     * By default they are.
     */
    public void setMarkUnselectedDocumentsUnread(boolean value) {
        // Also written to and read from XML, so the choice survives a resume.
        markUnselectedDocumentsUnread = value;
    }

    @Override
    public DocumentOperation getOperation() {
        return operation;
    }

    public Options getOptions() {
        return options;
    }

    @Override
    public void setResumableState(Element resumableState) {
        // The reference document is created only the first time resumable state is set, or again
        // after removeReferenceDocument cleared the URN.
        super.setResumableState(resumableState);

        // Create the reference document once the resume state has been set.
        if(referenceDocumentUrn == null) {
            createReferenceDocument();
        }
    }

    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }

    /**
     * Rebuilds everything from XML; see fromXML for the order and the failures it throws.
     */
    public OperationManagerCallbackImplementation(Element e) throws XMLSerializationException {
        this.fromXML(e);
    }

    /**
     * Removes the reference document (if any) from its database.
     */
    void removeReferenceDocument() {
        // A missing document or a non-writable database leaves nothing to remove; removal errors
        // are only printed. The URN is cleared in every case, so a later setResumableState creates
        // a new reference document.
        if(referenceDocumentUrn == null) {
            return;
        }
        AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(referenceDocumentUrn);
        if(doc != null) {
            DatabaseService database = doc.getDatabase();
            if(database != null && database instanceof WritableDatabaseService) {
                try {
                    ((WritableDatabaseService)database).removeDocument(doc, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
            }
        }
        referenceDocumentUrn = null;
    }

    /**
     * Precondition: the operation is a document generator, except a sequence search on the command
     * line. It fails for a cancelled listener, a null document or an invalid one. Otherwise it
     * resolves the destination, writes history, links the operation record and sets the category
     * field. The document is then saved through ResultsManager, and the saved copy is returned and
     * tracked.
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean dontSelectDocumentWhenComplete, ProgressListener progressListener) throws DocumentOperationException {
        // Runs before the destination check below, so if the destination is still unresolved here
        // no record is created now and later calls will not try again.
        ensureOperationRecord();

        // A category operation takes its action options from the operation chosen in the options,
        // so error text and history name the concrete operation.
        GeneiousActionOptions actionOptions = operation instanceof OperationCategoryManager.CategoryOperation ? ((OperationCategoryManager.CategoryOperation)operation).getOperationForOptions(options).getActionOptions() : operation.getActionOptions();
        
        boolean isCommandLineSearch = operation.getUniqueId().equals("sequenceSearch") && Geneious.isCommandLine();
        if(!operation.isDocumentGenerator() && !isCommandLineSearch) {
            throw new IllegalStateException("The operation " + actionOptions.getName() + " is not a document generator.");
        }
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if(document == null) {
            throw new RuntimeException("The operation " + actionOptions.getName() + " generated a null document (not allowed).");
        }
        // A non-null result is the reason the document is invalid, and it is put into the error
        // message.
        String validity = document.confirmDocumentValid();
        if(validity != null) {
            throw new DocumentOperationException("The operation " + actionOptions.getName() + " generated an invalid document " +
                    document.getName() + " Reason: " + validity);
        }

        // A destination deleted during the run is dropped. The id stored by fromXML is tried next,
        // and only then is the user asked, which throws Canceled if no folder is chosen.
        // destinationRemoved changes how that prompt is shown.
        boolean destinationRemoved = false;
        if(destination != null && destination.isDeleted()) { // Destination may have been removed while documents were generating.
            destination = null;
            destinationRemoved = true;
        }
        if(destination == null) {
            if(destinationId != null) {
                destination = getServiceById(destinationId);
            }
            if(destination != null && destination.isDeleted()) { // Destination may have been removed while documents were generating.
                destination = null;
                destinationRemoved = true;
            }
            if(destination == null) {
                chooseDestinationFolder(actionOptions.getToolbarName(), destinationRemoved);
            }
        }
        // Resolved only after the destination is final, so a folder chosen above is honoured.
        WritableDatabaseService destinationService = getDescendantDatabase();

        // Set operation record
        try {
            DocumentHistory history = document.getDocumentHistory();
            // The history entry records the option values, the input documents, the operation id
            // and its toolbar name. The label is singular for one input and plural for more, for
            // example 2 inputs give "Input Documents".
            DocumentHistoryEntryImplementation entry = (DocumentHistoryEntryImplementation) history.createDocumentHistoryEntry();
            if(options != null) {
                entry.setOptionsValues(options);
            }

            if(!inputDocuments.isEmpty()) {
                entry.setReferencedAnnotatedDocuments("Input Document" + (inputDocuments.size() > 1 ? "s" : ""), inputDocuments);
            }
            entry.addField("com.nordedex.operationUniqueId", "", operation.getUniqueId());
            entry.addField("description", "Operation:", actionOptions.getToolbarName());

            history.addHistoryEntry(entry, true);
        }
        catch (IOException ioe) {
            // A history failure is only printed; the document is still linked and saved.
            ioe.printStackTrace();
        }

        // Because deleteOperationRecord clears the record fields, the next block is skipped and
        // the document keeps its own record. Documents added later in this run also get no record
        // unless setOptionsForActivelyLinkedDescendants starts a new one.
        if(document.getParentOperationRecord() != null) {
            /*
                We don't want to overwrite the operation record that the document was created from.
              e.g. If a contig is split into sub-contigs then we want the sub-contigs to be associated with the split contig operation
              record, not the original alignment operation.
             */
            deleteOperationRecord();            
        }
        if(operationRecordDocument != null) {
            // Saved only if the document's database is writable and the record is not in a
            // different writable database root; otherwise the link is set but not saved here.
            document.setParentOperationRecord(operationRecordDocument.getURN());
            // Save only when the document and its operation record are not in different database roots
            if(document.getDatabase() instanceof WritableDatabaseService &&
                    !(operationRecordDocument.getDatabase() instanceof WritableDatabaseService &&
                    ((WritableDatabaseService)operationRecordDocument.getDatabase()).getDatabaseRoot() != ((WritableDatabaseService)document.getDatabase()).getDatabaseRoot())) {
                document.save();
            }
        }

        // When the raw operation belongs to a category with a category operation, the category
        // field is set to the toolbar name of the concrete operation, resolved from the options
        // when the raw operation is the category itself.
        GeneiousActionOptions.Category categoryOfOp = operation.getActionOptions().getCategory();
        if(categoryOfOp != null && categoryOfOp != GeneiousActionOptions.Category.None) {
            OperationCategoryManager.CategoryOperation categoryOperation = OperationCategoryManager.getCategoryOperation(categoryOfOp);
            if(categoryOperation != null) {
                DocumentOperation documentOperation = operation;
                if(operation instanceof OperationCategoryManager.CategoryOperation) {
                    documentOperation = categoryOperation.getOperationForOptions(options);
                }
                document.setFieldValue(categoryOperation.getCategoryField(), documentOperation.getActionOptions().getToolbarName());
            }
        }

        // Descendant fields are gathered against the original destination's root before saving,
        // while the recorder is active.
        Map extraFields = null;
        if(descendantRecorder.isRecording()) {
            extraFields = descendantRecorder.collectDescendantFields(document, originalDestination.getDatabaseRoot());
        }

        // The final argument is false for the oligo-conversion operation and in headless mode.
        List<AnnotatedPluginDocument> resultDocuments = ResultsManager.saveResultDocuments(null,
                Arrays.asList(document),
                destinationService,
                false,
                markUnselectedDocumentsUnread,
                new ArrayList<AnnotatedPluginDocument>(),
                true,
                progressListener,
                false,
                !operation.getUniqueId().equals("com.nordedex.plugins.primerDesign.ConvertToOligo") && !Geneious.isHeadless());
        // Only one document is passed in, so at most one should come back. If nothing comes back,
        // the input document is returned and nothing is recorded in the record or the result
        // lists.
        if(resultDocuments != null && resultDocuments.size() > 0) {

            assert resultDocuments.size() == 1;
            AnnotatedPluginDocument returnedDocument = resultDocuments.get(0);
            if(operationRecordDocument != null) {
                operationRecord.addOutputDocument(returnedDocument.getURN());
            }
            if(!dontSelectDocumentWhenComplete) {
                addedDocuments.add(returnedDocument);
            }
            // Uses the same lock as getResultDocuments, which copies the list, so results added
            // from several threads are not lost or read half-written.
            synchronized (this.resultDocuments) {
                this.resultDocuments.add(returnedDocument);
                if(descendantRecorder.isRecording()) {
                    descendantRecorder.addDocument(returnedDocument, !dontSelectDocumentWhenComplete);
                    descendantRecorder.addDescendantFields(returnedDocument.getURN(), extraFields);
                }
            }
            return returnedDocument;
        }
        else {
            return document;
        }
    }



    /*
     * Lazily creates the operation record once a destination is known.
     */
    private void ensureOperationRecord() {
        // initialized is set before the attempt, so a failure is not retried on later calls. The
        // checked exception is wrapped as IllegalStateException because addDocument and the other
        // callers cannot throw it.
        if(destination != null && !initialized) {
            initialized = true;
            try {
                initOperationRecord(ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                throw new IllegalStateException(e); //wrap as can't throw in addDocument
            }
        }   
    }

    /**
     * true binds the descendant recorder to the current destination, as the constructor does;
     * false resets it.
     */
    public void setAddDocumentsEfficientlyAtEnd(boolean value) {
        if (value) {
            descendantRecorder.setDatabase(destination);
        } else {
            descendantRecorder.reset();
        }
    }

    /**
     * The recorder decides from the current destination which database holds operation records;
     * this is null-checked in createOperationRecord.
     */
    private WritableDatabaseService getDescendantDatabase() {
        return descendantRecorder.resolveDatabase(destination);
    }

    /**
     * The prompt's message names the operation. On a choice the hidden folder is looked up in the
     * new database, and if the current record is not in it a new one is created there through
     * initOperationRecord, replacing the current record fields.
     */
    private void chooseDestinationFolder(String operationName, boolean destinationRemoved) throws DocumentOperationException {
        WritableDatabaseService newDestination = ResultsManager.chooseFolder(destinationRemoved, null,
                "<html><b>The destination folder for " + operationName + " Operation is not available.</b><br><br>Choose a folder in which to save the results.<html>",
                null, Dialogs.DialogIcon.INFORMATION.getIcon(), null);
        if(newDestination == null) {
            throw new DocumentOperationException.Canceled();
        } else {
            assert newDestination.getDatabaseRoot() != null;
            destination = newDestination;
            try {
                parentDescendantsFolder = getDescendantDatabase().getDatabaseRoot().getHiddenFolder("parentDescendants", false);
                assert parentDescendantsFolder != null;
                if(operationRecordDocument != null && !parentDescendantsFolder.containsDocumentInThisFolder(operationRecordDocument.getURN())) {
                    // Recreate the operation record in the new destination's database
                    initOperationRecord(ProgressListener.EMPTY);
                }
            } catch (DatabaseServiceException e) {
                throw new DocumentOperationException(e);
            }
        }
    }

    /**
     * Saves or deletes the current record, then starts a new one for the given parents and
     * auxiliary documents, so each later output is linked to the record that produced it. Option
     * values are kept only when operation linking is enabled, and this path ignores the static
     * parentDescendantsEnabled switch.
     */
    public void setOptionsForActivelyLinkedDescendants(Element options, List<AnnotatedPluginDocument> parentDocuments, List<AnnotatedPluginDocument> auxiliaryDocuments, String operationOptionsAttribute) throws DocumentOperationException {
        ensureOperationRecord();
        saveOperationRecord();
        try {
            createOperationRecord(Utils.isOperationLinkingEnabled()? options : null, parentDocuments, auxiliaryDocuments, operationOptionsAttribute, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Can't create operation record document", e);
        }
    }

    /**
     * Precondition: an operation record must exist here, meaning a destination is set and record
     * creation happened, because operationRecord is used without a null check.
     */
    public void addInvolvedIntervals(URN outputDocId, URN inputDocId, List<SequenceSelection.SelectionInterval> intervals) {
        ensureOperationRecord();
        operationRecord.addIntervals(outputDocId, inputDocId, intervals);
    }

    /**
     * @return True if {@link #setOptionsForActivelyLinkedDescendants(org.jdom.Element, java.util.List, java.util.List, String)} should be called.
     */
    public boolean isInterestedInParentDescendants() {
        // Same setting that decides whether setOptionsForActivelyLinkedDescendants keeps option
        // values.
        return Utils.isOperationLinkingEnabled();
    }

    /**
     * Saves and clears the current record. initialized stays true, so ensureOperationRecord makes
     * no new one and later outputs are not linked unless a record is created explicitly.
     */
    public void stopCreatingOperationRecords() throws DocumentOperationException {
        saveOperationRecord();
    }

    private void deleteOperationRecord() throws DocumentOperationException {
        // The record fields are cleared only when removal succeeds; on failure the exception is
        // wrapped and they keep their values.
        if(operationRecordDocument == null) return;
        try {
            parentDescendantsFolder.removeDocument(operationRecordDocument, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
        operationRecordDocument = null;
        operationRecord = null;
    }

    /**
     * On cancel, outputs that point at this record lose that link before the record is deleted, so
     * the following save does nothing. Otherwise the record is saved, the last progress segment
     * starts and deferred documents are added. The recorder is reset in both cases.
     */
    public void completeOperation(boolean cancelled) throws DocumentOperationException {
        if (cancelled) {
            if (operationRecord != null && operationRecordDocument != null) {
                // remove refs to the op record document from the output documents so they 
                // do not end up with a reference to a removed document
                for (URN resultDoc : operationRecord.getOutputDocuments()) {
                    // Output documents that can no longer be found, or that point at another
                    // record, are left unchanged.
                    AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(resultDoc);
                    if (apd != null && apd.getParentOperationRecord() != null &&
                            apd.getParentOperationRecord().equals(operationRecordDocument.getURN())) {
                        apd.setParentOperationRecord(null);
                    }
                }
            }
            deleteOperationRecord();
        }
        saveOperationRecord();

        // Collect the documents that were added at the end
        if(!cancelled) {
            progressListener.beginNextSubtask();
            DescendantRecorder.RegistrationListener listeners = descendantRecorder.addPendingDocuments(progressListener, destination);
            // When deferred documents were added, their result and selection lists replace those
            // built up by addDocument.
            if(listeners != null) {
                resultDocuments.clear();
                resultDocuments.addAll(listeners.getResultDocuments());
                addedDocuments.clear();
                addedDocuments.addAll(listeners.getSelectedDocuments());
            }
        }
        
        descendantRecorder.reset();
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public URN getOperationRecordUrn() {
        // Can create the initial record as a side effect, and returns null while no record exists.
        ensureOperationRecord();
        return operationRecordDocument != null ? operationRecordDocument.getURN() : null;
    }

    /**
     * A record with no outputs is deleted rather than stored. Otherwise it is marked finished,
     * saved, and the parent documents that still exist and are writable get a descendant link,
     * batch-saved in one call. The fields are cleared in both branches, so a second call does
     * nothing.
     */
    private void saveOperationRecord() throws DocumentOperationException {
        if(operationRecordDocument != null) {

            // Save or remove op record document
            if(operationRecord.getOutputDocuments().isEmpty()) {
                // Don't save empty op record documents.
                deleteOperationRecord();
            }
            else {
                operationRecord.setFinishedAddingOutputDocuments();
                operationRecordDocument.saveDocument();
                if(updateParentDescendants) {
                    List<AnnotatedPluginDocument> changedDocuments = new ArrayList<AnnotatedPluginDocument>();
                    for (URN id : operationRecord.getParentDocuments()) {
                        AnnotatedPluginDocument apd = DocumentUtilities.getDocumentByURN(id);
                        if (apd != null && !apd.isReadOnly()) {
                            apd.addDescendantOperationRecord(operationRecordDocument.getURN());
                            changedDocuments.add(apd);
                        }
                    }

                    AnnotatedPluginDocument.batchSave(changedDocuments, false, ProgressListener.EMPTY);
                }
            }
            operationRecordDocument = null;
            operationRecord = null;
        }
    }

    public List<AnnotatedPluginDocument> getAddedDocuments() {
        // Returns the live list; completeOperation clears and refills it.
        return addedDocuments;
    }

    @Override
    public List<AnnotatedPluginDocument> getResultDocuments() {
        // Returns an unmodifiable snapshot copied under the lock, so callers can iterate while
        // addDocument keeps adding.
        synchronized (resultDocuments) {
            return Collections.unmodifiableList(new ArrayList<AnnotatedPluginDocument>(resultDocuments));
        }
    }


    /**
     * Writes services and the operation as unique ids and documents as URNs. The resumable state
     * is cloned, and the options are written as values only. The operation record, input documents
     * and progress are not written; fromXML recomputes the input documents and addDocument
     * recreates the record.
     */
    @Override
    public Element toXML() {
        Element e = new Element("operationCallback");
        e.setAttribute("markUnselectedDocumentsUnread", markUnselectedDocumentsUnread ? "true" : "false");
        if(remoteJobId != null) {
            e.addContent(new Element(REMOTE_JOB_ID_KEY).setText(remoteJobId));
        }

        if(destination != null) {
            e.addContent(new Element("destination").setText(destination.getUniqueID()));
        }
        if(originalDestination != null) {
            e.addContent(new Element("originalDestination").setText(originalDestination.getUniqueID()));
        }
        e.addContent(XMLSerializerImplementation.mapToXmlSafe("subfolderNames", subfolderNames));

        e.addContent(new Element("operation").setText(operation.getUniqueId()));

        Element resumableState = this.getResumableState();
        if(resumableState != null) {
            Element resumableWrapper = new Element("resumableState");
            resumableWrapper.addContent((Element)resumableState.clone()); //clone, as the original element may already have a parent
            e.addContent(resumableWrapper);
        }

        // Documents are written in selection order because fromXML resolves the older selection
        // format by position across them.
        for(AnnotatedPluginDocument document : selectedDocuments)
            e.addContent(document.getURN().toXML("selectedDocument"));

        Element resultsE = new Element(RESULT_DOCUMENTS_URNS_KEY);
        for(AnnotatedPluginDocument doc : getResultDocuments()) {
            resultsE.addContent(doc.getURN().toXML("resultDocumentUrn"));
        }
        e.addContent(resultsE);

        if(referenceDocumentUrn != null) {
            e.addContent(referenceDocumentUrn.toXML("referenceDocument"));
        }
        if(options != null) {
            e.addContent(options.valuesToXML("options"));
        }

        if(sequenceSelection != null) {
            e.addContent(selectionToXml(sequenceSelection));
        }
        if(remoteService != null) {
            e.addContent(new Element(REMOTE_SERVICE_ID_KEY).setText(remoteService.getUniqueID()));
        }
        return e;
    }

    /**
     * Order matters: the operation is resolved first because the options are built from it, and
     * the selected documents come before the selection and options that refer to them. It throws
     * when the operation, a selected document, a result document or the options cannot be
     * restored.
     */
    public void fromXML(Element e) throws XMLSerializationException {
        // A missing or unexpected attribute value gives true, the default; only the exact text
        // "false" turns marking off.
        markUnselectedDocumentsUnread = !"false".equals(e.getAttributeValue("markUnselectedDocumentsUnread"));
        String operationUniqueId = e.getChildText("operation");

        remoteJobId = e.getChildText(REMOTE_JOB_ID_KEY);

        operation = PluginUtilities.getDocumentOperation(operationUniqueId);
        if(operation == null) {
            throw new XMLSerializationException("Could not find the document operation " + operationUniqueId + ". " +
                    "Check that you have not disabled or uninstalled the plugin.");
        }

        // The id is kept even when the service cannot be found now, so addDocument can try the
        // lookup again later.
        destinationId = e.getChildText("destination");
        destination = getServiceById(destinationId);
        originalDestination = getServiceById(e.getChildText("originalDestination"));
        subfolderNames.putAll(XMLSerializerImplementation.mapFromXmlSafe(e.getChild("subfolderNames")));

        Element resumableState = e.getChild("resumableState");
          if(resumableState != null) {
              // toXML wraps exactly one element, so only the first child is read.
              super.setResumableState((Element) resumableState.getChildren().get(0)); //there is only one in there
          }

        // Every listed URN must resolve to a document; a malformed URN or a missing document
        // aborts the whole load.
        List children = e.getChildren("selectedDocument");
        selectedDocuments = new ArrayList<AnnotatedPluginDocument>();

        for(Iterator iterator1 = children.iterator(); iterator1.hasNext();)
        {
            Element documentE = (Element)iterator1.next();
            try {
                URN urn = URN.fromXML(documentE);
                AnnotatedPluginDocument selectedDoc = DocumentUtilities.getDocumentByURN(urn);
                if(selectedDoc == null) {
                    throw new XMLSerializationException("Could not find one of the selected documents. URN="+urn.toString());
                }
                selectedDocuments.add(selectedDoc);
            } catch (MalformedURNException e1) {
                e1.printStackTrace();
                throw new XMLSerializationException("Could not create a URN!", e1);
            }
        }

        // Absent results give an empty list; any URN that is present must parse and resolve.
        Element urnsElement = e.getChild(RESULT_DOCUMENTS_URNS_KEY); // Element may be null
        if (urnsElement != null) {
            for (Object child : urnsElement.getChildren()) {
                Element childElement = (Element) child;
                URN urn;
                try {
                    urn = URN.fromXML(childElement);
                } catch (MalformedURNException e1) {
                    throw new XMLSerializationException("Bad URN for result document: " + e1.getMessage(), e1);
                }
                AnnotatedPluginDocument selectedDoc = DocumentUtilities.getDocumentByURN(urn);
                if(selectedDoc == null) {
                    throw new XMLSerializationException("Couldn't find result document with URN="+urn.toString());
                }
                resultDocuments.add(selectedDoc);
            }
        }

        // Only the URN is restored; removeReferenceDocument later looks the document up by it.
        Element docElement = e.getChild("referenceDocument");
        if(docElement != null) {
            try {
                referenceDocumentUrn = URN.fromXML(docElement);
            } catch (MalformedURNException e1) {
                e1.printStackTrace();
                throw new XMLSerializationException("Could not get the referenced document");
            }
        }

        // "selection" is the element selectionToXml writes and is parsed directly.
        // "SequenceSelection" holds annotations or intervals that refer to sequences by a running
        // index over the selected documents.
        docElement = e.getChild("selection");
        if(docElement != null) {
            sequenceSelection = new SequenceSelection(docElement);
        }
        else {
            docElement = e.getChild("SequenceSelection");
            if(docElement != null) {
                sequenceSelection = selectionFromXml(docElement, selectedDocuments);
            }
        }

        // run() cannot throw the checked exception, so it is captured here and rethrown after the
        // block.
        final AtomicReference<DocumentOperationException> exception = new AtomicReference<DocumentOperationException>(null);

        // Load the selected documents first if the operation needs them before getOptions() is called.
        try(CommandLineOption commandLineOption = new CommandLineOption()) {
            // Some operations need their documents loaded before getOptions; the CommandLineOption
            // is closed when the block ends.
            if(operation.loadDocumentsBeforeRunningOperation())
                commandLineOption.loadDocuments(selectedDocuments, false);

            // Options are built on the AWT thread with the selected documents, original
            // destination and selection as input; saved values are then applied over the defaults.
            ThreadUtilities.invokeNowOrWait(new Runnable() { //run on AWT thread and capture exceptions
                public void run() {
                    try {
                        DocumentOperationInput documentOperationInput = new DocumentOperationInput(selectedDocuments);
                        documentOperationInput.setResultsLocation(originalDestination);
                        documentOperationInput.setSequenceSelection(sequenceSelection);
                        options = operation.getOptions(documentOperationInput);
                        Element optionsE = e.getChild("options");
                        if(optionsE != null) {
                            options.valuesFromXML(optionsE);
                        }
                    }
                    catch (DocumentOperationException e1) {
                        exception.set(e1);
                    }
                }
            });
            // If getOptions failed, options is still null and only the selected documents are
            // collected, before the exception below is thrown.
            inputDocuments = collectDocuments(selectedDocuments, options);
        }

        if(exception.get() != null) {
            throw new XMLSerializationException("Could not create options", exception.get());
        }

        // Re-instate the remote service for retrieving remote jobs.
        String serviceId = e.getChildText(REMOTE_SERVICE_ID_KEY);
        if(serviceId == null) {
            remoteService = null;
        }
        else {
            GeneiousService service = PluginUtilities.getGeneiousService(serviceId);
            if(service == null) {
                throw new XMLSerializationException("Could not find the remote service " + serviceId + ". " +
                        "Check that you have not disabled or uninstalled the plugin.");
            }
            if(!(service instanceof com.nordedex.geneious.publicapi.plugin.GeneiousRemoteService)) {
                throw new XMLSerializationException("Deserialised geneiousRemoteService is not an instanceof GeneiousRemoteService! " +
                        "GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY = " + REMOTE_SERVICE_ID_KEY +
                        ", service.getClass().getName() = " + service.getClass().getName());
            }

            remoteService = (GeneiousRemoteService)service;
        }
    }

    /**
     * Gives null both for an unknown id and for a service that is not writable, so callers treat
     * the two the same.
     */
    private WritableDatabaseService getServiceById(String serviceId) {
        GeneiousService service = PluginUtilities.getGeneiousService(serviceId);
        if(service != null && service instanceof WritableDatabaseService) {
            return (WritableDatabaseService)service;
        } else {
            return null;
        }
    }

    /**
     * Renames the root element to "selection" so fromXML reads it back with the SequenceSelection
     * constructor.
     */
    private static Element selectionToXml(SequenceSelection sequenceTransformOptions) {
        // This is a bit hacky
        return sequenceTransformOptions.toXML().setName("selection");
    }

    /**
     * Any value that is not an Integer, including null, gives 0 and trips the assertion when
     * assertions are enabled.
     */
    private static int getIntField(AnnotatedPluginDocument doc, DocumentField field) {
        Object value = doc.getFieldValue(field);
        if(value instanceof Integer) {
            return (Integer)value;
        }
        assert false;
        return 0;
    }

    /**
     * Turns a running index over every sequence in the documents into an index within one sequence
     * type and document kind, or null if the index is never reached. For example [nucleotide
     * alignment of 3, protein alignment of 2] with index 4: the first adds 3 to the alignment
     * nucleotide count, and the second gives 3 + 2 > 4, so amino-acid index 4 - 3 = 1 in an
     * alignment.
     */
    private static SequenceSelection.SequenceIndex findSequenceIndex(int searchIndex, List<AnnotatedPluginDocument> documents) {
        int numAminoAcidSequences = 0;
        int numNucleotideSequences = 0;
        int numAminoAcidsFromAlignments = 0;
        int numNucleotidesFromAlignments = 0;

        for(AnnotatedPluginDocument doc : documents) {
            if(SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceType type = NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass()) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                int sequenceIndex;
                if(type == SequenceType.NUCLEOTIDE) {
                    sequenceIndex = numNucleotideSequences;
                    numNucleotideSequences++;
                }
                else {
                    sequenceIndex = numAminoAcidSequences;
                    numAminoAcidSequences++;
                }
                // Counted after the increment, so one nucleotide sequence document matches index 1
                // and gives nucleotide index 0.
                if((numAminoAcidSequences + numNucleotideSequences + numAminoAcidsFromAlignments + numNucleotidesFromAlignments) == searchIndex) {
                    return new SequenceSelection.SequenceIndex(sequenceIndex, type, SequenceSelection.SequenceDocumentType.Sequence);
                }
            }

            boolean isAlignment = SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass());
            boolean isSequenceList = SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass());


            // Sequence lists are counted with standalone sequences and reported as the Sequence
            // kind; alignments keep their own counters. Nucleotides in a document are counted
            // before its amino acids.
            if(isAlignment || isSequenceList) {
                SequenceSelection.SequenceDocumentType sequenceDocumentType = isAlignment ? SequenceSelection.SequenceDocumentType.Alignment : SequenceSelection.SequenceDocumentType.Sequence;
                int numAlignmentNucleotides = getIntField(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                int numAlignmentAminoAcids = getIntField(doc, DocumentField.PROTEIN_SEQUENCE_COUNT);
                if(numAlignmentNucleotides > 0) {
                    if((numAminoAcidSequences + numNucleotideSequences + numAminoAcidsFromAlignments +
                            numNucleotidesFromAlignments +
                            numAlignmentNucleotides) > searchIndex) 
                    {
                        if(isAlignment) {
                            // Alignment nucleotides subtract only the alignment amino-acid count.
                            // With a single 3-nucleotide alignment and index 2, the result is
                            // nucleotide index 2 in an alignment.
                            return new SequenceSelection.SequenceIndex(searchIndex - numAminoAcidsFromAlignments,
                                    SequenceType.NUCLEOTIDE,
                                    sequenceDocumentType);

                        }
                        else {
                            return new SequenceSelection.SequenceIndex(searchIndex - numAminoAcidSequences,
                                    SequenceType.NUCLEOTIDE,
                                    sequenceDocumentType);
                        }
                    }
                    else if(isAlignment) {
                        numNucleotidesFromAlignments += numAlignmentNucleotides;
                    }
                    else {
                        numNucleotideSequences += numAlignmentNucleotides;
                    }
                }
                if(numAlignmentAminoAcids > 0) {
                    if((numAminoAcidSequences + numNucleotideSequences + numAminoAcidsFromAlignments +
                            numNucleotidesFromAlignments +
                            numAlignmentAminoAcids) > searchIndex)
                    {
                        if(isAlignment) {
                            return new SequenceSelection.SequenceIndex(searchIndex- numNucleotidesFromAlignments,
                                    SequenceType.AMINO_ACID,
                                    sequenceDocumentType);

                        }
                        else {
                            return new SequenceSelection.SequenceIndex(searchIndex - numNucleotideSequences,
                                    SequenceType.AMINO_ACID,
                                    sequenceDocumentType);
                        }
                    }
                    else if(isAlignment) {
                        numAminoAcidsFromAlignments += numAlignmentAminoAcids;
                    }
                    else {
                        numAminoAcidSequences += numAlignmentAminoAcids;
                    }
                }
            }
        }
        return null;
    }


    /**
     * Two forms are read. An annotation with exactly one selectedSequence index gives an
     * annotation selection. Otherwise each selectionInterval contributes its interval and sequence
     * index. An index that matches no sequence throws, and a non-numeric index throws
     * NumberFormatException.
     */
    private static SequenceSelection selectionFromXml(Element e, List<AnnotatedPluginDocument> documents) throws XMLSerializationException {
        Element annotationE = e.getChild("annotation");
        if(annotationE != null) {
            SequenceAnnotation annotation = (SequenceAnnotation)XMLSerializer.classFromXML(annotationE, SequenceAnnotation.class);
            List selectedSequences = e.getChildren("selectedSequence");
            if(selectedSequences.size() != 1) {
                throw new XMLSerializationException("Selections based on annotations must have only one selected sequence");
            }
            Element selectedSequenceE = (Element)selectedSequences.get(0);
            int sequenceIndex = Integer.parseInt(selectedSequenceE.getText());
            SequenceSelection.SequenceIndex index = findSequenceIndex(sequenceIndex, documents);
            if(index == null) {
                throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
            }
            return new SequenceSelection(index, annotation);
        }

        List intervalElements = e.getChildren("selectionInterval");
        List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for(Object intervalElement : intervalElements) {
            Element element = (Element)intervalElement;
            Interval interval = (Interval)XMLSerializer.classFromXML(element.getChild("interval"), Interval.class);

            int sequenceIndex = Integer.parseInt(element.getChildText("sequenceIndex"));
            SequenceSelection.SequenceIndex index = findSequenceIndex(sequenceIndex, documents);
            if(index == null) {
                throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");                
            }
            selectionIntervals.add(new SequenceSelection.SelectionInterval(index, interval));
        }

        // No selectionInterval children give a selection with an empty interval list.
        return new SequenceSelection(selectionIntervals);
    }

    /**
     * Removes any child folders which are empty and were automatically created as a result of using
     * {@link #setSubFolder(String)} to organise by sub folders.
     */
    public void removeEmptyChildFolders() {
        // Each recorded name is looked up as a direct child of originalDestination and removed
        // only when it holds no documents, counting sub-folders; a folder that cannot be removed
        // is left in place.
        for (String folderName : subfolderNames.values()) {
            WritableDatabaseService subfolder = originalDestination.getChildService(folderName);
            if (subfolder != null && subfolder.getDocumentCount(true) == 0) {
                try {
                    originalDestination.removeChildFolder(folderName);
                } catch (DatabaseServiceException e) {
                    // not a problem, just leave the folder
                }
            }
        }
    }

    /**
     * @param service The service that is running the job.
     * @param id The identifier of the job.
     */
    @Override
    public void setRemoteJobId(GeneiousService service, String id) {
        // The service must be a GeneiousRemoteService, and once one is set a service with another
        // unique id is rejected. The stored job id is built from the service and the given id.
        GeneiousRemoteService remote = (GeneiousRemoteService)service;
        checkRemoteService(remote);
        remoteService = remote;
        remoteJobId = OperationManagerRegistry.createJobId(remote, id);
    }

    /**
     *
     * @return The remoteJobId set using
     * {@link #setRemoteJobId(com.nordedex.geneious.publicapi.plugin.GeneiousService, String)}, or null if none was set.
     */
    public String getRemoteJobId() {
        // Returns the combined id built in setRemoteJobId, not the raw id passed to it.
        return remoteJobId;
    }

    public GeneiousRemoteService getRemoteService() {
        return remoteService;
    }

    private void checkRemoteService(GeneiousRemoteService remote) throws IllegalArgumentException {
        // Services are compared by unique id, so the first call always passes and repeated calls
        // with the same service are allowed.
        if(remoteService != null && !remoteService.getUniqueID().equals(remote.getUniqueID())) {
            throw new IllegalArgumentException("Tried to set different GeneiousRemoteService! Current = " +
                    remoteService.getUniqueID() + ", new = " + remote.getUniqueID());
        }
    }

    public void setUpdateParentDescendants(boolean updateParentDescendants) {
        // Takes effect at the next saveOperationRecord call, including those made by
        // completeOperation.
        this.updateParentDescendants = updateParentDescendants;
    }
}
