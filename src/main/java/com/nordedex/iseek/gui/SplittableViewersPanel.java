package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.doctable.DownloadCancelPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jdom.Element;

/**
 * Shows the viewers for a set of documents in one or more {@link ViewersPanel}s: the user can split the area
 * left/right or top/bottom, any number of times, to see several viewers of the same documents at once, and close
 * the splits again. All the panels show the same documents.
 */
public class SplittableViewersPanel extends AbstractViewersPanel {

    /**
     * The layout of the panel whose documents are about to be opened in a new window; the new window's panel starts
     * with the same splits and viewers.
     */
    private static Element layoutForNextWindow;

    private final MainMenuManager menuHelper;
    private final ViewersPanelUtilities.ViewerLocation location;
    private final JPanel splitArea = new JPanel(new BorderLayout());
    private final ViewersPanelUtilities.SplitPanelNode rootNode;
    /**
     * The panels, in the order they were created; the first shows the documents the others copy
     */
    private final List<ViewersPanel> panels = new ArrayList<ViewersPanel>();
    private Element layoutToRestore;
    private JComponent downloadAndCancelPanel;

    private final GeneiousAction saveAction = new GeneiousAction("Save", "Save changes made to disk", StandardIcons.save.getIcons()) {
        public void actionPerformed(ActionEvent e) {
            for (ViewersPanel panel : getPanels()) {
                GeneiousAction panelSaveAction = panel.getSaveAction();
                if (panelSaveAction.isEnabled()) {
                    panelSaveAction.actionPerformed(e);
                }
            }
        }

        @Override
        public boolean isEnabled() {
            for (ViewersPanel panel : getPanels()) {
                if (panel.getSaveAction().isEnabled()) {
                    return true;
                }
            }
            return false;
        }
    };

    public SplittableViewersPanel(MainMenuManager menuHelper, ViewersPanelUtilities.ViewerLocation location) {
        super(menuHelper.getMainFrameHelper());
        this.menuHelper = menuHelper;
        this.location = location;
        setLayout(new BorderLayout());
        add(splitArea, BorderLayout.CENTER);
        ViewersPanel firstPanel = createPanel(Collections.<AnnotatedPluginDocument>emptyList(), ViewersPanelUtilities.DEFAULT_STATE);
        rootNode = new ViewersPanelUtilities.SplitPanelNode(firstPanel, splitArea);
        if (location == ViewersPanelUtilities.ViewerLocation.DOCUMENT_FRAME) {
            layoutToRestore = layoutForNextWindow;
            layoutForNextWindow = null;
        }
    }

