/*
 * Builds a preview for documents that can only be opened in an external program, with a button
 * that exports each selected document and opens it there. createViewer derives the title, the
 * button label and a pluralised type description from the resolved document classes, falling back
 * to "External Document". The button's action runs through the selected documents in order,
 * skipping any that have no external viewer. It reports each IOException in its own error dialog
 * and carries on with the rest. The factory returns an empty selection signature array.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentClassResolver;
import com.nordedex.geneious.common.documents.DocumentTypes;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.iseek.doctable.DocumentViewerLauncher;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

public class ExternalDocumentViewerFactory extends DocumentViewerFactory {

    public String getName() {
        return "External Document";
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return "The selected document can only be viewed in an external program. "
                + "To view the document in its associated program, click \"View Document\" or open the document in a new window.";
    }

    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {

        Class[] classes = DocumentClassResolver.INSTANCE.getDocumentClasses(Arrays.asList(docList));

        // Guards the classes[0] lookup below; the viewer needs at least one resolved class.
        if(classes.length < 1) {
            throw new IllegalArgumentException("no documents supplied");
        }

        // Singular or plural wording follows the number of resolved classes, not the number of
        // documents, for both the button label and the title.
        String actionName = classes.length > 1 ? "View Documents" : "View Document";

        String title = classes.length > 1 ? "External documents" : docList[0].getName();
        String description = null;
        // When there are several classes, a shared type name is pluralised, and any two
        // consecutive names that differ collapse to "Mixed document" and then "Mixed documents".
        if(classes.length != 1) {

            for(Class aClass : classes) {
                String oldDescription = description;
                description = DocumentTypes.getTypeInfo(aClass).humanReadableName;
                if(oldDescription != null && !description.equals(oldDescription)) {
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
            description = DocumentTypes.getTypeInfo(classes[0]).humanReadableName;
        }

        // Covers a single class with a null or empty type name, and a loop that leaves the
        // description null.
        if(description == null || description.equals("")) {
            description = "External Document";
        }

        Icon icon = DocumentTypes.getIcon(classes);

        // Each click re-resolves the external viewer per document; a document with none is
        // silently skipped. A failed load or export shows its message and does not stop the
        // remaining documents.
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, title, description, "Double click document line to view document in external viewer", new AbstractAction(actionName) {
            public void actionPerformed(ActionEvent e) {
                for(AnnotatedPluginDocument document : docList) {
                    DocumentFileExporterAndExternalViewer viewer = DocumentViewerLauncher.findViewer(document);
                    if(viewer == null) {
                        continue;
                    }
                    try {
                        DocumentViewerLauncher.exportAndView(viewer, document.getDocumentOrThrow(IOException.class));
                    } catch (IOException e1) {
                        Dialogs.showMessageDialog(e1.getMessage(), "Error", null, Dialogs.DialogIcon.ERROR);
                    }
                }
            }
        }, null, 530, 165);

        return new DocumentViewer() {

            @Override
            public JComponent getComponent() {
                return preview;
            }
        };

    }

}
