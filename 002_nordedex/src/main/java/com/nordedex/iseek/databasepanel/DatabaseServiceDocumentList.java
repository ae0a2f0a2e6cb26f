/*
 * Presents the results of a database service retrieval as a live in-memory document list, filling
 * it either from a query or by downloading the full documents behind summary documents.
 * populateList drives the retrieval and gives each service its own DocumentListCallback; the
 * callback checks and annotates incoming documents, then adds them to the list in a batch, turns
 * service progress into status-bar messages and enforces when a service may still call back.
 * Callbacks hold the list only weakly once populateList releases them, so a collected list counts
 * as cancelled and its finalize notifies services that asked to keep sending changes. Removing or
 * moving documents also changes the backing writable service, showing progress in a dialog or
 * frame.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.core.documents.FinalStatusList;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.services.ServiceDocumentFilter;
import com.nordedex.core.services.SummaryDocumentUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryFieldImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentHistoryEntryImplementation;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.NamedTimer;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.Timer;

import jebl.util.ProgressListener;

import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A list backed by one primary service plus optional extra writable services, all queried with the
 * same query and exclusion URNs.
 */
public class DatabaseServiceDocumentList extends LiveMemoryDocumentList implements FinalStatusList {

    /**
     * Primary service; also the source named in download history entries and the target of the
     * documentsToDownload retrieval.
     */
    private DatabaseService service;
    /**
     * Non-null only when the primary service is writable; removeAll and supportsMovingTo use it to
     * decide whether changes reach the database.
     */
    private WritableDatabaseService writableService = null;
    private Query query;
    private URN[] urnsToNotRetrieve;
    /**
     * Written under statusLock at the end of population; getStatus reports INTERRUPTED over this
     * value whenever an interrupt is pending.
     */
    private LiveDocumentList.Status status = LiveDocumentList.Status.UNPOPULATED;
    /**
     * Set by interrupt() or when any callback reports cancellation; addDocumentBatched drops
     * documents while it is true, and a cancelled list may be populated again.
     */
    private boolean populationCancelled = false;
    /**
     * Together with populationComplete and populationLock, this lets a second populateList call
     * wait for the first rather than retrieve twice.
     */
    private boolean listPopulated = false;
    private boolean populationComplete = false;
    private final Object populationLock = new Object();
    private final Object statusLock = new Object();
    private final List<WritableDatabaseService> extraServices;
    /**
     * When non-null, population downloads full documents for these summaries instead of running
     * the query.
     */
    private AnnotatedPluginDocument[] documentsToDownload;

    private final StatusProvider statusProvider;
    /**
     * Set at the start of populateList; callbacks read it to estimate time remaining from the
     * download rate.
     */
    long startTime;
    /**
     * Written by a callback's setFinalStatus and read through the FinalStatusList getters.
     */
    String finalStatus = null;
    Boolean appendFinalStatusToDefaultStatus = false;

    @Override
    public String getFinalStatus() {
        return finalStatus;
    }

    @Override
    public boolean getAppendFinalStatus() {
        return appendFinalStatusToDefaultStatus;
    }

    @Override
    public LiveDocumentList.Status getStatus() {
        // A pending interrupt, from the list itself or from any callback, takes precedence over
        // the stored status.
        if(isInterruptRequested()) {
            return LiveDocumentList.Status.INTERRUPTED;
        }
        return status;
    }

