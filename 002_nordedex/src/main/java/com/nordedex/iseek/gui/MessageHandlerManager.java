/*
 * Keeps one ViewerGroup per distinct document list, in static maps guarded by the class lock, so
 * viewers showing the same documents pass messages and sequence selections to one another.
 * register puts a viewer into its group, and panelDocuments remembers which list each panel shows.
 * unregister removes all of a panel's viewers and drops the group when its last panel goes. A
 * selection aimed at documents with no group yet is held as pending until applyPendingSelection
 * finds the group. Operation counts kept by the registerOperationCallback listener, together with
 * database permissions and unsaved edits, decide each group's editing-disabled message.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.common.operations.OperationManagerCallback;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.ISeekDocumentFrame;
import com.nordedex.iseek.application.ISeekServices;
import com.nordedex.iseek.plugin.NoDocumentViewerFactory;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.utilities.Utils;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

import org.jdom.Element;

public class MessageHandlerManager {
    /**
     * Keyed by copies of document lists; list equality means the same documents in the same order
     * share a group, while a reordered list gets a group of its own.
     */
    private static final Map<List<AnnotatedPluginDocument>, ViewerGroup> viewerGroups = new java.util.HashMap<>();
    /**
     * Maps each registered panel to its group's key, which unregister uses to find the group.
     */
    private static final Map<ViewersPanel, List<AnnotatedPluginDocument>> panelDocuments = new WeakHashMap<>();
    /**
     * Last selection requested for documents without a group; each new such request replaces it,
     * and it stays after being applied until the group disappears.
     */
    private static List<AnnotatedPluginDocument> pendingDocuments=null;
    private static SequenceSelection pendingSelection=null;
    private static ViewersPanel pendingPanel = null;
    private static boolean pendingApplied=false;

    /**
     * Returns the map's key-set view rather than a copy, covering the panels of every window.
     */
    public static synchronized Collection<ViewersPanel> getViewersPanels() {//Provide a way to get all viewer panels from all windows
        return panelDocuments.keySet();
    }

    public static synchronized void register(final List<AnnotatedPluginDocument> documents, final DocumentViewerWrapper viewer,
                                             final ViewersPanel panel) {
        // Viewers from NoDocumentViewerFactory and empty document lists are never grouped, so they
        // neither send nor receive selections through this class.
        if (viewer.getViewerFactory() instanceof NoDocumentViewerFactory ||
                documents.isEmpty()) {
            return;
        }
        // Copied so the map key is unaffected by later changes to the caller's list.
        List<AnnotatedPluginDocument> key = new ArrayList<>(documents);

        ViewerGroup group = viewerGroups.get(key);
        if (group == null) {
            group = new ViewerGroup(key);
            viewerGroups.put(key, group);
        }
        // A panel may host several viewers of the same documents, but all its viewers must share
        // one list; registering it with a different list without unregistering first throws.
        if (!panelDocuments.containsKey(panel)) {
            panelDocuments.put(panel, key);
        } else if (!panelDocuments.get(panel).equals(key)) {
            throw new IllegalStateException("ViewersPanel should have been removed from MessageHandlerManager before changing its documents");
        }
        group.addViewer(viewer, panel);
    }

    /**
     * Unknown panels are ignored, so a second call for the same panel does nothing.
     */
    public static synchronized void unregister(ViewersPanel panel) {
        List<AnnotatedPluginDocument> key = panelDocuments.get(panel);
        if (key == null) {
            return;
        }
        ViewerGroup group = viewerGroups.get(key);
        group.removeViewer(panel);
        if (group.isEmpty()) {
            viewerGroups.remove(key);
        }
        panelDocuments.remove(panel);
    }

    public static synchronized void setSequenceSelection2(List<AnnotatedPluginDocument> documents, SequenceSelection selection,
            ViewersPanel panel) {
            // Looks up by list equality, so the caller's list need not be the instance that was
            // registered.
            ViewerGroup group = viewerGroups.get(documents);
            if (group != null) {
                group.setSelection(selection, "", null, panel);
            } else {
                // No viewer shows these documents yet; the selection is kept so
                // applyPendingSelection can replay it once a group is registered.
                pendingDocuments = documents;
                pendingSelection = selection;
                pendingPanel = panel;
                pendingApplied = false;
            }
    }

    /**
     * While the group exists, each call replays the selection again, because the pending fields
     * are cleared only after the group has gone following an application.
     */
    public static synchronized void applyPendingSelection() {
        if(pendingDocuments!=null && pendingSelection!=null) {

            ViewerGroup group = viewerGroups.get(pendingDocuments);
            if (group != null) {
                //apply the pending selection
                setSequenceSelection2(pendingDocuments, pendingSelection, pendingPanel);
                pendingApplied = true;
                //open the sequence view
                Thread openView = new Thread() {
                    @Override
                    public void run() {
                        ISeekServices.selectViewerInDatabasePanel("Sequence View");
                    }
                };
                openView.start();
            } else if(pendingApplied && viewerGroups.get(pendingDocuments)==null) {
                //the viewers are gone, clear the pending data
                pendingDocuments=null;
                pendingSelection=null;
                pendingPanel=null;
                pendingApplied=false;
            }
        }
    }

    /**
     * Determine whether a group of documents can be edited. If they can't then the reason is returned for
     * display in a tool tip when viewers try to edit them.
     *
     * @param documents The documents to check
     * @return A string to display to the user explaining why they can't edit the documents (html format), or null if
     * they can edit them.
     */
    public static synchronized String getEditingDisabledMessage(List<AnnotatedPluginDocument> documents) {
        // Null both for editable documents and for document lists with no registered group.
        ViewerGroup group = viewerGroups.get(documents);
        if (group != null) {
            return group.computeEditingDisabledMessage();
        } else {
            return null;//We don't know about these documents!
        }
    }

    public static synchronized void refreshEditingDisabledMessage(List<AnnotatedPluginDocument> documents) {
        ViewerGroup group = viewerGroups.get(documents);
        if(group != null) {
            group.refreshEditingDisabledMessage();
        }
    }

    /**
     * All viewers, across panels, that show one document list; it relays messages and selections
     * among them and remembers the latest selection for viewers added later.
     */
    private static class ViewerGroup {
        /**
         * Each viewer's incoming handler; it has its own lock because handlers are called while
         * other code may add or remove entries.
         */
        private final WeakHashMap<DocumentViewerWrapper, DocumentViewerMessageHandler> handlersByViewer = new WeakHashMap<>();
        /**
         * Set by the first setSelection on this group; from then on, outgoing selections from a
         * viewer other than its panel's selected one are refused unless that viewer is saving.
         */
        private final AtomicBoolean selectionInProgress = new AtomicBoolean(false);
        private SequenceSelection lastSelection = null;
        private String lastSenderName = null;
        /**
         * True only while one receiving handler is being given a selection, so a selection it
         * fires back in response is dropped instead of looping.
         */
        private final AtomicBoolean propagating = new AtomicBoolean(false);

        private final List<AnnotatedPluginDocument> documents;
        private final Map<ViewersPanel, List<DocumentViewerWrapper>> panelViewers = new HashMap<>();

        /**
         * Checks in fixed order and returns the first match: each document's database kind and
         * permissions, then running operations, then unsaved edits in any panel of the group. For
         * two documents where the second lies in a read-only folder, the plural "Read Only Folder"
         * message is returned.
         */
        private String computeEditingDisabledMessage() {
            for (AnnotatedPluginDocument analAnnotatedPluginDocument : documents) {
                AnnotatedPluginDocument document = analAnnotatedPluginDocument;
                DatabaseService database = document.getDatabase();
                // Any database that is not a WritableDatabaseService, null included, fails here.
                if (!(database instanceof WritableDatabaseService)) {
                    return "<html><b>Read Only Database</b><br><br>" + (documents.size() > 1 ?
                            "These documents must be moved to your <i>Local Documents</i> or a <i>Shared Database</i> before they can be edited." :
                            "This document must be moved to your <i>Local Documents</i> or a <i>Shared Database</i> before it can be edited.") + "</html>";
                }
                WritableDatabaseService writableDatabaseService = (WritableDatabaseService) database;
                if (writableDatabaseService.isReadOnly()) {
                    return "<html><b>Read Only Folder</b><br><br>" + (documents.size() > 1 ?
                            "You don't have permission to modify documents in this folder. They must be copied to another location before they can be edited." :
                            "You don't have permission to modify documents in this folder. It must be copied to another location before it can be edited.") + "</html>";
                } else if (!writableDatabaseService.canEditDocuments()) {
                    return "<html><b>Non-Editable Database</b><br><br>To edit this document, copy it to an editable database. For example <i>Local Documents</i> or a <i>Shared Database</i>.<html>";
                }
            }
            if (hasRunningOperation(documents)) {
                return "<html><b>Operation Running</b><br><br>" + (documents.size() > 1 ?
                        "These documents cannot be edited while an operation is running on them." :
                        "This document cannot be edited while an operation is running on it.") + "</html>";
            }
            // Covers every panel of the group, including the one asking, so pending edits in one
            // panel block editing in all the others.
            for (Map.Entry<ViewersPanel, List<DocumentViewerWrapper>> entry : panelViewers.entrySet()) {
                ViewersPanel panel = entry.getKey();
                if (panel.isAnyViewerSaveActionEnabled()) {
                    return "<html><b>Documents can only be edited in one viewer at a time.</b><br><br>To edit in this view you must save changes in the currently edited view.</html>";
                }
            }
            return null;
        }

        ViewerGroup(List<AnnotatedPluginDocument> documents) {
            this.documents = documents;
        }

        @SuppressWarnings("unchecked")
        public void addViewer(final DocumentViewerWrapper wrapper, final ViewersPanel panel) {
            // A panel gets its viewer list on its first registration.
            List<DocumentViewerWrapper> l = panelViewers.get(panel);
            if (l == null) {
                l = new ArrayList<>();
                panelViewers.put(panel, l);
            }
            l.add(wrapper);

            final DocumentViewerMessageHandler incoming = wrapper.getIncomingMessageHandler();
            if (incoming != null) {
                synchronized (handlersByViewer) {
                    handlersByViewer.put(wrapper, incoming);
                }
                // A viewer that joins later starts with the group's most recent selection and
                // sender.
                if (lastSelection != null) {
                    incoming.setSequenceSelection(lastSelection, lastSenderName);
                }
            }

            // Each outgoing handler captures its own incoming handler, panel and wrapper, so its
            // messages go only to other viewers and its selections are judged against its own
            // panel.
            wrapper.setOutgoingMessageHandler(new DocumentViewerMessageHandler() {
                @Override
                public boolean handleMessage(Element message, String senderName, boolean focusReciever) {
                    boolean someoneHandledMessage = false;
                    // Iterates over a copy, so handlers that register or unregister viewers while
                    // handling a message don't disturb the loop.
                    for (Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler> viewerHandler : snapshotHandlers()) {
                        DocumentViewerMessageHandler h = viewerHandler.getValue();
                        // Skips the sender's own handler. A message counts as handled if any other
                        // viewer accepts it. With focusReciever, each accepting viewer is selected
                        // in the panel in turn, leaving the last one selected.
                        if (h != incoming && h.handleMessage(message, senderName, focusReciever)) {
                            someoneHandledMessage = true;
                            if (focusReciever) {
                                panel.setSelectedViewer(viewerHandler.getKey());
                            }
                        }
                    }
                    return someoneHandledMessage;
                }

                @Override
                public boolean setSequenceSelection(SequenceSelection newSelection, String senderName) {
                    Utils.assertEventDispatchThread();
                    if (panel.getSelectedViewerWrapper() != null) {
                        // With a selected viewer in the panel, only that viewer, or one that is
                        // saving, may change the group's selection once a selection has been made.
                        if (panel.getSelectedViewerWrapper() != wrapper && selectionInProgress.get() && !wrapper.isCurrentlySaving()) {
                            return false;
                        }
                    }
                    return ViewerGroup.this.setSelection(newSelection, senderName, incoming, panel);
                }
            });
            panel.setEditingDisabledMessage(computeEditingDisabledMessage());
        }

        /**
         * Copies the entries under the map's lock; callers iterate the copy without holding it.
         */
        private Set<Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler>> snapshotHandlers() {
            synchronized (handlersByViewer) {
                return new HashSet<>(handlersByViewer.entrySet());
            }
        }

        public void removeViewer(ViewersPanel panel) {
            // Removes every viewer the panel registered here; a panel not in the group leaves the
            // state unchanged.
            List l = panelViewers.get(panel);
            if (l != null) {
                for (Object o : l) {
                    DocumentViewerWrapper viewer = (DocumentViewerWrapper) o;
                    synchronized (handlersByViewer) {
                        handlersByViewer.remove(viewer);
                    }
                }
                panelViewers.remove(panel);
            }
        }

        public boolean isEmpty() {
            return panelViewers.isEmpty();
        }

        /**
         * Stores the selection even when nothing receives it, so viewers added later get it. It is
         * reported to the operation manager for main-frame panels, or else to the owning document
         * frame, and then handed to other viewers in the same window. Returns true if at least one
         * accepted it.
         */
        boolean setSelection(SequenceSelection newSelection, String senderName, DocumentViewerMessageHandler incoming, final ViewersPanel panel) {
            // A selection raised while another is being delivered is ignored and reported as not
            // handled.
            if (propagating.get()) {
                return false;
            }
            selectionInProgress.set(true);
            lastSelection = newSelection;
            lastSenderName = senderName;
            if (panel.getViewerLocation() == ViewersPanelUtilities.ViewerLocation.MAIN_FRAME) {
                OperationManager.updateSequenceSelection(documents, newSelection);
            } else {
                Container topLevelAncestor = panel.getTopLevelAncestor();
                if (topLevelAncestor instanceof ISeekDocumentFrame) {
                    ISeekDocumentFrame window = (ISeekDocumentFrame) topLevelAncestor;
                    window.setSequenceSelection(newSelection);
                } else {
                    Logs.info("Attempted to set selection in the wrong container: " + (topLevelAncestor != null ? topLevelAncestor.getClass() : "nullWindow") + " selection: " + newSelection);
                }
            }
            // A panel with no viewers in this group delivers to nobody, though the selection is
            // already stored and reported.
            List<DocumentViewerWrapper> l = panelViewers.get(panel);
            if (l == null) {
                return false;
            }
            boolean someoneHandledMessage = false;
            for (Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler> handler : snapshotHandlers()) {
                DocumentViewerMessageHandler h = handler.getValue();
                if (h == incoming) {
                    continue;
                }
                DocumentViewerWrapper wrapper = handler.getKey();
                // Viewers whose document revision numbers have changed are skipped, leaving their
                // selection untouched.
                if (wrapper.haveDocumentRevisionNumbersChanged()) {
                    continue;
                }
                // Viewers in other windows are skipped, so a selection in a document frame doesn't
                // move viewers in the main window.
                if (isSameWindow(wrapper, panel)) {
                    propagating.set(true); // set selection might fire events and cause re-entrant code, so prevent reentry
                    boolean myMessageHandled = h.setSequenceSelection(newSelection, senderName);
                    propagating.set(false);
                    if (myMessageHandled) {
                        someoneHandledMessage = true;
                    }
                }
            }
            return someoneHandledMessage;
        }

        /**
         * Two components are in the same window when they share a root pane.
         */
        private boolean isSameWindow(DocumentViewerWrapper wrapper, ViewersPanel panel) {
            JComponent jrp1 = wrapper.getParentWindowComponent().getRootPane();
            JComponent jrp2 = panel.getRootPane();
            return jrp1 == jrp2;
        }

        /**
         * One Runnable per group, handed to CallSoon, so the refresh runs later rather than inside
         * the operation-count update.
         */
        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                refreshEditingDisabledMessage();
            }
        };

        public void scheduleRefresh() {
            CallSoon.add(refreshTask, 0, true);
        }

        /**
         * Pushes one computed message to every panel of the group, so all of them agree on whether
         * editing is disabled.
         */
        public void refreshEditingDisabledMessage() {
            String message = computeEditingDisabledMessage();
            for(ViewersPanel panel : panelViewers.keySet()) {
                panel.setEditingDisabledMessage(message);
            }
        }
    }

    /**
     * A document operation count which keeps track of the number of currently running operations on
     * the document
     */
    private static class DocumentOperationCount {
        private final AnnotatedPluginDocument document;
        /*
         * Counts running operations on the document. The count is allowed to be negative.
         */
        private int runCount;

        public DocumentOperationCount(AnnotatedPluginDocument document) {
            this.document = document;
        }

        /**
         * Refreshes only on the switch between idle and busy: two operations starting give counts
         * 1 (refresh) then 2 (none); finishing gives 1 (none) then 0 (refresh). A finish with no
         * matching start drops to -1 and refreshes nothing.
         */
        public void updateCount(boolean operationStarted) {
            runCount += operationStarted ? 1 : -1;
            if(runCount == (operationStarted ? 1 : 0)) {
                //Either the operation just started and was the first to do so, or the last just ended.
                for(ViewerGroup group : viewerGroups.values()) {
                    if(group.documents.contains(document)) {
                        group.scheduleRefresh();
                    }
                }
            }
        }
    }

    /**
     * Holds only documents whose count is non-zero, because entries are removed when a count
     * returns to 0.
     */
    private static Map<AnnotatedPluginDocument, DocumentOperationCount> documentCounts = new HashMap<>();

    static synchronized void updateOperationCount(List<AnnotatedPluginDocument> documents, boolean operationStarted) {
        for (AnnotatedPluginDocument analAnnotatedPluginDocument : documents) {
            AnnotatedPluginDocument annotatedPluginDocument = analAnnotatedPluginDocument;
            DocumentOperationCount documentOperationCount = documentCounts.get(annotatedPluginDocument);
            if (documentOperationCount == null) {
                documentOperationCount = new DocumentOperationCount(annotatedPluginDocument);
                documentCounts.put(annotatedPluginDocument, documentOperationCount);
            }
            documentOperationCount.updateCount(operationStarted);
            // A count left negative stays in the map; a later start brings it back to 0, which
            // removes it without refreshing any group.
            if (documentOperationCount.runCount == 0) {
                documentCounts.remove(annotatedPluginDocument);
            }
        }
    }

    private static synchronized boolean hasRunningOperation(List<AnnotatedPluginDocument> documents) {
        for (AnnotatedPluginDocument analAnnotatedPluginDocument : documents) {
            AnnotatedPluginDocument annotatedPluginDocument = analAnnotatedPluginDocument;
            DocumentOperationCount documentOperationCount = documentCounts.get(annotatedPluginDocument);
            // Only a positive count means running, so a negative count is treated as idle.
            if (documentOperationCount != null && documentOperationCount.runCount > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Register a listener in order to keep track of the number of running operations on documents.
     */
    public static void registerOperationCallback() {
        // Each call adds another listener, and every listener adjusts the counts once per
        // operation.
        OperationTracker.addListener(new OperationTracker.Listener() {
            @Override
            public void operationStarted(OperationManagerCallback callback) {
                updateOperationCount(callback.getDocuments(), true);
            }

            @Override
            public void operationFinished(OperationManagerCallback callback) {
                updateOperationCount(callback.getDocuments(), false);
            }
        });
    }
}
