/*
 * Builds a placeholder viewer with a warning icon and one button, for use inside the database
 * sources panel. The constructor's name becomes the viewer name and preview title, and its
 * description becomes the preview's body text. The button text labels the action. Clicking the
 * button asks the currently selected service panel to remove the document restriction on its
 * viewers panel. LoadDocumentsViewer only holds the prebuilt preview and returns it.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

public class LoadDocumentsViewerFactory extends DocumentViewerFactory {

    private final String name;
    /**
     * Shown as the preview's body text; getDescription does not return it and always gives "".
     */
    private final String description;
    private final String buttonText;

    public LoadDocumentsViewerFactory(String name, String description, String buttonText) {
        this.name = name;
        this.description = description;
        this.buttonText = buttonText;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return "";
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0];
    }

    public DocumentViewer createViewer(final AnnotatedPluginDocument[] docList) {
        final Icon icon = StandardIcons.documentWarning.getIcons().getIcon32();

        // Looks up the selected service panel at click time, not when the viewer is created, so it
        // acts on whichever panel is selected then.
        AbstractAction action = new AbstractAction(buttonText) {
            public void actionPerformed(ActionEvent e) {
                ServicePanel service = ServiceRegistry.getInstance().getSelectedServicePanel();
                if(service instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel)service).getDocumentTablePanel().getViewersPanel().removeDocumentRestriction(null);
                }
                else {
                    // This only trips when assertions are enabled; otherwise a click outside a
                    // DatabaseServicePanel does nothing.
                    assert false : "DocumentRestrictionViewerFactory displayed outside of sources panel";
                }
            }
        };

        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, name, "", description, action, null, 450, 220);
        return new LoadDocumentsViewer(preview);
    }

    /**
     * Holds the preview it was given and returns that same component on every getComponent call.
     */
    public static final class LoadDocumentsViewer extends DocumentViewer {
        private SpecialDocumentPreview preview;

        public LoadDocumentsViewer(SpecialDocumentPreview specialDocumentPreview) {
            this.preview = specialDocumentPreview;
        }

        @Override
        public JComponent getComponent() {
            return preview;
        }
    }
}
