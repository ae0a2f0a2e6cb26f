/*
 * Shows the documents of one database service, plus any extra writable services, in a document
 * table, with a search panel, a location bar and a status bar above it. The constructor builds the
 * layout and registers listeners on the services. servicePanelSelected runs a browse query the
 * first time and installs the download and search actions into the shared menu actions;
 * servicePanelUnselected removes them. searchDatabase sends queries through the
 * DatabaseServiceModel, reusing cached browse results unless they were interrupted. Downloads of
 * summary documents are tracked in summariesBeingDownloaded and currentDownloads under
 * downloadFullDocumentLock, and checkDownloadAndCancel works out from that shared state which
 * download, download-all and cancel actions are enabled.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.StatusBar;
import com.nordedex.core.documents.DocumentCollection;
import com.nordedex.core.documents.LiveDocumentList;
import com.nordedex.core.documents.LiveMemoryDocumentList;
import com.nordedex.core.documents.MemoryDocumentList;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.documents.SimilaritySearch;
import com.nordedex.core.services.FilterTarget;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.SummaryDocumentUtilities;
import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.privateApi.components.FilterPanel;
import com.nordedex.geneious.publicapi.components.AlertPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.SummaryDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.EValue;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractTaskStatus;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Filtering, selection and count requests are passed straight to documentTablePanel; this class
 * adds the service wiring, the search routing and the download tracking around it.
 */
public class DatabaseServicePanel extends ServicePanel implements FilterTarget, DatabasePanel {
    /**
     * Stays null until the constructor calls setServiceModel; while it is null, getStatusProvider
     * falls back to the superclass provider.
     */
    protected DatabaseServiceModel serviceModel;
    /**
     * For browsable services its visibility decides what the table shows: hidden means browse
     * results, shown means latestSearchResults (see setSearchPanelVisible).
     */
    final SearchPanel searchPanel;
    protected final DocumentTablePanel documentTablePanel;
    protected final JPanel fixedPanel;
    /**
     * The primary service; its browsability, its writable type and its read-only flag decide the
     * layout, the padlock, the folder view loading and whether downloads are allowed.
     */
    DatabaseService databaseService;
    /**
     * Services whose change and deletion events are also handled; the folder view loader in
     * searchDatabase only runs when this list is empty.
     */
    private List<WritableDatabaseService> extraServices;
    /**
     * Similarity search reused across sorts; a new search started through the service model
     * cancels it and sets it back to null.
     */
    SimilaritySearch blast;
    //this keeps track of the documents that were actually found by the most recent search.
    DocumentCollection latestSearchResults = new MemoryDocumentList();
    //this is the most recent browse results, reused by later browse queries unless they were interrupted
    LiveDocumentList latestBrowseResults = null;
    boolean isShowingBrowse;
    /**
     * Set once searchDatabase has put results in the table; while false, servicePanelSelected
     * issues a browse query.
     */
    boolean hasDisplayedDocuments = false;

    /**
     * Custom E-Value column; its code is passed to calculateSimilarity as the field the similarity
     * values go into.
     */
    public static final DocumentField similarityField = DocumentField.createCustomField("E-Value", "Sort by similarity E-Value", "sortBySimilarityValue", EValue.class);

    private MainMenuManager menuHelper;

    /**
     * Puts this panel's download actions back into the shared standard actions when the table
     * gains focus, since servicePanelUnselected sets them to null.
     */
    private FocusAdapter focusGainedListener = new FocusAdapter() {
        public void focusGained(FocusEvent e) {
            menuHelper.getStandardActions().setDownloadActions(DatabaseServicePanel.this.downloadAction, DatabaseServicePanel.this.cancelDownloadAction);
        }
    };

    private StatusBar statusBar;
    /**
     * Kept in a field because the service registers it through addWeakGeneiousServiceListener, so
     * this panel holds the reference that keeps it alive; the same applies to
     * databaseServiceListener.
     */
    private GeneiousServiceListener serviceListener;
    private DatabaseServiceListener databaseServiceListener;
    private LocationBar locationBar;

    private FilterPanel filterPanel;
    /**
     * Holds the location bar and the status bar; documentTablePanel hides it when the view is
     * expanded.
     */
    private final JPanel statusBarContainer;

    /**
     * Convenience constructor for a single service with no extra services.
     */
    public DatabaseServicePanel(DatabaseService service, MainMenuManager menuHelper, final MainFrameHelperBase serviceHelper, boolean currentlySearchable, String searchableMessage) {
        this(service, Collections.emptyList(), menuHelper, serviceHelper, currentlySearchable, searchableMessage);
    }

