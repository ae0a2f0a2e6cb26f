/*
 * Builds the placeholder viewer shown when the selection holds one or more DummyDocument
 * instances, which stand for documents that could not be loaded. createViewer works out a title, a
 * pluralised type description and a details sentence from the selection, then wraps them in a
 * SpecialDocumentPreview that has no action button. The returned viewer hands back that same
 * prebuilt preview on every getComponent call.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentClassResolver;
import com.nordedex.core.documents.DummyDocument;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.documents.DocumentTypes;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;

import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Viewer for documents that can no longer be loaded.
 */
public class DummyDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "Unloadable Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "This viewer is displayed when a document is selected which can no longer be loaded. " +
                "This normally happens if the plugin which created the document has been removed from " + ProductName.getProductName() + ".";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.HIGHEST;
    }

    /**
     * Matches any selection of between 1 and Integer.MAX_VALUE DummyDocument instances, so
     * createViewer can rely on at least one document.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(DummyDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    public boolean isDisplayableInSecondaryFrame() {
        return false;
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {

        final String title;

        if (docList.length > 1) {
            title = "Documents with no plugin";
        } else {
            title = docList[0].getName();
        }

        String description = null;

        // Icon and type names come from the classes the resolver reports for the selection, not
        // from the documents themselves.
        final Class[] classes = DocumentClassResolver.INSTANCE.getDocumentClasses(Arrays.asList(docList));

        final Icon icon = DocumentTypes.getIcon(classes);

        // With several documents, one shared type name is pluralised; if two consecutive non-null
        // names differ, the loop stops with "Mixed document", which then becomes "Mixed
        // documents".
        if(docList.length != 1) {

            for(Class aClass : classes) {
                String oldDescription = description;
                description = DocumentTypes.getTypeInfo(aClass).humanReadableName;
                if(oldDescription != null && description != null && !description.equals(oldDescription)) {
                    description = "Mixed document";
                    break;
                }
            }

            if(description != null) {
                // replace trailing 'y' with 'ie'
                if(description.endsWith("y")) {
                    description = description.substring(0, description.length() - 1) + "ie";
                }

                description = description + "s";
            }
        }
        else {
            // A single document uses its type name unchanged, with no plural suffix.
            description = DocumentTypes.getTypeInfo(classes[0]).humanReadableName;
        }
        // For two documents this yields "These documents could not be loaded because the plugins
        // that created them could not be found."
        boolean manyDocuments = docList.length > 1;
        String details = (manyDocuments ? "These documents" : "This document") + " could not be loaded because the plugin" +
                (manyDocuments ? "s" : "") + " that created " + (manyDocuments ? "them" : "it") + " could not be found.";

        // Unlike the external viewer, which passes a button action in the fifth argument, this
        // preview passes null there, so it offers no action.
        final SpecialDocumentPreview specialDocumentPreview = new SpecialDocumentPreview(
                icon, title, description, details, null, null, 450, 150);


        return new DocumentViewer() {

            @Override
            public JComponent getComponent() {
                return specialDocumentPreview;
            }

        };
    }

    public boolean loadInternalPluginDocuments() {
        return false;
    }
}
