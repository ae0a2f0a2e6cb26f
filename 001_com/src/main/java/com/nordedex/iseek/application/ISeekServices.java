/*
 * Acts as the root service and keeps a static, lock-guarded registry of writable database
 * services, from which it picks one primary local database and reports changes to registered
 * listeners. Adding or removing a service updates the list under its lock, copies the listeners,
 * and then notifies them outside the lock. Each change of primary reruns the local-database
 * dependants. Each add or remove of a local, non-transient service also starts a background agent
 * reload. A preference-keyed background pass re-reads every document of the primary database once
 * per document version. A helper blocks until a viewer is selected in the database panel.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DisplayableFieldsManager;
import com.nordedex.core.download.DownloadManager;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities.WritableDatabaseServicesListener;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.globalSearch.NavigationHistory;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.standard.agents.AgentManager;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

/**
 * Contains all of iSeek's services along with various methods for finding particular types of services.
 * For example writable and local database services
 */
public class ISeekServices extends GeneiousService {

    /**
     * Set only by initialize; notifyChildServiceAdded and notifyChildServiceRemoved dereference
     * it, so initialize must run before either is called.
     */
    private GeneiousServiceListener serviceListener;

    @Override
    public String getName() {
        return "Root";
    }

    @Override
    public String getDescription() {
        return "Contains all services";
    }

    @Override
    public String getHelp() {
        return "";
    }

    @Override
    public Icons getIcons() {
        return null;
    }

    @Override
    public String getUniqueID() {
        // Fixed identifier of this root service.
        return "rootService";
    }

// start block containing management of local and writable database services

    private static WritableDatabaseService localDatabaseService = null;
    /**
     * True while no primary has been chosen. addWritableDatabaseService picks the first qualifying
     * service added while this is true. Removing the current primary sets it back to true only
     * when no other candidate remains in the list.
     */
    private static boolean needsPrimaryLocalDatabase = true;
    /**
     * Also used as the lock for writableDatabaseServicesListeners and needsPrimaryLocalDatabase,
     * not just for itself.
     */
    private static final List<WritableDatabaseService> writableDatabaseServices = new ArrayList<WritableDatabaseService>();
    /**
     * Returns the primary local writable database service.
     *
     * @return the local writable database service
     */
    public static WritableDatabaseService getLocalDatabaseService() {
        // Read without the lock and written only by setLocalDatabaseService; null until a primary
        // local database has been added.
        return localDatabaseService;
    }

    /**
     * Returns a list of available writable database services. The list returned will not be changed when a writable database
     * service is added or removed.
     *
     * @return A list of available writable database services.
     */
    public static List<WritableDatabaseService> getWritableDatabaseServices() {
        synchronized (writableDatabaseServices) {
            // The copy is made under the lock, so callers get a snapshot they can iterate while
            // other threads add or remove services.
            return new ArrayList<WritableDatabaseService>(writableDatabaseServices);
        }
    }

    /**
     * Guarded by the writableDatabaseServices lock, not by its own monitor.
     */
    private static List<WritableDatabaseServicesListener> writableDatabaseServicesListeners = new ArrayList<WritableDatabaseServicesListener>();

    public static void addWritableDatabaseServicesListener(WritableDatabaseServicesListener listener) {
        synchronized (writableDatabaseServices) {
            writableDatabaseServicesListeners.add(listener);
        }
    }

    public static void removeWritableDatabaseServicesListener(WritableDatabaseServicesListener listener) {
        synchronized (writableDatabaseServices) {
            writableDatabaseServicesListeners.remove(listener);
        }
    }

    public void notifyChildServiceAdded(GeneiousService service) {
        // Throws NullPointerException if initialize has not been called yet.
        serviceListener.childServiceAdded(service);
    }

    /**
     * Registers the listener and then replays serviceAdded for every service present at that
     * moment. A service added after the snapshot reaches the listener through the normal add path
     * instead, so it is not reported twice, though it may arrive before the replayed ones.
     */
    public static void addWritableDatabaseServicesListenerAndReplay(WritableDatabaseServicesListener listener) {
        List<WritableDatabaseService> tmpWritableDatabaseServices;
        synchronized (writableDatabaseServices) {
            writableDatabaseServicesListeners.add(listener);
            tmpWritableDatabaseServices = new ArrayList<WritableDatabaseService>(writableDatabaseServices);

        }
        // Replay runs outside the lock, so the listener's code never runs while holding the
        // services lock.
        for (WritableDatabaseService service : tmpWritableDatabaseServices) {
            listener.serviceAdded(service);
        }
    }

