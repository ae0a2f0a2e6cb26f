/*
 * Builds the panel that shows one database service's documents: a hit table in a scrolling tab
 * above a preview viewers panel, held in a vertical collapsible split pane. Table selection
 * changes flow into the preview panel, the menu actions and the operation manager, and when the
 * folder view holds one alignment they become a sequence selection sent to that alignment's
 * viewer. Sequence selections coming back from the viewer are mapped to URNs and selected in the
 * table. The scroll pane switches between the table and a status panel as document and filter
 * counts change. The service's editability is tracked so the table's importer can be set once the
 * service becomes writable.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.FastTableSelector;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.documents.DocumentCollection;
import com.nordedex.core.services.FilterTarget;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.geneious.publicapi.components.BorderlessScrollPane;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerMessageHandler;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.GeneiousDropTarget;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.application.globalSearch.NavigationHistory;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.gui.ViewersPanel;
import com.nordedex.iseek.gui.ViewersPanelUtilities;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Implements FilterTarget by passing filter and clear calls to the table; counts read back from
 * the table decide whether the table or the status panel is shown.
 */
public class DocumentTablePanel extends JPanel implements FilterTarget {
    /**
     * Central model and view; almost every public method here forwards to it or reacts to its
     * selection listeners.
     */
    private final DocumentTable documentTable;

    private final GeneiousServiceListener geneiousServiceListener = new GeneiousServiceListener() {
        @Override
        public void statusChanged(GeneiousService.ServiceStatus newStatus) {

        }

        @Override
        public void nameChanged() {
        }

        @Override
        public void serviceTreeLabelChanged() {
        }

        @Override
        public void iconsChanged() {
            // Icon changes are the only service event acted on; editability is recomputed on the
            // event thread, and the importer is set only when the value flips and the service is
            // writable.
            ThreadUtilities.invokeNowOrLater(() -> {
                boolean wasEditable = isEditable;
                isEditable = isEditable(databaseService);
                if(isEditable != wasEditable && databaseService instanceof WritableDatabaseService) {
                    documentTable.setDocumentImporter((WritableDatabaseService) databaseService);
                }
            });
        }

        @Override
        public void childServiceAdded(GeneiousService child) {
        }

        @Override
        public void childServiceRemoved(GeneiousService child) {
        }

        @Override
        public void setMessage(String message) {
        }
    };

    public DocumentTable getDocumentTable() {
        return documentTable;
    }

    /**
     * Bottom half of the split pane, used as the preview of the table's current selection.
     */
    private SplittableViewersPanel documentPanel;
    /**
     * Top half of the split pane; its permanent "Hit Table" tab wraps the table scroll pane, and
     * other tabs show the folder view document.
     */
    private ViewersPanel folderViewDocumentPanel;
    private CollapsableSplitPane splitPane;
    /**
     * Icon sets are loaded at several sizes but only the 16 pixel icon is used, for the Columns
     * button.
     */
    private static final Icon DOCTABLE_PREFERENCES_ICON =  IconUtilities.getIcons(
            new String[]{"headerPopup16.png", "headerPopup24.png","headerPopup32.png","headerPopup48.png", "headerPopup64.png"}).getIcon16();
    private MainMenuManager menuHelper;
    private boolean isEditable;
    private MainFrameHelperBase mainFrameHelper;
    private DatabaseService databaseService;
    private JScrollPane tableScrollPane;
    /**
     * Shown in the scroll pane instead of the table whenever there are no documents, or none pass
     * the filter.
     */
    private StatusPanel statusPanel = new StatusPanel();
    /**
     * Same name is used to create the permanent tab and to select it again in selectDocumentsTab,
     * so both must stay in step.
     */
    private static final String DOCUMENTS_TAB_NAME = "Hit Table";
    private AnnotatedPluginDocument folderViewDocument;
    /**
     * Cleared only while servicePanelUnselecting is clearing the folder view, so tab-change events
     * during that clear skip folderViewChanged; servicePanelSelected sets it back.
     */
    private boolean isShowing = true;
    /**
     * Optional component hidden when the table side collapses and shown again when it expands;
     * null means nothing is toggled.
     */
    private Component hideWhenExpanded;

    /**
     * Stays null until addFastSelector runs, which happens only from panelSelected when the
     * checkbox preference is on.
     */
    FastTableSelector fastTableSelector;