    /**
     * Sets up one callback per service; only the primary service's callback forwards property
     * fields to the list.
     */
    public DatabaseServiceDocumentList(DatabaseService service, List<WritableDatabaseService> extraServices, Query query, URN[] urnsToNotRetrieve, AnnotatedPluginDocument[] documents, StatusProvider statusProvider) {
        this.extraServices = extraServices;
        this.documentsToDownload = documents;
        this.statusProvider = statusProvider;
        this.service = service;
        // A read-only writable service is still stored here; read-only checks happen at use time.
        if(service instanceof WritableDatabaseService) this.writableService = (WritableDatabaseService)service;
        this.query = query;
        this.urnsToNotRetrieve = urnsToNotRetrieve;

        boolean local = false;
        if(service instanceof WritableDatabaseService) {
            local = ((WritableDatabaseService)service).isLocal();
        }

        // These words are stitched into status text, e.g. "Search" gives "Searching" and "Load"
        // gives "Loaded 3 documents".
        String action = documentsToDownload != null ? "Download" : "Search";
        String loadOrDownload = local ? "Load" : "Download";

        callbacks = new HashMap<>();
        // A null query counts as browsing, so results are described as folder contents.
        boolean browse = query == null || query.isBrowse();
        callbacks.put(service, new DocumentListCallback(this, action, loadOrDownload, true, browse));
        for(DatabaseService extraService : extraServices) {
            callbacks.put(extraService, new DocumentListCallback(this, action, loadOrDownload, false, browse));
        }
    }

    /**
     * Gives callbacks the base-class interrupt check without the callback polling done by the
     * override below.
     */
    private boolean superIsInterruptRequested() {
        return super.isInterruptRequested();
    }

