/*
 * Supplies the viewer shown for a single document that records a later application version than
 * the one running. The factory claims top precedence for that document type. createViewer reads
 * the stored version and trims it to a shorter prefix, then picks one of three messages by
 * comparing that prefix with the running version. It wraps the chosen message in a fixed-size
 * preview component.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.core.documents.DocumentFromFutureVersion;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.utilities.VersionComparator;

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

    public String getHelp() {
        return "This viewer is displayed when viewing a document that was created or modified in a later version of " + ProductInfo.getApplicationName() + " than you are currently using.";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGHEST;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        DocumentSelectionSignature[] sigs = new DocumentSelectionSignature[1];
        // One signature for DocumentFromFutureVersion with both count bounds set to 1, which
        // matches createViewer reading only docs[0] and casting it to
        // AnnotatedDocumentImplementation.
        sigs[0] = new DocumentSelectionSignature(DocumentFromFutureVersion.class, 1, 1);
        return sigs;
    }

    public boolean loadInternalPluginDocuments() {
        return false;
    }

    public DocumentViewer createViewer(AnnotatedPluginDocument[] docs) {
        final AnnotatedDocumentImplementation doc = (AnnotatedDocumentImplementation) docs[0];
        final String name = doc.getName();
        final Icon icon = StandardIcons.document.getIcons().getIcon32();
        String error;
        String futureVersionStr = doc.getFutureVersion();
        String futureVersionSubStr = futureVersionStr;
        int lastDotPosition = futureVersionSubStr.lastIndexOf('.');
        if (futureVersionSubStr.indexOf('.') != lastDotPosition) {
            //drop the last version component when there is more than one dot
            futureVersionSubStr = futureVersionSubStr.substring(0, lastDotPosition);
        }
        int lines = 200;
        // The 3.5 prefix is checked before the version comparison, so it always gets the
        // corrupted-document message even if that prefix compares lower than the running version.
        if(futureVersionSubStr.equals("3.5")){
            error = "This document was created or modified by a later version of Geneious and then exported by Geneious " + futureVersionStr + ". Unfortunately, due to an error Geneious 3.5 has corrupted the document and it cannot be restored. ";
        }
        else if(VersionComparator.compare(futureVersionSubStr, ProductInfo.getVersion()) < 0) {
            // Reached when the trimmed prefix compares below the running version, which
            // contradicts the document being marked as from a later version; this longer message
            // gets 250 as the last size argument instead of the default 200.
            lines = 250;
            error = "This document inconsistently states that it was stored by a previous (" + futureVersionStr + ") and future version of Geneious. This should never happen. So that we " +
                    "know about the error and can fix it, " + PrivateApiUtilities.PLEASE_USE_SUPPORT_BUTTON + " and send us the document. It would also be " +
                    "helpful if you could tell us which version(s) of Geneious you have used in what order to modify the document.";
        } else {
            // Otherwise the prefix is equal to or newer than the running version, and the user is
            // told to upgrade to at least that trimmed version.
            error = "This document was created or modified in a newer version of Geneious (" + futureVersionStr + ")" +
                    " than you are currently using. You need to upgrade to version " + futureVersionSubStr + " or later in order to view or modify the document.";
        }
        final SpecialDocumentPreview viewer = new SpecialDocumentPreview(icon, name, null, error, null, null, 450, lines);
        return new DocumentViewer() {
            public JComponent getComponent() {
                return viewer;
            }
        };
    }
}