    /**
     * Shows or hides the location bar when the breadcrumbs view preference changes, then repaints
     * the container so the space is updated.
     */
    private SimpleListener breadcrumbsPrefChangedListener = new SimpleListener() {

        public void objectChanged() {
            DatabaseServicePanel.this.locationBar.setVisible(ViewPreferences.isShowBreadcrumbsFolderPath());
            DatabaseServicePanel.this.statusBarContainer.repaint();
        }

    };

    /**
     * The order matters: the search panel and the bars are built first, the document table panel
     * next, and setServiceModel runs last because it uses all of them.
     */
    public DatabaseServicePanel(final DatabaseService service, List<WritableDatabaseService> extraServices, MainMenuManager menuHelper, final MainFrameHelperBase serviceHelper, boolean currentlySearchable, String searchableMessage) {
        this.menuHelper = menuHelper;
        this.databaseService = service;
        this.extraServices = extraServices;
        this.isShowingBrowse = service.isBrowsable();
        searchPanel = new SearchPanel(this, menuHelper, service.showAdvancedSearchByDefault());

        // Browsable services open in browse mode with the search panel hidden until the user
        // toggles it on.
        if (service.isBrowsable()) {
            searchPanel.setVisible(false);
        }
        // Whenever the search panel is shown or hidden, the filter panel is reset and collapsed;
        // filterPanel can be null until setFilterPanel is called.
        searchPanel.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
                if (filterPanel != null) {
                    filterPanel.resetStateAndCollapse();
                }
            }

