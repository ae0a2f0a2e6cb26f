package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Makes viewers for selections of documents that match its signatures; each viewer is shown as a tab.
 */
public abstract class DocumentViewerFactory {

    /**
     * The order viewer tabs are shown in: tabs of higher precedence come first; INFO viewers go on the Info tab.
     */
    public enum ViewPrecedence {
        HIGHEST,
        MEDIUM,
        LOW,
        LOWEST,
        INFO
    }

    public abstract String getName();

    public abstract String getDescription();

    public abstract String getHelp();

    /**
     * @return the selections of documents this factory makes viewers for
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * @return a viewer for the documents, or null if they can't be shown after all
     */
    public abstract DocumentViewer createViewer(AnnotatedPluginDocument[] documents);

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.MEDIUM;
    }

    /**
     * @return true if the documents must be loaded before {@link #createViewer} is called
     */
    public boolean loadInternalPluginDocuments() {
        return true;
    }

    /**
     * @return true if the viewer may also be shown in a separate document window
     */
    public boolean isDisplayableInSecondaryFrame() {
        return true;
    }

    /**
     * @return true if the viewer is shown in the help panel instead of the main viewer area (as a tutorial is)
     */
    public boolean isDisplayedInHelpPanel() {
        return false;
    }

    /**
     * @return true if the viewer needs an active licence
     */
    public boolean isProOnly() {
        return false;
    }

    public Icons getIcons() {
        return null;
    }
}
