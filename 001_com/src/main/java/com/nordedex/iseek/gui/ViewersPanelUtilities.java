/*
 * Holds static helpers and shared state for viewer panels: a save-or-discard prompt, two listener
 * registries, and a pending selection that one call stores and a later restorePending call
 * consumes once. PanelState records where a viewer sits among nested splits, and each fork builds
 * a child state linked to its parent. SplitPanelNode keeps a binary tree whose leaves hold a
 * ViewersPanel and whose inner nodes hold a JSplitPane. That tree is changed by splitting and
 * removing panels, and it round-trips through a small XML form. The static fields are shared by
 * every caller in the process.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

public class ViewersPanelUtilities {

    private static List<ViewerLayoutListener> viewListeners = new ArrayList<ViewerLayoutListener>();

    private static WeakSimpleListenerManager selectionListeners = new WeakSimpleListenerManager();

    private static List<AnnotatedPluginDocument> pendingDocuments;
    private static SequenceSelection pendingSelection;


    /**
     * Returns true when the caller may go on, and false when the user cancels or declines to
     * continue after a failed save. The dialog only appears when a save action exists and is
     * enabled; otherwise the method returns true straight away.
     */
    public static boolean confirmSaveChanges(GeneiousAction saveAction, String saveActionName, String failedSaveMessage, Component newParent) {
        if(saveAction != null && saveAction.isEnabled()) {
            Dialogs.SaveChanges result = Dialogs.showSaveChangesDialog(saveActionName, newParent);
            switch (result) {
                case CANCEL:
                    return false;
                case SAVE:
                    // Success is judged only by the action's enabled state right after this call,
                    // so a save that finishes later would be taken as failed.
                    saveAction.actionPerformed(null);
                    if (saveAction.isEnabled()) {
                        // The save failed
                        if(!Dialogs.showYesNoDialog(failedSaveMessage, " Changes could not be saved", newParent, Dialogs.DialogIcon.WARNING)) {
                            return false; // user chose not to continue
                        }
                    }
                    break;
                case DONT_SAVE:
                    break;
            }
        }
        return true;
    }

    /**
     * Listeners sit in a plain list, so adding one twice means it is notified twice.
     * removeViewListener drops only the first match.
     */
    public static void addViewListener(ViewerLayoutListener listener) {
        viewListeners.add(listener);
    }

    public static void removeViewListener(ViewerLayoutListener listener) {
        viewListeners.remove(listener);
    }
    
    /**
     * The document list is copied, so later changes to the caller's list have no effect; a null
     * list makes the ArrayList constructor throw. A null selection clears both pending fields, yet
     * listeners are still fired. Each call replaces whatever was pending before.
     */
    public static void setPendingSelection(List<AnnotatedPluginDocument> docs, SequenceSelection selection) {
        pendingDocuments = new ArrayList<AnnotatedPluginDocument>(docs);
        pendingSelection = selection;
        if(pendingSelection == null) {
            pendingDocuments = null;
        }
        selectionListeners.fire();
    }
    
    /**
     * The pending pair is consumed once: after it is propagated both fields are cleared, so a
     * second call does nothing until setPendingSelection runs again. pendingSelection is non-null
     * whenever pendingDocuments is.
     */
    static void restorePending(ViewersPanel viewersPanel) {
        if(pendingDocuments != null) {
            DocumentEditManager.propagateSelection(pendingDocuments, pendingSelection, viewersPanel);
            pendingSelection = null;
            pendingDocuments = null;
        }
    }
    
    public static void removeChangeListener(SimpleListener listener) {
        selectionListeners.remove(listener);
    }
    public static void addChangeListener(SimpleListener listener) {
        selectionListeners.add(listener);
    }
    
    /**
     * Listeners are notified in the order they were registered, and only after all of them have
     * seen the new layout is any pending edit selection applied.
     */
    static void notifyViewListeners(Map<DocumentViewerFactory,DocumentViewerWrapper> wrapperViewers, ViewerLocation location) {
        for(ViewerLayoutListener listener : viewListeners) {
            listener.onViewersChanged(wrapperViewers, location);
        }
        DocumentEditManager.applyPendingSelection();
    }

    public enum ViewerLocation {
        MAIN_FRAME,
        DOCUMENT_FRAME
    }

    public interface ViewerLayoutListener {
        public void onViewersChanged(Map<DocumentViewerFactory, DocumentViewerWrapper> wrapperViewers, ViewerLocation location);
    }

    /**
     * With no split active and no parent, this state yields an empty key from toKeyString, and its
     * depth and index both start at 1.
     */
    public static final PanelState DEFAULT_STATE = new PanelState(false, false, false, false, null);

    /**
     * The flags and the parent are fixed at construction, while splitDepth and splitIndex are set
     * by each fork method right after it creates the child. Every fork marks the split active.
     */
    public static class PanelState {
        private final boolean leftOpen;
        private final boolean bottomOpen;
        private final boolean topOpen;
        private final boolean splitActive;
        private final PanelState parent;

        private int splitDepth = 1;
        private int splitIndex = 1;


        private PanelState(boolean left, boolean top, boolean bottom, boolean active, PanelState parent) {
            this.leftOpen = left;
            this.topOpen = top;
            this.bottomOpen = bottom;
            this.splitActive = active;
            this.parent = parent;
        }

        /**
         * Keeps left and top, forces bottom open, and copies depth and index; from DEFAULT_STATE
         * it gives depth 1, index 1.
         */
        public PanelState forkLeft() {
            PanelState forked = new PanelState(leftOpen, topOpen, true, true, this);
            forked.splitIndex = splitIndex;
            forked.splitDepth = splitDepth;
            return forked;
        }

        /**
         * Forces top and bottom open and moves one index along; from DEFAULT_STATE it gives depth
         * 1, index 2.
         */
        public PanelState forkTop() {
            PanelState forked = new PanelState(leftOpen, true, true, true, this);
            forked.splitIndex = splitIndex + 1;
            forked.splitDepth = splitDepth;
            return forked;
        }

        /**
         * Copies all three open flags unchanged and keeps depth and index, so only the active flag
         * and the parent differ from this state.
         */
        public PanelState forkBottom() {
            PanelState forked = new PanelState(leftOpen, topOpen, bottomOpen, true,  this);
            forked.splitIndex = splitIndex;
            forked.splitDepth = splitDepth;
            return forked;
        }

        /**
         * Forces left and top open and goes one level deeper with the same index; from
         * DEFAULT_STATE it gives depth 2, index 1.
         */
        public PanelState forkNested() {
            PanelState forked = new PanelState(true, true, bottomOpen, true,  this);
            forked.splitIndex = splitIndex;
            forked.splitDepth = splitDepth + 1;
            return forked;
        }


        public PanelState getParent() {
            return parent;
        }

        public boolean isLeftOpen() {
            return leftOpen;
        }

        public boolean isTopOpen() {
            return topOpen;
        }

        public boolean isBottomOpen() {
            return bottomOpen;
        }

        public boolean isSplitActive() {
            return splitActive;
        }

        /**
         * Returns a string key built from the split depth and split index of this panel,
         * or an empty string if the split is not active.
         */
        public String toKeyString() {
            if (!splitActive) {
                return "";
            }
            return com.nordedex.core.layout.SplitLocations.toKey(splitDepth, splitIndex);
        }
    }

    /**
     * A leaf has viewerPanel set and component equal to it. An inner node has viewerPanel null,
     * component a JSplitPane, and both children set. The container is the node's BorderLayout
     * panel for its whole life, and component is shown in its centre.
     */
    public static class SplitPanelNode {


        private SplitPanelNode leftOrTopChild;
        private SplitPanelNode rightOrBottomChild;
        private ViewersPanel viewerPanel;
        private JComponent component;
        private final JPanel container;
        private boolean topBottom;

        private static final String PANEL_TAG = "panel";
        private static final String VIEWER_ATTR = "viewer";
        private static final String TOP_LEFT_TAG = "topLeft";
        private static final String BOTTOM_RIGHT_TAG = "bottomRight";
        private static final String SPLIT_TAG = "split";
        private static final String IS_TOP_BOTTOM_ATTR = "isTopBottom";
        private static final String DIVIDER_LOCATION_ATTR = "dividerLocation";


        /**
         * A new node is always a leaf. The assertion guards the CENTER placement that every later
         * swap of component relies on.
         */
        public SplitPanelNode(ViewersPanel viewerPanel, JPanel container) {
            assert container.getLayout() instanceof BorderLayout;
            this.viewerPanel = viewerPanel;
            this.component = viewerPanel;
            this.container = container;
            leftOrTopChild = null;
            rightOrBottomChild = null;
            container.add(viewerPanel, BorderLayout.CENTER);
        }

        public void setOpenInWebUrl(@Nullable String url) {
            if (viewerPanel != null) {
                viewerPanel.updateOpenInTheWebButtonUrl(url);
            }
        }

        /**
         * Searches depth first, comparing by identity, for the leaf showing leftOrTopViewer, and
         * turns it into an inner node with two new leaf children. It returns the new pane, or null
         * when no leaf in this subtree matches. topBottom picks a vertical split, stacking one
         * viewer above the other.
         */
        public JSplitPane splitPanel(ViewersPanel leftOrTopViewer, ViewersPanel rightOrBottomViewer, boolean topBottom, double dividerRatio) {
            if(viewerPanel == leftOrTopViewer) {
                this.topBottom = topBottom;
                viewerPanel = null;
                final JSplitPane splitMainPane = new JSplitPane(topBottom ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, true);
                JPanel leftOrTopContainer = new JPanel(new BorderLayout());
                JPanel rightOrBottomContainer = new JPanel(new BorderLayout());
                splitMainPane.setTopComponent(leftOrTopContainer);
                splitMainPane.setBottomComponent(rightOrBottomContainer);
                splitMainPane.setResizeWeight(0.5);
                splitMainPane.setBorder(null);
                leftOrTopChild = new SplitPanelNode(leftOrTopViewer, leftOrTopContainer);
                rightOrBottomChild = new SplitPanelNode(rightOrBottomViewer, rightOrBottomContainer);
                container.removeAll();
                component = splitMainPane;
                container.add(splitMainPane, BorderLayout.CENTER);
                container.revalidate();
                // the divider location is set later, on the event dispatch thread
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // The ratio is measured against the pane's size, so it is applied in a
                        // later event-dispatch task, after the revalidate above has had a chance
                        // to lay the pane out.
                        splitMainPane.setDividerLocation(dividerRatio);
                    }
                });
                return splitMainPane;
            }
            else if(leftOrTopChild != null) {
                JSplitPane splitpane = leftOrTopChild.splitPanel(leftOrTopViewer, rightOrBottomViewer, topBottom, dividerRatio);
                if(splitpane != null) return splitpane;
                return rightOrBottomChild.splitPanel(leftOrTopViewer, rightOrBottomViewer, topBottom, dividerRatio);
            }
            return null;
        }

        /**
         * Only inner nodes act. If a direct child leaf shows the panel, this node collapses into
         * the sibling subtree; otherwise both children are searched. Called on a leaf, it does
         * nothing.
         */
        public void removeViewersPanel(ViewersPanel viewersPanel) {
            if(viewerPanel == null) {
                if(leftOrTopChild.viewerPanel == viewersPanel) {
                    // The removed leaf's state was forked from this node's state, so its parent
                    // stands for this node's position and is re-applied to the surviving subtree.
                    replaceWith(rightOrBottomChild, leftOrTopChild.viewerPanel.getSplitLocation());
                }
                else if(rightOrBottomChild.viewerPanel == viewersPanel) {
                    replaceWith(leftOrTopChild, rightOrBottomChild.viewerPanel.getSplitLocation());
                }
                else {
                    leftOrTopChild.removeViewersPanel(viewersPanel);
                    rightOrBottomChild.removeViewersPanel(viewersPanel);
                }

            }
        }

        /**
         * Copies the sibling's fields into this node rather than relinking, so the parent keeps
         * its reference and this container stays in place; the sibling's own container is dropped.
         * The fields are copied before applyState so the states reach the surviving viewers.
         */
        private void replaceWith(SplitPanelNode otherNode, PanelState location) {
            viewerPanel = otherNode.viewerPanel;
            leftOrTopChild = otherNode.leftOrTopChild;
            rightOrBottomChild = otherNode.rightOrBottomChild;
            component = otherNode.component;
            topBottom = otherNode.topBottom;
            applyState(location.getParent());

            container.removeAll();
            container.add(component, BorderLayout.CENTER);
            container.revalidate();
        }

        /**
         * Example: under DEFAULT_STATE a top/bottom split gives the upper child forkBottom, depth
         * 1 and index 1, and the lower child forkNested, depth 2 and index 1. A left/right split
         * gives forkLeft, 1 and 1, and forkTop, 1 and 2.
         */
        private void applyState(PanelState state) {
            if(viewerPanel != null) {
                viewerPanel.setSplitLocation(state);
            }
            else {
                leftOrTopChild.applyState(topBottom ? state.forkBottom() : state.forkLeft());
                rightOrBottomChild.applyState(topBottom ? state.forkNested() : state.forkTop());
            }
        }


        /**
         * A leaf becomes a panel element that carries the selected viewer's name when there is
         * one. An inner node becomes a split element with the divider ratio, an isTopBottom flag
         * only when true, and topLeft and bottomRight wrappers that each hold exactly one child
         * element.
         */
        public Element toXml() {
            if (viewerPanel != null) {
                Element panelElement = new Element("panel");
                DocumentViewerWrapper selectedViewerWrapper = viewerPanel.getSelectedViewerWrapper();
                if (selectedViewerWrapper != null) {
                    panelElement.setAttribute(VIEWER_ATTR, selectedViewerWrapper.getName());
                }
                return panelElement;
            } else {
                Element leftOrTopContainer = new Element(TOP_LEFT_TAG);
                leftOrTopContainer.addContent(leftOrTopChild.toXml());

                Element rightOrBottomContainer = new Element(BOTTOM_RIGHT_TAG);
                rightOrBottomContainer.addContent(rightOrBottomChild.toXml());

                Element splitElement = new Element(SPLIT_TAG);
                splitElement.setAttribute(DIVIDER_LOCATION_ATTR, "" + getDividerRatio((JSplitPane)component));
                if (topBottom) {
                    splitElement.setAttribute(IS_TOP_BOTTOM_ATTR, "true");
                }
                splitElement.addContent(leftOrTopContainer);
                splitElement.addContent(rightOrBottomContainer);

                return splitElement;
            }
        }

        /**
         * Example: width 410, divider size 10 and location 200 give 200 / 400 = 0.5, the ratio
         * that splitPanel later passes back to setDividerLocation.
         */
        private static double getDividerRatio(JSplitPane splitPane) {
            int length = splitPane.getOrientation() == JSplitPane.HORIZONTAL_SPLIT ?
                    splitPane.getWidth() : splitPane.getHeight();
            return splitPane.getDividerLocation() / (double)(length - splitPane.getDividerSize());
        }

        public static void restoreTree(Element xml, final SplittableViewersPanel splittablePanel, final ViewersPanel root) {
            restoreNode(xml, splittablePanel, root, true);
        }

        /**
         * showWarnings is true only at the root, so a root panel element selects its viewer only
         * when a GUI is available, while nested ones always do. Out-of-range or unparsable divider
         * values fall back to 0.5.
         */
        private static void restoreNode(Element xml, final SplittableViewersPanel splittablePanel, final ViewersPanel viewersPanel, boolean showWarnings) {
            if(xml.getName().equals(PANEL_TAG)) {
                String viewerName = xml.getAttributeValue(VIEWER_ATTR);
                if(viewerName != null && (!showWarnings || GuiUtils.isGuiAvailable())) {
                    selectViewer(viewersPanel, viewerName);
                }
            }
            else {
                // Only the attribute's presence counts, not its value, which matches toXml writing
                // it only for top/bottom splits.
                boolean topBottom = xml.getAttribute(IS_TOP_BOTTOM_ATTR) != null;

                double dividerLocation = 0.5;
                String dividerString = xml.getAttributeValue(DIVIDER_LOCATION_ATTR);
                if(dividerString != null) {
                    try {
                        dividerLocation = Double.parseDouble(dividerString);
                        if(dividerLocation < 0 || dividerLocation > 1) {
                            dividerLocation = 0.5;
                        }
                    } catch (NumberFormatException e) {
                        System.err.println("Failed to parse divider location: "+dividerString);
                        e.printStackTrace();
                    }
                }
                // The reference carries the split's result out of the runnable, since a local
                // variable cannot be assigned from inside it.
                final AtomicReference secondarySplitViewerPanel = new AtomicReference(null);
                final double dividerCopy = dividerLocation;
                ThreadUtilities.invokeNowOrWait(new Runnable() {
                    @Override
                    public void run() {
                        secondarySplitViewerPanel.set(splittablePanel.split(viewersPanel, topBottom, dividerCopy));

                    }
                });
                if(secondarySplitViewerPanel.get() == null) {
                    // When the split is refused, both child subtrees are skipped entirely, so no
                    // viewer inside them is selected.
                    return; // the split was not performed
                }
                // The left child restores into the panel that was split, which now sits top or
                // left, and the right child restores into the newly created panel. Only the first
                // child of each wrapper is read.
                restoreNode((Element) xml.getChild(TOP_LEFT_TAG).getChildren().get(0), splittablePanel, viewersPanel, false);
                restoreNode((Element) xml.getChild(BOTTOM_RIGHT_TAG).getChildren().get(0), splittablePanel, (ViewersPanel) secondarySplitViewerPanel.get(), false);
            }

        }

        /**
         * A separate thread is started for each call, so this returns at once and the tab may be
         * selected after restoreNode has finished.
         */
        private static void selectViewer(final ViewersPanel viewersPanel, final String viewerName) {
            if(viewerName == null) {
                return;
            }
            new ViewerTabSelectionThread("selectViewerTabWithRetry", viewersPanel, viewerName).start();

        }
    }


}
