/*
 * Shows a tabbed set of document viewers for a list of documents and rebuilds them whenever the
 * documents, plugins or license change. setDocuments and clear follow aliases and ask about
 * unsaved edits. handleSetDocuments then empties the tabs on the event thread and starts a
 * low-priority background thread that picks viewer factories, may swap them for a load prompt on
 * large selections, and loads plugin documents while reporting progress. The result returns to the
 * event thread in handleSetDocumentComplete, which builds the wrappers, tabs and toolbars, merges
 * each viewer's save action into one combined save action, and registers reload listeners. A
 * loading-session counter (setDocumentsID) and a completion-call counter make stale background
 * work and stale reload runnables discard themselves rather than overwrite newer state.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.LicenseSpecificComponent;
import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.GetDocumentOrCrashException;
import com.nordedex.core.documents.PluginDocumentCache;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.documents.DocumentRevisionNumbers;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentListener;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.NoLongerViewedListener;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.xjam.ViewerVisibilityMenu;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.RequireProVersionViewerFactory;
import com.nordedex.iseek.plugin.DocumentViewerFactories;
import com.nordedex.plugins.socialnetworking.ShareActions;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.MemoryUtilities;
import com.nordedex.utilities.Utils;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.Border;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 *
 * Displays the viewers for a set of documents.
 *
 */
public class ViewersPanel extends AbstractViewersPanel {

    /**
     * Tabbed container for every wrapper shown here, including permanent tabs. Its tab-change
     * events store the preferred view.
     */
    private final ViewerTabs tabs;

