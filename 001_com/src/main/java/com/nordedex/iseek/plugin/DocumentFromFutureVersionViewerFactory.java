/*
 * Supplies the viewer shown, at highest precedence, for a single document saved by a newer product
 * version than the one running. createViewer reads the wrapper document's name and saved version
 * and trims the version to its main part. It then picks one of three explanatory messages and
 * wraps a fixed-width SpecialDocumentPreview panel in a DocumentViewer.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentFromFutureVersion;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.VersionUtilities;

import javax.swing.Icon;
import javax.swing.JComponent;

public class DocumentFromFutureVersionViewerFactory extends DocumentViewerFactory {

    @Override
    public String getName() {
        return "Unloadable Document";
    }

    public String getDescription() {
        return "";
    }

    @Override
    public String getHelp() {
        return "This viewer is displayed when viewing a document that was created or modified in a later version of " + ProductName.getName() + " than you are currently using.";
    }

    @Override
    public DocumentViewerFactory.ViewPrecedence getPrecedence() {
        return DocumentViewerFactory.ViewPrecedence.HIGHEST;
    }

    /**
     * Matches exactly one DocumentFromFutureVersion document, which is why createViewer reads only
     * docList[0].
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(DocumentFromFutureVersion.class, 1, 1)
        };
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        // The cast assumes the selected document is an AnnotatedDocumentImplementation, whose
        // getSavedVersion supplies the version text; any other implementation throws
        // ClassCastException.
        final AnnotatedDocumentImplementation wrapperDocument = ((AnnotatedDocumentImplementation)docList[0]);
        String title = wrapperDocument.getName();
        Icon icon = StandardIcons.document.getIcons().getIcon32();

        String comments;
        int height = 200;
        String version = wrapperDocument.getSavedVersion();
        // mainVersion drops the last dotted component only when the text has at least two dots.
        // For example, "5.1.2" has its first dot at 1 and its last at 3, so it becomes "5.1",
        // while "5.1" and "5" stay as they are. A null saved version throws NullPointerException
        // here.
        String mainVersion = version;
        int dotIndex = mainVersion.lastIndexOf('.');
        if (mainVersion.indexOf('.') != dotIndex) {
            mainVersion = mainVersion.substring(0, dotIndex);
        }
        // The trimmed text is compared exactly, so a saved "3.5.1" also takes this branch.
        if(mainVersion.equals("3.5")) {
            comments = "This document was created or modified by a later version of Geneious and then exported by " +
                    "Geneious " + version + ". Unfortunately, due to an error Geneious 3.5 has corrupted the " +
                    "document and it cannot be restored. ";
        } else if(VersionUtilities.compare(mainVersion, ProductName.getVersion()) < 0) {
            // A trimmed saved version lower than the running product's contradicts the document's
            // future-version state. This longer message gets a taller panel, 250 pixels instead of
            // 200.
            height = 250;
            comments = "This document inconsistently states that it was stored by a previous (" + version + ") " +
                    "and future version of Geneious. This should never happen. So that we know about the error " +
                    "and can fix it, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us " +
                    "the document. It would also be helpful if you could tell us which version(s) of Geneious you " +
                    "have used in what order to modify the document.";
        } else {
            // The upgrade target is the trimmed version, so a document saved by 5.1.2 asks for 5.1
            // or later.
            comments = "This document was created or modified in a newer version of Geneious (" + version + ") " +
                    "than you are currently using. You need to upgrade to version " + mainVersion +
                    " or later in order to view or modify the document.";
        }
        final JComponent panel = new SpecialDocumentPreview(icon, title, null, comments, null, null, 450, height);

        return new DocumentViewer() {
            public JComponent getComponent() {
                return panel;
            }
        };
    }

    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
