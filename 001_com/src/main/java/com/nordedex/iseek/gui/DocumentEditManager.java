/*
 * Links viewers that show the same list of documents so they share sequence selections, messages
 * and an editing-disabled message. registerViewer files each viewer under an edit group keyed by a
 * copied document list, and gives the viewer an outgoing handler that forwards its messages and
 * selections to the other handlers in that group. A panel-to-documents map lets unregisterViewer
 * find the group, which is dropped when its last panel leaves. Operation tracker callbacks count
 * running operations per document. When a count becomes 1 or returns to 0, every group holding
 * that document schedules a refresh of its panels' editing-disabled message.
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

import org.jdom.Element;

/**
 * This class handles linked selection and editing of multiple {@link DocumentViewerWrapper}s for a set of documents.
 * Viewers in the Viewer Panel and Main Frame of ISeek are linked together and the DocumentEditManager controls the logic
 * of this linking.
 * @see DocumentViewerWrapper
 *
 */
public class DocumentEditManager {

    //lazily instantiates edit groups.
    private static final Map<List<AnnotatedPluginDocument>,EditGroup> editGroups = new HashMap<List<AnnotatedPluginDocument>, EditGroup>();
    /**
     * Weak keys let a panel that is no longer referenced drop out of this map. Each panel maps to
     * exactly one document list, and unregisterViewer uses that list to find the panel's group.
     */
    private static final Map<ViewersPanel, List<AnnotatedPluginDocument>> panelDocuments = new WeakHashMap<ViewersPanel, List<AnnotatedPluginDocument>>();

    /**
     * A selection sent for documents that have no group yet is stored here and replayed by
     * applyPendingSelection. selectionPending becomes true only after a replay, and only then may
     * the stored values be cleared once the group is gone.
     */
    private static List<AnnotatedPluginDocument> pendingDocuments = null;
    private static SequenceSelection pendingSelection = null;
    private static ViewersPanel pendingPanel = null;
    private static boolean selectionPending = false;

    /**
     * Returns the map's own key set view, not a copy, so it reflects later registrations and
     * removals.
     */
    public static synchronized Collection<ViewersPanel> getOpenViewers() {
        return panelDocuments.keySet();
    }

    /**
     * Viewers from a NoDocumentViewerFactory and empty document lists are never grouped or linked.
     */
    public static synchronized void registerViewer(List<AnnotatedPluginDocument> documents, DocumentViewerWrapper viewer, ViewersPanel parentPanel) {
        if(viewer.getViewerFactory() instanceof NoDocumentViewerFactory || documents.isEmpty()) {
            return;
        }

        // The list is copied before it becomes a map key, so later changes to the caller's list
        // cannot alter the key's hash. Equal lists, meaning the same documents in the same order,
        // share one group.
        documents = new ArrayList<AnnotatedPluginDocument>(documents);

        EditGroup viewerGroup = editGroups.get(documents);
        if(viewerGroup == null) {
            viewerGroup = new EditGroup(documents);
            editGroups.put(documents, viewerGroup);
        }
        // A panel stays bound to the first list it registered with, and registering it with a
        // different list throws. unregisterViewer must run before a panel switches documents.
        if(!panelDocuments.containsKey(parentPanel)) {
            panelDocuments.put(parentPanel, documents);
        } else if(!panelDocuments.get(parentPanel).equals(documents)) {
            throw new IllegalStateException("ViewersPanel should have been removed from MessageHandlerManager before changing its documents");
        }

        viewerGroup.addViewer(viewer, parentPanel);
    }

    /**
     * Does nothing for a panel that was never registered or is already removed.
     */
    public static synchronized void unregisterViewer(ViewersPanel panel) {
        List<AnnotatedPluginDocument> documents = panelDocuments.get(panel);
        if(documents == null) {
            return;
        }

        EditGroup group = editGroups.get(documents);
        group.removeViewer(panel);
        // Removing an empty group means the next registration for these documents starts with no
        // cached selection.
        if(group.hasNoViewers()) {
            editGroups.remove(documents);
        }
        panelDocuments.remove(panel);
    }