    public static void addWritableDatabaseService(WritableDatabaseService documentManager) {
        boolean changedLocalDocumentManager = false;
        List<WritableDatabaseServicesListener> tmpListeners;
        synchronized (writableDatabaseServices) {

            writableDatabaseServices.add(documentManager);
            // The choice of primary is made under the lock, so two concurrent adds cannot both
            // claim it.
            if (needsPrimaryLocalDatabase && isPrimaryLocalDatabase(documentManager)) {
                changedLocalDocumentManager = true;
                needsPrimaryLocalDatabase = false;
            }
            tmpListeners = new ArrayList<WritableDatabaseServicesListener>(writableDatabaseServicesListeners);
        }
        // Runs outside the lock and before any listener hears of the new service.
        DeletedItemsManager.initializeDeletedItemsService(documentManager);
        for (WritableDatabaseServicesListener listener : tmpListeners) {
            listener.serviceAdded(documentManager);
        }
        // Listeners are told before the primary changes, so during their serviceAdded
        // getLocalDatabaseService still returns the previous value, or null.
        if (changedLocalDocumentManager) {
            setLocalDatabaseService(documentManager);
        }
        // Any local, non-transient service triggers a reload here, even one added after a primary
        // was already chosen.
        if(isPrimaryLocalDatabase(documentManager)) {
            startAgentReload();
        }
    }

    private static boolean isPrimaryLocalDatabase(WritableDatabaseService documentManager) {
        // A service qualifies only if it is local and ListSearch does not mark it transient; a
        // local transient service returns false and is logged.
        boolean isPrimary = documentManager.isLocal() && !ListSearch.isTransient(documentManager);
        if(!isPrimary) {
            Logs.fine("Not considering " + documentManager.getFolderName() + " as primary local database.");
        }
        return isPrimary;
    }

    /**
     * Reads the stored version and returns early when the upgrade is not needed. Otherwise it
     * throws, or starts a low-priority thread that retrieves every document, including those in
     * subfolders, through a callback. A null service does nothing.
     */
    public static void performDocumentVersionUpgradeCheck(final WritableDatabaseService primaryLocalDatabaseService) {
        if(primaryLocalDatabaseService == null) {
            return;
        }
        final Preferences prefs = FilePreferences.getUserRootPreferences();
        final String key = "documentVersionUpgradeDoneFor";
        String doneVersion = prefs.get(key, "");
        boolean successfullyFoundAndLoadedFromExistingUserRootPreferencesFile = FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile();
        String geneiousVersionThatCreatedThisDataDirectoryIfKnown = DataLocation.getGeneiousVersionThatCreatedThisDataDirectoryIfKnown();
        // When the root preferences were not loaded from an existing file, or the version that
        // created the data directory is known, the data is treated as new. The current version is
        // recorded and flushed, and nothing is upgraded.
        if(!successfullyFoundAndLoadedFromExistingUserRootPreferencesFile || geneiousVersionThatCreatedThisDataDirectoryIfKnown != null) {
            Logs.fine("successfullyFoundAndLoadedFromExistingUserRootPreferencesFile=" +
                    successfullyFoundAndLoadedFromExistingUserRootPreferencesFile + " geneiousVersionThatCreatedThisDataDirectoryIfKnown=" + geneiousVersionThatCreatedThisDataDirectoryIfKnown);
            prefs.put(key, AnnotatedDocumentImplementation.getCurrentDocumentVersion());
            try {
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
            return;
        }
        // doneVersion is the empty default when the key was never stored, so that case falls
        // through to the upgrade.
        if (doneVersion.equals(AnnotatedDocumentImplementation.getCurrentDocumentVersion())) {
            return;
        }
        Logs.info("doing document upgrade now");
        if(!ProductName.isDocumentUpgradeSupported()) {
            // Thrown on the calling thread, before any upgrade thread starts.
            throw new IllegalStateException("This should only happen if you are upgrading from a Geneious data folder that was last used in version 4.5 (from early 2009) or earlier. i.e. never for developers unless you are testing really old stuff. " +
                    "doneVersion=" + doneVersion + ". This can also happen if you start up a version of Geneious prior to 6.0 on an empty database and shut it down immediately after startup before it has finished this document upgrade check code.");
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Set by the DownloadManager callback; this thread polls it once a second, so the
                // upgrade waits until downloads are ready.
                AtomicBoolean flag = new AtomicBoolean(false);
                DownloadManager.invokeWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        flag.set(true);
                    }
                });
                while(!flag.get()) {
                    ThreadUtilities.sleep(1000);
                }
                final String message = "Your documents are being upgraded to " + ProductName.getNameAndVersion() + ".<br>" + "<b>You may continue to use " + ProductName.getProductName() + " while this is happening</b>.";