    private static boolean isEditable(DatabaseService service) {
        // Editable only when the service is a WritableDatabaseService that is not read-only; a
        // null service gives false.
        return service instanceof WritableDatabaseService && !((WritableDatabaseService)service).isReadOnly();
    }

    public DocumentTablePanel(final MainMenuManager menuHelper, final MainFrameHelperBase mainFrameHelper, String databaseId,
                              DatabaseService service) {
        this.menuHelper = menuHelper;
        // The table gets a supplier that reads this field each time, so later changes made by
        // iconsChanged reach it without rebuilding the table.
        this.isEditable = isEditable(service);
        this.mainFrameHelper = mainFrameHelper;
        this.databaseService = service;

        // Minimum size of 200 by 370 pixels keeps both halves of the split pane usable.
        setMinimumSize(new Dimension(200, 370));
        if (service != null) {
            // The listener is held in a final field, so it stays reachable for the life of this
            // panel even if the service keeps only a weak reference.
            service.addWeakGeneiousServiceListener(geneiousServiceListener);
        }

        documentTable = new DocumentTable(menuHelper, () -> isEditable, mainFrameHelper, this, databaseId, service);

        folderViewDocumentPanel = new ViewersPanel(Collections.<AnnotatedPluginDocument>emptyList(), menuHelper, ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME, ViewersPanelUtilities.DEFAULT_STATE);
        folderViewDocumentPanel.addTabChangeListener(new SimpleListener() {
            public void objectChanged() {
                if(isShowing) {
                    folderViewChanged();
                }
            }
        });

        // Starts with the status panel as its view; documentCountChanged swaps the table in once
        // documents pass the filter.
        tableScrollPane = new BorderlessScrollPane(statusPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Drops onto the hit table accept files, plugin files and documents dragged inside the
        // application, and are handled by the table.
        tableScrollPane.setDropTarget(new GeneiousDropTarget(tableScrollPane, documentTable,
                GeneiousDropTarget.DragTypes.GENEIOUS_FILES, GeneiousDropTarget.DragTypes.GPLUGIN_FILES, GeneiousDropTarget.DragTypes.INTERNAL_DOCUMENTS
        ));
        tableScrollPane.getViewport().setBackground(UIManager.getColor("ScrollPane.background"));

        JScrollBar hScrollBar = tableScrollPane.getHorizontalScrollBar();
        hScrollBar.setBorder(new EmptyBorder(0, 0, 2, 0));
        hScrollBar.setPreferredSize(new Dimension(0, hScrollBar.getPreferredSize().height + 2));
        hScrollBar.setBackground(UIManager.getColor("ScrollPane.background"));
        tableScrollPane.getVerticalScrollBar().setBackground(UIManager.getColor("ScrollPane.background"));
        tableScrollPane.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // Popup triggers are checked on both press and release because platforms differ on
                // which event carries the trigger; the y value is shifted by the table header
                // height before being given to doPopup.
                if(e.isPopupTrigger() && canShowPopup()) {
                    documentTable.doPopup(DocumentTablePanel.this, e.getX(), e.getY() + documentTable.getTableHeader().getHeight());
                }
            }

            public void mouseReleased(MouseEvent e) {
                if(e.isPopupTrigger() && canShowPopup()) {
                    documentTable.doPopup(DocumentTablePanel.this, e.getX(), e.getY() + documentTable.getTableHeader().getHeight());
                } else if(tableScrollPane.getViewport().getView() != statusPanel) {
                    if(documentTable.hasFocusOrLeftTableHasFocus()) {
                        documentTable.clearDocumentSelection();
                    } else {
                        documentTable.requestFocusInWindow();
                    }
                }
            }

            private boolean canShowPopup() {
                // Popups are allowed over the table, or over the status panel only when the
                // filtered list is empty.
                return tableScrollPane.getViewport().getView() != statusPanel || documentTable.getFilteredDocuments().isEmpty();
            }
        });

        tableScrollPane.addComponentListener(new ComponentListener() {
            public void componentResized(ComponentEvent e) {
                // Column widths are reapplied on resize only while the table is the viewport view;
                // resizes while the status panel shows are ignored.
                if(tableScrollPane.getViewport().getView() != documentTable) return;
                Logs.fine("component resize");
                documentTable.restoreColumnPreferences();
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentShown(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
            }
        });

        tableScrollPane.setWheelScrollingEnabled(true);

        setColumnsShowingButton();
        // The scroll pane becomes a permanent tab of the folder view panel, and sequence
        // selections sent to that tab arrive at documentTableIncomingMessageHandler.
        final DocumentViewerWrapper viewerWrapper = new DocumentViewerWrapper(tableScrollPane, this.folderViewDocumentPanel, documentTableIncomingMessageHandler, DOCUMENTS_TAB_NAME);
        this.folderViewDocumentPanel.addPermanentTab(viewerWrapper);

        setLayout(new BorderLayout(0, 0));

        documentPanel = new SplittableViewersPanel(menuHelper, ViewersPanelUtilities.ViewerLocation.MAIN_FRAME);
        // The table is given the preview panel so that it can reach it later, as the fast selector
        // does through getViewersPanel.
        documentTable.setViewersPanel(documentPanel);

        // The preview area accepts file and plugin drops only, with no table to receive them.
        documentPanel.setDropTarget(new GeneiousDropTarget(documentPanel, null, GeneiousDropTarget.DragTypes.GENEIOUS_FILES, GeneiousDropTarget.DragTypes.GPLUGIN_FILES));

        documentPanel.setBorder(null);

        final AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        final int minimumSize;
        if (mainFrame == null) {
            minimumSize = -1;
        } else {
            // Minimum size is half the main frame height after removing 200 pixels, so a 1000
            // pixel frame gives (1000 - 200) / 2 = 400; with no main frame it is -1.
            minimumSize = (mainFrame.getHeight() - 200) / 2;
        }
        splitPane = new CollapsableSplitPane(JSplitPane.VERTICAL_SPLIT, folderViewDocumentPanel, documentPanel, minimumSize, 3);
        splitPane.expansionListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                // When hidden panels are already being loaded on every selection change, the
                // preview is current; otherwise documentTableSelectionChanged cleared it while
                // hidden, so it is filled now on expand.
                if (!populateHiddenViewersPanels()) {
                    populatePreviewPanel();
                }
            }
        });
        // When we expand, tell the main frame helper
        splitPane.oppositeExpansionListeners.add(new SimpleListener() {
            // Fires when the table side expands again: restores the hidden component and tells
            // both the main frame helper and the preview panel that the viewer is no longer
            // expanded.
            public void objectChanged() {
                if (hideWhenExpanded != null) {
                    hideWhenExpanded.setVisible(true);
                }
                mainFrameHelper.setViewerExpanded(false);
                documentPanel.setViewerExpanded(false);
            }
        });

        splitPane.oppositeCollapseListeners.add(new SimpleListener() {
            // Fires when the table side collapses: hides the optional component and marks the
            // preview panel as expanded.
            public void objectChanged() {
                if (hideWhenExpanded != null) {
                    hideWhenExpanded.setVisible(false);
                }
                documentPanel.setViewerExpanded(true);
            }
        });
        splitPane.setBorder(null);
        splitPane.setGlobalDefaultPreferences(DocumentTablePanel.class);

        String nodePath = "DocumentTableSplitPane/" + databaseId;
        // Preferences node paths may not contain consecutive slashes, so a database id such as
        // "/local" turning the path into "DocumentTableSplitPane//local" is collapsed to
        // "DocumentTableSplitPane/local".
        while (nodePath != null && nodePath.contains("//")) {
            nodePath = nodePath.replace("//", "/");
        }

        // Each database id gets its own preferences node, so divider state is kept per service.
        final Preferences prefs = Preferences.userNodeForPackage(DocumentTablePanel.class).node(nodePath);
        splitPane.setPreferences(prefs);


        // Run during construction so that isShowing is set and the navigation history selection is
        // restored before the first layout.
        servicePanelSelected();


        add(splitPane, BorderLayout.CENTER);

        // Local reactions to the selection run first, and only then is the alignment viewer told
        // about the new selection.
        documentTable.selectionListeners.add(new SimpleListener() {
            public void objectChanged() {
                documentTableSelectionChanged();
                sendOutgoingSelectionMessageFromTable(viewerWrapper.getOutgoingMessageHandler());
            }
        });

        // Sets the split pane state for whichever tab is selected at startup.
        folderViewChanged();

        // isEditable is only true for a WritableDatabaseService, so this cast holds.
        if(isEditable) {
            documentTable.setDocumentImporter((WritableDatabaseService) service);
        }
    }

    private GButton columnsToShowButton;
    /**
     * Creates the Columns button that opens the table header column popup anchored at the button's
     * top-left corner; the button is only exposed through getColumnsToShowButton.
     */
    private void setColumnsShowingButton() {
        columnsToShowButton = new GButton();

        AbstractAction headerPopupAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                documentTable.doHeaderPopup(columnsToShowButton, new Point(0,0));
            }
        };
        columnsToShowButton.setMargin(new Insets(0, 5, 0, 5));
        columnsToShowButton.setAction(headerPopupAction);
        columnsToShowButton.setText("Columns");
        columnsToShowButton.setIcon(DOCTABLE_PREFERENCES_ICON);
        columnsToShowButton.setToolTipText("Change the visible columns");
    }

    private boolean populateHiddenViewersPanels() {
        // A preference that defaults to true when absent; true means the preview is filled on
        // selection even while its panel is hidden.
        return UserEditablePreferences.getBooleanSettingIfNotPresent("ViewersPanel.loadDocumentsWhenHidden", true);
    }

    private final AtomicBoolean addedFastSelector = new AtomicBoolean(false);

    /**
     * Must be called on the event dispatch thread; the atomic flag makes it run once, so later
     * calls from panelSelected return at once.
     */
    private void addFastSelector() {
        Utils.assertEventDispatchThread();
        if (addedFastSelector.getAndSet(true)) {
            return;
        }
        fastTableSelector = new FastTableSelector(
                documentTable,
                tableScrollPane,
                documentTable.createLeftTable(),
                Preferences.userNodeForPackage(DocumentTablePanel.class)
        ) {
            @Override
            protected boolean tableIsEmpty() {
                return documentTable.getFilteredDocuments().isEmpty();
            }

            @Override
            public boolean mayCheck() {
                // Checking is allowed when the preview has no unsaved changes, or when clearing it
                // succeeds.
                return !documentTable.getViewersPanel().hasUnsavedChanges() || documentTable.getViewersPanel().clear();
            }

            @Override
            protected Color getDisabledColor() {
                // Throws UnsupportedOperationException, so callers must not ask this selector for
                // a disabled color.
                throw new UnsupportedOperationException("Document table can't be disabled");
            }

            @Override
            protected void addListener(final SimpleListener listener) {
                documentTable.addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        listener.objectChanged();
                    }
                });
                documentTable.addViewedDocumentsChangedListener(listener);
            }
        };
        // The table is handed the selector after it is built, so it holds the same instance as
        // this panel.
        documentTable.setFastTableSelector(fastTableSelector);
    }

    private void folderViewChanged() {
        // A selected tab with a viewer factory gets its name as the split pane state key and the
        // collapsed state; no tab, or one without a factory, uses a null key with the normal
        // state.
        DocumentViewerWrapper wrapper = this.folderViewDocumentPanel.getSelectedViewerWrapper();
        boolean useNormalState;
        String key;
        if (wrapper == null || wrapper.getViewerFactory() == null) {
            useNormalState = true;
            key = null;
        } else {
            useNormalState = false;
            key = wrapper.getName();
        }
        this.splitPane.setStateIdentifier(key, useNormalState ? CollapsableSplitPane.CollapseState.normal : CollapsableSplitPane.CollapseState.collapsed);
    }

    private SequenceAlignmentDocument getAlignmentFolderViewDocument() {
        // Returns the folder view document only when there is exactly one, it is an alignment, its
        // contents are loaded (getDocumentOrNull may return null) and it has at least one
        // sequence; otherwise null.
        List<AnnotatedPluginDocument> folderViewDocuments = folderViewDocumentPanel.getDocuments();
        if (folderViewDocuments.size() != 1 || !DocumentType.isAlignment(folderViewDocuments.get(0)))
            return null;
        final SequenceAlignmentDocument folderViewAlignment =  (SequenceAlignmentDocument)folderViewDocuments.get(0).getDocumentOrNull();
        return (folderViewAlignment == null || folderViewAlignment.getNumberOfSequences() == 0) ? null : folderViewAlignment;
    }
    private void sendOutgoingSelectionMessageFromTable(final DocumentViewerMessageHandler outgoingMessageHandler) {
        // With no handler or no usable alignment nothing is sent, and the viewer keeps whatever
        // selection it had.
        if(outgoingMessageHandler == null) return;
        final SequenceAlignmentDocument folderViewAlignment = getAlignmentFolderViewDocument();
        if(folderViewAlignment == null || folderViewAlignment.getNumberOfSequences() <= 0) return;

        List<AnnotatedPluginDocument> selectedDocuments = this.documentTable.getSelectedDocuments();
        // Table selection is reduced to URNs so that alignment rows can be matched by the
        // documents they reference.
        Set<URN> selectedUrns = new LinkedHashSet<URN>();
        for (AnnotatedPluginDocument document : selectedDocuments) {
            selectedUrns.add(document.getURN());
        }

        final Set<SequenceSelection.SelectionInterval> selections = new LinkedHashSet<>();
        List<? extends SequenceDocument> sequences = folderViewAlignment.getSequences();
        SequenceType sequenceType = folderViewAlignment.getSequenceType();
        // Each alignment row whose referenced document is selected gets a whole-sequence interval
        // from 0 to its length; with rows 0 to 2 referencing A, B and C and a table selection of B
        // and D, only row 1 is selected.
        for (int i = 0; i < folderViewAlignment.getNumberOfSequences(); i++) {
            AnnotatedPluginDocument ref = folderViewAlignment.getReferencedDocument(i);
            if (ref == null) {
                continue;
            }
            if (selectedUrns.contains(ref.getURN())) {
                SequenceDocument sequenceDocument = sequences.get(i);
                selections.add(new SequenceSelection.SelectionInterval(new SequenceSelection.SequenceIndex(
                        i, sequenceType, SequenceSelection.SequenceDocumentType.Alignment),
                        0, sequenceDocument.getSequenceLength()));
            }
        }
        // An empty match sends nothing, so selecting a document that is not in the alignment
        // leaves the viewer's selection unchanged.
        if(!selections.isEmpty()) {
            outgoingMessageHandler.setSequenceSelection(new SequenceSelection(new ArrayList<>(selections)), "DocumentTable");
        }
    }

    private DocumentViewerMessageHandler documentTableIncomingMessageHandler = new DocumentViewerMessageHandler() {
        public boolean handleMessage(Element xml, String senderId, boolean typicallySwitchToFocus) {
            // XML messages are not handled by the table tab; returning false reports that.
            return false;
        }

        // Maps a viewer's selected alignment rows back to the documents they reference and selects
        // those in the table; the result is true only when at least one URN was found.
        public boolean setSequenceSelection(final SequenceSelection sequences, final String senderId) {
            boolean selectionMade = false;
            final SequenceAlignmentDocument folderViewAlignment = getAlignmentFolderViewDocument();
            if (folderViewAlignment != null) {
                Set<URN> selectedUrns = new HashSet<>();
                for (SequenceSelection.SequenceIndex seqRef : sequences.getSelectedSequenceIndices()) {
                    int sequenceIndex = seqRef.getSequenceIndex();
                    // Indices outside the alignment, below 0 or at or past the sequence count, are
                    // skipped rather than failing.
                    if(sequenceIndex < 0 || sequenceIndex >= folderViewAlignment.getNumberOfSequences()) continue;
                    AnnotatedPluginDocument ref = folderViewAlignment.getReferencedDocument(sequenceIndex);
                    if(ref != null) {
                        selectedUrns.add(ref.getURN());
                    }
                }
                if(!selectedUrns.isEmpty()) selectionMade = true;
                // Runs even when no URN was found, and the URNs come from a HashSet, so their
                // order does not follow the alignment rows.
                documentTable.setSelectedDocumentsByUrn(new ArrayList<>(selectedUrns), true, true);
            }
            return selectionMade;
        }
    };
    
    public void setStatusProvider(final StatusProvider statusProvider) {
        statusPanel.addStatusProvider(statusProvider);
    }

    public void servicePanelSelected() {
        // Restores the table's state for this service, then, when no selection is already pending,
        // reselects the documents the navigation history recorded for this service.
        isShowing = true;
        documentTable.servicePanelSelected();

        if (!documentTable.hasPendingSelectedDocuments() && databaseService != null) {
            List<URN> navigationHistoryUrns = NavigationHistory.getUrnsForService(databaseService.getUniqueID());
            documentTable.setSelectedDocumentsByUrn(navigationHistoryUrns, false, true);
        }
        // Sort by similarity is re-evaluated because the selection may have been changed above.
        menuHelper.getStandardActions().setSortBySimilarityEnabled(isSimilaritySortEnabled());
    }

    public boolean isServicePanelSelected() {
        return isShowing;
    }

    public void setFolderViewDocument(AnnotatedPluginDocument folderViewDocument) {
        // The document is stored so that panelSelected can show it again after
        // servicePanelUnselecting cleared the folder view; null leaves the folder view with no
        // documents.
        this.folderViewDocument = folderViewDocument;
        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();
        if(folderViewDocument != null) {
            docs.add(folderViewDocument);
        }
        folderViewDocumentPanel.setDocuments(docs, null);
    }

    public void setDocumentList(final DocumentCollection documentList, boolean maintainSelection) {
        // A null list is ignored, leaving the table and counts unchanged.
        if (documentList != null) {
            documentTable.setDocumentList(documentList, maintainSelection);
            
            // Keeps the vertical position but moves the view back to x = 0, so a new list starts
            // at its first column.
            Rectangle visibleRect = documentTable.getVisibleRect();
            visibleRect.setLocation(0, (int) visibleRect.getMinY());
            documentTable.scrollRectToVisible(visibleRect);
            
            // A new listener is registered on each call, and then the counts are re-evaluated so
            // the right view and status are shown.
            ViewedDocumentsChangedListener viewedListener = new ViewedDocumentsChangedListener(this);
            documentTable.addViewedDocumentsChangedListener(viewedListener);

            documentCountChanged();
        }
    }

    /**
     * Fires count listeners, then picks the viewport view: the status panel when the total or the
     * filtered count is zero, the table otherwise.
     */
    final void documentCountChanged() {
        countChangeListeners.fire();
        if(tableScrollPane.getViewport().getView() == documentTable && (getTotalDocumentCount() == 0 || getFilteredDocumentCount() == 0)) {
            tableScrollPane.setViewportView(statusPanel);
        } else if(tableScrollPane.getViewport().getView() == statusPanel && getTotalDocumentCount() != 0 && getFilteredDocumentCount() != 0) {
            tableScrollPane.setViewportView(documentTable);
            // When the table comes back its column preferences are reapplied and any status
            // message is cleared.
            documentTable.restoreColumnPreferences();
            statusPanel.clearStatus();
        }
        // With 10 documents and 0 matching, the status reads "No documents match filter"; with no
        // documents at all, the status is left to the status providers.
        if(getFilteredDocumentCount() == 0 && getTotalDocumentCount() != 0) {
            statusPanel.setStatus(false, "No documents match filter");
        } else if(getTotalDocumentCount() != 0) {
            statusPanel.clearStatus();
        }
    }

    public void addDocument(AnnotatedPluginDocument document, Map<String, Object> properties, boolean selectIt) {
        documentTable.addDocument(document, properties, selectIt);
    }

    /**
     * Shows the selection without following aliases; an empty selection clears the preview.
     */
    public void populatePreviewPanel() {
        List<AnnotatedPluginDocument> selected = documentTable.getSelectedDocumentsWithoutFollowingAliases();
        // Unsaved edits in the preview block any change to it, so a selection change never
        // discards them.
        if (this.documentPanel.hasUnsavedChanges()) {
            return;
        }
        if (selected.size() > 0) {
            documentPanel.setDocuments(selected, null);
        } else {
            documentPanel.clear();
        }
    }

    /**
     * Refreshes every action that depends on the selection, then updates the preview.
     */
    private void documentTableSelectionChanged() {
        List<AnnotatedPluginDocument> selectedDocuments = documentTable.getSelectedDocuments();
        NavigationHistory.scheduleRefresh();
        menuHelper.getStandardActions().setSetColorEnabled(selectedDocuments.size() > 0); 
        menuHelper.getStandardActions().setOpenInNewWindowEnabled(selectedDocuments.size() > 0);
        OperationManager.updateSelectedDocuments(selectedDocuments,
                getViewersPanel().getSaveAction());
        mainFrameHelper.documentTableSelectionChanged();
        menuHelper.refreshMenuSoon();
        // A single selected row is marked as read; multi-row selections leave read status
        // unchanged.
        if(documentTable.getSelectedRows().length == 1) {
            documentTable.changeReadStatus(true);
        }
        menuHelper.getStandardActions().setSortBySimilarityEnabled(isSimilaritySortEnabled());

        // A hidden preview is filled only when the hidden-loading preference allows it, otherwise
        // it is cleared and filled later by the expansion listener.
        if (documentPanel.isShowing() || populateHiddenViewersPanels()) {
            populatePreviewPanel();
        } else {
            documentPanel.clear();
        }
    }

    private boolean isSimilaritySortEnabled() {
        // Enabled only for exactly one selected row holding a sequence (after following an alias)
        // when at least one other row holds a SequenceDocument; rows 0 and 1 both sequences with
        // row 0 selected gives true, a lone sequence gives false.
        if(documentTable.getSelectedRowCount() != 1) {
            return false;
        }
        int[] selectedRows = documentTable.getSelectedRows();
        if(selectedRows.length != 1) {
            return false;
        }
        int selectedRow = selectedRows[0];
        AnnotatedPluginDocument document = documentTable.getDocument(selectedRow);
        if (DocumentType.isSequence(AliasDocument.followAlias(document))) {
            int numDocuments = documentTable.getRowCount();
            for(int i = 0; i < numDocuments; i++) {
                // The other rows are checked by their declared document class, without following
                // aliases.
                if(i != selectedRow && SequenceDocument.class.isAssignableFrom(documentTable.getDocument(i).getDocumentClass())) {
                    return true;
                }
            }
        }
        return false;
    }

    public DocumentCollection getDocuments() {
        return documentTable.getDocuments();
    }

    public List<AnnotatedPluginDocument> getDocumentsCopy() {
        return documentTable.getDocumentsCopy();
    }

    public List<AnnotatedPluginDocument> getSelectedDocuments() {
        return documentTable.getSelectedDocuments();
    }

    public List<AnnotatedPluginDocument> getSelectedDocumentsWithoutFollowingAliases() {
        return documentTable.getSelectedDocumentsWithoutFollowingAliases();
    }

    @Override
    public void filterBy(SearchQuery query) {
        documentTable.filterBy(query);
    }

    @Override
    public void clearFilter() {
        documentTable.clearFilter();
    }

    public int getFilteredDocumentCount() {
        return documentTable.getFilteredDocumentCount();
    }

    public int getTotalDocumentCount() {
        return documentTable.getUnfilteredDocumentCount();
    }

    public void cancelSearch() {
        documentTable.interruptLiveDocumentList();
    }

    /**
     * Listeners added here are fired at the start of every documentCountChanged call.
     */
    private SimpleListenerManager countChangeListeners = new SimpleListenerManager();

    public void addCountChangeListener(SimpleListener countChangeListener) {
        countChangeListeners.add(countChangeListener);
    }

    public void removeCountChangeListener(SimpleListener countChangeListener) {
        countChangeListeners.remove(countChangeListener);
    }

    public DocumentViewerWrapper getSelectedDocumentViewerWrapper() {
        // The folder view's viewer is returned only when its first wrapper has a viewer and the
        // menu target component lies within the folder view panel; otherwise the preview panel's
        // selected viewer is used.
        List<DocumentViewerWrapper> viewerWrappers = folderViewDocumentPanel.getViewerWrappersWithSelectedFirst();
        if (viewerWrappers.size() != 0 && viewerWrappers.get(0).getDocumentViewer() != null && GuiUtils.isComponentOrAncestor(folderViewDocumentPanel, menuHelper.getMenuTargetComponent())) {
            return folderViewDocumentPanel.getSelectedViewerWrapper();
        } else {
            return documentPanel.getSelectedViewerWrapper();
        }
    }

    /**
     * Get the viewers panel
     *
     * @return viewers panel
     */
    public SplittableViewersPanel getViewersPanel() {
        return documentPanel;
    }

    public void setDownloadAndCancelActions(Action downloadAction,
            Action cancelDownloadAction) {
        documentPanel.setDownloadAndCancelPanel(new DownloadCancelPanel(downloadAction, cancelDownloadAction));
    }

    /**
     * These split pane calls must run on the event dispatch thread, as each asserts.
     */
    public void setDocumentPanelCollapsed(boolean collapsed) {
        Utils.assertEventDispatchThread();
        this.splitPane.setCollapsed(collapsed);
    }
    
    public void setPreviewPanelNotCollapsed() {
        Utils.assertEventDispatchThread();
        splitPane.setBottomOrRightComponentNotCollapsed();
    }

    public void setDocumentTableCollapsed(boolean collapsed) {
        Utils.assertEventDispatchThread();
        this.splitPane.setOppositeCollapsed(collapsed);
    }

    /**
     * This lets you run code in a consistent state when you can't know that the preview panel is expanded and has all it's documents
     * @param runnableThatNeedsInputDocuments the code that requires this consistent state
     */
    public void invokeAfterExpandingViewerAndLoadingAllDocuments(final Runnable runnableThatNeedsInputDocuments) {
        final boolean needToWaitForPanelToExpand;
        // A hidden preview is expanded on the event thread first, waiting for that to finish when
        // called from another thread.
        if (!documentPanel.isShowing()) {
            needToWaitForPanelToExpand = true;
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    setDocumentPanelCollapsed(false);
                }
            });
        } else {
            needToWaitForPanelToExpand =false;
        }
        // A background thread polls every 150 ms until the expanded preview has a selected viewer,
        // then gives the runnable to the preview panel; if no expansion was needed it passes the
        // runnable on at once.
        new Thread("Waiting for document panel to initialise after expanding") {
            public void run() {
                // wait until the expanded panel has a viewer
                while (needToWaitForPanelToExpand && documentPanel.getSelectedViewerWrapper() == null) {
                    ThreadUtilities.sleep(150);
                }
                documentPanel.removeDocumentRestriction(runnableThatNeedsInputDocuments);
            }
        }.start();
    }

    /**
     * Clears only the status set by status providers; the filter message from documentCountChanged
     * is handled there.
     */
    public void clearStatus() {
        statusPanel.clearStatusProviderStatus();
    }

    public ViewersPanel getFolderViewDocumentPanel() {
        return folderViewDocumentPanel;
    }

    public void setSelectedDocuments(List<AnnotatedPluginDocument> documents, boolean scrollToSelection,
                                     boolean markAsUnreadIfNotSelected, boolean clearSelection) {
        // The Hit Table tab is brought to the front first so the new selection is visible.
        selectDocumentsTab();
        documentTable.setSelectedDocuments(documents, scrollToSelection, markAsUnreadIfNotSelected, clearSelection);
    }

    public void selectDocumentsTab() {
        folderViewDocumentPanel.setSelectedViewer(DOCUMENTS_TAB_NAME);
    }

    public boolean servicePanelUnselecting() {
        // Unselecting is refused while any preview viewer is saving, or when clearing the preview
        // fails, for example when unsaved changes are kept.
        if (documentPanel.isAnyViewerCurrentlySaving()) {
            Logs.info("disable close due to currently saving");
            return false;
        }
        if (!documentPanel.clear()) {
            return false;
        } else {
            isShowing = false;
            boolean okShutDown = this.folderViewDocumentPanel.clear();
            if (!okShutDown) {
                // If the folder view refuses to clear, the panel stays selected and isShowing is
                // restored.
                isShowing = true;
            }
            return okShutDown;
        }
    }

    public void panelSelected() {
        // Refills the preview and folder view cleared when the panel was unselected, then adds the
        // checkbox selector when its preference is on, which defaults to true.
        documentPanel.setDocuments(getSelectedDocumentsWithoutFollowingAliases(), null);
        setFolderViewDocument(folderViewDocument);
        if(UserEditablePreferences.getBooleanSettingIfNotPresent("CheckboxesInDocumentTable", true)) {
            addFastSelector();
        }
    }

    public void setComponentToHideWhenViewExpanded(Component component) {
        this.hideWhenExpanded = component;
    }

    public JButton getColumnsToShowButton() {
        return columnsToShowButton;
    }
}
