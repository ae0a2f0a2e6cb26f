/*
 * Document viewer factory that shows only a placeholder preview: an icon for the selected
 * documents' types, the given title marked as pro-only, and the given details text. It declares no
 * selection signatures and low precedence, and its viewer wraps one fixed preview component.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.SpecialDocumentPreview;
import com.nordedex.core.documents.DocumentClassResolver;
import com.nordedex.geneious.common.documents.DocumentTypes;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.License;

import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

public class RequireProVersionViewerFactory extends DocumentViewerFactory {
    private String factoryName;
    private String title;
    private String details;

    /**
     * The name is what getName returns; the title and details text appear in the preview.
     */
    public RequireProVersionViewerFactory(String name, String title, String details){
        this.title = title;
        this.details = details;
        this.factoryName = name;
    }
    @Override
    public String getName() {
        return factoryName;
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public ViewPrecedence getPrecedence() {
        return ViewPrecedence.LOW;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // An empty array, so this factory itself declares no document selection it applies to.
        return new DocumentSelectionSignature[0];
    }

    @Override
    public DocumentViewer createViewer(AnnotatedPluginDocument[] docList) {
        String subtitle = null;
        Icon icon = DocumentTypes.getIcon(DocumentClassResolver.INSTANCE.getDocumentClasses(Arrays.asList(docList)));
        final SpecialDocumentPreview preview = new SpecialDocumentPreview(icon, License.proOnlyName(title), subtitle, details, null, null, 450, 150);
        return new DocumentViewer() {
            @Override
            public JComponent getComponent() {
                return preview;
            }
        };
    }

    @Override
    public boolean loadInternalPluginDocuments() {
        // Returns false for internal plugin document loading, since the viewer reads only document
        // classes.
        return false;
    }
}