            public void componentHidden(ComponentEvent e) {
                if (filterPanel != null) {
                    filterPanel.resetStateAndCollapse();
                }
            }
        });
        setLayout(new BorderLayout(0, 0));
        statusBar = new StatusBar();
        statusBar.setStatusProvider(new StatusProvider.Helper());
        // The padlock shows for any service that is not writable and for writable services that
        // report read-only.
        statusBar.setPadlockVisible(!(service instanceof WritableDatabaseService) || ((WritableDatabaseService) service).isReadOnly());
        locationBar = new LocationBar(databaseService);
        ViewPreferences.addBreadcrumbsListener(breadcrumbsPrefChangedListener);
        locationBar.setVisible(ViewPreferences.isShowBreadcrumbsFolderPath());
        //keep the location bar at its preferred height
        locationBar.setMaximumSize(new Dimension(Integer.MAX_VALUE, locationBar.getPreferredSize().height));
        statusBarContainer = new JPanel();
        statusBarContainer.setLayout(new BoxLayout(statusBarContainer, BoxLayout.Y_AXIS));
        // The vertical glue soaks up extra height above the bars, so the location bar and the
        // status bar sit at the bottom of the container.
        statusBarContainer.add(Box.createHorizontalGlue());
        statusBarContainer.add(Box.createVerticalGlue());
        statusBarContainer.add(locationBar);
        statusBarContainer.add(statusBar);
        if (!LookAndFeelUtilities.isCustomLookAndFeel()) {
            statusBarContainer.setBorder(new EmptyBorder(5, 0, 5, 0));
        }
        statusBarContainer.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        // Mirrors the service state in the status bar; iconsChanged recomputes the padlock through
        // invokeNowOrLater because the read-only state may have changed and Swing components are
        // updated on the event thread.
        serviceListener = new GeneiousServiceListener() {
            public void statusChanged(GeneiousService.ServiceStatus newStatus) {
                statusBar.setBusy(newStatus == GeneiousService.ServiceStatus.BUSY);
            }

            public void iconsChanged() {
                ThreadUtilities.invokeNowOrLater(() -> statusBar.setPadlockVisible(!(service instanceof WritableDatabaseService) || ((WritableDatabaseService) service).isReadOnly()));
            }

            public void setMessage(String message) {
                statusBar.setExtraMessage(message);
            }
        };
        this.databaseService.addWeakGeneiousServiceListener(serviceListener);
        // One listener instance is registered on the primary service and on every extra service.
        databaseServiceListener = new DatabaseServiceChangeListener(this, serviceHelper, service);
        service.addWeakDatabaseServiceListener(databaseServiceListener);
        for (DatabaseService service2 : extraServices) {
            service2.addWeakDatabaseServiceListener(databaseServiceListener);
        }
        serviceModel = null;
        documentTablePanel = new DocumentTablePanel(menuHelper, serviceHelper, this.databaseService.getUniqueID(), this.databaseService);
        // Also called again from servicePanelSelected; its early return keeps listeners from being
        // registered twice.
        addDatabaseDeletedListeners();
        // The counts are refreshed both when the number of documents changes and when the
        // selection changes, because the status bar shows selected, filtered and total counts.
        documentTablePanel.addCountChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateDocumentCount();
            }
        });
        documentTablePanel.getDocumentTable().selectionListeners.add(new SimpleListener() {
            public void objectChanged() {
                updateDocumentCount();
            }
        });
        documentTablePanel.setComponentToHideWhenViewExpanded(statusBarContainer);
        setOpaque(false);
        fixedPanel = new JPanel(new BorderLayout(0, 0));
        fixedPanel.setBorder(null);
        fixedPanel.setOpaque(false);

        fixedPanel.add(documentTablePanel, BorderLayout.CENTER);

        JPanel northPanel = new JPanel(new BorderLayout());

        // Cloud deleted-items folders get a warning banner above the search panel.
        if (databaseService instanceof WritableDatabaseService) {
            WritableDatabaseService writeableService = (WritableDatabaseService) databaseService;
            if (writeableService.isDeletedItemsRootOrChildFolder() && writeableService.isCloud()) {
                AlertPanel warningPanel = new AlertPanel();
                warningPanel.showAlert("Items will be deleted forever after 30 days", "", AlertPanel.AlertLevel.WARNING);
                Border existingBorder = warningPanel.getBorder();
                warningPanel.setBorder(BorderFactory.createCompoundBorder(new EmptyBorder(5, 5, 5, 5), existingBorder));
                northPanel.add(warningPanel, BorderLayout.NORTH);
            }
        }
        northPanel.add(searchPanel, BorderLayout.CENTER);
        northPanel.add(statusBarContainer, BorderLayout.SOUTH);

        fixedPanel.add(northPanel, BorderLayout.NORTH);
        add(fixedPanel, BorderLayout.CENTER);

        // Called with a new model while serviceModel is still null, so the same-model check in
        // setServiceModel does not return early.
        setServiceModel(new DatabaseServiceModel(this.databaseService, extraServices));
        // Searchable is the default state, so the search panel only needs telling when it is not.
        if (!currentlySearchable) {
            setSearchableStatus(currentlySearchable, searchableMessage);
        }
    }

    /**
     * Returns at once if any listener is already registered. Otherwise a writable primary service
     * becomes the table's document importer and gets a deletion listener, and each extra service
     * gets one too. A non-writable primary with no extras leaves the map empty, so this runs again
     * on the next selection but adds nothing.
     */
    private void addDatabaseDeletedListeners() {
        if (!allDatabaseDeletedListeners.isEmpty()) return;

        if (databaseService instanceof WritableDatabaseService) {
            documentTablePanel.getDocumentTable().setDocumentImporter((WritableDatabaseService) databaseService);
            addDatabaseDeletedListener(databaseService);
        }
        for (DatabaseService service : extraServices) {
            addDatabaseDeletedListener(service);
        }
    }

    /**
     * Removes each listener from the Events object it was added to, then empties the map so the
     * next addDatabaseDeletedListeners call registers afresh.
     */
    private void removeDatabaseDeletedListeners() {
        for (Map.Entry<ServiceRegistry.ServiceListenerAdapter, GeneiousServiceNode.Events> entry : allDatabaseDeletedListeners.entrySet()) {
            entry.getValue().removeListener(entry.getKey());
        }
        allDatabaseDeletedListeners.clear();
    }

    // Keeps each listener together with the handle it was added to, so the listeners can be removed again
    private Map<ServiceRegistry.ServiceListenerAdapter, GeneiousServiceNode.Events> allDatabaseDeletedListeners = new LinkedHashMap<ServiceRegistry.ServiceListenerAdapter, GeneiousServiceNode.Events>();

    /**
     * Does nothing if the service has no node in the registry or no events root exists. The
     * listener reacts only when the removed child's node is this service's own node: it
     * unregisters itself and tells the document table panel that the panel is being unselected.
     */
    private void addDatabaseDeletedListener(DatabaseService databaseService) {
        GeneiousServiceNode serviceHandle = ServiceRegistry.getServiceNode(databaseService.getUniqueID());
        if (serviceHandle != null) {
            final GeneiousServiceNode.Events handleRoot = GeneiousServiceNode.events;

            if(handleRoot != null) {
                final AtomicReference<ServiceRegistry.ServiceListenerAdapter> listenerRef = new AtomicReference<ServiceRegistry.ServiceListenerAdapter>(); // We need the deleted listener to be able to reference to itself so we can unregister it after use
                final ServiceRegistry.ServiceListenerAdapter deletedListener = new ServiceRegistry.ServiceListenerAdapter() {
                    @Override
                    public void childRemoved(GeneiousServiceNode oldHandle, GeneiousServiceNode newHandle) {
                        if (newHandle == serviceHandle) {
                            handleRoot.removeListener(listenerRef.get());
                            documentTablePanel.servicePanelUnselecting();
                        }
                    }
                };
                // Stored in the map and in listenerRef before addListener, so the listener can be
                // found for removal by the time it can fire.
                allDatabaseDeletedListeners.put(deletedListener, handleRoot);
                listenerRef.set(deletedListener);
                handleRoot.addListener(deletedListener);
            }
        }
    }

    private void updateDocumentCount() {
        statusBar.setDocumentCounts(documentTablePanel.getDocumentTable().getSelectedRowCount(), documentTablePanel.getFilteredDocumentCount(), documentTablePanel.getTotalDocumentCount());
    }

    /**
     * Interrupts every live download, forgets all tracked summaries, clears the table's download
     * markers and then recomputes the state of the actions; summariesBeingDownloaded is cleared
     * under downloadFullDocumentLock like every other access to it in this class.
     */
    final Action cancelDownloadAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            for (LiveMemoryDocumentList currentDownload : currentDownloads) {
                currentDownload.interrupt();
            }
            currentDownloads.clear();
            synchronized (downloadFullDocumentLock) {
                summariesBeingDownloaded.clear();
                documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
            }
            checkDownloadAndCancel(false, false);
        }
    };
    /**
     * Recomputes the action state only when downloadFromDatabase really started a download;
     * otherwise it returns false and a dialog may already have been shown.
     */
    private final Action downloadAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (downloadFromDatabase(documentTablePanel.getSelectedDocuments())) {
                checkDownloadAndCancel(false, false);
            }
        }
    };
    /**
     * Same as downloadAction but for a copy of every document in the table.
     */
    private final Action downloadAllAction = new AbstractAction() {
        public void actionPerformed(ActionEvent e) {
            if (downloadFromDatabase(documentTablePanel.getDocumentsCopy())) {
                checkDownloadAndCancel(false, false);
            }
        }
    };

    /**
     * Must run on the event dispatch thread (asserted below). Re-adds the deletion listeners,
     * reinstalls the download and search actions, shows browse results the first time, and then
     * hands selection state to the document table panel and the operation manager.
     */
    public void servicePanelSelected() {
        locationBar.serviceSelected();
        addDatabaseDeletedListeners();
        // An interrupted cached browse list is dropped and hasDisplayedDocuments is reset, so the
        // browse query below fetches fresh results instead of reusing a partial list.
        if (latestBrowseResults != null && latestBrowseResults.getStatus() == LiveDocumentList.Status.INTERRUPTED) {
            latestBrowseResults = null;
            hasDisplayedDocuments = false;
            Logs.fine("clearing cached browse results since previous search was interrupted");
        }
        checkDownloadAndCancel(false, false);
        menuHelper.getStandardActions().setDownloadActions(downloadAction, cancelDownloadAction);
        documentTablePanel.getDocumentTable().addFocusListener(focusGainedListener);
        Utils.assertEventDispatchThread();

        if (!hasDisplayedDocuments) {
            searchDatabase(SearchQuery.Factory.createBrowseQuery());
        }
        // Browsable services get a toggle action that reflects whether the search panel is
        // visible; other services get no action, with the search shown as selected because their
        // search panel is never hidden.
        if (databaseService.isBrowsable()) {
            menuHelper.getStandardActions().setSearchAction(new ToggleSearchPanelAction(this), searchPanel.isVisible());
        } else {
            menuHelper.getStandardActions().setSearchAction(null, true);
        }

        searchPanel.setDatabasePanel(this);
        searchPanel.setModel(databaseService, serviceModel);
        if (searchPanel.isVisible()) {
            searchPanel.focusSearchField();
        }
        documentTablePanel.servicePanelSelected();
        OperationManager.updateSelectedDocuments(documentTablePanel.getSelectedDocuments(), documentTablePanel.getViewersPanel().getSaveAction());
        documentTablePanel.panelSelected();
    }

    /**
     * reopeningSearch is true when visibility is only being restored around a table collapse:
     * focus is not moved and the table contents are left as they are. Otherwise, for browsable
     * services, hiding the search panel runs a browse query (often served from the cache) and
     * showing it puts latestSearchResults back.
     */
    private void setSearchPanelVisible(boolean isVisible, boolean reopeningSearch) {
        if (!reopeningSearch) {
            searchPanel.setVisible(isVisible);
        } else {
            searchPanel.setVisibleNoFocusChange(isVisible);
        }
        if (databaseService.isBrowsable() && !reopeningSearch) {
            if (!searchPanel.isVisible()) {
                searchDatabase(SearchQuery.Factory.createBrowseQuery());
            } else {
                documentTablePanel.setDocumentList(latestSearchResults, false);
            }
        }
    }

    public static final SimpleListenerManager staticSearchOpeningListeners = new SimpleListenerManager();


    /**
     * If the search panel is hidden, the last search results are dropped, so showing the search
     * later starts from an empty list.
     */
    public void servicePanelUnselected() {
        removeDatabaseDeletedListeners();
        if (!searchPanel.isVisible()) {
            latestSearchResults = new MemoryDocumentList();
        }
        menuHelper.getStandardActions().setDownloadActions((Action) null, (Action) null);
        documentTablePanel.getDocumentTable().removeFocusListener(focusGainedListener);
        menuHelper.getStandardActions().setSearchAction(null, false);
    }

    /**
     * Uses the model's provider once a model exists, so the status bar and the table report the
     * model's search status.
     */
    public StatusProvider getStatusProvider() {
        if (serviceModel != null) {
            return serviceModel.getStatusProvider();
        } else {
            return super.getStatusProvider();
        }
    }

    /**
     * Created only once, so repeated setServiceModel calls do not stack up selection listeners.
     */
    SimpleListener summaryDocumentListener = null;

    /**
     * Returns at once for the model already in use. Each new model gets a search listener that
     * cancels any running similarity sort when a search starts, and the status bar and the table
     * switch to the new model's status provider.
     */
    public void setServiceModel(DatabaseServiceModel serviceModel) {
        if (this.serviceModel == serviceModel) {
            return;
        }

        documentTablePanel.setDownloadAndCancelActions(downloadAction, cancelDownloadAction);
        if (summaryDocumentListener == null) {
            summaryDocumentListener = new SimpleListener() {
                public void objectChanged() {
                    // Only the selection changed, so the download-all state does not need to be
                    // recomputed.
                    checkDownloadAndCancel(false, true);
                }
            };
            documentTablePanel.getDocumentTable().selectionListeners.add(summaryDocumentListener);
        }
        this.serviceModel = serviceModel;
        serviceModel.getBasicListeners().addListener(new SearchListener() {
            @Override
            public void onSearchFinished() {
            }

            @Override
            public void onSearchStarted() {
                if (blast != null) {
                    blast.cancel();
                    blast = null;
                }
            }
        });
        searchPanel.setModel(databaseService, serviceModel);
        statusBar.setStatusProvider(getStatusProvider());
        documentTablePanel.setStatusProvider(getStatusProvider());
        validate();
        repaint();
    }

    /**
     * Download is enabled if any selected document is not already downloading: with selection [A,
     * B] and only A downloading, the loop sets false at A and then true at B and stops. It also
     * needs a single source service for the selection, and a reported failure disables it.
     * Download-all is enabled for an empty table, disabled when the documents have no common
     * source service, and otherwise enabled unless every summary document is already downloading.
     * Cancel is enabled while any summary is being downloaded.
     */
    final void checkDownloadAndCancel(boolean failureOccurred, boolean onlyTableSelectionChanged) {
        List<AnnotatedPluginDocument> selection = getSelectedDocuments();
        //noinspection UnusedAssignment
        boolean downloadEnabled = true;
        synchronized (downloadFullDocumentLock) {
            downloadEnabled = true;
            for (AnnotatedPluginDocument doc : selection) {
                if (!summariesBeingDownloaded.contains(doc)) {
                    downloadEnabled = true;
                    break;
                }
                downloadEnabled = false;
            }
        }
        downloadEnabled = downloadEnabled && SummaryDocumentUtilities.findSource(selection).getService() != null;

        if (failureOccurred) {
            downloadEnabled = false;
        }
        if (!onlyTableSelectionChanged) {
            List<AnnotatedPluginDocument> allDocuments = documentTablePanel.getDocumentsCopy();
            if (allDocuments != null && !allDocuments.isEmpty()) {
                if (SummaryDocumentUtilities.findSource(allDocuments).getService() != null) {
                    boolean allAreBeingDownloaded = true;
                    synchronized (downloadFullDocumentLock) {
                        for (AnnotatedPluginDocument doc : allDocuments) {
                            if (SummaryDocument.class.isAssignableFrom(doc.getDocumentClass()) && !summariesBeingDownloaded.contains(doc)) {
                                allAreBeingDownloaded = false;
                                break;
                            }
                        }
                    }
                    downloadAllAction.setEnabled(!allAreBeingDownloaded);
                } else {
                    downloadAllAction.setEnabled(false);
                }
            } else {
                downloadAllAction.setEnabled(true);
            }
        }

        downloadAction.setEnabled(downloadEnabled);
        boolean cancelEnabled;
        synchronized (downloadFullDocumentLock) {
            cancelEnabled = summariesBeingDownloaded.size() > 0;
        }
        cancelDownloadAction.setEnabled(cancelEnabled);
    }

    /**
     * Guards summariesBeingDownloaded, and the updates to currentDownloads made together with it,
     * across this class.
     */
    final Object downloadFullDocumentLock = new Object();
    /**
     * A Vector, because cancelDownloadAction iterates it and clears it outside the lock.
     */
    final List<LiveMemoryDocumentList> currentDownloads = new Vector<LiveMemoryDocumentList>();
    List<AnnotatedPluginDocument> summariesBeingDownloaded = new ArrayList<AnnotatedPluginDocument>();


    /**
     * Starts downloading the full documents for the given summary documents. Summaries that are already being
     * downloaded are skipped.
     *
     * @param docs the documents to download
     * @return true if a download was started, false if no download was started.
     */
    public boolean downloadFromDatabase(List<AnnotatedPluginDocument> docs) {
        // Only summary documents are kept, minus any already downloading: with docs [S1, S2, F],
        // where F is a full document and S1 is in progress, just [S2] goes on.
        final List<AnnotatedPluginDocument> summaries = SummaryDocumentUtilities.getSummaryDocuments(docs);
        synchronized (downloadFullDocumentLock) {
            summaries.removeAll(summariesBeingDownloaded);
        }
        if (summaries.size() == 0) {
            return false;
        }
        final SummaryDocumentUtilities.SourceResult sourceResults = SummaryDocumentUtilities.findSource(new ArrayList<AnnotatedPluginDocument>(summaries));
        // Read-only writable folders and missing source services are reported to the user with a
        // dialog and start nothing.
        if (databaseService instanceof WritableDatabaseService && ((WritableDatabaseService) databaseService).isReadOnly()) {
            Dialogs.showMessageDialog("Could not download full document - The folder is read only.");
            return false;
        }
        if (sourceResults.getNotFoundReason() == SummaryDocumentUtilities.SourceNotFoundReason.SourceServiceNotAvailable) {
            Dialogs.showMessageDialog("Could not download full document - The source service is not available.");
            return false;
        }
        final DatabaseService source = sourceResults.getService();
        // A null service without the unavailable reason means the summaries come from more than
        // one service, which callers must not pass in.
        if (source == null) {
            throw new RuntimeException("Download should not be called on summaries from different services");
        }
        final DownloadFinishedCallback callback = new DownloadFinishedCallback(this);
        final LiveMemoryDocumentList downloadList = serviceModel.retrieveDocuments(source, summaries.toArray(new AnnotatedPluginDocument[summaries.size()]), callback);
        // The model can decline to start a retrieval, in which case nothing is tracked.
        if (downloadList == null) {
            return false;
        }
        // Tracking is recorded, and the table marked, before the listeners are attached, so those
        // listeners and checkDownloadAndCancel see the summaries as in progress.
        synchronized (downloadFullDocumentLock) {
            currentDownloads.add(downloadList);
            summariesBeingDownloaded.addAll(summaries);
            documentTablePanel.getDocumentTable().setDocumentsBeingDownloaded(summariesBeingDownloaded);
        }

        // One named single-thread executor per download, shared by the completion listener and the
        // document listener of that download.
        final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                return new Thread(r, "DownloadDatabaseDocuments");
            }
        });

        downloadList.completionListeners.add(new DownloadCompletionListener(this, downloadList, executor));
        downloadList.addDocumentListener(new DownloadedDocumentListener(this, summaries, source, downloadList, executor));
        return true;
    }

    /**
     * Clears old status messages first. A browse query on a non-browsable service only fires
     * search-finished, so listeners waiting for the search to end still hear about it.
     */
    public void searchDatabase(final Query query) {
        Logs.fine("searchDatabase " + databaseService + " / " + extraServices + " query=" + query);

        assert (query != null);
        documentTablePanel.clearStatus();
        statusBar.clearStatus();

        boolean isBrowse = query.isBrowse();
        boolean serviceIsBrowsable = databaseService.isBrowsable();
        if (isBrowse && !serviceIsBrowsable) {
            serviceModel.getBasicListeners().fireSearchFinished();
            return;
        }
        // Shared with FolderViewLoaderThread so that at most one error dialog is shown between it
        // and the catch block below.
        final AtomicBoolean errorShowing = new AtomicBoolean(false);
        try {
            DocumentTable table = documentTablePanel.getDocumentTable();
            // Selection is saved before a browse and restored after it, so re-browsing keeps what
            // the user had selected.
            if (isBrowse) {
                table.saveSelectedDocuments();
            }
            LiveDocumentList results;
            // The cached browse list is reused only for a browse query whose cache exists and was
            // not interrupted; any search query, or a browse with no usable cache, goes to the
            // model, and a fresh browse result replaces the cache.
            if (latestBrowseResults == null || !(isBrowse) || latestBrowseResults.getStatus() == LiveDocumentList.Status.INTERRUPTED) {
                results = serviceModel.search(query);
                if (isBrowse) {
                    latestBrowseResults = results;
                }
            } else {
                results = latestBrowseResults;
            }
            // Search results are kept only for browsable services, where setSearchPanelVisible
            // switches back to them when the search panel is shown again.
            if (serviceIsBrowsable && !isBrowse) {
                latestSearchResults = results;
            }
            // The folder view document is loaded on its own thread only for a writable primary
            // service without extra services, and only when the browse returned a list.
            if (isBrowse && databaseService instanceof WritableDatabaseService && results != null && extraServices.isEmpty()) {
                new FolderViewLoaderThread(this, "Get folder view document", errorShowing).start();
            }
            internalSetDocumentList(results, false);
            if (isBrowse) {
                table.restoreSelectedDocuments();
            }
            hasDisplayedDocuments = true;
        } catch (final DatabaseServiceModelException e) {
            if (!errorShowing.getAndSet(true)) {
                Dialogs.showMessageDialog("Error querying service: " + e.getMessage(), "Error querying service", null, Dialogs.DialogIcon.ERROR);
            }
        }
    }

    /**
     * Works only with exactly one selected row that holds a sequence. The memory check allows 18
     * bytes per residue for the longest sequence of the same kind plus the query: longest 1000 and
     * query 500 gives 1000*18 + 500*18 = 27000 bytes. The filter is cleared, and the sequences are
     * then ranked into the E-Value field by the reused SimilaritySearch, with progress shown
     * through a busy status.
     */
    public void sortBySimilarityToSelectedDocument() {
        final DocumentTable table = documentTablePanel.getDocumentTable();
        if (table.getSelectedRowCount() != 1) {
            return;
        }
        int[] selectedRows = table.getSelectedRows();
        assert (selectedRows.length == 1);

        int selectedRow = selectedRows[0];

        assert (selectedRow >= 0);

        AnnotatedPluginDocument runningDoc = AliasDocument.followAlias(table.getDocument(selectedRow));

        assert (runningDoc != null);

        if (DocumentType.isSequence(runningDoc)) {
            DocumentCollection documents = documentTablePanel.getDocuments();
            // The query's own type picks the kind compared: nucleotide if the selected document is
            // nucleotide, otherwise amino acid.
            Class<? extends SequenceDocument> documentClass = NucleotideSequenceDocument.class.isAssignableFrom(runningDoc.getDocumentClass()) ? NucleotideSequenceDocument.class : AminoAcidSequenceDocument.class;
            int maxLength = 0;
            for (AnnotatedPluginDocument doc : documents) {
                AnnotatedPluginDocument resolvedDoc = AliasDocument.followAlias(doc);
                if (documentClass.isAssignableFrom(resolvedDoc.getDocumentClass())) {
                    int length = (Integer) resolvedDoc.getFieldValue(DocumentField.SEQUENCE_LENGTH);
                    if (length > maxLength) {
                        maxLength = length;
                    }
                }
            }
            int bytesInBytes = maxLength * 18 + (Integer) runningDoc.getFieldValue(DocumentField.SEQUENCE_LENGTH) * 18;
            if (Utils.isInsufficientMemory(bytesInBytes, "sort these documents")) {
                return;
            }
            SequenceDocument sequence = (SequenceDocument) runningDoc.getDocumentOrNull();
            if (sequence == null) {
                return;
            }
            String query = sequence.getSequenceString();
            SearchQuery.SimilarityQuery q = SearchQuery.Factory.createSimilarityQuery(SequenceUtilities.getAlphabet(sequence), query, new HashMap<>());
            clearFilter();
            if (blast == null) {
                blast = new SimilaritySearch();
            }
            AbstractTaskStatus status = new SimilaritySortStatus(this, getStatusProvider());
            status.showBusy();
            status.showBusyMessage("Calculating similarity ...");
            blast.calculateSimilarity(q, documents, similarityField.getCode(), status);
        }

    }

    public void filterBy(SearchQuery query) {
        documentTablePanel.filterBy(query);
    }

    public void clearFilter() {
        documentTablePanel.clearFilter();
    }

    public int getFilteredDocumentCount() {
        return documentTablePanel.getFilteredDocumentCount();
    }

    public int getTotalDocumentCount() {
        return documentTablePanel.getTotalDocumentCount();
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return documentTablePanel.getSelectedDocuments();
    }

    public void addCountChangeListener(SimpleListener listener) {
        documentTablePanel.addCountChangeListener(listener);
    }

    public void removeCountChangeListener(SimpleListener listener) {
        documentTablePanel.removeCountChangeListener(listener);
    }

    public void cancelSearch() {
        documentTablePanel.cancelSearch();
    }


    /**
     * Returns the collection that was shown before the replacement, read before setDocumentList
     * swaps it out.
     */
    final DocumentCollection internalSetDocumentList(DocumentCollection documentList, boolean serviceChanged) {
        DocumentCollection selectedDocs = documentTablePanel.getDocuments();
        documentTablePanel.setDocumentList(documentList, serviceChanged);
        return selectedDocs;
    }


    public JComponent getExportableComponent() {
        return documentTablePanel.getSelectedDocumentViewerWrapper();
    }

    /**
     * The selection is left alone while any viewer is saving, with a warning logged instead.
     */
    public void setSelectedDocumentsByURN(List<AnnotatedPluginDocument> documents, boolean scrollToSelection, boolean markAsUnreadIfNotSelected, boolean clearSelection) {
        if (documentTablePanel.getViewersPanel().isAnyViewerCurrentlySaving()) {
            Logs.warning("Not selecting documents, because a viewer is currently in the process of saving");
            return;
        }
        documentTablePanel.setSelectedDocuments(documents, scrollToSelection, markAsUnreadIfNotSelected, clearSelection);
    }

    public DocumentTablePanel getDocumentTablePanel() {
        return this.documentTablePanel;
    }

    /**
     * The columns are always rebuilt; the preview is only repopulated when the viewers panel is on
     * screen.
     */
    public void refresh() {
        documentTablePanel.getDocumentTable().recreateColumnModel();
        if (documentTablePanel.getViewersPanel().isShowing()) {
            documentTablePanel.populatePreviewPanel();
        }
    }

    /**
     * Whether the panel may close is decided entirely by the document table panel's unselecting
     * step.
     */
    public boolean canClose() {
        return documentTablePanel.servicePanelUnselecting();
    }

    public DatabaseService getService() {
        return this.databaseService;
    }

    /**
     * The primary service comes first and the extra services follow, with a null primary or a null
     * extras list skipped.
     */
    public List<DatabaseService> getServices() {
        List<DatabaseService> services = new ArrayList<DatabaseService>();
        if (databaseService != null) {
            services.add(databaseService);
        }
        if (extraServices != null) {
            services.addAll(extraServices);
        }
        return services;
    }

    public boolean isBrowsable() {
        return databaseService.isBrowsable();
    }

    public boolean isAdvancedSearchable() {
        return SearchPanel.isAdvancedSearchable(databaseService);
    }

    public void setSearchableStatus(boolean isSearchable, String message) {
        searchPanel.setSearchableStatus(isSearchable, message);
    }

    /**
     * Matches any text, without further match-type guessing.
     */
    public void doBasicSearch(String searchText, boolean promptDiscardExistingResults) {
        doBasicSearch(searchText, promptDiscardExistingResults, BasicSearchPanel.MatchType.TEXT_ANY, false);
    }


    /**
     * Must run on the event dispatch thread. The discard prompt appears only when the table
     * already has documents and the caller asks for it; answering no cancels the search.
     */
    public void doBasicSearch(String searchText, boolean promptDiscardExistingResults, BasicSearchPanel.MatchType matchType, boolean allowFurtherMatchTypeGuessing) {
        Utils.assertEventDispatchThread();
        if (documentTablePanel.getDocumentsCopy().size() > 0 && promptDiscardExistingResults) {
            if (!Dialogs.showYesNoDialog("You already have some search results in this database. Do you wish to discard them?", "Discard Results", null, Dialogs.DialogIcon.QUESTION)) {
                return;
            }
        }

        searchPanel.doBasicSearch(searchText, matchType, allowFurtherMatchTypeGuessing);
    }

    /**
     * Remembers that the search panel was visible when the table was collapsed, so expanding can
     * show it again.
     */
    boolean searchWasVisible = false;

    /**
     * Collapsing with the search visible hides it without moving focus or changing the table and
     * sets searchWasVisible. A later expand shows it again and clears the flag. Collapsing with
     * the search hidden leaves it hidden and resets the flag to false.
     */
    public void setDocumentTableCollapsed(boolean collapsed) {
        boolean justHandleDocTable = true;
        if (collapsed && searchPanel.isVisible()) {
            justHandleDocTable = false;
            searchWasVisible = true;
            setSearchPanelVisible(false, true);
            menuHelper.getStandardActions().setSearchSelected(false);
        }

        documentTablePanel.setDocumentTableCollapsed(collapsed);

        if (justHandleDocTable) {
            if (!collapsed && searchWasVisible) {
                setSearchPanelVisible(true, true);
                menuHelper.getStandardActions().setSearchSelected(true);
            }
            searchWasVisible = false;
        }
    }

    public SearchPanel getSearchPanel() {
        return this.searchPanel;
    }

    /**
     * The provider is handed to a new StatusOverrideThread rather than being applied on the
     * calling thread.
     */
    public void setStatusProvider(final StatusProvider statusProvider) {
        new StatusOverrideThread(this, "setStatusProvider", statusProvider).start();
    }

    /**
     * Stored for the search panel's show and hide listener, which resets it, and also given to the
     * status bar.
     */
    public void setFilterPanel(FilterPanel filterPanel) {
        this.filterPanel = filterPanel;
        statusBar.setFilterPanel(filterPanel);
    }

    public void setDocumentColumnsButton(JButton columnsShowingButton) {
        statusBar.setDocumentColumnsButton(columnsShowingButton);
    }

}
