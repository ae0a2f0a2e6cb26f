/*
 * Tracks one run of a document operation: it holds the results folder, the selected documents plus
 * local documents named in the options, the options and any sequence selection, and receives each
 * generated document through addDocument. addDocument adds a history entry, links the document to
 * the open operation record, saves it into the current destination and remembers the saved copy.
 * Operation records are opened in a hidden "parentDescendants" folder of the destination's
 * database when the callback is built, replaced by setOptionsForActivelyLinkedDescendants, and
 * closed by saveOperationRecord or finishOperationRecords. setSubFolder sends later results to
 * folders below the root destination, and removeEmptySubfolders deletes the ones it created that
 * stay empty. toXML writes the callback out and the Element constructor rebuilds it through
 * fromXML, finding services by id and documents by URN and rebuilding the options on the UI
 * thread.
 */
package com.nordedex.iseek.plugin.operations;

import com.nordedex.core.documents.DocumentLoader;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.documents.ReferenceDocument;
import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationTracker;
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * The class implements the callback interface, but is also serializable so that
 * callbacks can persist over sessions.
 *
 * This callback will be passed to a document operation, so that the operation
 * can notify the callback that a document has been created,
 * the frame that the operation should show its progress in, etc.
 *
 */
public class OperationManagerCallbackImplementation extends OperationManagerCallback implements XMLSerializable {
    /**
     * setSubFolder always resolves paths from this folder, and a null subfolder name sets
     * destination back to it; fromXML restores it from the "originalDestination" element.
     */
    private WritableDatabaseService rootDestination;  // base of any results folders
    /**
     * Changed by setSubFolder, set to null by addDocument when the folder is found deleted, and
     * replaced by the folder the user picks in promptForDestination.
     */
    private WritableDatabaseService destination;      // base for current shower of results
    /**
     * Only set by fromXML; addDocument uses it to look the service up again when destination could
     * not be resolved during deserialisation.
     */
    private String destinationId; // unique id of the destination, used to look it up again
    /**
     * Maps each sanitised path segment to the name of the folder actually created for it, which
     * can differ because a unique name is generated; later setSubFolder calls reuse it and
     * removeEmptySubfolders walks its values.
     */
    private final Map<String, String> subfolderNames = new HashMap<String, String>();
    private DocumentOperation operation;
    private List<AnnotatedPluginDocument> selectedDocuments;
    /**
     * The selected documents followed by local-repository documents found in
     * DocumentSelectionOptions, without duplicates; these are the parents of the first operation
     * record and the inputs listed in each result's history.
     */
    private List<AnnotatedPluginDocument> inputDocuments;
    private Options options;
    private SequenceSelection sequenceSelection;

    private ProgressFrame progressFrame;
    /**
     * Split 10% / 90%: the constructor begins the first part for operation record creation, and
     * createSaveProgressListener moves to the second.
     */
    private CompositeProgressListener progressListener;

    /**
     * Only saved results added without the dontSelectDocumentWhenComplete flag;
     * getSelectedResultDocuments hands out this live list.
     */
    private final List<AnnotatedPluginDocument> selectedResultDocuments = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Every saved result; addDocument and getResultDocuments synchronize on this list, and
     * getResultDocuments hands out only copies.
     */
    private final List<AnnotatedPluginDocument> resultDocuments = new ArrayList<AnnotatedPluginDocument>();

    /**
     * The value returned by OperationTracker.trackRemoteJob, stored by setRemoteJobId and written
     * to XML under REMOTE_JOB_ID_KEY.
     */
    private String remoteJobId;
    private GeneiousRemoteService remoteService;

    /**
     * URN of a hidden ReferenceDocument listing the input document URNs; null until
     * setResumableState creates it and again after removeReferenceDocument.
     */
    private URN referenceDocumentUrn;
    /**
     * Passed to ResultsManager.saveNewDocuments for each result; setSubFolder switches it off as
     * soon as it creates a new folder.
     */
    private boolean markUnselectedDocumentsUnread = true;
    /**
     * The stored copy of the open operation record; null whenever no record is open, and
     * addDocument then links nothing.
     */
    private AnnotatedPluginDocument operationRecord;
    /**
     * The document read back from operationRecord; outputs and intervals are added to it until
     * saveOperationRecord finishes it. It is set and cleared together with operationRecord.
     */
    private OperationRecordDocument operationRecordDocument;

    /**
     * Element names shared by toXML and fromXML, so renaming them stops older saved callbacks from
     * loading.
     */
    private static final String REMOTE_JOB_ID_KEY = "remoteJobId";
    private static final String REMOTE_SERVICE_ID_KEY = "geneiousRemoteServiceUniqueId";
    private static final String RESULT_DOCUMENTS_URNS_KEY = "resultDocumentsUrns";

    /**
     * The hidden "parentDescendants" folder of the destination's database root;
     * promptForDestination fetches it again when the destination moves to another database.
     */
    private WritableDatabaseService parentDescendantsFolder;
    /**
     * When false, saveOperationRecord still saves the record but does not add it to the parent
     * documents.
     */
    private boolean saveDescendantRecords = true;
    /**
     * Static switch read by initParentDescendants, so it applies to every new callback and to the
     * record made after a new destination is picked.
     */
    public static boolean parentDescendantsEnabled = true;
    /**
     * When the operation has this id, addDocument passes false as the last argument of
     * saveNewDocuments, as it also does in headless mode.
     */
    public static final String CONVERT_TO_OLIGO_ID = "com.nordedex.plugins.primerDesign.ConvertToOligo";