                final ProgressFrame progressFrame = new ProgressFrame("Upgrading documents", message);
                progressFrame.setCancelButtonLabel("Hide");
                Map<String, Object> queryOptions = new HashMap<String, Object>();
                queryOptions.put("includeSubfolders", true);
                final BasicSearchQuery query = Query.Factory.createExtendedQuery("", queryOptions);
                final int documentCount = primaryLocalDatabaseService.getDocumentCount(true);
                Logs.info("Upgrading " + documentCount + " documents");
                // The version is stored before any document is retrieved, so later calls that read
                // these preferences return early even if this pass does not finish.
                prefs.put(key, AnnotatedDocumentImplementation.getCurrentDocumentVersion());
                RetrieveCallback callback = new RetrieveCallback() {
                    // Number of annotated documents delivered so far by the retrieval.
                    int count = 0;

                    // PluginDocument results are ignored and not counted.
                    protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    }

                    @Override
                    protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                        count++;
                        // Logs on the 1st, 101st, 201st and so on.
                        if (count % 100 == 1) {
                            Logs.info("Upgraded " + count + " of " + documentCount + " documents");
                        }
                        // For example, 250 of 1000 gives 0.25. Capping at 0.999 keeps the bar
                        // short of full until setComplete. When documentCount is 0 the division
                        // gives infinity, which is capped the same way.
                        double progress = (double) count / documentCount;
                        if (progress >= .999) {
                            progress = .999;
                        }
                        // Megabytes, as the log message below states.
                        int targetMemory = 300;
                        String messageWithStatus = message + "<br>" + "Status: Upgraded " + count + " of " + documentCount + " documents.";

                        // Blocks the callback, and with it this retrieval, rechecking every 5
                        // seconds until enough memory is free.
                        while (SystemUtilities.isAvailableMemoryLessThan(targetMemory)) {
                            Logs.info("Waiting for at least " + targetMemory + "MB free memory to continue document upgrading...");
                            progressFrame.setMessage(messageWithStatus + "<br>Running low on memory, so pausing upgrade until more memory is available...");
                            ThreadUtilities.sleep(5000);
                        }
                        progressFrame.setMessage(messageWithStatus);
                        progressFrame.setProgress(progress);
                    }
                };
                try {
                    // A retrieval failure is only printed, and the frame is still marked complete
                    // below.
                    primaryLocalDatabaseService.retrieve(query, callback, new URN[0]);
                } catch (DatabaseServiceException e) {
                    e.printStackTrace();
                }
                progressFrame.setComplete();
                Logs.info("Finished upgrade");
            }
        };
        Thread upgradeThread = new Thread(runnable, "Upgrade documents");
        // Minimum priority so the upgrade competes less with the rest of the application while the
        // user keeps working.
        upgradeThread.setPriority(Thread.MIN_PRIORITY);
        upgradeThread.start();
    }

    /**
     * Services that are not WritableDatabaseService, or are not in the list, are ignored and
     * produce no listener calls.
     */
    public static void removeWritableDatabaseService(GeneiousService service) {
        if (service instanceof WritableDatabaseService) {
            WritableDatabaseService removed = (WritableDatabaseService) service;
            boolean changedLocalDocumentManager = false;
            boolean wasRemoved = false;
            List<WritableDatabaseServicesListener> tmpListeners = Collections.emptyList();
            WritableDatabaseService newLocal = null;
            synchronized (writableDatabaseServices) {
                if (writableDatabaseServices.remove(removed)) {
                    // When the current primary goes, the first remaining candidate in insertion
                    // order takes over. If there is none, the flag is reset so the next qualifying
                    // add becomes primary, and localDatabaseService is left unchanged here.
                    if (localDatabaseService == removed) {
                        for (int i = 0; i < writableDatabaseServices.size(); i++) {
                            if (isPrimaryLocalDatabase(writableDatabaseServices.get(i))) {
                                changedLocalDocumentManager = true;
                                newLocal = writableDatabaseServices.get(i);
                                break;
                            }
                        }
                        if(newLocal == null) {
                            needsPrimaryLocalDatabase = true;
                        }
                    }
                    wasRemoved = true;
                    tmpListeners = new ArrayList<WritableDatabaseServicesListener>(writableDatabaseServicesListeners);
                }
            }
            // Unlike adding, the new primary is set before listeners hear of the removal.
            if (changedLocalDocumentManager) {
                setLocalDatabaseService(newLocal);
            }
            for (WritableDatabaseServicesListener listener : tmpListeners) {
                listener.serviceRemoved(removed);
            }
            // Only a service actually removed from the list, and one that is local and
            // non-transient, triggers a reload.
            if(wasRemoved && isPrimaryLocalDatabase(removed)) {
                startAgentReload();
            }
        }
    }

    /**
     * Each call also reruns initializeLocalDatabaseDependants, so every change of primary
     * refreshes those dependants.
     */
    private static void setLocalDatabaseService(WritableDatabaseService documentManager) {
        Logs.fine("Setting localDatabaseService to " + documentManager.getFolderName());
        ISeekServices.localDatabaseService = documentManager;
        initializeLocalDatabaseDependants();
    }

    public static void initializeLocalDatabaseDependants() {
        Logs.fine("initializeLocalDatabaseDependants.1");
        // Note types are reloaded before getAllNoteTypes reads them.
        NoteTypeStorage.getNoteTypeStorage().reloadNoteTypes();
        Logs.fine("initializeLocalDatabaseDependants.2");
        DocumentNoteUtilities.getAllNoteTypes();
        Logs.fine("initializeLocalDatabaseDependants.3");

        DisplayableFieldsManager.initialize();
        // Starts in the background, so this method can return before reference features are ready.
        ReferenceFeaturesInitializer.startInBackground();
        NavigationHistory.clearLastViewed();
    }