    @Override
    public synchronized boolean isInterruptRequested() {
        if(super.isInterruptRequested()) {
            return true;
        }
        for(DocumentListCallback callback : callbacks.values()) {
            if(callback.isCanceled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bridges one service's retrieve call to the list. It keeps a strong reference until release()
     * and a weak one for its whole life, so after population the list can be collected while a
     * service that accepted late changes still holds this callback.
     */
    private static class DocumentListCallback extends RetrieveCallback {
        private DatabaseServiceDocumentList list;
        private WeakReference<DatabaseServiceDocumentList> listRef;
        private String actionName;
        private String loadOrDownloadName;
        private boolean browseMode;
        private boolean acceptsChanges;
        private boolean finalised;
        private boolean populationEnded = false;
        private boolean indeterminate = false;

        private final boolean primary;

        /**
         * Dropping the strong reference lets the list be collected; afterwards
         * acceptsChangesAfterRetrieveCompletes throws, while other methods go through listRef.
         */
        public void release() {
            list = null;
        }

        /**
         * Returns the list or null once it has been collected; after endPopulation it throws
         * unless the service registered for late changes and the list has not been finalised.
         */
        private DatabaseServiceDocumentList checkedList() {
            DatabaseServiceDocumentList list = listRef.get();
            if(populationEnded) {
                if(!acceptsChanges) {
                    throw new IllegalStateException("wantsChangesOccurringLater has not been called or the listeners have been notified that we are no longer interested in changes ");
                }
                if(finalised) {
                    throw new IllegalStateException("The listeners have been notified that we are no longer interested in changes ");
                }
            }
            return list;
        }

        /**
         * Before endPopulation it never throws. After that, a call passes only if allowChanges is
         * true, late changes were accepted and finalisation has not fired; status, progress and
         * warning calls pass false and always throw once population has ended.
         */
        private void checkState(boolean allowChanges) {
            if(allowChanges && acceptsChanges && !finalised) {
                return;
            }
            if(populationEnded) {
                if(!acceptsChanges) {
                    throw new IllegalStateException("the database service should not call callback functions after it has returned from the retrieve function call unless it has checked that the result of acceptsChangesAfterRetrieveCompletes() is true.");
                }
                if(finalised) {
                    throw new IllegalStateException("the database service should not call callback functions after it has returned from the retrieve function call and it has been notified that the callback is no longer interested in changes. This callback has already fired the listener passed to acceptsChangesAfterRetrieveCompletes() to notify it is no longer interested in changes.");
                }
                throw new IllegalStateException("the database service may not call this callback method after returning from the retrieve function call.");
            }

        }

        public DocumentListCallback(DatabaseServiceDocumentList list, String actionName, String loadOrDownloadName, boolean primary, boolean browseMode) {
            this.primary = primary;

            this.list = list;
            this.actionName = actionName;
            this.loadOrDownloadName = loadOrDownloadName;
            this.browseMode = browseMode;
            listRef = new WeakReference<DatabaseServiceDocumentList>(list);
        }

        /**
         * Null means no special wording for query results; browsing shows folder contents.
         */
        protected String getResultsDescription() {
            return browseMode ? "contents of folder" : null;
        }

        /**
         * Once a service sets an explicit status, progress messages stop overwriting it; both
         * flags also suppress the initial "Downloading started.." message.
         */
        private boolean statusSet = false;
        private boolean progressSet = false;

        /**
         * A collected list counts as cancelled, so a service still holding the callback stops
         * working.
         */
        protected boolean _isCanceled() {
            DatabaseServiceDocumentList list = listRef.get();
            if(list == null) {
                return true;
            }
            else return list.superIsInterruptRequested(); // only interrupted if the list itself has been interrupted
        }

        private List<DocumentField> propertyFields = Collections.emptyList();

        private SimpleListenerManager changeListeners = new SimpleListenerManager();

        /**
         * Must be called while the strong reference is still held, i.e. before populateList
         * releases callbacks. Only the first listener registers a finalisation hook on the list;
         * when the list is finalised that hook fires every registered listener and marks the
         * callback finalised, after which further adds throw.
         */
        public synchronized boolean acceptsChangesAfterRetrieveCompletes(SimpleListener listener) {
            if(list == null) {
                throw new IllegalStateException("acceptsChangesAfterRetrieveCompletes must be called before returning from retrieve.");
            }
            acceptsChanges = true;
            changeListeners.add(listener);
            if(changeListeners.size() == 1) {
                SimpleListener finalisationListener = new SimpleListener() {
                    public void objectChanged() {
                        changeListeners.fire();
                        finalised = true;
                    }
                };
                list.addFinalisationListener(finalisationListener);
            }
            return true;
        }

        /**
         * Permitted after retrieve returns only while late changes are accepted and not yet
         * finalised.
         */
        public void remove(AnnotatedPluginDocument document) {
            checkState(true);
            DatabaseServiceDocumentList list = checkedList();
            if(list != null) list.remove(document);
        }

        /**
         * For services that are not writable, each document is opened, validated and stamped with
         * a download history entry before being offered to the list; a document that fails to open
         * or validate is reported and skipped. Documents from writable services skip those steps.
         */
        protected final void _add(final AnnotatedPluginDocument annotatedDocument, final Map<String, Object> searchResultProperties) {
            checkState(true);
            DatabaseServiceDocumentList list = checkedList();
            if(list == null) {
                return;
            }

            // Shows a starting message only for the first document and only if the service has
            // reported neither status nor progress.
            if(list.isEmpty() && !statusSet && !progressSet) {
                list.invokeStatusChangeLater(1, "Downloading started..");
            }

            if(!(list.service instanceof WritableDatabaseService)) {
                try  {
                    // Loads the underlying document; failure here means the list would hold an
                    // entry that cannot be opened.
                    annotatedDocument.getDocument(); // Check we can at least open the document before adding it
                }
                catch(DocumentOperationException e) {
                    issueWarning("Downloaded document " + annotatedDocument.getName() + " cannot be loaded: " + e.getMessage(), "Failed to load document");
                    return;
                }

                // A null result means the document is valid; any string is the reason it is not.
                String invalidString = annotatedDocument.confirmDocumentValid();
                if(invalidString != null) {
                    issueWarning("The database returned an invalid document: " + invalidString, "Invalid Document");
                    return;
                }

                try { // Add history saying where the document was from
                    DocumentHistory documentHistory = annotatedDocument.getDocumentHistory();
                    DocumentHistoryEntryImplementation autoImportEntry = (DocumentHistoryEntryImplementation)documentHistory.createDocumentHistoryEntry();
                    autoImportEntry.addField("description", "Downloaded", "from " + list.service.getName());
                    autoImportEntry.addField(DocumentHistoryEntryFieldImplementation.AUTOGENERATED_ENTRY_FIELD);
                    documentHistory.addHistoryEntry(autoImportEntry, true);
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
            // The first counter counts every document reaching the filter, the second only those
            // accepted, so the gap shows how many the filter rejected.
            addCounter1.incrementAndGet();
            if (ServiceDocumentFilter.accepts(annotatedDocument, list.service)) {
                addCounter2.incrementAndGet();
                SummaryDocumentUtilities.associateWithService(annotatedDocument, list.service);
                // Throws for wrongly typed or, outside a distribution, unknown property codes, so
                // such a document is never added.
                ensurePropertiesValid(searchResultProperties, propertyFields);
                list.addDocumentBatched(annotatedDocument, searchResultProperties);
            }
            // Checked again because the list may have been finalised while the add was in
            // progress.
            checkState(true);
        }

        /**
         * Each callback keeps its own fields to validate its own results, but only the primary
         * callback sets the list's columns and default sort, so extra services cannot replace
         * them.
         */
        public void setPropertyFields(List<DocumentField> searchResultProperties, DocumentField defaultSortingField) {
            checkState(false);
            this.propertyFields = searchResultProperties;
            if(primary) {
                checkedList().setPropertyFields(searchResultProperties, defaultSortingField);
            }
        }

        /**
         * Wraps a bare plugin document so it goes through the same checks as annotated ones.
         */
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            checkState(true);
            _add(new AnnotatedDocumentImplementation(document), searchResultProperties);
        }

        /**
         * A blank or whitespace-only message is replaced by text built from the counts, using the
         * list's current size as the number retrieved so far.
         */
        protected void _setStatus(final String statusMessage, final long totalNumberOfDocuments, final boolean approximated, final long predictedTimeToRetrive, final long numberOfBytesDownloaded, final long totalNumberOfBytesToDownload) {
            checkState(false);
            statusSet = true;
            final String status;
            if (statusMessage != null && statusMessage.trim().length() != 0) {
                status = statusMessage;
            } else {
                status = buildStatus(totalNumberOfDocuments, approximated, checkedList().size(), predictedTimeToRetrive, numberOfBytesDownloaded, totalNumberOfBytesToDownload);
            }
            checkedList().invokeStatusChangeLater(1, status);
        }

        private double progressFraction = 0.0;
        private String progressMessage = "";

        /**
         * Does nothing once an explicit status exists. Example: fraction 0.375 with message
         * "Fetching" shows "38% Fetching"; in indeterminate mode only "Fetching" is shown.
         */
        private void notifyProgress() {
            progressSet = true;
            if (!statusSet) {
                int percentageComplete = (int) Math.round(progressFraction * 100);
                String progressValue;
                if(indeterminate) {
                    progressValue = progressMessage;
                } else {
                    progressValue = percentageComplete + "% " + progressMessage;
                }
                checkedList().invokeStatusChangeLater(1, progressValue);
            }
        }

        protected void _setProgress(double fractionCompleted) {
            indeterminate = false;
            progressFraction = fractionCompleted;
            notifyProgress();
        }

        /**
         * Only sets the mode; the text changes on the next message or progress call, and the next
         * _setProgress switches back to percentages.
         */
        protected void _setIndeterminateProgress() {
            indeterminate = true;
        }

        protected void _setMessage(String message) {
            progressMessage = message;
            notifyProgress();
        }

        /**
         * Ignored after cancellation; otherwise stores the message on the list for the status
         * display to read.
         */
        public void setFinalStatus(String message, boolean appendFinalStatus) {
            checkState(false);
            if (isCanceled()) {
                return;
            }
            this.checkedList().finalStatus = message;
            this.checkedList().appendFinalStatusToDefaultStatus = appendFinalStatus;
        }

        /**
         * Besides services, _add uses this for documents it rejects; no dialog appears once the
         * search is cancelled.
         */
        public void issueWarning(final String message, final String title) {
            checkState(false);
            if (isCanceled()) {
                return;
            }

            Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
        }

        /**
         * Replaced with a fresh manager after firing or after population ends, so each listener is
         * notified at most once and no listeners carry over.
         */
        SimpleListenerManager cancelledListeners = new SimpleListenerManager();
        /**
         * Started lazily by addSearchCancelledListener; polls until either population ends,
         * stopping silently, or cancellation is seen, firing listeners and stopping.
         */
        Timer pollTimer = new NamedTimer("DatabaseServiceDocumentList", 150, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (populationEnded) {
                    cancelledListeners = new SimpleListenerManager();
                    pollTimer.stop();
                }
                else if (isCanceled()) {
                    cancelledListeners.fire();
                    cancelledListeners = new SimpleListenerManager();
                    pollTimer.stop();
                }
            }
        });

        /**
         * Registering a listener is what starts cancellation polling; a timer already running is
         * left alone.
         */
        public void addSearchCancelledListener(SimpleListener cancelledListener) {
            cancelledListeners.add(cancelledListener);
            if (!pollTimer.isRunning()) {
                pollTimer.start();
            }
        }

        public void removeSearchCancelledListener(SimpleListener cancelledListener) {
            cancelledListeners.remove(cancelledListener);
        }

        /**
         * Returns an absolute completion time, or 0 with no known total; callers must ensure at
         * least one document was downloaded. Per-document time is whole milliseconds from long
         * division. Example: start 0, now 10000, 4 of 10 done gives 2500 per document, 6 left, so
         * 25000.
         */
        private long predictTime(long now, long numberOfDocumentsDownloaded, long totalDocuments, long startTime) {
            if (totalDocuments > 0) {
                return now + (long)(
                        ((double)((now-startTime)/numberOfDocumentsDownloaded) // Number of milliseconds to download a single document
                                *
                         (totalDocuments-numberOfDocumentsDownloaded)) // number of documents left to download
                              );
            }
            return 0;
        }

        /**
         * Rounds to the nearest kilobyte: 2,000,000 bytes gives 2000512/1024, truncated to "1,953
         * KB".
         */
        private String formatBytes(long numberOfBytes) {
            long numberOfKb = (numberOfBytes+512)/1024;
            return String.format("%,d KB", numberOfKb);
        }

        /**
         * A total of zero or less means unknown, so only the count so far is shown. Example: total
         * 50, 9 downloaded, approx true and "Download" give "Downloading document 10 of approx 50
         * ", plus a bytes part and a time estimate.
         */
        private String buildStatus(long totalNumberOfDocuments, boolean approx, long numberOfDocumentsDownloaded, long predictedTimeToRetrieve, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
            String status;
            if (totalNumberOfDocuments <= 0) {
                if (numberOfDocumentsDownloaded > 0) {
                    status = loadOrDownloadName + String.format("ed %,d document", numberOfDocumentsDownloaded) + (numberOfDocumentsDownloaded > 1 ? "s" : "");
                } else {
                    status = actionName + "ing";
                }
            } else {
                if (totalNumberOfDocuments == 1) {
                    status = loadOrDownloadName + "ing document";
                } else {
                    long documentNowDownloading = numberOfDocumentsDownloaded+1;
                    // Keeps the shown position within the total once everything has arrived, e.g.
                    // 50 of 50 rather than 51 of 50.
                    if(documentNowDownloading > totalNumberOfDocuments) documentNowDownloading = totalNumberOfDocuments;
                    status = loadOrDownloadName + String.format("ing document %,d of %s%,d ", documentNowDownloading, approx ? "approx " : "", totalNumberOfDocuments);
                }
            }

            if(numberOfBytesDownloaded > 0) {
                status += " - " + loadOrDownloadName + "ed "  + formatBytes(numberOfBytesDownloaded);
            }
            
            //Show the user a time prediction if:
            //1) The service gave us a prediction
            //2) There has to be multiple documents.  If there is only a single document it frequently stays at 10 seconds
            //3) Without a download time prediction from the service the number of documents has to be large enough to make a reasonable prediction
            if(totalNumberOfDocuments > 1 && numberOfDocumentsDownloaded > 0 && (predictedTimeToRetrieve != -1 || totalNumberOfDocuments > 20)) {
                long now = System.currentTimeMillis();
                long predictedTimeByAnalyzingDownloadsSoFar = predictTime(now, numberOfDocumentsDownloaded, totalNumberOfDocuments, checkedList().startTime);
                long predictedDownloadCompleteTime;
                // A value of -1 means the service gave no prediction, so the rate-based estimate
                // is used; otherwise the later of the two wins.
                if(predictedTimeByAnalyzingDownloadsSoFar > predictedTimeToRetrieve || predictedTimeToRetrieve == -1) {
                    predictedDownloadCompleteTime = predictedTimeByAnalyzingDownloadsSoFar;
                } else {
                    predictedDownloadCompleteTime = predictedTimeToRetrieve;
                }

                long predictedSecondsReaming = predictedDownloadCompleteTime - now;
                long timeSoFar = now - checkedList().startTime;

                // An estimate is shown only when it is positive and either over ten seconds or the
                // download has run over a minute; every other case, including an estimate already
                // past, reads "less than 10 secs remaining".
                if (predictedSecondsReaming > 0 && (predictedSecondsReaming > 10000 || timeSoFar > 60000)) {
                    status += " - approx "+ timeToUserMessage(predictedSecondsReaming) +" remaining";
                } else {
                    status += " - less than 10 secs remaining";
                }
            } else if (predictedTimeToRetrieve != -1) {
                if(predictedTimeToRetrieve < 10000) {
                    status += " - less than 10 secs remaining";
                } else {
                    status += " - " +timeToUserMessage(predictedTimeToRetrieve) + " remaining";
                }

            } else {
                status += "...";
            }

            return status;
        }

        /**
         * After this, checkState and checkedList reject callbacks unless late changes were
         * accepted, and the poll timer stops at its next tick.
         */
        public void endPopulation() {
            populationEnded = true;
        }
    }

    /**
     * Documents arriving after an interrupt are dropped; holding the list monitor keeps the cancel
     * check and the add together.
     */
    private void addDocumentBatched(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        synchronized(this) {
            if(populationCancelled) {
                return;
            }
            addDocumentWithProperties(document, searchResultProperties);
        }
    }

    @Override
    public void populateList() throws DatabaseServiceException {
        synchronized(populationLock) {
            // A list whose last population was cancelled is retrieved again rather than waited on.
            if(listPopulated && !populationCancelled) {
                while(!populationComplete) {
                    Logs.info("*********** list already started populating, but not complete yet");
                    try {
                        populationLock.wait();
                    }
                    catch(InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    Logs.info("*********** finished waiting");
                }
                return;
            }
        }
        startTime = System.currentTimeMillis();

        listPopulated = true;

        populationCancelled = false;
        status = LiveDocumentList.Status.POPULATING;
        long time = System.currentTimeMillis();
        Logs.fine("populating list");
        AtomicInteger documentCount = new AtomicInteger(0);
        try {
            if(documentsToDownload != null) {
                final DocumentListCallback callback = callbacks.get(service);
                // Wraps the primary callback so each full document inherits the notes and name of
                // the summary it replaces before being added; extra services are not queried in
                // this path.
                RetrieveCallback retrieveCallback = new RetrieveCallback(callback) {
                    protected void _add(PluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
                        _add(DocumentUtilities.createAnnotatedPluginDocument(pluginDocument), searchResultProperties);
                    }
                    
                    protected void _add(AnnotatedPluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
                        // A negative or out-of-range index means no matching summary, and the
                        // document is added unchanged.
                        int summaryDocument = service.locateSummaryDocument(pluginDocument, documentsToDownload);
                        if(summaryDocument >= 0 && summaryDocument < documentsToDownload.length) {
                            AnnotatedPluginDocument.DocumentNotes notes = pluginDocument.getDocumentNotes(true);
                            AnnotatedPluginDocument summaryPluginDocument = documentsToDownload[summaryDocument];
                            List<DocumentNote> allNotes = summaryPluginDocument.getDocumentNotes(false).getAllNotes();
                            for(DocumentNote note : allNotes) {
                                notes.setNote(note);
                            }
                            notes.saveNotes();
                            // Example: summary "Alpha" and downloaded "x1" give "Alpha (x1)"; a
                            // name already starting with "Alpha" is kept.
                            if(!pluginDocument.getName().startsWith(summaryPluginDocument.getName())) {
                                pluginDocument.setName(summaryPluginDocument.getName()+" ("+pluginDocument.getName()+")");
                            }
                        }
                        callback.add(pluginDocument, searchResultProperties);
                    }
                };
                service.retrieve(documentsToDownload, retrieveCallback, urnsToNotRetrieve);
            }
            else {
                service.retrieve(query, callbacks.get(service), urnsToNotRetrieve);
                // Extra services run one after another, each with its own callback, after the
                // primary service returns.
                for(DatabaseService service : extraServices) {
                    service.retrieve(query, callbacks.get(service), urnsToNotRetrieve);
                }
            }
        }
        catch(DatabaseServiceException | RuntimeException e) {
            // On failure every callback is ended and waiters are woken before the exception
            // propagates, so a waiting populateList never blocks forever.
            for(DocumentListCallback callback : callbacks.values()) {
                callback.endPopulation();
            }
            synchronized(statusLock) {
                status = LiveDocumentList.Status.INTERRUPTED;
            }
            setPopulationComplete();
            throw e;
        }

        // Ending each callback first means any later calls from services are checked against the
        // late-change rules.
        for(DocumentListCallback callback : callbacks.values()) {
            callback.endPopulation();
            // A callback cancelled by its service marks the whole population as cancelled.
            if(callback.isCanceled()) {
                populationCancelled = true;
            }
        }
        
        long elapsed = System.currentTimeMillis() - time;
        if(elapsed > 1000) {
            Logs.fine("took " + elapsed + " milliseconds to load " + documentCount + " documents");
        }

        synchronized(statusLock) {
            status = populationCancelled ? LiveDocumentList.Status.INTERRUPTED : LiveDocumentList.Status.POPULATED;
        }
        setPopulationComplete();

        // Only the strong references are dropped; callbacks that accepted late changes keep
        // working through their weak reference.
        for(DocumentListCallback callback : callbacks.values()) {
            callback.release();
        }
    }

    /**
     * Wakes every thread waiting in populateList; populationComplete stays true afterwards.
     */
    private void setPopulationComplete() {
        synchronized(populationLock) {
            populationComplete = true;
            populationLock.notifyAll();
        }

    }

    private final Map<DatabaseService, DocumentListCallback> callbacks;

    /**
     * The flag is set before the base interrupt so documents still arriving are dropped at once.
     */
    public void interrupt() {
        populationCancelled = true;
        super.interrupt();
    }

    /**
     * Status updates go through ThreadUtilities.invokeNowOrLater rather than calling
     * statusProvider directly from the service's thread.
     */
    private void invokeStatusChangeLater(final int status, final String statusMessage) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                statusProvider.fireStatusChanged(status, statusMessage);
            }
        });
    }

    /**
     * Rounds down at each unit. Example: 7,500,000 ms is 7500 s, 125 mins, shown as "2 hrs";
     * exactly 60 mins reads "60 mins" and exactly 24 hrs reads "24 hrs".
     */
    private static String timeToUserMessage(final long inmillis) {
        long time = inmillis;
        final int seconds = (int)(time/1000);

        if (seconds < 60) {
            return seconds +" secs";
        }

        final int mins = seconds/60;
        if (mins == 1) {
            return "1 min";
        } else if (mins > 60) {
            final int hours = mins/60;

            if (hours == 1) {
                return "1 hr";
            } else if (hours > 24) {
                final int days = hours/24;

                if (days == 1) {
                    return "1 day";
                } else {
                    return days + " days";
                }
            } else {
                return hours + " hrs";
            }
        } else {
            return mins + " mins";
        }
    }

    /**
     * Documents already in the target database are skipped, and nothing happens when none remain.
     * When the target is this list's own service the documents stay listed; otherwise only those
     * whose database now reports the target are removed from the list.
     */
    public void moveDocuments(List<AnnotatedPluginDocument> documentsToMove, WritableDatabaseService newDatabase, ProgressListener progress) throws DatabaseServiceException {
        List<AnnotatedPluginDocument> actuallyMovedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument document : documentsToMove) {
            if(!newDatabase.equals(document.getDatabase())) {
                actuallyMovedDocuments.add(document);
            }
        }

        if(actuallyMovedDocuments.isEmpty()) {
            return;
        }

        newDatabase.moveDocuments(actuallyMovedDocuments, progress);

        if(newDatabase == service) {
            return;
        }

        super.removeAll(actuallyMovedDocuments.stream()
                .filter(doc -> newDatabase.equals(doc.getDatabase()))
                .collect(Collectors.toList()));
    }

    /**
     * Both this list's service and the target must be writable and not read-only before the move
     * rules are consulted.
     */
    public boolean supportsMovingTo(WritableDatabaseService newDatabase) {
        if(writableService == null || writableService.isReadOnly()) {
            return false;
        }
        if(newDatabase == null) {
            return false;
        }
        if(newDatabase.isReadOnly()) {
            return false;
        }
        return DocumentListSelection.canMove(writableService, newDatabase);
    }

    @Override
    public boolean removeAll(final Collection collection) {
        if(writableService != null) {

            if(writableService.isReadOnly()) {
                Dialogs.showMessageDialog("Database is read only");
                return false;
            }

            RunnableWithProgress task = progressMonitor -> {
                // use list to avoid issues if "collection" is modified during the operation
                List<AnnotatedPluginDocument> docs = List.copyOf(collection);
                try {
                    writableService.removeDocuments(docs, progressMonitor);
                    return DatabaseServiceDocumentList.super.removeAll(docs);
                } catch (DatabaseServiceException e) {
                    ErrorUtilities.handleException("Failed to remove document(s)", e);
                    return false;
                }
            };

            String title = "Removing documents";
            if(EventQueue.isDispatchThread()) {

                return (Boolean) DelayDialog.executeTask(null, title, task, true);
            } else {
                ProgressFrame frame = new ProgressFrame(title, title);
                frame.setCancelButtonLabel("Stop");
                Boolean result = (Boolean) task.run(frame);
                frame.setComplete();
                return result;
            }
        } else {
            // Without a writable service only the in-memory list changes.
            return super.removeAll(collection);
        }
    }

    /**
     * Every property key must match a result field code and its value must be the field's type or
     * a subclass, e.g. an Integer for a Number field. A wrong type always throws; an unknown code
     * only logs a warning when running from a distribution. A null map passes.
     */
    private static void ensurePropertiesValid(Map<String, Object> searchResultProperties, List<DocumentField> searchResultFields) {
        if(searchResultProperties != null) {
            for(Map.Entry<String, Object> entry : searchResultProperties.entrySet()) {
                String code = entry.getKey();
                Object value = entry.getValue();
                boolean found = false;
                for(DocumentField field : searchResultFields) {
                    if(field.getCode().equals(code)) {
                        // subclasses of the field's value type are accepted
                        if(!field.getValueType().isAssignableFrom(value.getClass())) {
                            throw new IllegalArgumentException("Property code "+code+" is not the correct type for its document field "+field.getValueType()+","+value.getClass());
                        }
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    String s = "Property code "+code+" is not a defined field in DatabaseService.getSearchResultFields(). "+"SearchResultFields="+searchResultFields + " "+"searchResultProperties="+searchResultProperties;
                    if(PrivateApiUtilities.isRunningFromADistribution()) {
                        Logs.warning(s);
                    }
                    else {
                        throw new IllegalArgumentException(s);
                    }
                }
            }
        }
    }

    /**
     * Named counters registered with ListSearch, incremented in _add before and after the service
     * filter.
     */
    private static AtomicInteger addCounter1 = ListSearch.createCounter("DatabaseServiceDocumentList._add1");
    private static AtomicInteger addCounter2 = ListSearch.createCounter("DatabaseServiceDocumentList._add2");

    /**
     * Holds at most one hook per callback that accepted late changes; firing it tells those
     * services the list is gone.
     */
    SimpleListenerManager finalisationListeners = new SimpleListenerManager();

    private void addFinalisationListener(SimpleListener finalisationListener) {
        finalisationListeners.add(finalisationListener);
    }

    /**
     * Runs only when the garbage collector reclaims the list, which can happen once populateList
     * has released every callback's strong reference.
     */
    protected void finalize() throws Throwable {
        finalisationListeners.fire();
        super.finalize();
    }
}