    /**
     * Combined save action shown in the main toolbar. It acts for all save actions collected from
     * the current viewers and runs only those that are enabled when clicked.
     */
    private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to disk", StandardIcons.save.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            // Iterates over a copy, so changes made to saveActions while a save runs cannot break
            // the loop.
            for (GeneiousAction action : new ArrayList<GeneiousAction>(saveActions)) {
                if (action.isEnabled()) {
                    action.actionPerformed(e);
                }
            }
        }

        @Override
        public boolean isEnabled() {
            for (GeneiousAction action : saveActions) {
                if (action.isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    }.setInMainToolbar(true);

    /**
     * Save actions of the viewers now shown, each with saveActionEnabledListener attached.
     * clearSaveActions detaches the listeners and empties this list together with
     * viewersWithSaveActions.
     */
    final private List<GeneiousAction> saveActions = new ArrayList<GeneiousAction>();
    /**
     * Wrappers whose viewer supplied a save action and that were put in a tab rather than the help
     * panel. Used for the duplicate-edit warning and for editing-disabled messages.
     */
    private List<DocumentViewerWrapper> viewersWithSaveActions = new ArrayList<DocumentViewerWrapper>();

    /**
     * Listener currently registered for license-type changes. reloadIfLicenseChanges replaces it,
     * so at most one is registered at a time.
     */
    private SimpleListener reloadIfLicenseChanges = null;
    /**
     * Listener currently registered for plugin changes. It is replaced in the same way and dropped
     * whenever viewers are cleared.
     */
    private SimpleListener reloadIfPluginChanges = null;

    /**
     * Switches between the loading display and the tab panel. Calls are keyed by loading-session
     * id, so a stale session cannot end a newer one's loading display.
     */
    private final LoadingPanelController contentPresenter;

    /**
     * Documents exactly as given, before aliases are followed. Used for naming, for the new-window
     * button and for editing-disabled messages.
     */
    private List<AnnotatedPluginDocument> documentsBeforeFollowingAliases;
    /**
     * Documents after aliases are followed, which is what the viewers display. The list is changed
     * in place and never reassigned, so getDocuments hands out this live list.
     */
    private List<AnnotatedPluginDocument> documents;

    /**
     * Dialog title and button labels for the conflicting-changes prompt built in viewerReload.
     */
    static final String CONFLICTING_CHANGES_TITLE = "Conflicting changes!";
    static final String DISCARD_LOCAL_CHANGES = "Discard changes in viewer";
    static final String KEEP_LOCAL_CHANGES = "Keep changes in viewer";

    /**
     * Main frame or document frame. Controls the size restriction, the secondary-frame filter, the
     * extra toolbar buttons, help-panel routing and the split identifier.
     */
    private final ViewersPanelUtilities.ViewerLocation location;
    /**
     * Cache from the last load that completed while still current. It is nulled whenever the
     * documents change or a load starts.
     */
    private PluginDocumentCache pluginDocumentCache;

    /**
     * True while the shown factories include a LoadDocumentsViewerFactory prompt. While true,
     * reloads do nothing, and removeDocumentRestriction can rerun loading without the size limit.
     */
    private boolean isDocumentRestrictionInPlace = false;

    /**
     * Current split layout. It drives toolbar labels, expander buttons and toolbar collapsing, and
     * forms the key string passed to viewers and to document loading.
     */
    private ViewersPanelUtilities.PanelState splitLocation;

    private MainFrameHelperBase mainFrameHelper;

    /**
     * Per-package preferences node. It stores the preferred tab for each combination of viewers.
     */
    private static Preferences getPrefs() {
        return FilePreferences.userNodeForPackage(ViewersPanel.class);
    }

    /**
     * Drops the cache reference and unhooks the selection listener registered by the last
     * handleSetDocumentComplete, so a stale panel state no longer restores pending selections.
     */
    private void clearPluginDocumentCache() {
        pluginDocumentCache = null;
        ViewersPanelUtilities.removeChangeListener(currentSetSelectionListener);
    }

    private MainMenuManager menuHelper;
    /**
     *
     * @param documentsToDisplay documents to view in this viewersPanel. Can be empty
     * @param menuHelper Reference to the main menu helper
     * @param splitLocation Specifies The split location option that should be used for the toolbar buttons
     */
    public ViewersPanel(List<AnnotatedPluginDocument> documentsToDisplay, MainMenuManager menuHelper, ViewersPanelUtilities.ViewerLocation location,
                               ViewersPanelUtilities.PanelState splitLocation) {
        // Builds the tabs inside a panel that the loading controller shows, then starts the first
        // load. documentsToDisplay may be empty.
        super(menuHelper.getMainFrameHelper());
        this.menuHelper = menuHelper;
        mainFrameHelper = menuHelper.getMainFrameHelper();
        this.location = location;
        this.splitLocation = splitLocation;

        this.documents = new ArrayList<AnnotatedPluginDocument>();
        this.documentsBeforeFollowingAliases = new ArrayList<AnnotatedPluginDocument>();

        JPanel panel = new JPanel();

        tabs = new ViewerTabs(menuHelper, mainFrameHelper);
        // Every tab switch stores the newly selected viewer as the preferred one for the current
        // combination of viewers.
        tabs.addTabChangeListener(new SimpleListener() {
            public void objectChanged() {
                savePreferredView();
            }
        });

        add(tabs, BorderLayout.CENTER);

        panel.setLayout(new BorderLayout());
        panel.add(tabs, BorderLayout.CENTER);
        // The controller gets the panel through a supplier and uses
        // isThisLoadingSessionInvalidated to tell whether a session it was given is stale.
        contentPresenter = new LoadingPanelController(this, () -> panel, this::isThisLoadingSessionInvalidated);

        // Must come last, because loading uses tabs, contentPresenter and both document lists,
        // which are set up above.
        setDocuments(documentsToDisplay, null);
        Logs.fine("Created ViewersPanel " + System.identityHashCode(this));
    }

    /**
     * A session is stale once any newer id has been issued. For example, session 3 becomes stale
     * as soon as the counter reaches 4.
     */
    private boolean isThisLoadingSessionInvalidated(int loadingSessionIdToCheck) {
        return setDocumentsID.get() != loadingSessionIdToCheck;
    }

    /**
     * Wrappers added as the first tabs on every rebuild and registered for edit tracking each
     * time. Their names also form part of the preference key.
     */
    private final List<DocumentViewerWrapper> permanentTabComponents = new ArrayList<DocumentViewerWrapper>();

    /**
     * Takes effect at the next rebuild of the tabs, not immediately.
     */
    public void addPermanentTab(DocumentViewerWrapper tabComponent) {
        permanentTabComponents.add(tabComponent);
    }

    /**
     * Clears the current viewers on the event thread, waiting if called from elsewhere, and starts
     * background loading if the clear succeeds. Returns false when the clear is refused, because a
     * prompt is already active or the user declined to continue. In that case runWhenComplete
     * never runs.
     */
    final boolean handleSetDocuments(Runnable runWhenComplete) {
        if (runWhenComplete == null) {
            // A null runWhenComplete becomes an empty runnable, so the completion step can always
            // start it.
            runWhenComplete = new Runnable() {
                public void run() {
                }
            };
        }
        final Runnable runAfterwards = runWhenComplete;
        // Starts true, and only the refused-clear path sets it to false. invokeNowOrWait has
        // finished before the flag is read below.
        final AtomicBoolean completed = new AtomicBoolean(true);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                if (!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                    completed.set(false);
                    return;
                }
                // Only the main frame restricts loading of large multi-document selections. Other
                // locations always load fully.
                boolean restrictDocumentSizeForLargeDocumentAndMultipleValues = location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME;
                handleSetDocumentsInBackgroundThreadSoon(restrictDocumentSizeForLargeDocumentAndMultipleValues, runAfterwards);
            }
        });
        return completed.get();
    }

    private void handleSetDocumentsInBackgroundThreadSoon(boolean restrictDocumentSizeForLargeDocumentAndMultipleValues, Runnable runWhenComplete) {
        // Shows an empty set of viewers and drops the save actions and cache before the loading
        // thread starts.
        clearResults();
        startHandleSetDocumentsThread(restrictDocumentSizeForLargeDocumentAndMultipleValues, runWhenComplete);
    }

    /**
     * Incremented every time a new set of {@link AnnotatedPluginDocument}s is passed to
     * {@link #startHandleSetDocumentsThread(boolean, Runnable)}. A loading thread whose id is no longer
     * current discards its results instead of displaying them.
     */
    private final AtomicInteger setDocumentsID = new AtomicInteger(0);

    /**
     * Must run on the event thread. The document snapshot and the new session id are taken before
     * the thread starts, so later edits to documents cannot change what this thread loads, and a
     * later call only makes this session stale.
     */
    private void startHandleSetDocumentsThread(final boolean restrictDocumentSizeForLargeDocumentAndMultipleValues, final Runnable runWhenComplete) {
        Utils.assertEventDispatchThread();
        Logs.fine("startHandleSetDocumentsThread in " + System.identityHashCode(this) + " for " + Lists.transform(documents, AnnotatedPluginDocument::getName));
        final AnnotatedPluginDocument[] documentsSnapshot = documents.toArray(new AnnotatedPluginDocument[0]);
        final int newId = setDocumentsID.incrementAndGet();
        Thread thread = new Thread(new Runnable() {
            public void run() {
                handleSetDocumentsReal(documentsSnapshot, newId, restrictDocumentSizeForLargeDocumentAndMultipleValues, runWhenComplete);
            }
        }, "handle set documents");
        // Priority 2 is below Java's normal priority of 5, so loading runs behind ordinary
        // threads.
        thread.setPriority(2);
        thread.start();
    }

    /**
     * Runs off the event thread. It chooses factories for the snapshot, may swap some for a load
     * prompt, loads plugin documents into a fresh cache if a factory needs them, and then passes
     * the result to the event thread. The session id is checked at the start, during loading and
     * before display, so an outdated session shows nothing.
     */
    private void handleSetDocumentsReal(AnnotatedPluginDocument[] documents, final int thisSetDocumentsId, boolean restrictDocumentSizeForLargeDocumentAndMultipleValues, Runnable runWhenComplete) {
        // Stops at once if a newer session started before this thread got going.
        if (setDocumentsID.get() != thisSetDocumentsId) {
            return;
        }

        final int nOps = documents.length;

        boolean restrictDocumentSizeForThisSession = false;
        // The size check applies only to two or more documents, so a single large document is
        // always loaded.
        if (restrictDocumentSizeForLargeDocumentAndMultipleValues && documents.length > 1) {
            restrictDocumentSizeForThisSession = haveDocumentsExceededMaximumSizeForLoading(documents);
        }
        clearPluginDocumentCache();
        // nOps, the document count, is passed to factory selection.
        DocumentViewerFactory[] relevantFactories = DocumentViewerFactories.viewerFactoriesFor(documents, nOps);
        MemoryUtilities.freeMemory();

        boolean isInternalPlugins = false;
        // Plugin documents need loading only if at least one chosen factory asks for them.
        for (DocumentViewerFactory f : relevantFactories) {
            if (f.loadInternalPluginDocuments()) {
                isInternalPlugins = true;
                break;
            }
        }
        // For oversized selections, every factory that needs loaded documents is dropped in favour
        // of one LoadDocumentsViewerFactory prompt, placed first. The other factories are kept.
        // Loading is then skipped, and the prompt later sets isDocumentRestrictionInPlace.
        if (restrictDocumentSizeForThisSession && isInternalPlugins) {
            isInternalPlugins = false;
            // offer to load the documents, and keep only the factories that don't need them loaded
            List<DocumentViewerFactory> allDocuments = new ArrayList<DocumentViewerFactory>();
            allDocuments.add(new LoadDocumentsViewerFactory(
                    "Large Documents",
                    "The selected documents are very large and may take a long time to load for viewing.<br><br><b>This is not necessary for running some operations on them.</b>",
                    "View Documents"));
            for (DocumentViewerFactory f : relevantFactories) {
                if (!f.loadInternalPluginDocuments()) {
                    allDocuments.add(f);
                }
            }
            relevantFactories = allDocuments.toArray(new DocumentViewerFactory[0]);
        }
        List<AnnotatedPluginDocument> documentsToView = Arrays.asList(documents);

        // Zero when no factory matched, which skips loading even when isInternalPlugins is true.
        int nPlugin = relevantFactories.length == 0 ? 0 : nOps;
        // Each session gets a new cache. It is published to the field only if this session is
        // still current when results are shown.
        final PluginDocumentCache pluginDocumentCache1 = new PluginDocumentCache();
        try {
            // Shows the loading display for this session and returns the progress sink that the
            // cache reports into.
            ProgressListener progress = contentPresenter.startLoading(thisSetDocumentsId);
            if (isInternalPlugins) {
                // When loading reports false, the cancel check having seen a newer session or
                // loading having otherwise stopped, nothing is viewed. A single "Try Again" prompt
                // replaces all the factories.
                if (nPlugin > 0 && !pluginDocumentCache1.loadDocuments(documentsToView, false, Arrays.asList(relevantFactories), getSplitLocationIdentifier(), progress, new PluginDocumentCache.CancelCheck() {
                    public boolean isCanceled() {
                        // interrupted by subsequent selection change event
                        return thisSetDocumentsId != setDocumentsID.get();
                    }
                })) {
                    // bail!
                    documentsToView = new ArrayList<AnnotatedPluginDocument>();
                    relevantFactories = new DocumentViewerFactory[]{new LoadDocumentsViewerFactory(
                            "Loading Interrupted", "Cannot view documents because loading was canceled or interrupted.", "Try Again")
                    };
                    // Discards whatever was partly loaded.
                    pluginDocumentCache1.clear();
                }
            } else {
                documentsToView = Arrays.asList(documents);
            }
        } finally {
            // Runs in finally on the event thread, so this session's loading display is ended even
            // if loading threw.
            Utils.runInSwingThread(new Runnable() {
                public void run() {
                    contentPresenter.finishLoading(thisSetDocumentsId);
                }
            });
        }
        // Copies the results into final locals for the event-thread runnable below.
        final AnnotatedPluginDocument[] finalDocuments = documentsToView.toArray(new AnnotatedPluginDocument[0]);
        final DocumentViewerFactory[] finalRelevantFactories = relevantFactories;
        // Back on the event thread, only the current session shows its viewers, restores the
        // preferred tab, publishes its cache and refreshes menus. Stale sessions are skipped.
        Utils.invokeLater(new Runnable() {
            public void run() {
                if (thisSetDocumentsId == setDocumentsID.get()) {
                    // (thisSetDocumentsId were correct to be executing this code...)
                    handleSetDocumentComplete(finalDocuments, finalRelevantFactories, null);
                    // Runs after the tabs exist, so the remembered viewer can be found among them.
                    restoreState();
                    pluginDocumentCache = pluginDocumentCache1;
                    menuHelper.refreshMenuSoon();
                }
                else if (documents.length == 0) {
                    // do nothing...
                }
                else {
                    // if we are here then a new setDocuments call has invalidated this viewerPanel already... just ignore this as it will get repainted
                    Logs.fine("ignoring a setDocuments call because a more recent set of documents was set before the previous set finished loading");
                }
                // Also runs for stale sessions, so pending selections are still applied and the
                // completion callback still starts.
                DocumentEditManager.applyPendingSelection();
                // runWhenComplete runs on its own priority-2 thread, not the event thread, and it
                // runs even when this session was stale.
                Thread t = new Thread(runWhenComplete, "Execute runWhenComplete runnable passed to startHandleSetDocumentsThread()");
                t.setPriority(2);
                t.start();
            }
        });
    }

    /**
     * Each document counts its size plus a fixed 20000, and the method returns true as soon as the
     * running total exceeds 20000000. For three documents of 7000000 each, the totals are 7020000,
     * 14040000 and then 21060000, so it returns true at the third. Ten empty documents total
     * 200000 and give false.
     */
    private boolean haveDocumentsExceededMaximumSizeForLoading(AnnotatedPluginDocument[] documents) {
        long totalDocumentSize = 0;
        for (AnnotatedPluginDocument d : documents) {
            totalDocumentSize += d.getSize() + 20000L;

            if (totalDocumentSize > 20000000L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops save actions and the cache, then shows empty tabs on the event thread, waiting if
     * needed.
     */
    private void clearResults() {
        clearSaveActions();
        clearPluginDocumentCache();
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                handleSetDocumentComplete(new AnnotatedPluginDocument[0], new DocumentViewerFactory[0], null);
            }
        });
    }

    /**
     * When a load prompt is showing, clears the viewers and reloads with no size restriction,
     * running invokeAfterwards once loading completes. Otherwise it runs invokeAfterwards at once.
     * If the clear is refused, invokeAfterwards is never run.
     */
    public void removeDocumentRestriction(final Runnable invokeAfterwards) {
        if (isDocumentRestrictionInPlace) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    if (!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                        return;
                    }
                    handleSetDocumentsInBackgroundThreadSoon(false, invokeAfterwards);
                }
            });
        } else {
            if (invokeAfterwards != null) {
                invokeAfterwards.run();
            }
        }
    }

    /**
     * Compares element by element by identity, treating null as empty. The same documents in a
     * different order count as different, and an empty list matches when nothing is shown.
     */
    private boolean areTheseTheCurrentlyViewedDocuments(List<AnnotatedPluginDocument> otherDocuments) {
        List<AnnotatedPluginDocument> current = getDocuments();
        if (otherDocuments == null) {
            otherDocuments = Collections.emptyList();
        }
        if (current == null) {
            current = Collections.emptyList();
        }
        if (otherDocuments.size() != current.size()) {
            return false;
        }

        for (int i = 0; i < current.size(); i++) {
            if (otherDocuments.get(i) != current.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * When set, this name wins over the stored preferred view, and setSelectedViewer is told the
     * override is active.
     */
    public static String OVERRIDE_PREFERRED_VIEW = null;

    /**
     * Selects the stored tab for the current combination of viewers. Does nothing when no name is
     * stored and no override is set, and otherwise records the choice for usage tracking.
     */
    private void restoreState() {
        String preferredView = getPreferredView();

        if (OVERRIDE_PREFERRED_VIEW != null) {
            preferredView = OVERRIDE_PREFERRED_VIEW;
        }

        if (preferredView == null) {
            return;
        }

        UsageTrackingConstants.track("viewerTabRestoreSelected=" + preferredView);
        tabs.setSelectedViewer(preferredView, OVERRIDE_PREFERRED_VIEW != null);
    }

    private void savePreferredView() {
        // Does nothing when no tab is selected, so an empty panel never overwrites the stored
        // choice.
        DocumentViewerWrapper currentViewer = tabs.getSelectedViewerWrapper();
        if (currentViewer != null) {
            getPrefs().put(getPrefKeyForViewers(), currentViewer.getName());
        }
    }

    /**
     * Null when nothing was stored for this combination, which makes restoreState return early.
     */
    private String getPreferredView() {
        return getPrefs().get(getPrefKeyForViewers(), null);
    }

    /**
     * The key lists every shown viewer name and then every permanent tab name, each followed by an
     * underscore. For example, viewers A and B with permanent tab P give "A_B_P_", so each
     * combination and order of viewers keeps its own preferred tab.
     */
    private String getPrefKeyForViewers() {
        StringBuilder key = new StringBuilder();
        List<DocumentViewerWrapper> currentlyDisplayedViewers = tabs.getCurrentlyDisplayedViewers();
        for (DocumentViewerWrapper  viewer: currentlyDisplayedViewers) {
            if (viewer != null) {
                key.append(viewer.getName()).append("_");
            }
        }
        for (DocumentViewerWrapper viewer: permanentTabComponents) {
            key.append(viewer.getName()).append("_");
        }
        return key.toString();
    }

    /**
     * Factory class names that have created a viewer at least once, shared by all panels. The
     * first creation for each class skips the slow-creation warning but gets the
     * enabled-save-action check.
     */
    private static Set<String> initialisedViewers = new HashSet<String>();

    /**
     * Replaced on every handleSetDocumentComplete, after the old listener has been removed from
     * the previously displayed documents.
     */
    private DocumentListener documentListener; // strongly referenced (weak references for documents only...)
    /**
     * Documents that documentListener is attached to. Used to detach it before switching to new
     * documents.
     */
    private AnnotatedPluginDocument[] currentlyDisplayedDocuments = new AnnotatedPluginDocument[0];

    /**
     * Generation counter raised on every handleSetDocumentComplete. A reload runnable built for an
     * older generation returns without acting.
     */
    private int numberOfCallsMadeToHandleSetDocumentComplete = 0;

    /**
     *
     * @param documents The documents to display
     * @param documentViewerFactories factories to create viewers from
     * @param viewersToReuse viewers to reuse if they were available and determined reusable
     */
    private void handleSetDocumentComplete(AnnotatedPluginDocument[] documents, DocumentViewerFactory[] documentViewerFactories, Map<DocumentViewerFactory, DocumentViewerWrapper> viewersToReuse) {
        // A disposed panel ignores late results.
        if (isDisposed) {
            return;
        }
        Utils.assertEventDispatchThread();
        // The focus owner is remembered so focus can return to it after the tabs are rebuilt.
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        // createViewerWrapper fills this map from factory to wrapper, for tabbed viewers only. The
        // reload runnables built below share the map and read it when they run.
        final HashMap<DocumentViewerFactory, DocumentViewerWrapper> viewerComponentMap = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();

        // Unhooks the listener from the previously displayed documents before switching to the new
        // ones.
        for (AnnotatedPluginDocument currentlyDisplayed : currentlyDisplayedDocuments) {
            currentlyDisplayed.removeWeakReferenceDocumentListener(documentListener);
        }

        numberOfCallsMadeToHandleSetDocumentComplete++;
        // Two reloaders share one map. The document-change reloader keeps viewers whose documents
        // kept their revision numbers, and the license reloader keeps only viewers with unsaved
        // edits.
        final Runnable viewerReload = viewerReload(viewerComponentMap, documents, true, numberOfCallsMadeToHandleSetDocumentComplete);
        final Runnable viewerReloadAfterLicenseChange = viewerReload(viewerComponentMap, documents, false, numberOfCallsMadeToHandleSetDocumentComplete);
        // Document changes are routed through this. While any viewer here or in any open panel is
        // saving, it retries every 500 ms; otherwise it reloads.
        final Runnable deferredReload = new Runnable() {
            public void run() {
                if (isAnyViewerCurrentlySaving(viewerComponentMap.values()) || isAnyViewersPanelCurrentlySaving(DocumentEditManager.getOpenViewers())) {
                    // Oh no! It's saving still. Try again later!
                    CallSoon.add(this, 500L, true);
                }
                else {
                    viewerReload.run();
                }
            }
        };

        currentlyDisplayedDocuments = documents;
        documentListener = new DocumentListener() {
            // Only changes that ask for viewers to be repopulated schedule the reload, 500 ms
            // later.
            public void documentChanged(AnnotatedPluginDocument document, boolean repopulateDocumentViewers) {
                if (!repopulateDocumentViewers) {
                    return;
                }
                CallSoon.add(deferredReload, 500L, true);
            }
        };
        for (AnnotatedPluginDocument document : documents) {
            document.addWeakReferenceDocumentListener(documentListener);
        }

        // The restriction is in place exactly when some factory is a load prompt.
        isDocumentRestrictionInPlace = false;
        for (DocumentViewerFactory factory : documentViewerFactories) {
            if (factory instanceof LoadDocumentsViewerFactory) {
                isDocumentRestrictionInPlace = true;
                break;
            }
        }

        // The visibility popup is attached only outside dev-only-tools and test modes. In those
        // modes every viewer is shown, as the filter below shows.
        if (!ProductName.isDevOnlyToolsEnabled() && !TestGeneious.isRunningTest()) {
            ViewerVisibilityMenu.attachPopupMenu(tabs.getTabbedPane(), documentViewerFactories, viewerReload);
        }

        boolean hasUnsavedChanges = hasUnsavedChanges();

        // The reuse path keeps the given wrappers alive. Otherwise every viewer is torn down.
        // Neither branch prompts about saving here.
        if (viewersToReuse != null) {
            clearCurrentViewerComponents(viewersToReuse.values());
        } else {
            assert !hasUnsavedChanges : "oh no";
            clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        }

        // Busy state, paired with endBusy after all tabs are added.
        GuiUtils.beginBusy();

        boolean isProTabSelected = false;

        // Removes both listeners before viewers are created. They are registered again afterwards
        // with this generation's runnables.
        reloadIfLicenseChanges(null);
        reloadIfPluginChanges(null);

        // Permanent tabs come first and are registered for edit tracking on every rebuild.
        for (DocumentViewerWrapper tabComponent : permanentTabComponents) {
            tabs.addTab(tabComponent);
            DocumentEditManager.registerViewer(getDocuments(), tabComponent, this);
        }

        // Creation runs under the first document's lock. Factories are visited in precedence order
        // and then in array order, and each must be visible (or dev/test mode must be on) and,
        // outside the main frame, displayable in a secondary frame.
        synchronized (getLock(documents)) {
            for (DocumentViewerFactory.ViewPrecedence precedence : DocumentViewerFactory.ViewPrecedence.values()) {
                for (DocumentViewerFactory documentViewerFactory : documentViewerFactories) {
                    if (documentViewerFactory.getPrecedence() == precedence &&
                        (ProductName.isDevOnlyToolsEnabled() || TestGeneious.isRunningTest() || ViewerVisibilityMenu.isViewerVisible(documentViewerFactory))) {
                    if ((location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME ||
                            documentViewerFactory.isDisplayableInSecondaryFrame())
                            ) {

                        // Any qualifying pro-only factory turns on reloading after license
                        // changes.
                        if (documentViewerFactory.isProOnly()) {
                            isProTabSelected = true;
                        }

                        createViewerWrapper(documents, viewersToReuse, viewerComponentMap, documentViewerFactory);
                    }
                    }
                }
            }
        }

        if (isProTabSelected) {
            // Only then does a license change trigger a reload, which keeps viewers with unsaved
            // edits.
            reloadIfLicenseChanges(viewerReloadAfterLicenseChange);
        }
        // A plugin change runs ClearDocumentsRunnable for this panel.
        reloadIfPluginChanges(new ClearDocumentsRunnable(this));
        tabs.doneAddingTabs();
        GuiUtils.endBusy();

        ViewersPanelUtilities.notifyViewListeners(viewerComponentMap, location);


        // Focus is restored later, and only if the old owner is still showing inside this panel.
        if (focusOwner != null) {
            Utils.invokeLater(new Runnable() {
                public void run() {
                    if (focusOwner.isShowing() && isAncestorOf(ViewersPanel.this, focusOwner)) {
                        focusOwner.requestFocusInWindow();
                    }
                }
            });
        }
        // Replaces the previous selection listener, so each panel has at most one registered.
        ViewersPanelUtilities.removeChangeListener(currentSetSelectionListener);
        currentSetSelectionListener = new SimpleListener() {
            public void objectChanged() {
                // we might get this call a long time after creating it as we are a change listener on everything. Thus we should check whether
                // our state is still relevent when executed
                if (documents.length > 0) {   // won't have changed in the first instance when this viewersPanel is created
                    ViewersPanelUtilities.restorePending(ViewersPanel.this);
                }
            }
        };
        ViewersPanelUtilities.addChangeListener(currentSetSelectionListener);
        // Also restores at once. Skipped when there are no documents, as on first construction.
        if (documents.length > 0) {   // won't have changed in the first instance when this viewersPanel is created
            ViewersPanelUtilities.restorePending(ViewersPanel.this);
        }

        // Refreshes editing state for the new documents.
        DocumentEditManager.refreshEditingState(Arrays.asList(documents));
    }

    private SimpleListener currentSetSelectionListener;


    /**
     * Walks up the parents starting from descendant itself, so a component counts as its own
     * ancestor. Returns false for null.
     */
    private static boolean isAncestorOf(Component ancestor, Component descendant) {
        while (descendant != null) {
            if (descendant == ancestor) {
                return true;
            }
            descendant = descendant.getParent();
        }
        return false;
    }

    /**
     * Creates or reuses the viewer for one factory, registers it, times its creation, wires its
     * save action and builds its toolbar. It then places the viewer in either the help panel or a
     * tab. Only tabbed wrappers enter viewerComponentMap and currentViewerComponents.
     */
    private void createViewerWrapper(AnnotatedPluginDocument[] documents, Map<DocumentViewerFactory, DocumentViewerWrapper> viewersToReuse, Map<DocumentViewerFactory, DocumentViewerWrapper> viewerComponentMap, DocumentViewerFactory documentViewerFactory) {
        long startTime = SystemUtilities.milliTime();
        Utils.assertEventDispatchThread();
        DocumentViewerWrapper viewerWrapper = null;
        if (viewersToReuse != null) {
            viewerWrapper = viewersToReuse.get(documentViewerFactory);
        }
        DocumentViewer documentViewer;
        boolean reusingViewer = false;
        // Reuses only when a kept wrapper exists and still holds a viewer. Reused viewers keep
        // their existing toolbar.
        if (viewerWrapper != null && viewerWrapper.getDocumentViewer() != null) {
            documentViewer = viewerWrapper.getDocumentViewer();
            reusingViewer = true;
        }
        else {
            // Revision numbers are taken before the viewer is created. viewerReload later compares
            // against them through haveDocumentRevisionNumbersChanged to detect outside changes.
            DocumentRevisionNumbers documentBinding = new DocumentRevisionNumbers(documents);
            documentViewer = createViewer(documents, documentViewerFactory);
            viewerWrapper = new DocumentViewerWrapper(documentViewer, documentViewerFactory, documents, this, documentBinding);
        }
        // A null viewer, from failed creation, is not registered and gets no component, so nothing
        // else happens for it below.
        if (documentViewer != null) {
            DocumentEditManager.registerViewer(getDocuments(), viewerWrapper, this);
        }


        JComponent component = documentViewer == null ? null : viewerWrapper.getComponent();
        String viewerName = viewerWrapper.getName();

        long time = SystemUtilities.milliTime() - startTime;
        String key = documentViewerFactory.getClass().getName();
        // Slow means at least 400 ms for factory classes whose name starts with the sequence
        // viewer plugin prefix and 100 ms otherwise, or at least 100 ms whenever debugging. For
        // example, 150 ms is slow for an ordinary factory but not for the sequence viewer unless
        // debugging.
        boolean slow = time >= (key.startsWith("com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin") ? 400 : 100) ||
                (time >= 100 && Utils.isDebugging());
        // Only the first creation per factory class in this process is forgiven.
        boolean forgiveIfSlow = !initialisedViewers.contains(key);
        initialisedViewers.add(key);
        if (slow && !forgiveIfSlow) {
            Logs.warning("took " + time + " milliseconds to initialise DocumentViewerFactory =" + viewerName + ". " +
                    "Generally, these should return quickly and do all the work when first painted.");
        }

        if (component != null) {

            GeneiousAction saveAction = viewerWrapper.getSaveAction();
            if (saveAction != null) {
                // A save action already enabled at creation throws, but this is checked only on
                // the class's first creation.
                if (forgiveIfSlow && saveAction.isEnabled()) {
                    throw new IllegalStateException("A DocumentViewer (" + documentViewer.getClass() + ") ActionProvider should not provide a saveAction that is enabled initially. The save action must only become enabled when the user has made some changes.");
                }
                // Listens for enablement changes, collects the action, and runs the listener once
                // so editing state reflects it now.
                saveAction.addPropertyChangeListener(saveActionEnabledListener);
                saveActions.add(saveAction);
                saveActionEnabledListener.propertyChange(null);
            }

            /*
             * create toolbar if not reusing existing viewer
             */
            if (!reusingViewer) {
                createViewerToolbar(documents, documentViewerFactory, viewerWrapper, component);


                // In split layouts or document frames, toolbar options follow splitLocation.
                // Otherwise labels are shown.
                if (splitLocation.isSplitActive() || location == ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME) {
                    updateWrapperForSplitLocation(viewerWrapper);
                } else {
                    viewerWrapper.setShowToolbarLabels(true);
                }
            }

            // Help-panel viewers outside document frames go to the main frame helper instead of a
            // tab, so their save action is withdrawn from the combined one.
            if (documentViewerFactory.isDisplayedInHelpPanel() &&
                    location != ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME) {
                if (saveAction != null) {
                    saveAction.removePropertyChangeListener(saveActionEnabledListener);
                    saveActions.remove(saveAction);
                }
                mainFrameHelper.helpPanelViewerSelected(viewerName, getIcon(documentViewerFactory), viewerWrapper, documents, documentViewer);

            } else {
                if (saveAction != null) {
                    viewersWithSaveActions.add(viewerWrapper);
                    // Tabbed viewers with save actions get the current editing-disabled message
                    // for the un-aliased documents.
                    setEditingDisabledMessageForViewer(viewerWrapper, DocumentEditManager.getEditingDisabledMessage(documentsBeforeFollowingAliases));
                }
                tabs.addTab(viewerWrapper);
                // Synchronized because getViewerWrappers copies the list under the same monitor.
                synchronized (currentViewerComponents) {
                    currentViewerComponents.add(viewerWrapper);
                }

                viewerComponentMap.put(documentViewerFactory, viewerWrapper);
            }
        }
    }

    /**
     * Stores the new layout and applies it to every current tabbed wrapper.
     */
    public void setSplitLocation(ViewersPanelUtilities.PanelState splitLocation) {
        this.splitLocation = splitLocation;
        updateWrappersForSplitLocation();
    }

    public ViewersPanelUtilities.PanelState getSplitLocation() {
        return splitLocation;
    }

    void updateWrappersForSplitLocation() {
        for (DocumentViewerWrapper wrapper : getViewerWrappers()) {
            updateWrapperForSplitLocation(wrapper);
        }    
    }

    /**
     * Labels are hidden when the bottom is open, expander buttons are hidden when the top is open,
     * and the toolbar collapses when the left is open. The viewer itself gets the left and bottom
     * state with the split identifier.
     */
    private void updateWrapperForSplitLocation(DocumentViewerWrapper wrapper) {
        wrapper.setShowToolbarLabels(!splitLocation.isBottomOpen());
        wrapper.setShowExpanderButtons(!splitLocation.isTopOpen());
        wrapper.setSplit(splitLocation.isSplitActive());
        wrapper.setCollapseToolbar(splitLocation.isLeftOpen());
        wrapper.getDocumentViewer().setInSplitLayout(new DocumentViewer.ViewerLocation(splitLocation.isLeftOpen(), splitLocation.isBottomOpen(), getSplitLocationIdentifier()));
    }
     /**
      * Key for viewer layout state. Document frames get a "win" prefix when windows keep separate
      * preferences.
      */
     private String getSplitLocationIdentifier() {
        if (location == ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME && AbstractViewersPanel.isSeparatePrefsForWindows()) {
            return "win" + splitLocation.toKeyString();
        }
        return splitLocation.toKeyString();
    }

    /**
     * Puts an action toolbar with a right-hand toolbar above the viewer, except for
     * NoDocumentViewerFactory or a SpecialDocumentPreview. A LicenseSpecificComponent is first
     * unwrapped to its first child for that test.
     */
    private void createViewerToolbar(AnnotatedPluginDocument[] documents, DocumentViewerFactory documentViewerFactory, DocumentViewerWrapper viewerWrapper, JComponent component) {
        /*
        * Get the content component from a license specific component
        * */
        Component contentComponent = component;
        if (component instanceof LicenseSpecificComponent) {
            contentComponent = component.getComponent(0);
        }
        if (!(documentViewerFactory instanceof NoDocumentViewerFactory)
                && !(contentComponent instanceof SpecialDocumentPreview)) {
            final ViewerToolbar toolbarBuilder = new ViewerToolbar(component, viewerWrapper.getActionProvider(), documentViewerFactory);
            viewerWrapper.setToolbar(toolbarBuilder.getToolbar());
            GeneiousActionToolbar actionToolbar = toolbarBuilder.getToolbar();
            // Actions go in the centre and the right-hand buttons to the east, with a one-pixel
            // bottom border.
            GPanel panel = new GPanel(new BorderLayout());
            final JToolBar rightHandToolbar = createRightHandToolbar(documentViewerFactory, viewerWrapper, documents);
            viewerWrapper.setRightHandToolbar(rightHandToolbar);
            panel.add(rightHandToolbar, BorderLayout.EAST);
            rightHandToolbar.setBackground(actionToolbar.getBackground());
            panel.add(actionToolbar, BorderLayout.CENTER);
            viewerWrapper.addToolbar(panel);
            panel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UI.General.getBorderLightColor()));
        }
    }

    /**
     * Returns the 16-pixel icon, or null when the factory has no icons.
     */
    static Icon getIcon(DocumentViewerFactory documentViewerFactory) {
        Icons icons = documentViewerFactory.getIcons();
        Icon icon = null;
        if (icons != null) {
            icon = icons.getIcon16();
        }
        return icon;
    }

    /**
     * Returns null when creation throws. GetDocumentOrCrashException is reported unless some
     * document was deleted from a writable database. Other errors are reported, or rethrown as
     * RuntimeException in tests. Pro-only viewers without a pro license are replaced by a
     * RequireProVersionViewerFactory viewer carrying the real viewer's name.
     */
    private DocumentViewer createViewer(AnnotatedPluginDocument[] documents, DocumentViewerFactory documentViewerFactory) {
        DocumentViewer documentViewer = null;
        try {
            documents = ArrayUtilities.copyOf(documents, documents.length);
            documentViewer = documentViewerFactory.createViewer(documents);
        }
        catch(GetDocumentOrCrashException e) {
            boolean deleted = false;
            for (AnnotatedPluginDocument document : documents) {
                if(document.isDeletedFromWritableDatabaseService()) {
                    deleted = true;
                }
            }

            if(!deleted) {
                ErrorUtilities.handleException(e);
            }
        }
        catch(Throwable e) {
            if(TestGeneious.isRunningTest()) {
                throw new RuntimeException(e);
            }
			ErrorUtilities.handleException(e);
        }

        if(documentViewer != null) {
            if(documentViewerFactory.isProOnly() && !License.isProVersion()) {
                String proOnlyMessage = ProductName.getUnlicensedMessage();
                String viewerName = DocumentViewerWrapper.getViewerName(documentViewer, documentViewerFactory);
                
                DocumentViewerFactory proOnlyFactory = new RequireProVersionViewerFactory(viewerName, viewerName, proOnlyMessage);
                documentViewer = proOnlyFactory.createViewer(documents);
            }
        }
        return documentViewer;
    }

    /**
     * Supplied by the owner. Only toolbars built after it is set include the split button.
     */
    private GeneiousAction splitAction;

    void setSplitAction(GeneiousAction splitAction) {
        this.splitAction = splitAction;
    }

    private GeneiousAction closeSplitAction;
    
    /**
     * URL for the open-in-web button. Null hides the button.
     */
    private String currentOpenInTheWebButtonUrl = null;

    /**
     * Updates the URL and shows or hides the button of the most recently built toolbar.
     */
    public void updateOpenInTheWebButtonUrl(String url) {
        this.currentOpenInTheWebButtonUrl = url;
        if(openInTheWebButton != null) {
            openInTheWebButton.setVisible(url != null);
        }
    }
    
    /**
     * @param closeSplitAction - The action for the close split button
     */
    public void setCloseSplitAction(GeneiousAction closeSplitAction) {
        this.closeSplitAction = closeSplitAction;
    }

    /**
     * Each new toolbar overwrites this, so it refers to the latest open-in-web button only.
     */
    private AbstractButton openInTheWebButton;

    /**
     * Buttons are added in this order: share (when that experimental feature is on), open-in-web,
     * split, then in the main frame an expander for non-help viewers and open-in-new-window, and
     * last a hidden close-split button. The expander and new-window buttons are registered with
     * the wrapper as expander buttons.
     */
    private JToolBar createRightHandToolbar(DocumentViewerFactory documentViewerFactory, DocumentViewerWrapper viewerWrapper, AnnotatedPluginDocument[] documents) {

        JToolBar openInNewWindowToolbar = new JToolBar();
        if (com.nordedex.geneious.plugins.ExperimentalFeatures.isEnabled("Share Button")) {
            openInNewWindowToolbar.add(ShareActions.createShareAction(viewerWrapper, documents).asToolbarButton());
        }
        addOpenInTheWebButton(openInNewWindowToolbar);
        if (splitAction != null) {
            AbstractButton splitButton = splitAction.asToolbarButton();
            splitButton.putClientProperty("JButton.geneiousJButtonDrawChevron", false);
            openInNewWindowToolbar.add(splitButton);
        }
        if (location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME) {
            final List<AnnotatedPluginDocument> newWindowDocuments;
            // Help-panel viewers open with the documents given here. Other viewers open with the
            // un-aliased document list.
            if (documentViewerFactory.isDisplayedInHelpPanel()) {
                newWindowDocuments = Arrays.asList(documents);
            }
            else {
                newWindowDocuments = documentsBeforeFollowingAliases;
            }
            GeneiousAction openInNewWindowAction = new GeneiousAction("",
                    "Open current view in a new window",
                    IconUtilities.getIcons("newWindow16.png", "newWindow24.png", "newWindow32.png", "newWindow48.png", "newWindow64.png")) {
                public void actionPerformed(ActionEvent e) {
                    // Copies the list when clicked and opens the copy.
                    List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
                    docs.addAll(newWindowDocuments);
                    openInNewWindow(docs);
                }
            };

            if (!documentViewerFactory.isDisplayedInHelpPanel()) {
                JComponent expander = getExpandViewerButton();
                viewerWrapper.addExpanderButton(expander);
                openInNewWindowToolbar.add(expander);
            }

            AbstractButton openInNewWindowButton = openInNewWindowAction.asToolbarButton();

            viewerWrapper.addExpanderButton(openInNewWindowButton);
            openInNewWindowToolbar.add(openInNewWindowButton);
        }
        if(closeSplitAction != null) {
            AbstractButton closeSplitButton = closeSplitAction.asToolbarButton();
            // Starts hidden with no filled background and is registered with the wrapper as its
            // split button.
            closeSplitButton.setVisible(false);
            closeSplitButton.setContentAreaFilled(false);
            closeSplitButton.setRolloverIcon(StandardIcons.platformCloseRollover.getIcons().getIcon16());
            viewerWrapper.addSplitButton(closeSplitButton);
            openInNewWindowToolbar.add(closeSplitButton);
        }
        // Non-floatable, so it cannot be dragged out of the panel.
        openInNewWindowToolbar.setFloatable(false);
        return openInNewWindowToolbar;
    }

    private void addOpenInTheWebButton(JToolBar openInNewWindowToolbar) {
        // Pro-only action that opens currentOpenInTheWebButtonUrl in the browser. The button is
        // visible only while a URL is set.
        OverlayIcons openInTheWebIcons = OverlayIcons.get(StandardIcons.externalLink.getIcons(),
                IconUtilities.getIconsFromPrefix("dot_overlay_top_left"));
        GeneiousAction openInTheWebAction = new GeneiousAction(new GeneiousActionOptions("", "Open this document in your web browser", openInTheWebIcons)) {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The URL is read when clicked. A malformed URL is rethrown unchecked.
                    SystemUtilities.openUrl(new URL(currentOpenInTheWebButtonUrl));
                } catch (MalformedURLException e1) {
                    throw new RuntimeException(e1);
                }
            }
        };
        openInTheWebAction.setProOnly(true);
        openInTheWebButton = openInTheWebAction.asToolbarButton();
        openInTheWebButton.putClientProperty("JButton.geneiousJButtonDrawChevron", false);
        openInNewWindowToolbar.add(openInTheWebButton);

        openInTheWebButton.setVisible(currentOpenInTheWebButtonUrl != null);
    }

    /**
     * Opens docs in a new document frame that shares this panel's combined save action.
     */
    public ISeekDocumentFrame openInNewWindow(List<AnnotatedPluginDocument> docs) {
        return DocumentTable.openDocumentsInNewWindow(getSaveAction(), docs, menuHelper, null);
    }


    public void setTabbedPaneBorder(Border tabbedPaneBorder) {
        tabs.setTabbedPaneBorder(tabbedPaneBorder);
    }

    /**
     * True if any wrapper reports a save in progress. False for an empty collection.
     */
    private static boolean isAnyViewerCurrentlySaving(Collection<DocumentViewerWrapper> documentViewerWrappers) {
        for (DocumentViewerWrapper wrapper : documentViewerWrappers) {
            if (wrapper.isCurrentlySaving()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks each open panel about its own tabbed wrappers.
     */
    private static boolean isAnyViewersPanelCurrentlySaving(Collection<ViewersPanel> viewersPanel) {
        for (ViewersPanel panel : viewersPanel) {
            if (panel.isAnyViewerCurrentlySaving()) {
                return true;
            }
        }
        return false;
    }

    public boolean isAnyViewerCurrentlySaving() {
        return isAnyViewerCurrentlySaving(getViewerWrappers());
    }

    /**
     * Keeps at most one license listener registered. It removes the old one and registers a new
     * listener only when viewerReload is non-null.
     */
    private void reloadIfLicenseChanges(final Runnable viewerReload) {
        if (reloadIfLicenseChanges != null) {
            License.removeWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
            reloadIfLicenseChanges = null;
        }
        if (viewerReload != null) {
            reloadIfLicenseChanges = new SimpleListener() {

                public void objectChanged() {
                    viewerReload.run();
                }
            };
            License.addWeakLicenseTypeChangeListener(reloadIfLicenseChanges);
        }
    }

    /**
     * Unregisters the plugin listener if there is one. Also runs whenever viewers are cleared.
     */
    private void removeReloadIfPluginChangesListener() {
        if (reloadIfPluginChanges != null) {
            com.nordedex.core.plugins.PluginChangeNotifier.removeListener(reloadIfPluginChanges);
            reloadIfPluginChanges = null;
        }
    }

    /**
     * Same pattern as the license listener: the old listener is removed, and a new one is added
     * only for a non-null runnable.
     */
    private void reloadIfPluginChanges(final Runnable viewerReload) {
        removeReloadIfPluginChangesListener();
        if (viewerReload != null) {
            reloadIfPluginChanges = new SimpleListener() {

                public void objectChanged() {
                    viewerReload.run();
                }
            };
            com.nordedex.core.plugins.PluginChangeNotifier.addListener(reloadIfPluginChanges);
        }
    }

    /**
     * Builds a reload for one generation of viewers. When run, it does nothing if a load prompt is
     * showing, a newer generation exists, any document has no database or its database is shutting
     * down, or different documents are now shown. Otherwise it picks the viewers to keep, asks
     * about conflicts, rebuilds with fresh factories plus the kept ones, and reselects the
     * previous tab.
     */
    private Runnable viewerReload(final Map<DocumentViewerFactory, DocumentViewerWrapper> viewerComponentMap,
                                  final AnnotatedPluginDocument[] documents,
                                  final boolean reuseViewersOnSameDocumentRevision,
                                  final int numberOfCallsMadeToHandleSetDocumentCompleteWhenCreatingTheReloader) {
        return new Runnable() {

            public void run() {
                if (isDocumentRestrictionInPlace) {
                    return;
                }

                if (numberOfCallsMadeToHandleSetDocumentComplete != numberOfCallsMadeToHandleSetDocumentCompleteWhenCreatingTheReloader) {
                    Logs.fine("Ignoring viewer reload since handleSetDocumentComplete has been called again since the original reload creation.");
                    return;
                }

                boolean databaseShutDown = false;
                for (AnnotatedPluginDocument document : documents) {
                    DatabaseService db = document.getDatabase();
                    if(db == null || db.hasShutdownOrStartedShuttingDown()) {
                        databaseShutDown =  true;
                        break;
                    }
                }
                // return if another setDocuments call has already been made
                if(databaseShutDown || !areTheseTheCurrentlyViewedDocuments(Arrays.asList(documents))) {
                    return;
                }

                boolean HAVE_CONFLICTING_CHANGES = false;
                Map<DocumentViewerFactory, DocumentViewerWrapper> viewersToKeep = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();

                // A viewer with unsaved edits is always kept. When
                // reuseViewersOnSameDocumentRevision is set, viewers on unchanged revisions are
                // kept too. A conflict is unsaved edits plus changed revisions. For example, an
                // edited viewer on a changed document is kept and flags a conflict, while an
                // unedited viewer on an unchanged document is kept only by the document-change
                // reloader.
                for (Map.Entry<DocumentViewerFactory, DocumentViewerWrapper> entry : viewerComponentMap.entrySet()) {
                    DocumentViewerWrapper viewer = entry.getValue();
                    if (viewer.isSaveActionEnabled() && viewer.haveDocumentRevisionNumbersChanged()) {
                        HAVE_CONFLICTING_CHANGES = true;
                    }
                    boolean reuseViewer = viewer.isSaveActionEnabled();

                    if (reuseViewersOnSameDocumentRevision) {
                        reuseViewer = reuseViewer || !viewer.haveDocumentRevisionNumbersChanged();
                    }

                    if (reuseViewer) {
                        viewersToKeep.put(entry.getKey(), entry.getValue());

                    }
                }

                if (HAVE_CONFLICTING_CHANGES) {
                    // Only one prompt runs at a time. If one is already up, the conflict is
                    // settled by keeping the edited viewers.
                    if (!promptingForWhatToDoAboutSaving.getAndSet(true)) {
                        try {
                            boolean multipleDocuments = documents.length > 1;
                            String plural = multipleDocuments ? "s" : "";
                            String message = (multipleDocuments ?
                                    "One or more of these documents have changed since you started editing them."
                                    : "This document has changed since you started editing it.") +
                                    "\n\n" +
                                    "You may either\n" +
                                    "1) Discard the changes you have made in the viewer and show the other changes or\n" +
                                    "2) Keep the changes you have made in the viewer and ignore the other changes\n\n" +
                                    "If you choose 2) then you will have the option" +
                                    " of saving both versions of the document" + plural + " later when you click Save.";

                            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(
                                    new String[]{DISCARD_LOCAL_CHANGES, KEEP_LOCAL_CHANGES}, CONFLICTING_CHANGES_TITLE,
                                    ViewersPanel.this, Dialogs.DialogIcon.WARNING);
                            // Keeping local changes is the default button.
                            dialogOptions.setDefaultButton(KEEP_LOCAL_CHANGES);
                            String option = Dialogs.showDialog(dialogOptions, message);
                            if (option == DISCARD_LOCAL_CHANGES) {
                                // clearing the map means that all local changes will be discarded
                                viewersToKeep.clear();
                            }
                        } finally {
                            // The flag is released even if the dialog throws.
                            promptingForWhatToDoAboutSaving.set(false);
                        }
                    }
                }
                
                // Fresh factories come first, then kept ones not already present. LinkedHashSet
                // keeps this order and drops duplicates. -1 is passed where the loading path
                // passes the document count.
                Set<DocumentViewerFactory> factories = new LinkedHashSet<DocumentViewerFactory>();
                factories.addAll(Arrays.asList(DocumentViewerFactories.viewerFactoriesFor(documents, -1)));
                factories.addAll(viewersToKeep.keySet());

                DocumentViewerFactory[] relevantFactories = factories.toArray(new DocumentViewerFactory[factories.size()]);

                // The selected tab is remembered before the rebuild and reselected afterwards.
                DocumentViewerWrapper selectedViewerWrapper = tabs.getSelectedViewerWrapper();
                handleSetDocumentComplete(documents, relevantFactories, viewersToKeep);

                if (selectedViewerWrapper != null) {
                    setSelectedViewer(selectedViewerWrapper);
                }
            }
        };
    }

    /**
     * On each save-action enablement change, warns once for every tabbed viewer after the first
     * that has an enabled save action, then refreshes editing state. With three enabled viewers
     * the warning appears twice. Also run directly with a null event after a save action is
     * collected.
     */
    private final PropertyChangeListener saveActionEnabledListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            DocumentViewerWrapper duplicateDocument = null;
            for (DocumentViewerWrapper viewer : viewersWithSaveActions) {
                if (viewer.getSaveAction().isEnabled()) {
                    if (duplicateDocument != null) {
                        Dialogs.showMessageDialog("<html><b>Editing the same document in more than one viewer is not recommended.</b><br><br>It is not possible to merge the changes from several viewers.<html>", "Editing Not Recommended", ViewersPanel.this, Dialogs.DialogIcon.WARNING);
                    }
                    duplicateDocument = viewer;
                }
            }
            DocumentEditManager.refreshEditingState(documents);
        }
    };

    /**
     * True when any tabbed viewer's save action is enabled.
     */
    public boolean isAnyViewerSaveActionEnabled() {
        for (DocumentViewerWrapper viewer : viewersWithSaveActions) {
            if (viewer.getSaveAction().isEnabled()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the message to every tabbed viewer that has a save action.
     */
    public void setEditingDisabledMessage(String message) {
        for (DocumentViewerWrapper documentViewerWrapper : viewersWithSaveActions) {
            setEditingDisabledMessageForViewer(documentViewerWrapper, message);
        }
    }

    private void setEditingDisabledMessageForViewer(DocumentViewerWrapper viewer, String message) {
        // Editing stays enabled when there is no message or when the viewer's save action is
        // already enabled, so a viewer with unsaved edits keeps editing.
        boolean enableEditing = message == null || viewer.getSaveAction().isEnabled();
        viewer.getDocumentViewer().setEditingEnabled(enableEditing, message);
    }

    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    /**
     * Shared guard, set while a clear or a conflict prompt is in progress, so neither starts while
     * the other runs.
     */
    private AtomicBoolean promptingForWhatToDoAboutSaving = new AtomicBoolean(false);

    /**
     * Offers to save or discard edits when needed, then tears down every viewer and frees memory.
     * Returns false and leaves the viewers untouched when another prompt is active or the user
     * declines to continue.
     */
    private boolean clearCurrentViewerComponents(NoLongerViewedReason reason) {
        // don't clear while a prompt about saving is already in progress
        if(promptingForWhatToDoAboutSaving.getAndSet(true)) {
            return false;
        }
        try {
            boolean isDirty = false;
            for (AnnotatedPluginDocument document : documents) {
                if (document.isInLocalRepository() || !((AnnotatedDocumentImplementation) document).isDeleted()) {
                    isDirty = true;
                }
            }

            if (isDirty) {
                String initialMessage = "Changes must be saved or discarded before closing the document.";
                if (reason == NoLongerViewedReason.DOCUMENT_GENERATED) {
                    initialMessage = "Changes must be saved or discarded before the newly generated document can be viewed.";
                }
                if (!ViewersPanelUtilities.confirmSaveChanges(saveAction, initialMessage, "Changes could not be saved. Do you want to continue anyway (the unsaved changes will be discarded)?", this)) {
                    return false;
                }
            }
            // Tears down with nothing reused.
            clearCurrentViewerComponents(Collections.<DocumentViewerWrapper>emptyList());
        } finally {
            // Released even when the prompt or the teardown throws.
            promptingForWhatToDoAboutSaving.set(false);
        }
        MemoryUtilities.freeMemory();
        return true;
    }

    /**
     * Re-entrancy flag for the teardown below. Used only on the event thread.
     */
    private boolean isClearingViewerComponents = false;

    /**
     * Event thread only. A nested call throws IllegalStateException instead of clearing twice.
     */
    private void clearCurrentViewerComponents(Collection<DocumentViewerWrapper> viewersBeingReused) {
        Utils.assertEventDispatchThread();
        if (isClearingViewerComponents) {
            throw new IllegalStateException("Re-entrant clearCurrentViewerComponents for GEN-20820");
        }
        isClearingViewerComponents = true;
        try {
            clearCurrentViewerComponentsImplementation(viewersBeingReused);
        }
        finally {
            isClearingViewerComponents = false;
        }
    }

    /**
     * Empties the tabs, tells each wrapper that is not reused it is no longer viewed and clears
     * it, then resets the component list and save actions, unregisters from edit tracking, updates
     * menus and drops the plugin listener. Reused wrappers leave the list too, and
     * createViewerWrapper adds them back.
     */
    private void clearCurrentViewerComponentsImplementation(Collection<DocumentViewerWrapper> viewersBeingReused) {
        tabs.clearTabs();

        for (DocumentViewerWrapper viewer : getViewerWrappers()) {
            if (viewersBeingReused.contains(viewer)) {
                continue;
            }
            NoLongerViewedListener noLongerViewedListener = viewer.getNoLongerViewedListener();
            if(noLongerViewedListener != null) {
                Logs.fine("((Abortable)component).abort()");
                String viewerName = viewer.getName();
                long startTime = Logs.start();
                // Each wrapper is told it is no longer viewed before it is cleared, and the call
                // is timed against a 50 ms threshold.
                noLongerViewedListener.noLongerViewed(false);
                Logs.duration(startTime, 50, "call noLongerViewed(false) on " + viewerName);
            }
            viewer.clear();
        }
        synchronized (currentViewerComponents) {
            currentViewerComponents.clear();
        }
        clearSaveActions();

        DocumentEditManager.unregisterViewer(this);

        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                menuHelper.visibleViewerChanged();
            }
        });

        removeReloadIfPluginChangesListener();
    }

    /**
     * Detaches the listener from each save action before forgetting them, so old actions no longer
     * trigger warnings.
     */
    private void clearSaveActions() {
        for(GeneiousAction action : saveActions) {
            action.removePropertyChangeListener(saveActionEnabledListener);
        }
        saveActions.clear();
        viewersWithSaveActions.clear();
    }

    /**
     * Prompts like a normal clear, then resets the tabs and the cache.
     */
    void clearStuffForTesting() {
        clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        tabs.clearStuffForTesting();
        clearPluginDocumentCache();
    }

    public void setSelectedViewer(DocumentViewerWrapper component) {
        tabs.setSelectedViewer(component);
    }

    /**
     * Selects by name and returns whatever the tabs return.
     */
    public JComponent setSelectedViewer(String viewerName) {
        return tabs.setSelectedViewer(viewerName, false);
    }

    /**
     * True when some document is deleted and not in the local repository.
     */
    public boolean isAnyDocumentDeleted() {
        for (AnnotatedPluginDocument document : documents) {
            if (((AnnotatedDocumentImplementation) document).isDeleted() && !document.isInLocalRepository()) {
                return true;
            }
        }
        return false;
    }

    public void addTabChangeListener(SimpleListener simpleListener) {
        tabs.addTabChangeListener(simpleListener);
    }

    public void removeTabChangeListener(SimpleListener simpleListener) {
        tabs.removeTabChangeListener(simpleListener);
    }

    public DocumentViewerWrapper getSelectedViewerWrapper() {
        // Null when no documents are shown, even if permanent tabs exist.
        if (getDocuments().size() == 0) {
            return null;
        }
        return tabs.getSelectedViewerWrapper();
    }

    /**
     * Wrappers currently in tabs, excluding help-panel viewers and permanent tabs. Guarded by its
     * own monitor.
     */
    private final List<DocumentViewerWrapper> currentViewerComponents = new ArrayList<DocumentViewerWrapper>();

    /**
     * Returns a copy, so callers can iterate while viewers change.
     */
    private List<DocumentViewerWrapper> getViewerWrappers() {
        synchronized (currentViewerComponents) {
            return new ArrayList<DocumentViewerWrapper>(currentViewerComponents);
        }
    }

    /**
     * Puts the selected wrapper first, then the rest in creation order. The selected wrapper is
     * included even when it is not in the current list, for example a permanent tab.
     */
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        DocumentViewerWrapper selectedViewerWrapper = getSelectedViewerWrapper();
        List<DocumentViewerWrapper> ordered = new ArrayList<DocumentViewerWrapper>();
        if(selectedViewerWrapper != null) {
            ordered.add(selectedViewerWrapper);
        }
        for (DocumentViewerWrapper wrapper : getViewerWrappers()) {
            if (wrapper == selectedViewerWrapper) {
                continue;
            }
            ordered.add(wrapper);
        }
        return ordered;
    }

    public String getNameForDocuments() {
        // Describes the documents as given, before aliases are followed.
        return DocumentUtilities2.describeDocuments(documentsBeforeFollowingAliases);
    }

    @Override
    public List<AnnotatedPluginDocument> getDocuments() {
        // Live list, not a copy. setDocumentsImpl changes it in place.
        return documents;
    }

    public List<AnnotatedPluginDocument> getDocumentsWithoutFollowingAliases() {
        return documentsBeforeFollowingAliases;
    }

    public boolean isViewingDocument(AnnotatedPluginDocument doc) {
        return documents.contains(doc);
    }

    /**
     * Clears to no documents. The reason chooses the text of the save prompt.
     */
    public boolean clear(NoLongerViewedReason reason) {
        List<AnnotatedPluginDocument> newDocsBeforeFolloingAliases = new ArrayList<AnnotatedPluginDocument>();
        return setDocumentsImpl(newDocsBeforeFolloingAliases, reason, null);
    }

    public boolean setDocuments(List<AnnotatedPluginDocument> newDocs, Runnable runWhenComplete) {
        // Returns true without reloading when the non-empty list is identical to what is shown. An
        // empty list always goes through a reload.
        if(!newDocs.isEmpty() && areTheseTheCurrentlyViewedDocuments(newDocs)) {
            return true;
        }
         return setDocumentsImpl(newDocs, NoLongerViewedReason.NO_SPECIFIC_REASON, runWhenComplete);
    }

    /**
     * Follows aliases, clears the viewers (which may prompt), replaces both lists in place, then
     * starts loading. Returns false and keeps the old documents if the clear is refused.
     */
    private boolean setDocumentsImpl(List<AnnotatedPluginDocument> newDocsBeforeFolloingAliases, NoLongerViewedReason reason, Runnable runWhenComplete) {
        List<AnnotatedPluginDocument> newDocs = AliasDocument.followAliases(newDocsBeforeFolloingAliases, true);
        Utils.assertEventDispatchThread();
        if (!clearCurrentViewerComponents(reason)) {
            return false;
        }
        documents.clear();
        documents.addAll(newDocs);
        documentsBeforeFollowingAliases.clear();
        documentsBeforeFollowingAliases.addAll(newDocsBeforeFolloingAliases);

        // Any cache from the previous documents no longer applies.
        clearPluginDocumentCache();

        return handleSetDocuments(runWhenComplete);
    }

    /**
     * Set once by dispose. After that, handleSetDocumentComplete ignores results.
     */
    private boolean isDisposed = false;

    /**
     * Call this when the ViewersPanel is no longer needed to release resources
     */
    @SuppressWarnings({"AssertWithSideEffects"})
    public void dispose() {
        // Disposing twice trips this assertion when assertions are enabled.
        assert !isDisposed;
        Utils.assertEventDispatchThread();
        isDisposed = true;
        ViewersPanelUtilities.removeChangeListener(currentSetSelectionListener);
    }

    /**
     * Uses the first document's lock when there is one. Otherwise, for no documents or a null
     * first entry, it returns a new object.
     */
    private Object getLock(AnnotatedPluginDocument[] documents) {
        if(documents.length > 0) {
            AnnotatedPluginDocument annotatedPluginDocument = documents[0];
            if(annotatedPluginDocument != null) {
                return annotatedPluginDocument.getLock();
            }
        }
        return new Object();
    }

    @Override
    public Dimension getMinimumSize() {
        // 250 by 200 when viewers are shown, otherwise 250 by 80.
        if(getViewerWrappers().size() != 0) {
            return new Dimension(250, 200);
        }
        return new Dimension(250, 80);
    }

    public ViewersPanelUtilities.ViewerLocation getViewerLocation() {
        return location;
    }
}