    /**
     * Create a new Callback.
     * @param destination the folder to save results into
     * @param operation the operation that this callback is bound to
     * @param selectedDocuments the selected documents to run on
     * @param options options to run with
     * @param sequenceSelection the selected sequence and interval to run on.
     * May be null if no selection.
     * @param geneiousRemoteService the GeneiousRemoteService which will process the operation
     * @param progress the progress frame to show progress for this task in
     * @throws DatabaseServiceException If there is a problem creating the operation record
     */
    public OperationManagerCallbackImplementation(WritableDatabaseService destination, DocumentOperation operation,
              List<AnnotatedPluginDocument> selectedDocuments, Options options,
              SequenceSelection sequenceSelection, GeneiousRemoteService geneiousRemoteService, ProgressFrame progress) throws DatabaseServiceException {
        // Generated documents need a folder to be saved into; other operations may pass a null
        // destination, and then no operation record is created.
        if(operation.isDocumentGenerator() && destination == null) {
            throw new IllegalArgumentException("destination must not be null for document generator operation.");
        }
        // Both folders start out the same; only setSubFolder and promptForDestination move
        // destination away from rootDestination.
        this.destination = destination;
        this.rootDestination = destination;
        this.operation = operation;
        this.selectedDocuments = selectedDocuments;
        // Uses the options parameter, so the field assignment after it does not matter for this
        // call.
        this.inputDocuments = combineInputDocuments(selectedDocuments, options);
        this.options = options;
        this.sequenceSelection = sequenceSelection;
        this.remoteService = geneiousRemoteService;

        // Must run before beginSubtask below, because it is what creates progressListener.
        setProgressFrame(progress);

        // Opens the first 10% part, which initParentDescendants reports into while it stores the
        // operation record.
        progressListener.beginSubtask();

        if(destination != null) {
            initParentDescendants(progressListener);
        }
    }

    /**
     * Creates the first record with inputDocuments as parents, no linked documents and no options,
     * and only when the switch is on and the hidden folder supports references between documents;
     * otherwise operationRecord stays null.
     */
    private void initParentDescendants(ProgressListener progressListener) throws DatabaseServiceException {
        parentDescendantsFolder = destination.getDatabaseRoot().getHiddenFolder("parentDescendants", false);
        if(parentDescendantsEnabled && parentDescendantsFolder.supportsReferencesBetweenDocuments()) {
            createOperationRecord(null, inputDocuments, Collections.<AnnotatedPluginDocument>emptyList(), null, progressListener);
        }
    }

    /**
     * The LinkedHashSet keeps order and drops duplicates: selected [A, B] with option documents
     * [B, C] gives [A, B, C].
     */
    private static List<AnnotatedPluginDocument> combineInputDocuments(List<AnnotatedPluginDocument> selectedDocuments, Options options) {
        List<AnnotatedPluginDocument> optionDocuments = collectOptionDocuments(options);

        Set<AnnotatedPluginDocument> documents = new LinkedHashSet<AnnotatedPluginDocument>(selectedDocuments);
        documents.addAll(optionDocuments);
        return new ArrayList<AnnotatedPluginDocument>(documents);
    }

    private static List<AnnotatedPluginDocument> collectOptionDocuments(Options options) {
        LinkedHashSet<AnnotatedPluginDocument> docs = new LinkedHashSet<AnnotatedPluginDocument>();
        collectDocumentsFromOptions(docs, options);
        return new ArrayList<AnnotatedPluginDocument>(docs);
    }

    /**
     * Recurses into child options and into every value of each MultipleOptions, so documents
     * chosen in nested options are also found; null options add nothing and documents outside the
     * local repository are skipped.
     */
    private static void collectDocumentsFromOptions(Set<AnnotatedPluginDocument> docs, Options options) {
        if(options == null) {
            return;
        }
        for(Options.Option option : options.getOptions()) {
            if(option instanceof DocumentSelectionOption) {
                DocumentSelectionOption docOption = (DocumentSelectionOption)option;
                for(AnnotatedPluginDocument doc : docOption.getDocuments()) {
                    if(doc.isInLocalRepository()) {
                        docs.add(doc);
                    }
                }
            }
        }
        for (Options childOptions : options.getChildOptions().values()) {
            collectDocumentsFromOptions(docs, childOptions);
        }
        for (Options.MultipleOptions multipleOptions : options.getMultipleOptions()) {
            for (Options subOptions : multipleOptions.getValues()) {
                collectDocumentsFromOptions(docs, subOptions);
            }
        }
    }

    /**
     * Overwrites operationRecord and operationRecordDocument without saving the previous record,
     * so callers close the open record first, as setOptionsForActivelyLinkedDescendants does. With
     * no destination it does nothing.
     */
    private void createOperationRecord(Element options, List<AnnotatedPluginDocument> parentDocuments, List<AnnotatedPluginDocument> linkDocuments, String additionalInfo, ProgressListener progressListener) throws DatabaseServiceException {
        if(destination == null) return;
        DocumentOperation operation = this.operation;
        if (this.options instanceof OperationCategoryManager.CategoryOptions) {
            // for a category operation, record the operation selected in its options rather than the category operation itself
            OperationCategoryManager.CategoryOptions categoryOptions = (OperationCategoryManager.CategoryOptions) this.options;
            operation = categoryOptions.getSelectedOperation();
        }
        // Only URNs are kept, so the record refers to its parents and linked documents without
        // holding them.
        List<URN> parentUrns = toUrns(parentDocuments);
        List<URN> linkUrns = toUrns(linkDocuments);
        // With an options element the full constructor stores linked documents, extra info and
        // options; without it only parent URNs, operation id and time are stored, so linkDocuments
        // and additionalInfo are not recorded.
        operationRecordDocument = options != null ?
                new OperationRecordDocument(parentUrns, linkUrns, operation.getUniqueId(), additionalInfo, System.currentTimeMillis(), options) :
                new OperationRecordDocument(parentUrns, operation.getUniqueId(), System.currentTimeMillis());
        // The record is stored as a copy in the hidden folder, and its document is then read back
        // from that copy, so later output and interval additions work on the document of the
        // stored record.
        operationRecord = parentDescendantsFolder.addDocumentCopy(DocumentUtilities.createAnnotatedPluginDocument(operationRecordDocument), progressListener);
        operationRecordDocument = (OperationRecordDocument) operationRecord.getDocumentOrThrow(DatabaseServiceException.class);
    }

    private List<URN> toUrns(List<AnnotatedPluginDocument> documents) {
        List<URN> urns = new ArrayList<URN>();
        for (AnnotatedPluginDocument document : documents) {
            urns.add(document.getURN());
        }
        return urns;
    }

