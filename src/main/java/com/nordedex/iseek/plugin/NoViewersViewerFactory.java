package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import javax.swing.JComponent;

/**
 * Shown when documents are selected but no installed viewer can show them.
 */
public class NoViewersViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "No Viewer";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return null;
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        return false;
    }

    @Override
    public boolean isDisplayedInHelpPanel() {
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] documents) {
        String title = documents.length == 1 ? documents[0].getName() : documents.length + " documents";
        String message = "There is no viewer for " + (documents.length == 1 ? "this document" : "these documents") +
                ". To look for a plugin that can show " + (documents.length == 1 ? "it" : "them") + ", go to Plugins in the Tools menu.";
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(StandardIcons.info.getIcons().getIcon32(), title, "No viewer available", message, null, null, 450, 150);
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }
}