    /**
     * The group is found by list equality. Passing null as the sender skips no handler, so every
     * handler in the sending panel's window is offered the selection.
     */
    public static synchronized void propagateSelection(List<AnnotatedPluginDocument> documents, SequenceSelection selection, ViewersPanel sendingPanel) {
        EditGroup group = editGroups.get(documents);
        if(group != null) {
            group.propagateSelection(selection, "", null, sendingPanel);
        } else {
            pendingDocuments = documents;
            pendingSelection = selection;
            pendingPanel = sendingPanel;
            // Storing a new pending selection resets the flag, so this selection has not been
            // replayed yet.
            selectionPending = false;
        }
    }

    /**
     * Replays the stored selection once its group exists, then selects the "Sequence View" viewer
     * on a separate thread so this synchronized method does not wait for it. The pending values
     * are not cleared after a replay, so each call while the group exists replays again. They are
     * cleared only when a call finds the group gone after a replay.
     */
    public static synchronized void applyPendingSelection() {
        if(pendingDocuments != null && pendingSelection != null) {
            if(editGroups.get(pendingDocuments) != null) {
                propagateSelection(pendingDocuments, pendingSelection, pendingPanel);
                selectionPending = true;
                new Thread() {
                    @Override
                    public void run() {
                        ISeekServices.selectViewerInDatabasePanel("Sequence View");
                    }
                }.start();
            } else if(selectionPending && editGroups.get(pendingDocuments) == null) {
                pendingDocuments = null;
                pendingSelection = null;
                pendingPanel = null;
                selectionPending = false;
            }
        }
    }

    /**
     * Returns null both when editing is allowed and when no group is registered for these
     * documents.
     */
    public static synchronized String getEditingDisabledMessage(List<AnnotatedPluginDocument> documents) {
        EditGroup group = editGroups.get(documents);
        if(group != null) {
            return group.computeEditingMessage();
        }
        return null;
    }

    public static synchronized void refreshEditingState(List<AnnotatedPluginDocument> documents) {
        EditGroup group = editGroups.get(documents);
        if(group != null) {
            group.refresh();
        }
    }

    // number of running operations per document
    private static Map<AnnotatedPluginDocument, DocumentEditCount> documentEditCounts = new HashMap<AnnotatedPluginDocument, DocumentEditCount>();

    /**
     * Example: two operations start on document A, then both finish. The counts run 1, 2, 1, 0.
     * Only the 0→1 and 1→0 steps schedule refreshes, and at 0 the entry is removed, so the map
     * holds only documents with running work. A document listed twice in one operation is counted
     * twice.
     */
    static synchronized void updateEditCount(List<AnnotatedPluginDocument> documents, boolean increment) {
        // count references
        for (AnnotatedPluginDocument document : documents) {
            DocumentEditCount count = documentEditCounts.get(document);
            if(count == null) {
                count = new DocumentEditCount(document);
                documentEditCounts.put(document, count);
            }
            count.adjustCount(increment);
            if(count.count == 0) {
                documentEditCounts.remove(document);
            }
        }
    }

    private static class DocumentEditCount {
        private final AnnotatedPluginDocument document;
        private int count;

        public DocumentEditCount(AnnotatedPluginDocument document) {
            this.document = document;
        }

        public void adjustCount(boolean increment) {
            count += increment ? 1 : -1;
            // Refreshes only on the transitions that change the result of hasRunningOperation.
            // This runs inside the synchronized updateEditCount, so editGroups is read under the
            // class lock.
            if((increment) ? count == 1 : count == 0) {
                // refresh editing message for all editGroups
                for (EditGroup group : editGroups.values()) {
                    if(group.documents.contains(document)) {
                        group.scheduleRefresh();
                    }
                }
            }
        }
    }

