/*
 * Shows tabbed document viewers for a list of documents and loads those documents on a background
 * thread. setDocuments follows aliases and clears the current viewers, which may prompt the user
 * to save. It then stores the new lists and starts a load session numbered by setDocumentsID. The
 * background thread picks viewer factories, may load the documents into a cache, and then hands
 * back to the event thread. There handleSetDocumentComplete builds one wrapper and tab per shown
 * factory, but only if no newer session has started. Document, license and plugin listeners
 * rebuild the tabs through viewerReload, which keeps viewers that hold unsaved edits, while
 * promptingForWhatToDoAboutSaving stops the clearing and reload dialogs from overlapping.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.LicenseSpecificComponent;
import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.CommandLineOption;
import com.nordedex.core.documents.GetDocumentOrCrashException;
import com.nordedex.core.plugins.PluginChangeNotifier;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.documents.DocumentsSnapshot;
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
import com.nordedex.iseek.application.MenuHelper;
import com.nordedex.iseek.doctable.DocumentTable;
import com.nordedex.iseek.gui.xjam.ViewerTabFilter;
import com.nordedex.iseek.plugin.DocumentViewerFactories;
import com.nordedex.iseek.plugin.LoadDocumentsViewerFactory;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.RequireLicensedViewerFactory;
import com.nordedex.utilities.ArrayUtilities;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.MemoryChecks;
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
 * Displays viewers for a number of {@link AnnotatedPluginDocument}s and handles the loading of them into viewers in the
 * background.
 */
@SuppressWarnings({"ConstantConditions", "OverridableMethodCallInConstructor", "ResultOfMethodCallIgnored", "RedundantIfStatement"})
public class ViewersPanel extends AbstractViewersPanel {

    // Set once by dispose; after that handleSetDocumentComplete returns at once, so results from a
    // background load that finishes late no longer rebuild the tabs.
    private boolean isDisposed = false;

    // Selection listener for the document set now shown; handleSetDocumentComplete replaces it,
    // and clearPluginDocumentCache and dispose unregister it.
    private SimpleListener currentSetSelectionListener;

    // Holds the preferred tab name per combination of viewer names, under the keys built by
    // getPrefKeyForViewers.
    private static Preferences getPrefs() { return FilePreferences.userNodeForPackage(ViewersPanel.class); }

    // Cache of loaded documents for the current set. It is only assigned on the event thread,
    // after a load session is confirmed as still current, and it is reset to null whenever the
    // documents change.
    private CommandLineOption pluginDocumentCacheForCurrentDocuments = null;
    private final ViewerTabs tabs;

    // Besides dropping the cache, this unregisters the selection listener, so selection updates
    // stop until handleSetDocumentComplete registers a new listener.
    private void clearPluginDocumentCache() {
        pluginDocumentCacheForCurrentDocuments = null;
        ViewersPanelUtilities.removeSelectionListener(currentSetSelectionListener);
    }

    // Registered on every tab viewer's save action and fired when its enabled state changes. The
    // event itself is never read, which is why createViewerWrapper can call this with null.
    private final PropertyChangeListener saveActionEnabledListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            // Scans in list order: each enabled save action found after the first one shows the
            // warning once more, so with three enabled viewers the dialog appears twice.
            DocumentViewerWrapper lastEnabledSave = null;
            for(DocumentViewerWrapper viewerWrapper : viewersWithSaveActions) {
                if(viewerWrapper.getSaveAction().isEnabled()) {
                    if(lastEnabledSave != null) {
                        Dialogs.showMessageDialog("<html><b>Editing the same document in more than one viewer is not recommended.</b><br><br>" +
                                "It is not possible to merge the changes from several viewers.<html>", "Editing Not Recommended", ViewersPanel.this, Dialogs.DialogIcon.WARNING);
                    }
                    lastEnabledSave = viewerWrapper;
                }
            }