    /**
     * Runs only when documents are selected, but lists URNs from inputDocuments, so option
     * documents are included too. On a database error the failure is reported and
     * referenceDocumentUrn stays null, so the next setResumableState call tries again.
     */
    private void createReferenceDocument() {
        try {
            List<URN> documentUrns = new ArrayList<URN>();

            if (selectedDocuments != null && selectedDocuments.size() > 0) {
                for (AnnotatedPluginDocument inputDoc : inputDocuments) {
                    documentUrns.add(inputDoc.getURN());
                }
                ReferenceDocument referenceDocument = new ReferenceDocument(documentUrns);

                WritableDatabaseService database = getWritableDatabase();
                // The hidden folder lives in the topmost writable database of the first selected
                // document, or in the local database when nothing is selected.
                WritableDatabaseService hiddenFolder = database.getHiddenFolder("OperationCallbackImplementation", true);
                AnnotatedPluginDocument doc = DocumentUtilities.createAnnotatedPluginDocument(referenceDocument);
                AnnotatedPluginDocument addedDoc = hiddenFolder.addDocumentCopy(doc, ProgressListener.EMPTY);
                referenceDocumentUrn = addedDoc.getURN();
            }
        }catch (DatabaseServiceException e) {
            ErrorUtilities.reportError("Geneious could not write to your database: " + e.getMessage(), e);
        }
    }

    /**
     * Uses only the first selected document; with no selection the local database is used.
     */
    public WritableDatabaseService getWritableDatabase() {
        if(selectedDocuments != null && selectedDocuments.size() > 0) {
            return getRootWritableDatabase(selectedDocuments.get(0));
        } else {
            return ListSearch.getLocalDatabase();
        }
    }