    /**
     * True as soon as any listed document has a positive count.
     */
    private static synchronized boolean hasRunningOperation(List<AnnotatedPluginDocument> documents) {
        for (AnnotatedPluginDocument document : documents) {
            DocumentEditCount count = documentEditCounts.get(document);
            if (count != null && count.count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both callbacks go through updateEditCount, so counts change only while the class lock is
     * held.
     */
    public static void listenForOperations() {
        OperationTracker.addListener(new OperationTracker.Listener() {
            @Override
            public void operationStarted(OperationManagerCallback cb) {
                updateEditCount(cb.getDocuments(), true);
            }

            public void operationFinished(OperationManagerCallback cb) {
                updateEditCount(cb.getDocuments(), false);
            }
        });
    }

    /**
     * One group exists per distinct document list. It caches the last propagated selection, so a
     * viewer added later starts with it.
     */
    private static class EditGroup {
        /**
         * Keys are weak, so a garbage-collected wrapper drops out on its own. All access is
         * synchronized on the map itself.
         */
        private final WeakHashMap<DocumentViewerWrapper, DocumentViewerMessageHandler> wrapperHandlers = new WeakHashMap<DocumentViewerWrapper, DocumentViewerMessageHandler>();
        /**
         * Set on the group's first propagation and never cleared in this class. After that, a
         * panel's non-selected viewer may propagate only while it is saving.
         */
        private final AtomicBoolean selectionLocked = new AtomicBoolean(false);
        private SequenceSelection selection = null;
        private String selectionSender = null;
        /**
         * Set while a handler receives a selection, so any selection that handler sends back is
         * refused instead of recursing.
         */
        private final AtomicBoolean propagating = new AtomicBoolean(false);
        private final List<AnnotatedPluginDocument> documents;
        private final Map<ViewersPanel, List<DocumentViewerWrapper>> panelWrappers = new HashMap<ViewersPanel, List<DocumentViewerWrapper>>();

        /**
         * Returns the first failing check as HTML. Per document, it checks a non-writable
         * database, then a read-only folder, then a non-editable database. After that it checks
         * for running operations, then for any panel in the group with a save action enabled. Null
         * means editing is allowed. One panel with unsaved changes therefore puts the message on
         * every panel in the group.
         */
        private String computeEditingMessage() {

            for(AnnotatedPluginDocument document : documents) {
                DatabaseService database = document.getDatabase();

                if(!(database instanceof WritableDatabaseService)) {
                    String message = documents.size() > 1 ? "These documents must be moved to your <i>Local Documents</i> or a <i>Shared Database</i> before they can be edited." :
                            "This document must be moved to your <i>Local Documents</i> or a <i>Shared Database</i> before it can be edited.";
                    return "<html><b>Read Only Database</b><br><br>" + message + "</html>";
                }

                WritableDatabaseService writableDatabase = (WritableDatabaseService) database;
                if(writableDatabase.isReadOnly()) {
                    String message = documents.size() > 1 ? "You don't have permission to modify documents in this folder. They must be copied to another location before they can be edited." :
                            "You don't have permission to modify documents in this folder. It must be copied to another location before it can be edited.";
                    return "<html><b>Read Only Folder</b><br><br>" + message + "</html>";
                }

                if(!writableDatabase.canEditDocuments()) {
                    return "<html><b>Non-Editable Database</b><br><br>To edit this document, copy it to an editable database. For example <i>Local Documents</i> or a <i>Shared Database</i>.<html>";
                }
            }

            // can't edit while operations are in progress on documents.
            if(hasRunningOperation(documents)) {
                String message = documents.size() > 1 ?
                        "These documents cannot be edited while an operation is running on them." :
                        "This document cannot be edited while an operation is running on it.";
                return "<html><b>Operation Running</b><br><br>" + message+ "</html>";
            }

            for (Map.Entry<ViewersPanel, List<DocumentViewerWrapper>> panelListEntry : panelWrappers.entrySet()) {
                if(panelListEntry.getKey().isAnyViewerSaveActionEnabled()) {
                    return "<html><b>Documents can only be edited in one viewer at a time.</b><br><br>" +
                            "To edit in this view you must save changes in the currently edited view.</html>";
                }
            }
            return null;  // enabled
        }

        EditGroup(List<AnnotatedPluginDocument> documents) {
            this.documents = documents;
        }

        /**
         * Wrappers are listed per panel so removeViewer can drop a whole panel at once. A wrapper
         * without an incoming handler can still send but never receives.
         */
        public void addViewer(final DocumentViewerWrapper wrapper, final ViewersPanel viewersPanel) {
            List<DocumentViewerWrapper> wrappers = panelWrappers.get(viewersPanel);
            if(wrappers == null) {
                wrappers = new ArrayList<DocumentViewerWrapper>();
                panelWrappers.put(viewersPanel, wrappers);
            }
            wrappers.add(wrapper);

            final DocumentViewerMessageHandler incomingHandler = wrapper.getIncomingMessageHandler();
            if(incomingHandler != null) {
                synchronized (wrapperHandlers) {
                    wrapperHandlers.put(wrapper,incomingHandler);
                }
                // A newly added viewer catches up to the group's last selection.
                if(selection != null) {
                    incomingHandler.setSequenceSelection(selection, selectionSender);
                }
            }

            DocumentViewerMessageHandler outgoingMessageHandler = new DocumentViewerMessageHandler() {
                @Override
                public boolean handleMessage(Element message, String senderPluginClassName, boolean messageIntendedForFocussedPluginOnly) {
                    boolean handled = false;
                    // Messages go to every other handler in the group, with no same-window check.
                    // When the message is for the focused plugin only, each handler that accepts
                    // it becomes the selected viewer of this wrapper's panel in turn, so the last
                    // accepting one stays selected.
                    for (Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler> entry : snapshotHandlers()) {
                        DocumentViewerMessageHandler handler = entry.getValue();
                        if(handler == incomingHandler) {
                            continue;
                        }
                        if(handler.handleMessage(message, senderPluginClassName, messageIntendedForFocussedPluginOnly)) {
                            handled = true;
                            // select the viewer that handled the message
                            if(messageIntendedForFocussedPluginOnly) {
                                viewersPanel.setSelectedViewer(entry.getKey());
                            }
                        }
                    }
                    return handled;
                }

                @Override
                public boolean setSequenceSelection(SequenceSelection sequenceSelection, String senderPluginTypes) {
                    // Must be called on the event dispatch thread.
                    Utils.assertEventDispatchThread();
                    boolean propagate = true;
                    // Example: panel X has viewer B selected, the group is locked, and this
                    // wrapper A is not saving, so A's selection is dropped and false is returned.
                    // If X has no selected viewer, or A is the selected one, the selection always
                    // propagates.
                    if(viewersPanel.getSelectedViewerWrapper() != null) {
                        if(viewersPanel.getSelectedViewerWrapper() != wrapper) {
                            if(selectionLocked.get()) {
                                // selection is locked by another viewer; only propagate while this viewer is saving
                                if(!wrapper.isCurrentlySaving()) {
                                    propagate = false;
                                }
                            }
                        }
                    } // selectedViewerWrapper is null so can propagate

                    if(propagate) {
                        return propagateSelection(sequenceSelection, senderPluginTypes, incomingHandler, viewersPanel);
                    } else {
                        return false;
                    }
                }
            };
            wrapper.setOutgoingMessageHandler(outgoingMessageHandler);
            viewersPanel.setEditingDisabledMessage(computeEditingMessage());
        }

        /**
         * Copies the entries under the map's lock, so removals by the garbage collector cannot
         * change the set while callers loop over it.
         */
        private Set<Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler>> snapshotHandlers() {
            Set<Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler>> entries;
            // Need to do this synchronized as the weak hash map will remove links when the accessor is garbage-collected (this can change the result of a call to entrySet())
            synchronized (wrapperHandlers) {
                entries = new HashSet<Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler>>(wrapperHandlers.entrySet());
            }
            return entries;
        }

        /**
         * Removes every wrapper of the panel from both maps.
         */
        public void removeViewer(ViewersPanel viewersPanel) {
            List<DocumentViewerWrapper> wrappers = panelWrappers.get(viewersPanel);
            if(wrappers != null) {
                for (DocumentViewerWrapper documentViewerWrapper : wrappers) {
                    synchronized (wrapperHandlers) {
                        wrapperHandlers.remove(documentViewerWrapper);
                    }
                }
                panelWrappers.remove(viewersPanel);
            }
        }

        public boolean hasNoViewers() {
            return panelWrappers.isEmpty();
        }

        /**
         * The cache update and the routing to the operation manager or the document frame happen
         * before the membership check. A panel no longer in the group still updates them, but
         * reaches no other viewer.
         */
        boolean propagateSelection(SequenceSelection sequenceSelection, String senderPluginTypes, DocumentViewerMessageHandler sender, ViewersPanel sendingPanel) {
            if(propagating.get()) {
                return false; // we are propagating selection elsewhere so don't allow.
            }
            selectionLocked.set(true);

            // cache selection with view
            selection = sequenceSelection;
            selectionSender = senderPluginTypes;

            // Main-frame panels report the selection to the operation manager. Other panels pass
            // it on only when their top-level window is an ISeekDocumentFrame, and otherwise only
            // log it.
            if(sendingPanel.getViewerLocation()== ViewersPanelUtilities.ViewerLocation.MAIN_FRAME) {
                OperationManager.updateSequenceSelection(documents, sequenceSelection);
            } else {
                // panels outside the main frame only pass the selection on when they are in an ISeekDocumentFrame
                Container window = sendingPanel.getTopLevelAncestor();
                if(window instanceof ISeekDocumentFrame) {
                    ((ISeekDocumentFrame)window).setSequenceSelection(sequenceSelection);
                } else {
                    Logs.info("Attempted to set selection in the wrong container: " + (window != null ? window.getClass() : "nullWindow") + " selection: " + sequenceSelection);
                }
            }

            List<DocumentViewerWrapper> wrappers = panelWrappers.get(sendingPanel);
            if(wrappers == null) {
                return false; //viewer is no longer a part of the group.
            }

            boolean selectionSet = false;
            for (Map.Entry<DocumentViewerWrapper, DocumentViewerMessageHandler> entry : snapshotHandlers()) {
                DocumentViewerMessageHandler handler = entry.getValue();

                if(handler == sender) {
                    continue;
                }

                DocumentViewerWrapper wrapper = entry.getKey();
                // Wrappers whose document revisions have changed, and wrappers in another window,
                // are not offered the selection.
                if(wrapper.haveDocumentRevisionNumbersChanged()) {
                    // wrappers whose document revisions have changed are not updated.
                    continue;
                }

                if(!isSameWindow(wrapper, sendingPanel)) {
                    continue;
                }
                // The guard covers only this call, so a handler that calls back into this group
                // gets false from the check at the top.
                propagating.set(true);
                boolean sequenceSelected = handler.setSequenceSelection(sequenceSelection,senderPluginTypes);
                propagating.set(false);
                if(sequenceSelected) {
                    selectionSet = true;
                }
            }

            // True if at least one other handler accepted the selection.
            return selectionSet;
        }

        private boolean isSameWindow(DocumentViewerWrapper wrapper, ViewersPanel viewersPanel) {
            // Two components share a window when they have the same root pane.
            return wrapper.getParentWindowComponent().getRootPane() == viewersPanel.getRootPane();
        }

        /**
         * The same Runnable instance is passed to CallSoon on every schedule.
         */
        private Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        };

        public void scheduleRefresh() {
            CallSoon.add(refreshTask, 0L, true);
        }

        /**
         * The message is computed once and set on every panel in the group, so all linked panels
         * show the same state.
         */
        public void refresh() {
            String editingMessage = computeEditingMessage();
            for (Map.Entry<ViewersPanel, List<DocumentViewerWrapper>> entry : panelWrappers.entrySet()) {
                entry.getKey().setEditingDisabledMessage(editingMessage);
            }
        }
    }
}
