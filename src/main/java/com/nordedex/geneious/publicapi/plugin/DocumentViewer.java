package com.nordedex.geneious.publicapi.plugin;

import java.awt.print.Printable;

import javax.swing.JComponent;

/**
 * Shows documents, as one tab of the viewers made by a {@link DocumentViewerFactory}. Everything but the
 * component is optional: a viewer that offers no actions, printing, finding or messages returns null.
 */
public abstract class DocumentViewer {
    private DocumentViewerMessageHandler outgoingMessageHandler = null;

    /**
     * @return the component showing the documents
     */
    public abstract JComponent getComponent();

    /**
     * @return the component to print, if not the one from {@link #getComponent()}; null to print that one
     */
    public JComponent getPrintableComponent() {
        return null;
    }

    /**
     * @return the viewer's name, or null to use the factory's
     */
    public String getName() {
        return null;
    }

    public ActionProvider getActionProvider() {
        return null;
    }

    public NoLongerViewedListener getNoLongerViewedListener() {
        return null;
    }

    public Printable getPrintable() {
        return null;
    }

    public ExtendedPrintable getExtendedPrintable() {
        return null;
    }

    public Findable getFindable() {
        return null;
    }

    /**
     * @return receives messages (such as selections) sent by other viewers of the same documents, or null
     */
    public DocumentViewerMessageHandler getIncomingMessageHandler() {
        return null;
    }

    /**
     * @param handler passes this viewer's messages on to the other viewers of the same documents
     */
    public void setOutgoingMessageHandler(DocumentViewerMessageHandler handler) {
        this.outgoingMessageHandler = handler;
    }

    /**
     * @return where to send messages to the other viewers, or null before one is set
     */
    protected DocumentViewerMessageHandler getOutgoingMessageHandler() {
        return outgoingMessageHandler;
    }

    /**
     * Tells the viewer whether the documents may be edited. A viewer that doesn't edit has nothing to change.
     *
     * @param reason why editing is disabled, or null
     */
    public void setEditingEnabled(boolean enabled, String reason) {
        // only viewers that edit documents act on this
    }

    /**
     * Tells the viewer where it is shown when the viewer area is split. A viewer whose layout doesn't depend on
     * that ignores it.
     */
    public void setInSplitLayout(ViewerLocation location) {
        // only viewers that adapt their layout act on this
    }

    /**
     * Where a viewer is shown in a split viewer area.
     */
    public static final class ViewerLocation {
        private final boolean leftOpen;
        private final boolean bottomOpen;
        private final String identifier;

        /**
         * @param leftOpen   true if a viewer is shown to the left of this one
         * @param bottomOpen true if a viewer is shown below this one
         * @param identifier identifies the location, for storing settings per location
         */
        public ViewerLocation(boolean leftOpen, boolean bottomOpen, String identifier) {
            this.leftOpen = leftOpen;
            this.bottomOpen = bottomOpen;
            this.identifier = identifier;
        }

        public boolean isLeftOpen() {
            return leftOpen;
        }

        public boolean isBottomOpen() {
            return bottomOpen;
        }

        public String getIdentifier() {
            return identifier;
        }
    }
}