            MessageHandlerManager.refreshEditingDisabledMessage(documents);
        }
    };

    /**
     * @return true if any viewer save action is enabled
     */
    public boolean isAnyViewerSaveActionEnabled() {
        // Only tab viewers with a save action are checked; viewers sent to the help panel are
        // never in viewersWithSaveActions.
        boolean saveEnabled = false;
        for(DocumentViewerWrapper viewerWrapper : viewersWithSaveActions) {
            if (viewerWrapper.getSaveAction().isEnabled()) {
                saveEnabled = true;
                break;
            }
        }

        return saveEnabled;
    }

    public void setEditingDisabledMessage(String message) {
        // A null message re-enables editing in every viewer that has a save action.
        for(DocumentViewerWrapper viewerWrapper : viewersWithSaveActions) {
            setEditingDisabledMessageForViewer(viewerWrapper, message);
        }
    }

    private void setEditingDisabledMessageForViewer(DocumentViewerWrapper wrapper, String message) {
        // A viewer that already has unsaved edits (enabled save) stays editable even when a
        // message is given. Example: with a message, viewer A with Save enabled stays editable,
        // while viewer B is disabled and shows the message.
        boolean canEditAllViewers = message == null || wrapper.getSaveAction().isEnabled();
        wrapper.getDocumentViewer().setEditingEnabled(canEditAllViewers, message);
    }

    // Tab viewers that have a non-null save action; createViewerWrapper adds to it and
    // clearSaveActions empties it.
    private final List<DocumentViewerWrapper> viewersWithSaveActions = new ArrayList<DocumentViewerWrapper>();
    private final MainFrameHelperBase mainFrameHelper;
    // Fixed at construction. MAIN_FRAME turns on the size restriction, adds the expand and
    // new-window buttons, and allows factories that cannot be shown in a secondary frame.
    private final ViewersPanelUtilities.ViewerLocation location;
    // Changed through setSplitLocation; it sets toolbar labels, expander buttons and collapsing
    // for each wrapper.
    private ViewersPanelUtilities.SplitLocation splitLocation;

    // Dialog title and button texts for the conflicting-changes prompt in viewerReload; the chosen
    // text is compared against DISCARD_LOCAL_CHANGES.
    static final String CONFLICTING_CHANGES_TITLE = "Conflicting changes!";
    private static final String DISCARD_LOCAL_CHANGES = "Discard changes in viewer";
    private static final String KEEP_LOCAL_CHANGES = "Keep changes in viewer";
    // True when the last rebuild included a LoadDocumentsViewerFactory placeholder. It stops
    // viewerReload and lets removeDocumentRestriction load the full viewers.
    private boolean isDocumentRestrictionInPlace = false;

    private final MenuHelper menuHelper;
    private final ViewerContentPresenter contentPresenter;

    public ViewersPanel(List<AnnotatedPluginDocument> documents, MenuHelper menuHelper, ViewersPanelUtilities.ViewerLocation viewerLocation, ViewersPanelUtilities.SplitLocation splitLocation) {
        super(menuHelper.getMainFrameHelper());

        this.menuHelper = menuHelper;
        this.mainFrameHelper = menuHelper.getMainFrameHelper();

        this.location = viewerLocation;
        this.splitLocation = splitLocation;

        // Both lists are final and are only cleared and refilled, so the lists returned by the
        // getters are always the same objects and show later changes.
        this.documents = new ArrayList<AnnotatedPluginDocument>();
        this.documentsBeforeFollowingAliases = new ArrayList<AnnotatedPluginDocument>();
        JPanel mainPanel = new JPanel();
        this.tabs = new ViewerTabs(menuHelper, mainFrameHelper);
        // Each tab change stores the selected viewer's name as the preferred view for the current
        // combination of viewers.
        tabs.addTabChangeListener(new SimpleListener() {
            public void objectChanged() {
                savePreferredView();
            }
        });
        add(tabs, BorderLayout.CENTER);
        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(tabs, BorderLayout.CENTER);

        // The presenter gets a way to check whether a load session id has been superseded by a
        // later setDocuments call.
        this.contentPresenter = new ViewerContentPresenter(this, () -> mainPanel, this::isThisLoadingSessionInvalidated);
        // The first load starts here, so the constructor must run on the event thread, as
        // setDocumentsImpl asserts.
        setDocuments(documents, null);
        Logs.fine("Created ViewersPanel " + System.identityHashCode(this));
    }

    private boolean isThisLoadingSessionInvalidated(int sessionIdToCheck) {
        // Example: after session 3 starts, a later setDocuments raises the counter to 4, so
        // checking 3 returns true (invalidated).
        return sessionIdToCheck != setDocumentsID.get();
    }


    // Wrappers added as tabs ahead of the factory viewers on every rebuild; their names also form
    // part of the preferred-view key.
    private final List<DocumentViewerWrapper> permanentTabComponents = new ArrayList<DocumentViewerWrapper>();

    public void addPermanentTab(DocumentViewerWrapper viewerWrapper) {
        // Takes effect at the next handleSetDocumentComplete.
        permanentTabComponents.add(viewerWrapper);
    }

    /**
     * Loading is asynchronous.  The viewer wrappers may not instantly reflect the new documents.
     *
     * @param callDoWhenRunNextOnEDT
     *            a Runnable that is run on a background thread once loading the documents has finished, or null
     * @return false if this attempt fails
     */
    private boolean handleSetDocuments(final Runnable callDoWhenRunNextOnEDT) {
        // A null callback is replaced with an empty runnable, so the completion code can always
        // start a thread for it.
        final Runnable runAfter;
        if(callDoWhenRunNextOnEDT != null) {
            runAfter = callDoWhenRunNextOnEDT;
        } else {
            runAfter = new Runnable() {
                public void run() {
                }
            };
        }
        // Stays true unless the current viewers refuse to be cleared.
        final AtomicBoolean acceptedDocumentSwitch = new AtomicBoolean(true);

        // The result is read right after this call, which relies on the runnable having run by
        // then.
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                if(!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                    // the current viewers could not be cleared, e.g. because unsaved changes were kept
                    acceptedDocumentSwitch.set(false);
                    return;
                }
                // Only main-frame panels limit how much document data is loaded.
                handleSetDocumentsInBackgroundThreadSoon(location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME, runAfter);
            }
        });
        return acceptedDocumentSwitch.get();
    }

    private void handleSetDocumentsInBackgroundThreadSoon(final boolean restrictDocumentSize, final Runnable runAfter) {
        // Tabs and save actions are emptied first, so Save stays disabled while the background
        // load runs.
        clearResults();
        startHandleSetDocumentsThread(restrictDocumentSize, runAfter);
    }

    // Number of the latest load session. Background work and event-thread callbacks compare the id
    // they captured against it to drop stale results.
    private final AtomicInteger setDocumentsID = new AtomicInteger(0);

    private void startHandleSetDocumentsThread(final boolean restrictDocumentSize, final Runnable runAfter) {
        Utils.assertIsEventDispatchThread();
        Logs.fine("startHandleSetDocumentsThread in " + System.identityHashCode(this) + " for " + Lists.transform(documents, document -> document.getName()));
        // A snapshot array, so later changes to the documents list do not affect this session's
        // thread.
        final AnnotatedPluginDocument[] loadedDocuments = documents.toArray(new AnnotatedPluginDocument[0]);
        // The counter is raised before the thread starts, so any older session still running
        // already sees a mismatch.
        final int thisSetDocumentsID = setDocumentsID.incrementAndGet();
        Thread t3 = new Thread(new Runnable() {
            public void run() {
                handleSetDocumentsReal(loadedDocuments, thisSetDocumentsID, restrictDocumentSize, runAfter);
            }
        }, "handle set documents");
        // MIN_PRIORITY + 1 gives priority 2, below the default of 5.
        t3.setPriority(Thread.MIN_PRIORITY + 1); // like low
        t3.start();
    }

    private void handleSetDocumentsReal(AnnotatedPluginDocument[] loadedDocuments, int thisSetDocumentsID, boolean restrictDocumentSize, Runnable runAfter) {
        // The session may already be stale before this thread gets to run.
        if(this.setDocumentsID.get() != thisSetDocumentsID) {
            return; // a more recent set of documents has already been set
        }

        int numberOfRequestedDocuments = loadedDocuments.length;

        boolean overTotalLimit = false;
        // The size check only runs for more than one document, so a single document is never held
        // back however large it is.
        if(restrictDocumentSize && loadedDocuments.length > 1) {
            overTotalLimit = haveDocumentsExceededMaximumSizeForLoading(loadedDocuments);
        }

        clearPluginDocumentCache();


        DocumentViewerFactory[] displayableViewerFactories = DocumentViewerFactories.viewerFactoriesFor(loadedDocuments, numberOfRequestedDocuments);


        MemoryChecks.checkMemory();

        // Documents are only loaded if at least one shown factory needs their loaded contents.
        boolean needToLoadDocumentsForAtLeastOneUsefulViewer = false;
        for(DocumentViewerFactory displayableViewerFactory : displayableViewerFactories) {
            if(displayableViewerFactory.loadInternalPluginDocuments()) {
                needToLoadDocumentsForAtLeastOneUsefulViewer = true;
                break;
            }
        }

        // Over the limit, every factory that needs loading is replaced by one placeholder offering
        // to load. Example: [A (loads), B (does not)] becomes [placeholder, B].
        if(overTotalLimit && needToLoadDocumentsForAtLeastOneUsefulViewer) {
            needToLoadDocumentsForAtLeastOneUsefulViewer = false;

            List<DocumentViewerFactory> factoryList = new ArrayList<DocumentViewerFactory>();
            factoryList.add(new LoadDocumentsViewerFactory("Large Documents", "The selected documents are very large and may take a long " +
                    "time to load for viewing.<br><br><b>This is not necessary for running some operations on them.</b>", "View Documents"));
            for(DocumentViewerFactory viewerFactory : displayableViewerFactories) {
                if(!viewerFactory.loadInternalPluginDocuments()) {
                    factoryList.add(viewerFactory);
                }
            }
            displayableViewerFactories = factoryList.toArray(new DocumentViewerFactory[0]);
        }

        List<AnnotatedPluginDocument> loadedDocumentsList = Arrays.asList(loadedDocuments);

        // With no factories nothing gets loaded, so the loading branch below is skipped.
        if(displayableViewerFactories.length == 0) {
            numberOfRequestedDocuments = 0; // nothing to load documents for
        }

        // A local cache that hides the field; it is published to the field only if this session is
        // still current once back on the event thread.
        CommandLineOption pluginDocumentCacheForCurrentDocuments = new CommandLineOption();

        try {
            ProgressListener progressListener = contentPresenter.progressListenerFor(thisSetDocumentsID);

            if(!needToLoadDocumentsForAtLeastOneUsefulViewer) {
                loadedDocumentsList = Arrays.asList(loadedDocuments);
            } else if(numberOfRequestedDocuments > 0) {
                // The cancel check compares this session's id with the counter, so any newer
                // setDocuments call stops this load.
                boolean taskCompleted = pluginDocumentCacheForCurrentDocuments.loadDocuments(loadedDocumentsList, false, Arrays.asList(displayableViewerFactories), getSplitLocationIdentifier(), progressListener, new CommandLineOption.BooleanOption() {
                    public boolean isCancelled() {
                        return thisSetDocumentsID != setDocumentsID.get();
                    }
                });
                // If the load was cancelled or interrupted, only a "Loading Interrupted"
                // placeholder is shown, with no documents, and the partly filled cache is cleared.
                if(!taskCompleted) {
                    loadedDocumentsList = new ArrayList<AnnotatedPluginDocument>();
                    displayableViewerFactories = new DocumentViewerFactory[] {new LoadDocumentsViewerFactory("Loading Interrupted", "Cannot view documents because loading was canceled or interrupted.", "Try Again")};
                    pluginDocumentCacheForCurrentDocuments.clear();
                }
            }
        } finally {
            final int id2 = thisSetDocumentsID;
            // In the finally block, so the presenter is told the session ended even if loading
            // throws.
            Utils.runOnEventThread(new Runnable() {
                public void run() {
                    contentPresenter.finish(id2);
                }
            });
        }

        final DocumentViewerFactory[] finalDisplayableViewerFactories = displayableViewerFactories;
        final AnnotatedPluginDocument[] loadedDocuments2 = loadedDocumentsList.toArray(new AnnotatedPluginDocument[0]);

        final int thisSetDocumentsID2 = thisSetDocumentsID;

        Utils.invokeLater(new Runnable() {
            public void run() {
                // Stale sessions apply nothing; messages are only logged for non-empty sets.
                if(thisSetDocumentsID2 == setDocumentsID.get()) {
                    handleSetDocumentComplete(loadedDocuments2, finalDisplayableViewerFactories, null);
                    restoreState();
                    ViewersPanel.this.pluginDocumentCacheForCurrentDocuments = pluginDocumentCacheForCurrentDocuments;
                    menuHelper.refreshMenuSoon(); // Either the save enabled status needs refreshing or there are saveAction listeners added/removed
                } else if(loadedDocuments.length != 0) {
                    Logs.fine("ignoring a setDocuments call because a more recent set of documents was set before the previous set finished loading");
                }

                // The pending selection and runAfter run whether or not this session's results
                // were applied.
                MessageHandlerManager.applyPendingSelection();
                // runAfter always runs on its own low-priority thread, never on the event thread.
                Thread t = new Thread(runAfter, "Execute runWhenComplete runnable passed to startHandleSetDocumentsThread()");
                t.setPriority(Thread.MIN_PRIORITY + 1); // like low
                t.start();
            }
        });
    }

    private boolean haveDocumentsExceededMaximumSizeForLoading(AnnotatedPluginDocument[] loadedDocuments) {
        // The sum adds each document's getSize() plus a fixed 20,000 per document and stops at the
        // first total above 20,000,000. Example: three documents of 7,000,000 give 7,020,000, then
        // 14,040,000, then 21,060,000, so it returns true at the third.
        long TOTAL_DOCUMENT_EXCLUDE_DOCUMENT_SELECTION_LIMIT = 20000000;

        long totalSize = 0;
        for(AnnotatedPluginDocument documents : loadedDocuments) {
            long FIXED_AREA_PER_DOCUMENT = 20000L;
            totalSize += documents.getSize() + FIXED_AREA_PER_DOCUMENT;
            if(totalSize > TOTAL_DOCUMENT_EXCLUDE_DOCUMENT_SELECTION_LIMIT) {
                return true;
            }
        }
        return false;
    }

    private void clearResults() {
        // clearSaveActions goes before the rebuild, so no saved listeners stay attached to the old
        // save actions.
        clearSaveActions();
        clearPluginDocumentCache();
        // ensure that Save is disabled any time we swap between different sets of documents
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                // The empty rebuild also counts as a handleSetDocumentComplete call, so reload
                // runnables made for the previous documents stop working.
                handleSetDocumentComplete(new AnnotatedPluginDocument[0], new DocumentViewerFactory[0], null);
            }
        });
    }

    public void removeDocumentRestriction(final Runnable runAfter) {
        // With a placeholder showing, the viewers are cleared and the load runs again without the
        // size limit; if clearing is refused, runAfter never runs.
        if(isDocumentRestrictionInPlace) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    if(!clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON)) {
                        return;
                    }
                    handleSetDocumentsInBackgroundThreadSoon(false, runAfter);
                }
            });
        }
        else {
            // Without a restriction, runAfter runs at once on the calling thread.
            if(runAfter != null) {
                runAfter.run();
            }
        }
    }

    /**
     * Checks if the passed list contains the same selected documents as when the displayable documents were last set.
     *
     * @param documents the documents to check for
     * @return true if the passed list of documents was the same as when the documents to view was last set.
     */
    private boolean areTheseTheCurrentlyViewedDocuments(List<AnnotatedPluginDocument> documents) {
        List<AnnotatedPluginDocument> myDocuments = getDocuments();
        // Null on either side counts as empty. Documents are compared by identity and position, so
        // [a, b] against [b, a] gives false.
        if (documents == null) {
            documents = Collections.emptyList();
        }
        if (myDocuments == null) {
            myDocuments = Collections.emptyList();
        }

        if (documents.size() != myDocuments.size()) {
            return false;
        }
        for (int i = 0; i < myDocuments.size(); i++) {
            if (documents.get(i) != myDocuments.get(i)) {
                return false;
            }
        }
        return true;
    }

    // Public and static: when set, it overrides the stored preference in every panel, and the flag
    // passed to setSelectedViewer says the override is in use.
    public static String OVERRIDE_PREFERRED_VIEW = null;

    private void restoreState() {
        String savedViewerName = getPreferredView();
        if (OVERRIDE_PREFERRED_VIEW != null) {
            savedViewerName = OVERRIDE_PREFERRED_VIEW;
        }

        // With no stored or override name, the tabs keep their default selection.
        if(savedViewerName == null) {
            return;
        }

        // The usage event is only recorded when a stored or override name exists.
        UsageTrackingConstants.trackEvent("viewerTabRestoreSelected=" + savedViewerName);

        tabs.setSelectedViewer(savedViewerName, OVERRIDE_PREFERRED_VIEW != null);
    }

    private void savePreferredView() {
        DocumentViewerWrapper currentViewerWrapper = tabs.getSelectedViewerWrapper();
        if (currentViewerWrapper != null) {
            getPrefs().put(getPrefKeyForViewers(), currentViewerWrapper.getName());
        }
    }

    private String getPreferredView() {
        return getPrefs().get(getPrefKeyForViewers(), null);
    }

    private String getPrefKeyForViewers() {
        // Example: shown viewers "Text" and "Info" with permanent tab "Help" give the key
        // "Text_Info_Help_". Null wrappers are skipped.
        StringBuilder viewers = new StringBuilder();
        for(DocumentViewerWrapper viewerWrapper : tabs.getCurrentlyDisplayedViewers()) {
            if(viewerWrapper != null) {
                viewers.append(viewerWrapper.getName()).append("_");
            }
        }
        for(DocumentViewerWrapper viewerWrapper : permanentTabComponents) {
            viewers.append(viewerWrapper.getName()).append("_");
        }

        return viewers.toString();
    }

    // Static across all panels: factory class names that have created a viewer at least once.
    // Their first creation is excused from the slow-start warning, and only then does an enabled
    // save action cause a throw.
    private static final Set<String> initialisedViewers = new HashSet<String>();

    // Replaced on each rebuild after being detached from the previous documents. Keeping it in a
    // field keeps it reachable while documents only hold weak references to it.
    private DocumentListener documentListener;
    // The documents documentListener is attached to, so the next rebuild can detach it.
    private AnnotatedPluginDocument[] currentlyDisplayedDocuments = new AnnotatedPluginDocument[0];

    // Raised on every rebuild; each reload runnable captures the value and does nothing once the
    // counter has moved on.
    private int numberOfCallsMadeToHandleSetDocumentComplete = 0;
    private GeneiousAction splitAction;
    private GeneiousAction closeSplitAction;
    // The web button from the most recent createRightHandToolbar call; updateOpenInTheWebButtonUrl
    // toggles the visibility of this one.
    private AbstractButton openInTheWebButton;


    /**
     *
     * @param loadedDocuments the documents to display
     * @param documentViewerFactories viewers to show
     * @param docWrappersToUse map of viewers to reinstate
     */
    private void handleSetDocumentComplete(AnnotatedPluginDocument[] loadedDocuments, DocumentViewerFactory[] documentViewerFactories, Map<DocumentViewerFactory, DocumentViewerWrapper> docWrappersToUse) {
        // Disposal is checked before the thread assertion, so a late call after dispose simply
        // returns.
        if (isDisposed) {
            return;
        }

        Utils.assertIsEventDispatchThread();

        // The focus owner is recorded before the tabs are torn down, so focus can be restored once
        // they are rebuilt.
        Component currentFocusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

        // Filled by createViewerWrapper with each tab viewer. The reloaders read it later to
        // decide which viewers to keep.
        final Map<DocumentViewerFactory, DocumentViewerWrapper> possibleViewerReplacements = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();

        for(AnnotatedPluginDocument d : currentlyDisplayedDocuments) {
            d.removeWeakReferenceDocumentListener(documentListener);
        }
        numberOfCallsMadeToHandleSetDocumentComplete++;
        // The justSaved=true reloader serves document changes and the tab filter; the
        // justSaved=false one serves license changes. Both capture this call's count.
        final Runnable viewerReloadIfSaved = viewerReload(possibleViewerReplacements, loadedDocuments, true, numberOfCallsMadeToHandleSetDocumentComplete);

        final Runnable editorViewerReloadIfSaved = viewerReload(possibleViewerReplacements, loadedDocuments, false, numberOfCallsMadeToHandleSetDocumentComplete);

        final Runnable viewerReloadIfSaved2 = new Runnable() {
            public void run() {
                // If any viewer of this rebuild or of any registered panel is saving, the reload
                // is tried again 500 ms later instead of running during the save.
                if(isAnyViewerCurrentlySaving(possibleViewerReplacements.values()) || isAnyViewersPanelCurrentlySaving(MessageHandlerManager.getViewersPanels())) {
                    // try again once saving has finished
                    CallSoon.add(this, 500, true);
                    return;
                }

                viewerReloadIfSaved.run();
            }
        };
        currentlyDisplayedDocuments = loadedDocuments;

        // Only change events that ask for viewers to be repopulated schedule a reload, 500 ms
        // later.
        documentListener = (document, repopulateDocumentViewers) -> {
            if(!repopulateDocumentViewers) {
                return;
            }
            CallSoon.add(viewerReloadIfSaved2, 500, true);
        };
        for(AnnotatedPluginDocument d : loadedDocuments) {
            d.addWeakReferenceDocumentListener(documentListener);
        }

        // Worked out again from this call's factories, so a later rebuild without a placeholder
        // lifts the restriction.
        isDocumentRestrictionInPlace = false;
        for (DocumentViewerFactory documentViewerFactory : documentViewerFactories) {
            if (documentViewerFactory instanceof LoadDocumentsViewerFactory) {
                isDocumentRestrictionInPlace = true;
                break;
            }
        }
        // The tab filter is installed only when not all viewers are enabled and no test is
        // running; it gets the justSaved=true reloader.
        if(!ProductName.isAllViewersEnabled() && !TestGeneious.isRunningTest()) {
            ViewerTabFilter.install(tabs.getTabbedPane(), documentViewerFactories, viewerReloadIfSaved);
        }

        boolean hasUnsavedChanges = hasUnsavedChanges();

        // On a reload the reused wrappers are left alone and every other wrapper is cleared. This
        // overload never prompts, while a fresh set must not hold unsaved changes here.
        if(docWrappersToUse != null) {
            clearCurrentViewerComponents(docWrappersToUse.values());
        } else {
            assert !hasUnsavedChanges : "oh no";
            clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        }

        GuiUtils.beginBatchUpdate();

        boolean addingLicensedViewer = false;

        reloadIfLicenseChanges(null); // ensure that this is removed before the live viewers are garbage collected

        // The plugin listener is likewise removed before rebuilding, and added back at the end.
        reloadIfPluginChanges(null);

        // Permanent tabs are added first, so they come before every factory viewer.
        for(DocumentViewerWrapper wrapper : permanentTabComponents) {
            tabs.addTab(wrapper);
            MessageHandlerManager.register(getDocuments(), wrapper, this);
        }

        // Locks on the first document's lock; for an empty set, or a null first document, it gets
        // a new object that nothing else shares.
        synchronized(getLock(loadedDocuments)) {
            // The outer loop over precedences orders the tabs by precedence first and factory
            // order second. A factory is used only if shown (all viewers enabled, a test, or the
            // filter allows it) and the panel is in the main frame or the factory allows secondary
            // frames.
            for(DocumentViewerFactory.ViewPrecedence viewPrecedence : DocumentViewerFactory.ViewPrecedence.values()) {
                for (DocumentViewerFactory viewerFactory : documentViewerFactories) {
                    if(viewerFactory.getPrecedence() == viewPrecedence && (ProductName.isAllViewersEnabled() || TestGeneious.isRunningTest() || ViewerTabFilter.isViewerShown(viewerFactory)) && (location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME || viewerFactory.isDisplayableInSecondaryFrame())) {
                        if(viewerFactory.isLicensedOnly()) {
                            addingLicensedViewer = true;
                        }

                        createViewerWrapper(loadedDocuments, docWrappersToUse, possibleViewerReplacements, viewerFactory);
                    }
                }
            }

        }

        // The license listener is only set when a licensed-only viewer was added, and it uses the
        // reloader that does not count a save as the reason.
        if(addingLicensedViewer) {
            reloadIfLicenseChanges(editorViewerReloadIfSaved);
        }

        // A plugin change starts a whole new load session through handleSetDocuments instead of
        // reusing viewers.
        reloadIfPluginChanges(new Runnable() {
            public void run() {
                ThreadUtilities.invokeNowOrLater(new Runnable() {
                    public void run() {
                        handleSetDocuments(null);
                    }
                });

            }
        });

        tabs.doneAddingTabs();

        GuiUtils.endBatchUpdate();

        ViewersPanelUtilities.registerViewers(possibleViewerReplacements, location);

        // Focus is given back later, and only if the old owner is still showing and is inside this
        // panel.
        if(currentFocusOwner != null) {
            final Component finalCurrentFocusOwner = currentFocusOwner;
            Utils.invokeLater(new Runnable() {
                public void run() {
                    if(finalCurrentFocusOwner.isShowing() && isAncestorOf(ViewersPanel.this, finalCurrentFocusOwner)) {
                        finalCurrentFocusOwner.requestFocusInWindow();
                    }
                }
            });

        }

        ViewersPanelUtilities.removeSelectionListener(currentSetSelectionListener);
        // The new listener replaces the previous one; both it and the immediate update skip empty
        // document sets.
        currentSetSelectionListener = new SimpleListener() {
            public void objectChanged() {
                if(loadedDocuments.length > 0) {
                    ViewersPanelUtilities.updateSelection(ViewersPanel.this);
                }
            }
        };
        ViewersPanelUtilities.addSelectionListener(currentSetSelectionListener);
        if(loadedDocuments.length > 0) {
            ViewersPanelUtilities.updateSelection(ViewersPanel.this);
        }

        MessageHandlerManager.refreshEditingDisabledMessage(Arrays.asList(loadedDocuments));
    }

    private static boolean isAncestorOf(Component potentialAncestor, Component potentialDescendant) {
        // Walks up the parent chain, starting with the component itself, so a component counts as
        // its own ancestor.
        for(; potentialDescendant != null; potentialDescendant = potentialDescendant.getParent()) {
            if(potentialDescendant == potentialAncestor) {
                return true;
            }
        }
        return false;
    }

    private void createViewerWrapper(AnnotatedPluginDocument[] loadedDocuments, Map<DocumentViewerFactory, DocumentViewerWrapper> reuseViewerComponents, Map<DocumentViewerFactory, DocumentViewerWrapper> newPossibleViewerComponents, DocumentViewerFactory viewerFactory) {
        long start = SystemUtilities.milliTime();
        Utils.assertIsEventDispatchThread();

        boolean replaced = false;

        DocumentViewerWrapper viewerWrapper = null;
        // A wrapper from the reuse map is kept with its existing viewer; otherwise a new viewer
        // and wrapper are created with a snapshot of the documents.
        if(reuseViewerComponents != null) {
            viewerWrapper = reuseViewerComponents.get(viewerFactory);
        }
        DocumentViewer viewer;
        if(viewerWrapper != null && viewerWrapper.getDocumentViewer() != null) {
            replaced = true;
            viewer = viewerWrapper.getDocumentViewer();
        } else {
            DocumentsSnapshot sel = new DocumentsSnapshot(loadedDocuments);
            viewer = createViewer(loadedDocuments, viewerFactory);
            viewerWrapper = new DocumentViewerWrapper(viewer, viewerFactory, loadedDocuments, this, sel);
        }

        // When creating the viewer failed it is null; the wrapper still exists but gets no
        // component, so no tab is added below.
        if(viewer != null) {
            MessageHandlerManager.register(getDocuments(), viewerWrapper, this);
        }

        JComponent newViewerComponent;

        newViewerComponent = viewer == null ? null : viewerWrapper.getComponent();
        String name = viewerWrapper.getName();

        // Times how long it took to get or create the viewer, register it and get its component.
        long duration = SystemUtilities.milliTime() - start;

        String viewerClassName = viewerFactory.getClass().getName();

        // Worked out before the name is added, so it is true only for the first viewer created by
        // this factory class in the whole application.
        boolean firstInit = !initialisedViewers.contains(viewerClassName);

        initialisedViewers.add(viewerClassName);

        // the sequence viewer is allowed longer before a warning is logged
        long warningTime = viewerClassName.startsWith("com.nordedex.plugins.sequenceviewer.SequenceViewerPlugin") ? 400 : 100;
        // A warning needs at least the threshold (400 ms for the listed plugin, 100 otherwise), or
        // 100 ms in debug mode, and never on first creation. Example: 150 ms for the listed plugin
        // logs nothing unless debug mode is on.
        if(duration >= warningTime || (duration >= 100 && Utils.isDebugMode())) {
            if(!firstInit) {
                Logs.warning("took " + duration + " milliseconds to initialise DocumentViewerFactory =" + name + ". Generally, these should return quickly and do all the work when first painted.");
            }
        }

        if(newViewerComponent != null) {
            GeneiousAction saveAction = viewerWrapper.getSaveAction();
            if(saveAction != null) {
                // A save action that is enabled the first time a factory creates a viewer aborts
                // the rebuild with an exception.
                if(firstInit && saveAction.isEnabled()) {
                    throw new IllegalStateException("A DocumentViewer (" + viewer.getClass() + ") ActionProvider should not provide a saveAction that is enabled initially. " +
                            "The save action must only become enabled when the user has made some changes.");
                }
                saveAction.addPropertyChangeListener(saveActionEnabledListener);
                this.saveActions.add(saveAction);
                saveActionEnabledListener.propertyChange(null); // force change in case it is already enabled
            }

            // Reused wrappers keep the toolbars and split settings they already have.
            if(!replaced) {
                createViewerToolbar(loadedDocuments, viewerFactory, viewerWrapper, newViewerComponent);

                // In a split or a document frame the split settings decide labels and buttons;
                // otherwise toolbar labels are simply shown.
                if(splitLocation.isSplit() || location == ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME) {
                    updateWrapperForSplitLocation(viewerWrapper);
                } else {
                    viewerWrapper.setShowToolbarLabels(true);
                }
            }
            // Outside document frames, help-panel viewers go to the help panel, not to the tabs.
            // Their save action is taken back out so the panel's Save ignores them, and they are
            // never kept for reuse.
            if (viewerFactory.isDisplayedInHelpPanel() && location != ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME) {
                if(saveAction != null) {
                    saveAction.removePropertyChangeListener(saveActionEnabledListener);
                    this.saveActions.remove(saveAction);
                }

                mainFrameHelper.helpPanelViewerSelected(name, getIcon(viewerFactory), viewerWrapper, loadedDocuments, viewer);

            } else {
                if(saveAction != null) {
                    viewersWithSaveActions.add(viewerWrapper);
                    // The message is worked out from the documents before aliases are followed,
                    // the same list the new-window action uses.
                    setEditingDisabledMessageForViewer(viewerWrapper, MessageHandlerManager.getEditingDisabledMessage(documentsBeforeFollowingAliases));
                }

                tabs.addTab(viewerWrapper);
                // Synchronized because getViewerWrappers copies the list under the same lock.
                synchronized (currentViewerComponents) {
                    currentViewerComponents.add(viewerWrapper);
                }

                newPossibleViewerComponents.put(viewerFactory, viewerWrapper);
            }
        }
    }

    public void setSplitLocation(ViewersPanelUtilities.SplitLocation splitLocation) {
        // Applies to existing wrappers at once; wrappers created later pick it up in
        // createViewerWrapper.
        this.splitLocation = splitLocation;
        updateWrappersForSplitLocation();
    }

    public ViewersPanelUtilities.SplitLocation getSplitLocation() {
        return splitLocation;
    }

    void updateWrappersForSplitLocation() {
        List<DocumentViewerWrapper> viewerWrappers = getViewerWrappers();
        for(DocumentViewerWrapper viewerWrapper : viewerWrappers) {
            updateWrapperForSplitLocation(viewerWrapper);
        }
    }

    private void updateWrapperForSplitLocation(DocumentViewerWrapper viewerWrapper) {
        // Assumes the wrapper has a viewer; flags are stored as shown/not-hidden, so each is the
        // negation of the split location's hidden setting.
        viewerWrapper.setShowToolbarLabels(!splitLocation.isToolbarLabelsHidden());
        viewerWrapper.setShowExpanderButtons(!splitLocation.isExpanderButtonsHidden());
        viewerWrapper.setSplit(splitLocation.isSplit());
        viewerWrapper.setCollapseToolbar(splitLocation.isCollapsedToolbar());
        viewerWrapper.getDocumentViewer().setInSplitLayout(new DocumentViewer.ViewerLocation(splitLocation.isCollapsedToolbar(), splitLocation.isToolbarLabelsHidden(), getSplitLocationIdentifier()));
    }

    private String getSplitLocationIdentifier() {
        // Document-frame panels that use separate window preferences add a "win" prefix, so "X"
        // becomes "winX" and their settings stay apart from the main frame's.
        if(location == ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME && AbstractViewersPanel.isSeparatePrefsForWindows()) {
            return "win" + splitLocation.getIdentifier();
        } else {
            return splitLocation.getIdentifier();
        }
    }

    private void createViewerToolbar(AnnotatedPluginDocument[] loadedDocuments, DocumentViewerFactory viewerFactory, DocumentViewerWrapper viewerWrapper, JComponent newViewerComponent) {
        // A license wrapper component is looked through to its first child, so a special preview
        // inside it still gets no toolbar.
        Component firstComponent = newViewerComponent;
        if(newViewerComponent instanceof LicenseSpecificComponent) {
            firstComponent = newViewerComponent.getComponent(0);
        }
        if(!(viewerFactory instanceof NoDocumentViewerFactory) && !(firstComponent instanceof SpecialDocumentPreview)) {

            ViewerToolbarBuilder viewerToolbarBuilder = new ViewerToolbarBuilder(newViewerComponent, viewerWrapper.getActionProvider(), viewerFactory);
            viewerWrapper.setToolbar(viewerToolbarBuilder.getToolbar());
            GeneiousActionToolbar toolbar = viewerToolbarBuilder.getToolbar();
            GPanel toolbarContainer = new GPanel(new BorderLayout());

            // The right-hand toolbar sits east and takes the main toolbar's background; the pair
            // gets a one-pixel bottom border.
            JToolBar rightToolbar = createRightHandToolbar(viewerFactory, viewerWrapper, loadedDocuments);
            viewerWrapper.setRightHandToolbar(rightToolbar);
            toolbarContainer.add(rightToolbar, BorderLayout.EAST);
            rightToolbar.setBackground(toolbar.getBackground());
            toolbarContainer.add(toolbar, BorderLayout.CENTER);

            viewerWrapper.addToolbar(toolbarContainer);

            toolbarContainer.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UI.General.getBorderLightColor()));
        }
    }

    static Icon getIcon(DocumentViewerFactory documentViewerFactory) {
        // The 16-pixel icon, or null when the factory has no icons.
        Icons icons = documentViewerFactory.getIcons();

        Icon highlightIcon = null;
        if(icons != null) {
            highlightIcon = icons.getIcon16();
        }
        return highlightIcon;
    }

    private DocumentViewer createViewer(AnnotatedPluginDocument[] loadedDocuments, DocumentViewerFactory viewerFactory) {
        DocumentViewer doc;

        try {
            // The factory gets a copy, so any change it makes to the array does not reach the
            // caller's array; the loop below uses the copy as well.
            loadedDocuments = ArrayUtilities.copyOf(loadedDocuments, loadedDocuments.length);

            doc = viewerFactory.createViewer(loadedDocuments);
        } catch(GetDocumentOrCrashException e) {
            // The error is reported only if no document was deleted from a writable database
            // service; either way no viewer is created.
            boolean someDeleted = false;
            for(AnnotatedPluginDocument d : loadedDocuments) {
                if(d.isDeletedFromWritableDatabaseService()) {
                    someDeleted = true;
                }
            }
            if(!someDeleted) {
                ErrorUtilities.handleError(e);
            }
            doc = null;
        } catch(Throwable e) {
            // In tests any other failure is rethrown, wrapped; otherwise it is reported and the
            // viewer stays null.
            if(TestGeneious.isRunningTest()) {
                throw new RuntimeException(e);
            }

            ErrorUtilities.handleError(e);
            doc = null;
        }

        // Without a license, a licensed-only viewer is swapped for a placeholder viewer that has
        // the same display name and shows the license-required message.
        if(doc != null && viewerFactory.isLicensedOnly() && !License.isLicensed()) {
            String licenseInfoText = ProductName.getLicenseRequiredMessage();
            String displayName = DocumentViewerWrapper.getViewerName(doc, viewerFactory);
            doc = new RequireLicensedViewerFactory(displayName, displayName, licenseInfoText).createViewer(loadedDocuments);
        }
        return doc;
    }

    void setSplitAction(GeneiousAction splitAction) {
        // Only toolbars built after this call get the split button.
        this.splitAction = splitAction;
    }

    private String currentOpenInTheWebButtonUrl = null;
    public void updateOpenInTheWebButtonUrl(String url) {
        // A null URL hides the button; a non-null URL shows it and is read when the button is
        // clicked.
        this.currentOpenInTheWebButtonUrl = url;

        if(openInTheWebButton != null) {
            openInTheWebButton.setVisible(url != null);
        }
    }

    public void setCloseSplitAction(GeneiousAction closeSplitAction) {
        this.closeSplitAction = closeSplitAction;
    }

    private JToolBar createRightHandToolbar(DocumentViewerFactory viewerFactory, DocumentViewerWrapper wrapper, final AnnotatedPluginDocument[] loadedDocuments) {

        // Buttons are added in this order: web link, split, then (main frame only) expand and new
        // window, and last the close-split button.
        JToolBar openInNewWindowToolbar = new JToolBar();

        addOpenInTheWebButton(openInNewWindowToolbar);


        if(splitAction != null) {
            AbstractButton button = (AbstractButton) splitAction.asToolbarButton();
            button.putClientProperty("JButton.geneiousJButtonDrawChevron", Boolean.FALSE);
            openInNewWindowToolbar.add(button);
        }

        if(location == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME) {
            final List<AnnotatedPluginDocument> newWindowDocuments;
            // Help-panel viewers open just their loaded documents; other viewers open the panel's
            // live list from before aliases are followed, copied at click time.
            if(viewerFactory.isDisplayedInHelpPanel()) {
                newWindowDocuments = Arrays.asList(loadedDocuments);
            } else {
                newWindowDocuments = documentsBeforeFollowingAliases;
            }
            GeneiousAction fullWindow = new GeneiousAction("", "Open current view in a new window",
                    IconUtilities.getIcons("newWindow16.png", "newWindow24.png", "newWindow32.png", "newWindow48.png", "newWindow64.png")) {
                public void actionPerformed(ActionEvent e) {
                    ArrayList<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>(newWindowDocuments);
                    openInNewWindow(docs);
                }
            };
            if(!viewerFactory.isDisplayedInHelpPanel()) {
                JComponent expandViewerButton = getExpandViewerButton();
                wrapper.addExpanderButton(expandViewerButton);
                openInNewWindowToolbar.add(expandViewerButton);
            }
            AbstractButton button = (AbstractButton) fullWindow.asToolbarButton();
            wrapper.addExpanderButton(button);
            openInNewWindowToolbar.add(button);
        }

        if(closeSplitAction != null) {
            AbstractButton button = (AbstractButton) closeSplitAction.asToolbarButton();
            // The close-split button starts hidden; the wrapper receives it through
            // addSplitButton.
            button.setVisible(false);
            button.setContentAreaFilled(false);
            button.setRolloverIcon(StandardIcons.platformCloseRollover.getIcons().getIcon16());
            wrapper.addSplitButton(button);
            openInNewWindowToolbar.add(button);
        }

        openInNewWindowToolbar.setFloatable(false);

        return openInNewWindowToolbar;
    }

    private void addOpenInTheWebButton(JToolBar openInNewWindowToolbar) {
        OverlayIcons overlayIcons = OverlayIcons.get(StandardIcons.externalLink.getIcons(), new Icons[] {IconUtilities.getIconsFromPrefix("dot_overlay_top_left")});
        // Licensed-only action; the URL is read from the field when clicked, and a malformed URL
        // surfaces as a RuntimeException.
        GeneiousAction openInTheWebAction = new GeneiousAction(new GeneiousActionOptions("", "Open this document in your web browser", overlayIcons)) {

            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    SystemUtilities.openUrl(new URL(currentOpenInTheWebButtonUrl));
                } catch (MalformedURLException ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        openInTheWebAction.setLicensedOnly(true);
        openInTheWebButton = openInTheWebAction.asToolbarButton();
        openInTheWebButton.putClientProperty("JButton.geneiousJButtonDrawChevron", Boolean.FALSE);
        openInNewWindowToolbar.add(openInTheWebButton);

        openInTheWebButton.setVisible(currentOpenInTheWebButtonUrl != null);
    }

    public ISeekDocumentFrame openInNewWindow(List<AnnotatedPluginDocument> newWindowDocuments) {
        // The new window is given this panel's combined Save action.
        return DocumentTable.openDocumentsInNewWindow(getSaveAction(), newWindowDocuments, menuHelper, null);
    }

    public void setTabbedPaneBorder(Border tabbedPaneBorder) {
        tabs.setTabbedPaneBorder(tabbedPaneBorder);
    }
    private static boolean isAnyViewerCurrentlySaving(Collection<DocumentViewerWrapper> tableViewerWrappers) {
        // True as soon as any wrapper reports that it is saving; an empty collection gives false.
        for(DocumentViewerWrapper wrapper : tableViewerWrappers) {
            if(wrapper.isCurrentlySaving()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAnyViewersPanelCurrentlySaving(final Collection<ViewersPanel> viewersPanels) {
        // Asks each panel about its own wrappers and stops at the first panel that is saving.
        for(ViewersPanel panel : viewersPanels) {
            if(panel.isAnyViewerCurrentlySaving()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isAnyViewerCurrentlySaving() {
        return isAnyViewerCurrentlySaving(getViewerWrappers());
    }

    private SimpleListener reloadIfLicenseChanges = null;

    private void reloadIfLicenseChanges(final Runnable reloadIfLicenseChanges) {
        // At most one license listener is kept; passing null just removes the current one.
        if(this.reloadIfLicenseChanges != null) {
            License.removeWeakLicenseTypeChangeListener(this.reloadIfLicenseChanges);
            this.reloadIfLicenseChanges = null;
        }

        if(reloadIfLicenseChanges != null) {
            this.reloadIfLicenseChanges = new SimpleListener() {
                public void objectChanged() {
                    reloadIfLicenseChanges.run();
                }
            };
            License.addWeakLicenseTypeChangeListener(this.reloadIfLicenseChanges);
        }
    }

    private SimpleListener reloadIfPluginChanges = null;

    private void removeReloadIfPluginChangesListener() {
        if(reloadIfPluginChanges != null) {
            PluginChangeNotifier.removeChangeListener(reloadIfPluginChanges);
            reloadIfPluginChanges = null;
        }
    }

    private void reloadIfPluginChanges(final Runnable viewerReloadIfSaved) {
        // As with the license listener, at most one plugin listener is kept and null only removes
        // it.
        removeReloadIfPluginChangesListener(); // ensure that this is removed before the live viewers are garbage collected

        if(viewerReloadIfSaved != null) {
            this.reloadIfPluginChanges = new SimpleListener() {
                public void objectChanged() {
                    viewerReloadIfSaved.run();
                }
            };
            PluginChangeNotifier.addChangeListener(this.reloadIfPluginChanges);
        }
    }


    private Runnable viewerReload(final Map<DocumentViewerFactory, DocumentViewerWrapper> possibleViewerReplacements, final AnnotatedPluginDocument[] loadedDocuments, final boolean justSaved, final int numberOfCallsMadeToHandleSetDocumentCompleteWhenCreatingTheReloader) {
        // Reloads the tabs for the captured documents when they change, keeping viewers that hold
        // unsaved edits.
        return new Runnable() {
                public void run() {
                    // Does nothing while the placeholder restriction is showing.
                    if(isDocumentRestrictionInPlace) {
                        return;
                    }

                    if(numberOfCallsMadeToHandleSetDocumentComplete != numberOfCallsMadeToHandleSetDocumentCompleteWhenCreatingTheReloader) {
                        Logs.fine("Ignoring viewer reload since handleSetDocumentComplete has been called again since the original reload creation.");
                        return;
                    }

                    for(AnnotatedPluginDocument doc : loadedDocuments) {
                        DatabaseService db = doc.getDatabase();
                        // Any document without a database, or whose database is shutting down,
                        // cancels the reload.
                        if(db == null || db.hasShutdownOrStartedShuttingDown()) {
                            return;
                        }
                    }

                    if(!areTheseTheCurrentlyViewedDocuments(Arrays.asList(loadedDocuments))) {
                        return; // other documents are being viewed now
                    }

                    boolean changesWereMade = false;


                    Map<DocumentViewerFactory, DocumentViewerWrapper> replacements = new HashMap<DocumentViewerFactory, DocumentViewerWrapper>();

                    for(Map.Entry<DocumentViewerFactory,DocumentViewerWrapper> entry : possibleViewerReplacements.entrySet()) {
                        DocumentViewerWrapper viewerWrapper = entry.getValue();
                        // A viewer with unsaved edits is always kept. After a save it is also kept
                        // when its documents' revision numbers are unchanged. Example: Save
                        // disabled and revisions changed gives a fresh viewer; Save enabled keeps
                        // it either way.
                        boolean reuseViewer = viewerWrapper.isSaveActionEnabled();
                        if(justSaved) {
                            reuseViewer = reuseViewer || !viewerWrapper.haveDocumentRevisionNumbersChanged();
                        }
                        if(reuseViewer) {
                            replacements.put(entry.getKey(), entry.getValue());
                        }
                        // A conflict means the viewer has unsaved edits while its documents'
                        // revisions changed underneath it.
                        if(viewerWrapper.isSaveActionEnabled() && viewerWrapper.haveDocumentRevisionNumbersChanged()){
                            changesWereMade = true;
                        }
                    }

                    // The dialog appears only if no other save prompt is active; otherwise the
                    // kept viewers stay as they are without asking.
                    if(changesWereMade && !promptingForWhatToDoAboutSaving.getAndSet(true)) {
                        try {
                            boolean isMultiple = loadedDocuments.length > 1;
                            String message = (isMultiple ?
                                    "One or more of these documents have changed since you started editing them." :
                                    "This document has changed since you started editing it.") +
                                    "\n\nYou may either\n" +
                                    "1) Discard the changes you have made in the viewer and show the other changes or\n" +
                                    "2) Keep the changes you have made in the viewer and ignore the other changes\n\n" +
                                    "If you choose 2) then you will have the option of saving both versions of the document" +
                                    (isMultiple ? "s" : "") + " later when you click Save.";
                            Dialogs.DialogOptions dialogOptions =
                                    new Dialogs.DialogOptions(new String[] {DISCARD_LOCAL_CHANGES, KEEP_LOCAL_CHANGES},
                                                                    CONFLICTING_CHANGES_TITLE, ViewersPanel.this, Dialogs.DialogIcon.WARNING);
                            dialogOptions.setDefaultButton(KEEP_LOCAL_CHANGES);
                            String selectedButtonText = Dialogs.showDialog(dialogOptions, message);

                            // Discarding empties the kept set, so every viewer is rebuilt from the
                            // current document state.
                            if(selectedButtonText == DISCARD_LOCAL_CHANGES) {
                                replacements.clear();
                            }

                        } finally {
                            promptingForWhatToDoAboutSaving.set(false);
                        }

                    }

                    // The current factories come first and then the kept ones; the linked set
                    // drops duplicates and keeps that order.
                    LinkedHashSet<DocumentViewerFactory> viewerFactoriesForDocuments = new LinkedHashSet<DocumentViewerFactory>();
                    viewerFactoriesForDocuments.addAll(Arrays.asList(DocumentViewerFactories.viewerFactoriesFor(loadedDocuments, -1)));
                    viewerFactoriesForDocuments.addAll(replacements.keySet());
                    DocumentViewerFactory[] displayableViewerFactories = viewerFactoriesForDocuments.toArray(new DocumentViewerFactory[viewerFactoriesForDocuments.size()]);

                    // The selected tab is recorded before the rebuild and selected again
                    // afterwards, so a reload does not change the visible tab.
                    final DocumentViewerWrapper wrapperWhichShouldBeLastSelected = tabs.getSelectedViewerWrapper();

                    handleSetDocumentComplete(loadedDocuments, displayableViewerFactories, replacements);


                    if(wrapperWhichShouldBeLastSelected != null) {
                        setSelectedViewer(wrapperWhichShouldBeLastSelected);
                    }
                }
            };
    }

    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    // The panel's single Save: it runs each enabled viewer save action and is enabled when any of
    // them is.
    final private GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to disk", StandardIcons.save.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            // Loops over a copy, so changes made to saveActions while an action runs do not
            // disturb the loop.
            ArrayList<GeneiousAction> tmpSaveActions = new ArrayList<GeneiousAction>(saveActions);
            for(GeneiousAction action : tmpSaveActions) {
                if(action.isEnabled()) {
                    action.actionPerformed(e);
                }
            }
        }
        public boolean isEnabled() {
            for(GeneiousAction action : saveActions) {
                if(action.isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    }.setInMainToolbar(true);
    // Save actions of the current tab viewers; help-panel actions are taken back out in
    // createViewerWrapper.
    private final List<GeneiousAction> saveActions = new ArrayList<GeneiousAction>();
    // Shared by the clearing prompt and the conflict dialog, so neither opens while the other is
    // showing.
    private final AtomicBoolean promptingForWhatToDoAboutSaving = new AtomicBoolean(false);
    /**
     * @return false if it didn't clear the viewers for some reason like it is being saved
     */
    private boolean clearCurrentViewerComponents(NoLongerViewedReason noLongerViewedReason) {
        // Returns false without asking when a save prompt is already open.
        if(promptingForWhatToDoAboutSaving.getAndSet(true)) {
            // the user is already being asked what to do about unsaved changes
            return false;
        }

        try {
            boolean unsaved = false;

            for(AnnotatedPluginDocument doc : documents) {
                if(doc.isInLocalRepository() || !((AnnotatedDocumentImplementation)doc).isDeleted()) {
                    unsaved = true;
                }
            }

            if(unsaved) {
                String reason = "Changes must be saved or discarded before closing the document.";
                // Only the reason text depends on why the viewers are no longer shown; the prompt
                // receives the combined Save action.
                if(noLongerViewedReason == NoLongerViewedReason.DOCUMENT_GENERATED) {
                    reason = "Changes must be saved or discarded before the newly generated document can be viewed.";
                }

                if(!ViewersPanelUtilities.promptToSaveChanges(saveAction, reason, "Changes could not be saved. Do you want to continue anyway (the unsaved changes will be discarded)?", this)) {
                    return false;
                }
            }

            // An empty ignore list means every wrapper is cleared.
            clearCurrentViewerComponents(Collections.<DocumentViewerWrapper>emptyList());
        } finally {
            // The flag is reset even if prompting or clearing throws.
            promptingForWhatToDoAboutSaving.set(false);
        }


        MemoryChecks.checkMemory();

        return true;
    }

    // Set while clearing runs on the event thread; clearing again from inside a clear throws
    // instead of running twice.
    private boolean isClearingViewerComponents = false;

    private void clearCurrentViewerComponents(Collection<DocumentViewerWrapper> ignoreWrappers) {
        Utils.assertIsEventDispatchThread();
        if(!isClearingViewerComponents) {
            isClearingViewerComponents = true;
            try {
                clearCurrentViewerComponentsImplementation(ignoreWrappers);
            } finally {
                isClearingViewerComponents = false;
            }
        } else {
            throw new IllegalStateException("Re-entrant clearCurrentViewerComponents for GEN-20820");
        }
    }

    private void clearCurrentViewerComponentsImplementation(Collection<DocumentViewerWrapper> ignoreWrappers) {
        DocumentViewerWrapper oldViewer = tabs.getSelectedViewerWrapper();
        // The exit event is recorded only for real viewers, not for the no-document placeholder.
        if(oldViewer != null && oldViewer.getViewerFactory() != null && !(oldViewer.getViewerFactory() instanceof NoDocumentViewerFactory)) {
            UsageTrackingConstants.trackEvent("viewerTabExited=" + oldViewer.getName());
        }
        tabs.clearTabs();

        for(DocumentViewerWrapper wrapper : getViewerWrappers()) {
            // Wrappers being reused are not told they are no longer viewed and are not cleared,
            // though they still leave currentViewerComponents until createViewerWrapper adds them
            // back.
            if(ignoreWrappers.contains(wrapper)) {
                continue;
            }

            NoLongerViewedListener l = wrapper.getNoLongerViewedListener();
            if(l != null) {
                Logs.fine("((Abortable)component).abort()");
                String name = wrapper.getName();

                long start = Logs.start();
                // Each call is timed, and calls taking at least 50 ms are logged.
                l.noLongerViewed(false);
                Logs.duration(start, 50, "call noLongerViewed(false) on " + name);
            }

            wrapper.clear();
        }

        synchronized (currentViewerComponents) {
            currentViewerComponents.clear();
        }



        // Save actions, registrations and the plugin listener all go together with the viewers, so
        // none of them point at cleared wrappers.
        clearSaveActions();
        MessageHandlerManager.unregister(ViewersPanel.this);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            @Override
            public void run() {
                menuHelper.visibleViewerChanged();
            }
        });

        removeReloadIfPluginChangesListener();
    }

    private void clearSaveActions() {
        // Listeners are removed before the list is emptied, so old save actions no longer trigger
        // the duplicate-edit warning.
        for(GeneiousAction action : saveActions) {
            action.removePropertyChangeListener(saveActionEnabledListener);
        }
        saveActions.clear();
        viewersWithSaveActions.clear();
    }

    @Override
    void clearStuffForTesting() {
        clearCurrentViewerComponents(NoLongerViewedReason.NO_SPECIFIC_REASON);
        tabs.clearStuffForTesting();
        clearPluginDocumentCache();
    }

    // Tab viewers in insertion order, guarded by its own monitor because it is read from other
    // threads through getViewerWrappers.
    private final List<DocumentViewerWrapper> currentViewerComponents = new ArrayList<DocumentViewerWrapper>();
    private final List<AnnotatedPluginDocument> documentsBeforeFollowingAliases;
    private final List<AnnotatedPluginDocument> documents;

    public void setSelectedViewer(DocumentViewerWrapper viewer) {
        tabs.setSelectedViewer(viewer);
    }

    public JComponent setSelectedViewer(String name) {
        return tabs.setSelectedViewer(name, false);
    }

    @Override public boolean isAnyDocumentDeleted() {
        // True when any document is marked deleted and is not in the local repository.
        for(AnnotatedPluginDocument doc : documents) {
            if(((AnnotatedDocumentImplementation)doc).isDeleted() && !doc.isInLocalRepository()) {
                return true;
            }
        }
        return false;
    }

    public void addTabChangeListener(SimpleListener l) {
        tabs.addTabChangeListener(l);
    }

    public void removeTabChangeListener(SimpleListener l) {
        tabs.removeTabChangeListener(l);
    }

    public DocumentViewerWrapper getSelectedViewerWrapper() {
        // With no documents it returns null, even if a permanent tab is selected.
        if(getDocuments().size()==0){
            return null;
        }
        return tabs.getSelectedViewerWrapper();
    }


    /**
     * @return a copy of the current viewer wrappers
     */
    private List<DocumentViewerWrapper> getViewerWrappers() {
        List<DocumentViewerWrapper> viewerWrappersCopy;
        synchronized(currentViewerComponents) {
            viewerWrappersCopy = new ArrayList<DocumentViewerWrapper>(currentViewerComponents);
        }
        return viewerWrappersCopy;
    }

    /**
     * @return the DocumentViewerWrapper with the active viewer first then the others
     */
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        // Example: wrappers [A, B, C] with B selected give [B, A, C]; a selected wrapper not in
        // the list is still placed first.
        DocumentViewerWrapper selectedViewerWrapper = getSelectedViewerWrapper();
        List<DocumentViewerWrapper> sortedList = new ArrayList<DocumentViewerWrapper>();

        if(selectedViewerWrapper != null)
            sortedList.add(selectedViewerWrapper);

        for(DocumentViewerWrapper documentViewerWrapper : getViewerWrappers()) {
            if(documentViewerWrapper == selectedViewerWrapper) {
                continue;
            }
            sortedList.add(documentViewerWrapper);
        }

        return sortedList;
    }

    @Override
    public String getNameForDocuments() {
        return DocumentUtilities2.describeDocuments(documentsBeforeFollowingAliases);
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    public List<AnnotatedPluginDocument> getDocumentsWithoutFollowingAliases() {
        return documentsBeforeFollowingAliases;
    }

    public boolean isViewingDocument(AnnotatedPluginDocument document) {
        // Checks the list after aliases are followed, using equals.
        return documents.contains(document);
    }

    public boolean clear(final NoLongerViewedReason noLongerViewedReason) {
        // Goes straight to setDocumentsImpl, so clearing is never skipped as a repeat of the
        // current set.
        return setDocumentsImpl(new ArrayList<AnnotatedPluginDocument>(), noLongerViewedReason, null);
    }

    public boolean setDocuments(final List<AnnotatedPluginDocument> newDocumentsBeforeFollowingAliases, final Runnable callDoWhenRunNextOnEDT) {
        // Setting the same non-empty documents again returns true without reloading; an empty list
        // always goes through.
        if(!newDocumentsBeforeFollowingAliases.isEmpty() && areTheseTheCurrentlyViewedDocuments(newDocumentsBeforeFollowingAliases)) {
            return true;
        }
        return setDocumentsImpl(newDocumentsBeforeFollowingAliases, NoLongerViewedReason.NO_SPECIFIC_REASON, callDoWhenRunNextOnEDT);
    }

    /**
     * @param newDocumentsBeforeFollowingAliases the documents to view, before aliases are followed
     * @param noLongerViewedReason
     * @param callDoWhenRunNextOnEDT
     *          a Runnable that is run on a background thread once loading the documents has finished, or null
     * @return false if this attempt fails
     */
    private boolean setDocumentsImpl(List<AnnotatedPluginDocument> newDocumentsBeforeFollowingAliases, NoLongerViewedReason noLongerViewedReason, Runnable callDoWhenRunNextOnEDT) {
        // Aliases are followed before anything else. The viewers are then cleared, which may
        // prompt, before any list changes, so a refusal leaves the old documents showing.
        List<AnnotatedPluginDocument> newDocuments = AliasDocument.followAliases(newDocumentsBeforeFollowingAliases, true);


        Utils.assertIsEventDispatchThread();
        if(!clearCurrentViewerComponents(noLongerViewedReason)) {
            return false; // the method to remove the components failed
        }
        this.documents.clear();
        this.documents.addAll(newDocuments);
        this.documentsBeforeFollowingAliases.clear();
        this.documentsBeforeFollowingAliases.addAll(newDocumentsBeforeFollowingAliases);
        clearPluginDocumentCache();

        return handleSetDocuments(callDoWhenRunNextOnEDT);
    }

    public void dispose() {
        // dispose may be called only once and on the event thread; here it only unregisters the
        // selection listener.
        assert !isDisposed;

        Utils.assertIsEventDispatchThread();
        isDisposed = true;

        ViewersPanelUtilities.removeSelectionListener(currentSetSelectionListener);
    }


    private Object getLock(AnnotatedPluginDocument[] origDocs) {
        // A new Object is returned when there is no first document, so callers then lock on
        // something no other caller shares.
        if (origDocs.length > 0) {
            AnnotatedPluginDocument firstDocument = origDocs[0];
            if (firstDocument != null) {
                return firstDocument.getLock();
            }
        }
        return new Object();
    }



    /**
     * @return desired minimum size depending on whether there are viewers or not.
     */
    public Dimension getMinimumSize() {
        // Width stays 250; height is 80 with no viewers and 200 once any viewer exists.
        if(getViewerWrappers().size() == 0) {
            return new Dimension(250, 80);
        }
        else {
            return new Dimension(250, 200);
        }
    }

    public ViewersPanelUtilities.ViewerLocation getViewerLocation() {
        return location;
    }
}