    /**
     * Climbs parent services while each parent is writable and returns the last writable one: a
     * folder F inside folder G inside writable root R gives R. A document with no database or a
     * read-only one maps to the local database.
     */
    private static WritableDatabaseService getRootWritableDatabase(AnnotatedPluginDocument document) {
        DatabaseService database = document.getDatabase();
        if(database == null || !(database instanceof WritableDatabaseService)) {
            return ListSearch.getLocalDatabase();
        }
        else {
            WritableDatabaseService writableDatabase = (WritableDatabaseService)database;
            DatabaseService parentDatabase = writableDatabase;
            while(parentDatabase != null && parentDatabase.getParentService() != null && parentDatabase.getParentService() instanceof WritableDatabaseService) {
                parentDatabase = (DatabaseService) parentDatabase.getParentService();
                writableDatabase = (WritableDatabaseService)parentDatabase;
            }
            return writableDatabase;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProgressFrame getProgressFrame() {
        return progressFrame;
    }

    /**
     * A null frame still gets a listener that reports to ProgressListener.EMPTY; replacing the
     * frame starts a new composite listener and loses the old one's progress.
     */
    void setProgressFrame(ProgressFrame progressFrame) {
        this.progressFrame = progressFrame;
        this.progressListener = new CompositeProgressListener(progressFrame != null ? progressFrame : ProgressListener.EMPTY, 0.1, 0.9);
    }

    /**
     * Moves the outer listener to its 90% part and splits that by the operation's save fraction: a
     * fraction of 0.2 leaves 0.8 of the 90% (72% of the total) for the run and 0.2 (18%) for
     * saving. Each call advances the outer listener again.
     */
    public CompositeProgressListener createSaveProgressListener() {
        progressListener.beginNextSubtask();
        double saveRatio = getOperation().getFractionOfTimeToSaveResults();
        return new CompositeProgressListener(progressListener, 1 - saveRatio, saveRatio);
    }

    @Override
    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return this.selectedDocuments;
    }

    /**
     * Sets the subfolder for results. The subfolder has to be a child folder of the
     * folder that was set when instantiating this callback implementation
     * object. A null name resets the results folder to that original folder.
     *
     * @param name the name of the subfolder
     * @throws DatabaseServiceException If there is a problem saving to the database or creating the subfolder
     */
    public void setSubFolder(String name) throws DatabaseServiceException {
        // Resetting does not delete folders created earlier; removeEmptySubfolders handles those.
        if (name == null) {
            destination = rootDestination;
            return;
        }
        WritableDatabaseService parent = rootDestination;
        // Example: "a/b" finds or creates "a" under rootDestination, then finds or creates "b"
        // inside it, and destination ends at "b".
        for(String dirName : name.split("/")) { // deal with sub-folder paths
            // Illegal characters in each segment are replaced with "_" before lookup, so the map
            // keys and folder names match the sanitised form.
            dirName = FileUtilities.getLegalFileName(dirName, "_");
            // A folder created earlier may carry a generated unique name, so the map turns the
            // requested segment into that name and repeated calls land in the same folder.
            String remappedName = subfolderNames.get(dirName);
            if (remappedName != null) {
                dirName = remappedName;
            }

            WritableDatabaseService child = parent.getChildService(dirName);
            if (child != null) {
                destination = child;
            }
            else {
                // The unique name is chosen against rootDestination rather than against the parent
                // of this segment.
                destination = parent.createChildFolder(FileUtils.getUniqueFolderName(dirName, rootDestination, false));
                // Highlights the new folder in the main frame's service tree only in interactive
                // runs; tests and headless runs have no such frame.
                if(!TestGeneious.isRunningTest() && !Geneious.isHeadless()) {
                    ((ISeekFrame)GuiUtilities.getMainFrame()).getServiceTree().boldifyService(destination);
                }
                // Stored under the sanitised segment so a later call with the same segment finds
                // this folder even if it was renamed.
                subfolderNames.put(dirName, destination.getFolderName());

                // stop marking unselected results as unread once a new folder has been created
                setMarkUnselectedDocumentsUnread(false);
            }

            // The next segment is looked up inside the folder just found or created.
            parent = destination;
        }
    }

    /**
     * If there were more results than those that the user has selected from the list
     * of result documents, the unselected results will be
     * marked as unread if markUnselectedDocumentsUnread is set to true.
     *
     * @param markUnselectedDocumentsUnread whether unselected results of a operation
     * should be marked unread
     */
    public void setMarkUnselectedDocumentsUnread(boolean markUnselectedDocumentsUnread) {
        this.markUnselectedDocumentsUnread = markUnselectedDocumentsUnread;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DocumentOperation getOperation() {
        return operation;
    }

    public Options getOptions() {
        return options;
    }

     /**
     * @param resumableState state to set
     * Also creates the reference document for the selected documents if there isn't one yet.
     */
    @Override
    public void setResumableState(Element resumableState) {
        // The reference document is created once; later calls keep the existing URN.
        super.setResumableState(resumableState);
        if(referenceDocumentUrn == null)
            createReferenceDocument();
    }

    public SequenceSelection getSequenceSelection() {
        return sequenceSelection;
    }

    /**
     * Create a new callback from its XML form, see {@link #toXML()}.
     * @param root to deserialize
     * @throws XMLSerializationException if could not deserialize
     */
    public OperationManagerCallbackImplementation(Element root) throws XMLSerializationException {
        // Every field is filled by fromXML, which throws when the operation, a selected or result
        // document, or the remote service cannot be found.
        fromXML(root);
    }

    /**
     * Failure to delete only leaves the hidden document behind; the URN is cleared in every case,
     * so no second attempt is made.
     */
    void removeReferenceDocument() {
        if(referenceDocumentUrn == null) {
            return;
        }
        AnnotatedPluginDocument referenceDocument = DocumentUtilities.getDocumentByURN(referenceDocumentUrn);
        if (referenceDocument != null && referenceDocument.getDatabase() instanceof WritableDatabaseService) {
            try {
                ((WritableDatabaseService)referenceDocument.getDatabase()).removeDocument(referenceDocument, ProgressListener.EMPTY);
            } catch (DatabaseServiceException e) {
                e.printStackTrace();
                // This is fine, just means our reference document will be left behind.
            }
        }
        referenceDocumentUrn = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, boolean dontSelectDocumentWhenComplete, ProgressListener progress) throws DocumentOperationException {
        // For a category operation the error messages name the operation chosen through the
        // options rather than the category itself.
        GeneiousActionOptions optionsOfActualOperation;
        if(operation instanceof OperationCategoryManager.CategoryOperation) {
            //noinspection ConstantConditions
            DocumentOperation actualOperation = ((OperationCategoryManager.CategoryOperation)operation).getOperationForOptions(options);
            optionsOfActualOperation = actualOperation.getActionOptions();
        }
        else {
            optionsOfActualOperation = operation.getActionOptions();
        }
        // A sequence search run from the command line may add documents even though it is not a
        // document generator.
        boolean isCommandlineSearch = operation.getUniqueId().equals("sequenceSearch") && Geneious.isCommandLine();
        if(!operation.isDocumentGenerator() && !isCommandlineSearch) {
            throw new IllegalStateException("The operation " + optionsOfActualOperation.getName() + " is not a document generator.");
        }
        // Checked before anything is saved, so a canceled run adds no further results.
        if(progress.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        if(doc == null) {
            throw new RuntimeException("The operation " + optionsOfActualOperation.getName() + " generated a null document (not allowed).");
        }
        // A null reason means the document is valid; any other value stops the document from being
        // saved.
        String validationFailure = doc.confirmDocumentValid();
        if(validationFailure != null) {
            throw new DocumentOperationException("The operation " + optionsOfActualOperation.getName() + " generated an invalid document " + doc.getName() + " Reason: " + validationFailure);
        }

        // Prompt the user to pick a new folder if the selected folder for this operation has been deleted
        boolean resultsFolderWasRemoved = false;
        // A deleted folder counts as missing, and the flag is passed on to the folder prompt.
        if(destination != null && destination.isDeleted()) {
            destination = null;
            resultsFolderWasRemoved = true;
        }
        if(destination == null) {
            // After deserialisation destination can be null while destinationId is set, so the
            // lookup is retried here before the user is asked.
            if(destinationId != null) {
                destination = getServiceById(destinationId);
            }
            if(destination != null && destination.isDeleted()) {
                destination = null;
                resultsFolderWasRemoved = true;
            }
            if(destination == null) {
                // Throws Canceled if the user picks no folder, so the document is not saved.
                promptForDestination(optionsOfActualOperation.getToolbarName(), resultsFolderWasRemoved);
            }
        }

        // Add document history info
        try {
            // The entry records the options, the input documents, the operation id and its toolbar
            // name; an IOException is only logged and the document is still saved.
            final DocumentHistory documentHistory = doc.getDocumentHistory();
            DocumentHistoryEntryImplementation entry = (DocumentHistoryEntryImplementation)documentHistory.createDocumentHistoryEntry();

            if (options != null) {
                entry.setOptionsValues(options);
            }
            if(!inputDocuments.isEmpty()) {
                // The label is "Input Document" for one input and "Input Documents" for more.
                entry.setReferencedAnnotatedDocuments("Input Document"+(inputDocuments.size() > 1 ? "s" : ""), inputDocuments);
            }
            final String KEY = "com.nordedex.operationUniqueId";
            final String KEY_PREFIX = "";
            entry.addField(KEY, KEY_PREFIX, operation.getUniqueId());
            entry.addField("description", "Operation:", optionsOfActualOperation.getToolbarName());

            documentHistory.addHistoryEntry(entry, true);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A document that already names a parent record keeps it, and the open record is deleted;
        // operationRecord is then null, so this and every later result of this callback are not
        // linked.
        if(doc.getParentOperationRecord() != null) {
            removeOperationRecord();
        }
        if(operationRecord != null) {
            doc.setParentOperationRecord(operationRecord.getURN());
            // The document is saved here only when it is in a writable database and the record is
            // either not in a writable database or shares its database root; otherwise the link is
            // set but not saved here.
            if(doc.getDatabase() instanceof WritableDatabaseService) {
                if(operationRecord.getDatabase() instanceof WritableDatabaseService && ((WritableDatabaseService)operationRecord.getDatabase()).getDatabaseRoot() != ((WritableDatabaseService)doc.getDatabase()).getDatabaseRoot()) {
                    // The new document is in a different database from the operation record, so it isn't saved here.
                }
                else {
                    doc.save();
                }
            }
        }

        // The category comes from the operation itself, while the method field gets the toolbar
        // name of the operation chosen through the options when the operation is a category
        // operation.
        GeneiousActionOptions.Category category = operation.getActionOptions().getCategory();
        if(category != null && category != GeneiousActionOptions.Category.None) {
            OperationCategoryManager.CategoryOperation categoryOperation = OperationCategoryManager.getCategoryOperation(category);
            if(categoryOperation != null) {
                DocumentOperation selectedOperation = operation;
                if(operation instanceof OperationCategoryManager.CategoryOperation) {
                    selectedOperation = categoryOperation.getOperationForOptions(options);
                }
                doc.setFieldValue(categoryOperation.getMethodField(), selectedOperation.getActionOptions().getToolbarName());
            }
        }

        // Saves into the current destination; the last argument is false for the convert-to-oligo
        // operation and in headless mode.
        List<AnnotatedPluginDocument> returnedDocuments = ResultsManager.saveNewDocuments(null, Arrays.asList(doc), destination, false, markUnselectedDocumentsUnread, new ArrayList<AnnotatedPluginDocument>(), true, progress, false, !operation.getUniqueId().equals(CONVERT_TO_OLIGO_ID) && !Geneious.isHeadless());
        if(returnedDocuments != null && returnedDocuments.size() > 0) {
            // A single document is passed in, so a single saved copy is expected back, and that
            // copy is what gets recorded.
            assert returnedDocuments.size() == 1;
            AnnotatedPluginDocument savedDoc = returnedDocuments.get(0);

            if(operationRecord != null) {
                // The saved copy's URN is what the record lists as an output, which
                // finishOperationRecords later uses to unlink outputs.
                operationRecordDocument.addOutputDocument(savedDoc.getURN());
            }

            if (!dontSelectDocumentWhenComplete) {
                selectedResultDocuments.add(savedDoc);
            }
            synchronized (resultDocuments) {
                resultDocuments.add(savedDoc);
            }
            
            return savedDoc;
        }

        // When saving returns nothing, the unsaved document is returned and is not added to the
        // result lists or to the record.
        return doc;
    }

    /**
     * Asks the user for a results folder and throws Canceled on no choice. The new folder may be
     * in another database, so the hidden folder is fetched again and, if the open record is not
     * stored there, initParentDescendants creates a new record in it and replaces the current
     * record fields.
     */
    private void promptForDestination(String operationName, boolean resultsFolderWasRemoved) throws DocumentOperationException {
        WritableDatabaseService newFolder = ResultsManager.getResultsDestination(resultsFolderWasRemoved, null, "<html><b>The destination folder for " + operationName +
                " Operation is not available.</b><br><br>Choose a folder in which to save the results.<html>", null, Dialogs.DialogIcon.INFORMATION.getIcon(), null);
        if(newFolder == null) {
            throw new DocumentOperationException.Canceled();
        }
        assert newFolder.getDatabaseRoot() != null;
        destination = newFolder;

        try {
            parentDescendantsFolder = destination.getDatabaseRoot().getHiddenFolder("parentDescendants", false);
            assert parentDescendantsFolder != null;
            if(operationRecord != null && !parentDescendantsFolder.containsDocumentInThisFolder(operationRecord.getURN())) {
                initParentDescendants(ProgressListener.EMPTY);
            }
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Closes the current record (saved if it has outputs, deleted if not) and opens a new one with
     * inputDocuments as parents and additionalParentDocuments as links. When tracking is off, no
     * options are passed, so the short constructor is used and the links and additional
     * information are not stored.
     */
    public void setOptionsForActivelyLinkedDescendants(Element options, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments, String additionalInformation) throws DocumentOperationException {
        saveOperationRecord();
        try {
            createOperationRecord(Utils.isParentDescendantTrackingEnabled() ? options : null, inputDocuments, additionalParentDocuments, additionalInformation, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException("Can't create operation record document", e);
        }
    }

    /**
     * Needs an open record, because it writes straight to operationRecordDocument.
     */
    public void addInvolvedIntervals(URN targetUrn, URN sourceUrn, List<SequenceSelection.SelectionInterval> intervals) {
        operationRecordDocument.addIntervals(targetUrn, sourceUrn, intervals);
    }

    /**
     * Reads the global tracking setting and ignores any state held by this callback.
     */
    public boolean isInterestedInParentDescendants() {
        return Utils.isParentDescendantTrackingEnabled();
    }

    /**
     * Closes the open record without opening a new one, so later results are saved without a
     * parent record.
     */
    public void stopCreatingOperationRecords() throws DocumentOperationException {
        saveOperationRecord();
    }

    /**
     * Deletes the stored record and clears both fields; with no open record it does nothing.
     */
    private void removeOperationRecord() throws DocumentOperationException {
        if(operationRecord == null) {
            return;
        }
        try {
            parentDescendantsFolder.removeDocument(operationRecord, ProgressListener.EMPTY);
        } catch (DatabaseServiceException e) {
            throw new DocumentOperationException(e);
        }
        operationRecord = null;
        operationRecordDocument = null;
    }

    /**
     * When aborted, each output that still names this record as its parent is unlinked and the
     * record is deleted; saveOperationRecord then finds no open record. Otherwise the record is
     * only saved.
     */
    public void finishOperationRecords(boolean aborted) throws DocumentOperationException {
        if(aborted) {
            if (operationRecordDocument != null && operationRecord != null) {
                for (URN outputUrn : operationRecordDocument.getOutputDocuments()) {
                    AnnotatedPluginDocument outputDoc = DocumentUtilities.getDocumentByURN(outputUrn);
                    if (outputDoc != null && outputDoc.getParentOperationRecord() != null && outputDoc.getParentOperationRecord().equals(operationRecord.getURN())) {
                        outputDoc.setParentOperationRecord(null);
                    }
                }
            }
            removeOperationRecord();
        }
        saveOperationRecord();
    }

    public URN getOperationRecordUrn() {
        return operationRecord != null ? operationRecord.getURN() : null;
    }

    /**
     * A record with no outputs is deleted instead of saved. Otherwise it is marked finished and
     * saved, and unless saveDescendantRecords is false, each parent that is found and not
     * read-only gets the record as a descendant and is saved in one batch. Both fields are cleared
     * afterwards.
     */
    private void saveOperationRecord() throws DocumentOperationException {
        if(operationRecord != null) {
            if(operationRecordDocument.getOutputDocuments().isEmpty()) {
                removeOperationRecord();
            }
            else {
                operationRecordDocument.setFinishedAddingOutputDocuments();
                if(progressFrame != null) {
                    progressFrame.setMessage("Saving operation record...");
                }
                operationRecord.saveDocument();
                if(saveDescendantRecords) {
                    List<AnnotatedPluginDocument> updated = new ArrayList<AnnotatedPluginDocument>();
                    for (URN parentUrn : operationRecordDocument.getParentDocuments()) {
                        AnnotatedPluginDocument parentDoc = DocumentUtilities.getDocumentByURN(parentUrn);
                        if(parentDoc != null && !parentDoc.isReadOnly()) {
                            parentDoc.addDescendantOperationRecord(operationRecord.getURN());
                            updated.add(parentDoc);
                        }
                    }
                    AnnotatedPluginDocument.batchSave(updated, false, ProgressListener.EMPTY);
                }
            }
            operationRecord = null;
            operationRecordDocument = null;
        }
    }

    /**
     * Returns the live list, so callers see results added later and can change it.
     */
    public List<AnnotatedPluginDocument> getSelectedResultDocuments() {
        return selectedResultDocuments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AnnotatedPluginDocument> getResultDocuments() {
        // The copy is made under the same lock addDocument uses, so callers get a fixed snapshot
        // that cannot be changed.
        synchronized (resultDocuments) {
            return Collections.unmodifiableList(new ArrayList<AnnotatedPluginDocument>(resultDocuments));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Element toXML() {
        // Element names here must match what fromXML reads; destination is stored by service id,
        // which fromXML also keeps as destinationId.
        Element root = new Element("operationCallback");
        root.setAttribute("markUnselectedDocumentsUnread", markUnselectedDocumentsUnread ? "true" : "false");
        if(remoteJobId != null) {
            root.addContent(new Element(REMOTE_JOB_ID_KEY).setText(remoteJobId));
        }
        if(destination != null) {
            root.addContent(new Element("destination").setText(destination.getUniqueID()));
        }
        if(rootDestination != null) {
            root.addContent(new Element("originalDestination").setText(rootDestination.getUniqueID()));
        }
        root.addContent(XMLSerializerImplementation.mapToXmlSafe("subfolderNames", subfolderNames));
        root.addContent(new Element("operation").setText(operation.getUniqueId()));

        Element resumableState = getResumableState();
        if (resumableState != null) {
            Element stateRoot = new Element("resumableState");
            // A JDOM element can have only one parent, so a clone is added rather than the state
            // element itself.
            stateRoot.addContent((Element)resumableState.clone());
            root.addContent(stateRoot);
        }
        // Only URNs are written; fromXML fails if any of these documents cannot be found again.
        for (AnnotatedPluginDocument doc : selectedDocuments) {
            root.addContent(doc.getURN().toXML("selectedDocument"));
        }
        Element resultDocumentsRoot = new Element(RESULT_DOCUMENTS_URNS_KEY);
        for (AnnotatedPluginDocument doc : getResultDocuments()) {
            Element urnElement = doc.getURN().toXML("resultDocumentUrn");
            resultDocumentsRoot.addContent(urnElement);
        }
        root.addContent(resultDocumentsRoot);
        if(referenceDocumentUrn != null)
            root.addContent(referenceDocumentUrn.toXML("referenceDocument"));
        // Only option values are written; fromXML rebuilds the options from the operation and then
        // applies these values.
        if (options != null) {
            root.addContent(options.valuesToXML("options"));
        }

        if (sequenceSelection != null) {
            // Written under "selection", so fromXML reads it back with the SequenceSelection
            // constructor rather than through selectionFromXml.
            root.addContent(selectionToXml(sequenceSelection));
        }

        if(remoteService != null) {
            root.addContent(new Element(REMOTE_SERVICE_ID_KEY).setText(remoteService.getUniqueID()));
        }
        return root;
    }

    /**
     * {@inheritDoc}
     */
    public void fromXML(Element root) throws XMLSerializationException {
        // A missing attribute gives true; only the exact text "false" turns marking off.
        markUnselectedDocumentsUnread = !"false".equals(root.getAttributeValue("markUnselectedDocumentsUnread"));
        String operationId = root.getChildText("operation");
        remoteJobId = root.getChildText(REMOTE_JOB_ID_KEY);
        // The operation must be found first, because options are rebuilt from it further down.
        operation = PluginUtilities.getDocumentOperation(operationId);
        if (operation == null) {
            throw new XMLSerializationException("Could not find the document operation " + operationId + ". " +
                    "Check that you have not disabled or uninstalled the plugin.");
        }

        destinationId = root.getChildText("destination");
        // Either folder may be null if its service is not available now; the id kept above lets
        // addDocument retry later.
        destination = getServiceById(destinationId);
        rootDestination = getServiceById(root.getChildText("originalDestination"));
        subfolderNames.putAll(XMLSerializerImplementation.mapFromXmlSafe(root.getChild("subfolderNames")));
        Element resumableState = root.getChild("resumableState");
        if (resumableState != null) {
            // toXML wraps the state in a "resumableState" element, so its first child is the state
            // itself; the superclass setter is used so no reference document is created here.
            super.setResumableState((Element)resumableState.getChildren().get(0));
        }
        List<Element> docURNs = root.getChildren("selectedDocument");

        // Any selected document that cannot be found fails the whole deserialisation, as does any
        // result document below.
        selectedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (Element urnElement : docURNs) {
            try {
                URN urn = URN.fromXML(urnElement);
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                if (doc == null) {
                    throw new XMLSerializationException("Could not find one of the selected documents. URN="+urn.toString());
                }
                selectedDocuments.add(doc);
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not create a URN!", e);
            }
        }

        Element resultDocumentsRoot = root.getChild(RESULT_DOCUMENTS_URNS_KEY);
        if(resultDocumentsRoot != null) {
            for (Element urnElement : (List<Element>) resultDocumentsRoot.getChildren()) {
                URN urn;
                try {
                    urn = URN.fromXML(urnElement);
                } catch (MalformedURNException e) {
                    throw new XMLSerializationException("Bad URN for result document: " + e.getMessage(), e);
                }
                AnnotatedPluginDocument doc = DocumentUtilities.getDocumentByURN(urn);
                if (doc == null) {
                    throw new XMLSerializationException("Couldn't find result document with URN=" + urn.toString());
                }
                resultDocuments.add(doc);
            }
        }

        Element refUrnsRoot = root.getChild("referenceDocument");
        if (refUrnsRoot != null) {
            try {
                referenceDocumentUrn = URN.fromXML(refUrnsRoot);
            } catch (MalformedURNException e) {
                e.printStackTrace();
                throw new XMLSerializationException("Could not get the referenced document");
            }
        }

        // "selection" is the form toXML writes; the "SequenceSelection" form stores flat sequence
        // indexes that selectionFromXml maps onto the selected documents.
        Element selectionElement = root.getChild("selection");
        if(selectionElement != null) {
            sequenceSelection = new SequenceSelection(selectionElement);
        } else {
            selectionElement = root.getChild("SequenceSelection"); // fall back to the "SequenceSelection" element format
            if(selectionElement != null) {
                sequenceSelection = selectionFromXml(selectionElement, selectedDocuments);
            }
        }

        
        // Runnable cannot throw checked exceptions, so an options failure on the UI thread is held
        // here and thrown after the loading scope closes.
        final AtomicReference<DocumentOperationException> error = new AtomicReference<DocumentOperationException>(null);
        // The loader is closed by try-with-resources; documents are loaded only when the operation
        // asks for them before running.
        try(DocumentLoader loadingScope = new DocumentLoader()) {
            if(operation.loadDocumentsBeforeRunningOperation()) {
                loadingScope.loadDocuments(selectedDocuments, false);
            }
            // Options are built on the UI thread, and invokeNowOrWait blocks until they are ready,
            // so options is set before inputDocuments is computed.
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    try {
                        DocumentOperationInput input = new DocumentOperationInput(selectedDocuments);
                        input.setResultsLocation(rootDestination);
                        input.setSequenceSelection(sequenceSelection);
                        // Fresh options come from the operation for these inputs, and only their
                        // values are restored from the saved XML.
                        options = operation.getOptions(input);
                        Element optionsRoot = root.getChild("options");
                        if (optionsRoot != null) {
                            options.valuesFromXML(optionsRoot);
                        }
                    } catch (DocumentOperationException e) {
                        error.set(e);
                    }
                }
            });
            // Recomputed with the restored options, so documents chosen in options count as inputs
            // again.
            inputDocuments = combineInputDocuments(selectedDocuments, options);
        }
        if(error.get() != null) {
            throw new XMLSerializationException("Could not create options", error.get());
        }
        String remoteServiceId = root.getChildText(REMOTE_SERVICE_ID_KEY);
        // No stored id means no remote service; a missing service or one that is not a
        // GeneiousRemoteService fails deserialisation.
        if(remoteServiceId == null) {
            remoteService = null;
        } else {
            GeneiousService remoteServiceCandidate = PluginUtilities.getGeneiousService(remoteServiceId);
            if(remoteServiceCandidate == null) {
                throw new XMLSerializationException("Could not find the remote service " + remoteServiceId + ". Check that you have not disabled or uninstalled the plugin.");
            } else if(!(remoteServiceCandidate instanceof GeneiousRemoteService)) {
                throw new XMLSerializationException("Deserialised geneiousRemoteService is not an instanceof GeneiousRemoteService!" +
                                                    " GENEIOUS_REMOTE_SERVICE_UNIQUE_ID_KEY = " + REMOTE_SERVICE_ID_KEY + ", " +
                                                    "service.getClass().getName() = " + remoteServiceCandidate.getClass().getName());
            } else {
                remoteService = (GeneiousRemoteService)remoteServiceCandidate;
            }
        }
    }

    /**
     * Returns null for an unknown service or one that is not writable, so callers treat both as an
     * unavailable folder.
     */
    private WritableDatabaseService getServiceById(String id) {
        GeneiousService service = PluginUtilities.getGeneiousService(id);
        if(service == null || !(service instanceof WritableDatabaseService)) {
            return null;
        }
        else {
            return (WritableDatabaseService)service;
        }
    }

    private static Element selectionToXml(SequenceSelection selection) {
        // Renames SequenceSelection's own element to "selection", the name fromXML checks first.
        return selection.toXML().setName("selection");
    }

    private static int getIntFieldValue(AnnotatedPluginDocument document, DocumentField field) {
        Object fieldValue = document.getFieldValue(field);
        // Any non-Integer value, including a missing one, gives 0 when assertions are off.
        if (fieldValue instanceof Integer) return (Integer) fieldValue;
        assert false;
        return 0;
    }

    /**
     * Maps a flat index across the selected documents to a sequence index, type and document kind.
     * Alignments and sequence lists add their nucleotide count, then their protein count. Example
     * with one alignment of 2 nucleotide and 3 protein sequences and index 3: 0+2 is not above 3,
     * so 2 nucleotides are counted, then 2+3 is above 3, giving protein index 3-2=1 in an
     * alignment. Returns null when no document covers the index.
     */
    private static SequenceSelection.SequenceIndex findSequenceIndex(int indexIntoSelection, List<AnnotatedPluginDocument> selectedDocuments) {
        int nAminoAcidSeqsSeen = 0;
        int nNucSeqsSeen = 0;
        int nAminoAcidSeqsInAlignmentSeen = 0;
        int nNucSeqsInAlignmentSeen = 0;

        for(AnnotatedPluginDocument doc : selectedDocuments) {
            if(SequenceDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                SequenceType sequenceType = NucleotideSequenceDocument.class.isAssignableFrom(doc.getDocumentClass())
                        ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;

                // The returned index is this type's count before the increment, while the
                // comparison below uses the totals after it.
                int indexOfThisSequence = sequenceType == SequenceType.NUCLEOTIDE
                        ? nNucSeqsSeen++
                        : nAminoAcidSeqsSeen++;

                if(nAminoAcidSeqsSeen + nNucSeqsSeen + nAminoAcidSeqsInAlignmentSeen + nNucSeqsInAlignmentSeen == indexIntoSelection) {
                    return new SequenceSelection.SequenceIndex(indexOfThisSequence, sequenceType, SequenceSelection.SequenceDocumentType.Sequence);
                }
            }

            boolean isAlignment = SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass());
            boolean isSequenceList = SequenceListDocument.class.isAssignableFrom(doc.getDocumentClass());

            if (isAlignment || isSequenceList) {
                SequenceSelection.SequenceDocumentType documentType = isAlignment ? SequenceSelection.SequenceDocumentType.Alignment : SequenceSelection.SequenceDocumentType.Sequence;

                // Counts come from the document fields, so the documents need not be loaded; a
                // field that is not an Integer counts as 0.
                int nNucSeqsInAlignment = getIntFieldValue(doc, DocumentField.NUCLEOTIDE_SEQUENCE_COUNT);
                int nAminoAcidSeqsInAlignment = getIntFieldValue(doc, DocumentField.PROTEIN_SEQUENCE_COUNT);
                if (nNucSeqsInAlignment > 0) {
                    if (nAminoAcidSeqsSeen + nNucSeqsSeen + nAminoAcidSeqsInAlignmentSeen + nNucSeqsInAlignmentSeen + nNucSeqsInAlignment > indexIntoSelection) {
                        if (isAlignment) {
                            return new SequenceSelection.SequenceIndex(indexIntoSelection - nAminoAcidSeqsInAlignmentSeen, SequenceType.NUCLEOTIDE, documentType);
                        }
                        return new SequenceSelection.SequenceIndex(indexIntoSelection - nAminoAcidSeqsSeen, SequenceType.NUCLEOTIDE, documentType);
                    } else {
                        if (isAlignment) {
                            nNucSeqsInAlignmentSeen += nNucSeqsInAlignment;
                        } else {
                            nNucSeqsSeen += nNucSeqsInAlignment;
                        }
                    }
                }
                if (nAminoAcidSeqsInAlignment > 0) {
                    if (nAminoAcidSeqsSeen + nNucSeqsSeen + nAminoAcidSeqsInAlignmentSeen + nNucSeqsInAlignmentSeen + nAminoAcidSeqsInAlignment > indexIntoSelection) {
                        if (isAlignment) {
                            return new SequenceSelection.SequenceIndex(indexIntoSelection - nNucSeqsInAlignmentSeen, SequenceType.AMINO_ACID, documentType);
                        }
                        return new SequenceSelection.SequenceIndex(indexIntoSelection - nNucSeqsSeen, SequenceType.AMINO_ACID, documentType);
                    } else {
                        if (isAlignment) {
                            nAminoAcidSeqsInAlignmentSeen += nAminoAcidSeqsInAlignment;
                        } else {
                            nAminoAcidSeqsSeen += nAminoAcidSeqsInAlignment;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * An annotation form needs exactly one "selectedSequence" index; otherwise each
     * "selectionInterval" gives an interval and a flat sequence index. Any index findSequenceIndex
     * cannot place fails the whole selection, and text that is not a number makes Integer.parseInt
     * throw.
     */
    private static SequenceSelection selectionFromXml(Element selectionElement, List<AnnotatedPluginDocument> annotatedDocuments) throws XMLSerializationException {
        Element annotationElement = selectionElement.getChild("annotation");
        if(annotationElement != null){
            SequenceAnnotation annotation = (SequenceAnnotation)XMLSerializer.classFromXML(annotationElement, SequenceAnnotation.class);

            List selectedSequence = selectionElement.getChildren("selectedSequence");
            if(selectedSequence.size() != 1){
                throw new XMLSerializationException("Selections based on annotations must have only one selected sequence");
            }

            int selectedSequenceIndex = Integer.parseInt(((Element)selectedSequence.get(0)).getText());
            SequenceSelection.SequenceIndex sequenceIndex = findSequenceIndex(selectedSequenceIndex, annotatedDocuments);
            if(sequenceIndex == null){
                throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
            }
            return new SequenceSelection(sequenceIndex, annotation);

        }
        List intervals = (List) selectionElement.getChildren("selectionInterval");
        List<SequenceSelection.SelectionInterval> selectionIntervals = new ArrayList<SequenceSelection.SelectionInterval>();
        for (Object o : intervals) {
            Element selectionIntervalElement = (Element)o;
            Element intervalElement = selectionIntervalElement.getChild("interval");
            Interval interval = (Interval)XMLSerializer.classFromXML(intervalElement, Interval.class);
            int sequenceIndex = Integer.parseInt(selectionIntervalElement.getChildText("sequenceIndex"));
            SequenceSelection.SequenceIndex index = findSequenceIndex(sequenceIndex, annotatedDocuments);
            if (index == null) {
                throw new XMLSerializationException("Could not find the sequence for one or more selection intervals");
            }
            SequenceSelection.SelectionInterval selectionInterval = new SequenceSelection.SelectionInterval(index, interval);
            selectionIntervals.add(selectionInterval);
        }
        return new SequenceSelection(selectionIntervals);
    }

    /**
     * Deletes subfolders this operation created if they are empty.
     */
    public void removeEmptySubfolders() {
        // Each created folder is looked up by its stored name directly under rootDestination and
        // removed only when it holds no documents; a failed removal leaves it in place.
        for (String newFolderName : subfolderNames.values()) {
            WritableDatabaseService newFolder = rootDestination.getChildService(newFolderName);
            if (newFolder != null && newFolder.getDocumentCount(true) == 0) {
                try {
                    rootDestination.removeChildFolder(newFolderName);
                } catch (DatabaseServiceException e) {
                    // Ignore if this fails. The folder will be left behind but we can't do anything about it.
                }
            }
        }
    }

    /**
     * @param _service The GeneiousService which will process the operation
     * @param jobId unique id of the remote job
     */
    @Override
    public void setRemoteJobId(GeneiousService _service, String jobId) {
        // Unchecked cast
        GeneiousRemoteService castService = (GeneiousRemoteService) _service;
        // Throws IllegalArgumentException if a different remote service is already set; the cast
        // above throws ClassCastException for a service that is not remote.
        checkRemoteService(castService);
        remoteService = castService;
        // The tracked id is stored rather than the raw jobId, and toXML writes it under
        // REMOTE_JOB_ID_KEY.
        this.remoteJobId = OperationTracker.trackRemoteJob(castService, jobId);
    }

    public String getRemoteJobId() {
        return remoteJobId;
    }

    /**
     * @return the {@link GeneiousRemoteService} which will handle this callback.
     */
    public GeneiousRemoteService getRemoteService() {
        return remoteService;
    }

    /**
     * With no service set yet any service is accepted; otherwise the unique ids must be equal.
     */
    private void checkRemoteService(GeneiousRemoteService service) throws IllegalArgumentException {
        if(remoteService != null) {
            if(!remoteService.getUniqueID().equals(service.getUniqueID())) {
                throw new IllegalArgumentException("Tried to set different GeneiousRemoteService! Current = "
                        + remoteService.getUniqueID() + ", new = " + service.getUniqueID());
            }
        }
    }

    /**
     * When false, records are still saved, but no parent document gets the record added as a
     * descendant.
     */
    public void setSaveDescendantRecords(boolean saveDescendantRecords) {
        this.saveDescendantRecords = saveDescendantRecords;
    }
}