// end block containing management of local and writable database services

    // start block containing agents related code

    private static final AtomicBoolean agentReloadRunning = new AtomicBoolean(false);

    /**
     * Skipped entirely in command line mode; otherwise the wait and reload happen on a new thread,
     * so the caller does not block.
     */
    public static void startAgentReload() {
        if(Utils.isCommandLineMode()) {
            return;
        }
        new Thread("Start/reload agents") {
            @Override
            public void run() {
                // Only one thread waits at a time, and requests made while one is waiting are
                // dropped. The flag is cleared after initialization completes but before
                // AgentManager.reload runs, so a request arriving during the reload starts
                // another.
                if(agentReloadRunning.getAndSet(true)) {
                    // another is running
                    return;
                }
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                agentReloadRunning.set(false);
                Logs.fine("performing agent reload now");
                AgentManager.reload();
            }
        }.start();
    }
// end block containing agents related code

    public void notifyChildServiceRemoved(GeneiousService service) {
        serviceListener.childServiceRemoved(service);
    }

    public void initialize(GeneiousServiceListener listener) {
        // Must be called before notifyChildServiceAdded or notifyChildServiceRemoved.
        serviceListener = listener;
    }

    /**
     * Selects the viewer with the given title in the selected database panel and waits until that has happened.
     * @param title the title of the viewer to select
     * @return the selected viewer, or null if no database panel is selected
     */
    public static JComponent selectViewerInDatabasePanel(final String title) {
        ServicePanel servicePanel = ServiceRegistry.getInstance().getSelectedServicePanel();
        final AtomicReference<JComponent> selectedViewerRef = new AtomicReference<JComponent>();
        if(servicePanel instanceof DatabaseServicePanel) {
            DocumentTablePanel documentTablePanel = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel();
            final SplittableViewersPanel viewersPanel = documentTablePanel.getViewersPanel();
            final AtomicBoolean completed = new AtomicBoolean(false);
            documentTablePanel.invokeAfterExpandingViewerAndLoadingAllDocuments(new Runnable() {
                @Override
                public void run() {
                    selectedViewerRef.set(((AbstractViewersPanel) viewersPanel).setSelectedViewer(title));
                    completed.set(true);
                }
            });
            // The caller blocks here, polling every 100 ms, until the runnable has run after the
            // viewer is expanded and all documents are loaded.
            while(!completed.get()) {
                ThreadUtilities.sleep(100);
            }
        }
        // Null when the selected panel is not a DatabaseServicePanel, or when setSelectedViewer
        // returned null.
        return selectedViewerRef.get();
    }
}