    private ViewersPanel createPanel(List<AnnotatedPluginDocument> documents, ViewersPanelUtilities.PanelState state) {
        final ViewersPanel panel = new ViewersPanel(documents, menuHelper, location, state);
        GeneiousAction splitLeftRight = new GeneiousAction(MainMenuManager.SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                split(panel, false, 0.5);
            }
        };
        GeneiousAction splitTopBottom = new GeneiousAction(MainMenuManager.SPLIT_VERTICAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                split(panel, true, 0.5);
            }
        };
        panel.setSplitAction(new GeneiousAction.SubMenu(new GeneiousActionOptions("", "Split the viewer to show another viewer of the same documents",
                IconUtilities.getIconsFromPrefix("splitVertical")), Arrays.asList(splitLeftRight, splitTopBottom)));
        panel.setCloseSplitAction(new GeneiousAction("", "Close this split", StandardIcons.platformClose.getIcons()) {
            public void actionPerformed(ActionEvent e) {
                closeSplit(panel);
            }
        });
        synchronized (panels) {
            panels.add(panel);
        }
        return panel;
    }

    private List<ViewersPanel> getPanels() {
        synchronized (panels) {
            return new ArrayList<ViewersPanel>(panels);
        }
    }

    private ViewersPanel getPrimaryPanel() {
        return getPanels().get(0);
    }

    /**
     * @return the panel the keyboard focus is in, else the first panel
     */
    private ViewersPanel getActivePanel() {
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        for (ViewersPanel panel : getPanels()) {
            if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, panel)) {
                return panel;
            }
        }
        return getPrimaryPanel();
    }

    /**
     * Splits the panel the user is working in, giving both halves the same size.
     *
     * @param topBottom true to put the new panel below the current one, false to put it on the right
     */
    public void split(boolean topBottom) {
        split(getActivePanel(), topBottom, 0.5);
    }

    /**
     * Splits one of the panels, putting a new panel showing the same documents beside or below it.
     *
     * @param dividerRatio where the divider goes, from 0 (all new panel) to 1 (all existing panel)
     * @return the new panel, or null if the panel isn't part of this one so wasn't split
     */
    public ViewersPanel split(ViewersPanel panelToSplit, boolean topBottom, double dividerRatio) {
        ViewersPanelUtilities.PanelState state = panelToSplit.getSplitLocation();
        ViewersPanelUtilities.PanelState existingPanelState = topBottom ? state.forkBottom() : state.forkLeft();
        ViewersPanelUtilities.PanelState newPanelState = topBottom ? state.forkNested() : state.forkTop();
        ViewersPanel newPanel = createPanel(panelToSplit.getDocumentsWithoutFollowingAliases(), newPanelState);
        if (rootNode.splitPanel(panelToSplit, newPanel, topBottom, dividerRatio) == null) {
            synchronized (panels) {
                panels.remove(newPanel);
            }
            newPanel.dispose();
            return null;
        }
        panelToSplit.setSplitLocation(existingPanelState);
        newPanel.setViewerExpanded(false);
        revalidate();
        return newPanel;
    }

    private void closeSplit(ViewersPanel panel) {
        if (getPanels().size() < 2 || !panel.clear()) {
            return;
        }
        rootNode.removeViewersPanel(panel);
        synchronized (panels) {
            panels.remove(panel);
        }
        panel.dispose();
        revalidate();
        repaint();
    }

    /**
     * Shows a bar offering to download the full documents of selected summaries (or to cancel downloading them)
     * above the viewers, replacing any earlier one.
     */
    public void setDownloadAndCancelPanel(DownloadCancelPanel panel) {
        if (downloadAndCancelPanel != null) {
            remove(downloadAndCancelPanel);
        }
        downloadAndCancelPanel = panel;
        if (panel != null) {
            add(panel, BorderLayout.NORTH);
        }
        revalidate();
    }

    /**
     * Called when the documents shown here are opened in a new window: the new window starts with the splits and
     * viewers shown here.
     */
    public void sameDocumentsBeingOpenedInNewWindow() {
        layoutForNextWindow = rootNode.toXml();
    }

    @Override
    public boolean isAnyViewerCurrentlySaving() {
        for (ViewersPanel panel : getPanels()) {
            if (panel.isAnyViewerCurrentlySaving()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeDocumentRestriction(Runnable documentListener) {
        ViewersPanel primary = getPrimaryPanel();
        for (ViewersPanel panel : getPanels()) {
            panel.removeDocumentRestriction(panel == primary ? documentListener : null);
        }
    }

    @Override
    public GeneiousAction getSaveAction() {
        return saveAction;
    }

    @Override
    public void setSelectedViewer(DocumentViewerWrapper viewer) {
        for (ViewersPanel panel : getPanels()) {
            if (panel.getViewerWrappersWithSelectedFirst().contains(viewer)) {
                panel.setSelectedViewer(viewer);
                return;
            }
        }
    }

    @Override
    public JComponent setSelectedViewer(String viewerToLookFor) {
        return getActivePanel().setSelectedViewer(viewerToLookFor);
    }

    @Override
    public boolean isAnyDocumentDeleted() {
        return getPrimaryPanel().isAnyDocumentDeleted();
    }

    @Override
    public void setViewerExpanded(boolean expanded) {
        super.setViewerExpanded(expanded);
        for (ViewersPanel panel : getPanels()) {
            panel.setViewerExpanded(expanded);
        }
    }

    @Override
    public DocumentViewerWrapper getSelectedViewerWrapper() {
        return getActivePanel().getSelectedViewerWrapper();
    }

    /**
     * @return the viewers of the panel the user is working in, its selected viewer first, then those of the other
     * panels
     */
    @Override
    public List<DocumentViewerWrapper> getViewerWrappersWithSelectedFirst() {
        ViewersPanel active = getActivePanel();
        List<DocumentViewerWrapper> wrappers = new ArrayList<DocumentViewerWrapper>(active.getViewerWrappersWithSelectedFirst());
        for (ViewersPanel panel : getPanels()) {
            if (panel != active) {
                wrappers.addAll(panel.getViewerWrappersWithSelectedFirst());
            }
        }
        return wrappers;
    }

    @Override
    public String getNameForDocuments() {
        return getPrimaryPanel().getNameForDocuments();
    }

    @Override
    public List<AnnotatedPluginDocument> getDocuments() {
        return getPrimaryPanel().getDocuments();
    }

    @Override
    public List<AnnotatedPluginDocument> getDocumentsWithoutFollowingAliases() {
        return getPrimaryPanel().getDocumentsWithoutFollowingAliases();
    }

    @Override
    public boolean clear(NoLongerViewedReason reason) {
        for (ViewersPanel panel : getPanels()) {
            if (!panel.clear(reason)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows the documents in every panel. In a new window opened on documents shown elsewhere, the splits and viewers
     * of that other panel are restored once the documents are set.
     */
    @Override
    public boolean setDocuments(List<AnnotatedPluginDocument> documents, Runnable annotationSource) {
        ViewersPanel primary = getPrimaryPanel();
        if (!primary.setDocuments(documents, annotationSource)) {
            return false;
        }
        for (ViewersPanel panel : getPanels()) {
            if (panel != primary && !panel.setDocuments(documents, null)) {
                return false;
            }
        }
        if (layoutToRestore != null && !documents.isEmpty()) {
            Element layout = layoutToRestore;
            layoutToRestore = null;
            ViewersPanelUtilities.SplitPanelNode.restoreTree(layout, this, primary);
        }
        return true;
    }

    @Override
    public void dispose() {
        for (ViewersPanel panel : getPanels()) {
            panel.dispose();
        }
    }

    @Override
    public boolean isViewingDocument(AnnotatedPluginDocument document) {
        return getPrimaryPanel().isViewingDocument(document);
    }

    @Override
    void clearStuffForTesting() {
        for (ViewersPanel panel : getPanels()) {
            panel.clearStuffForTesting();
        }
    }
}
