/*
 * A plugin that registers one viewer showing the full source XML of a document. It builds a
 * DocumentSourceViewerFactory with internalSource true, so the viewer loads plugin-document XML
 * and asks for internal documents. The version and both API bounds are read from the running
 * product rather than fixed values.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;

public class DocumentSourceViewerPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Document Source XML View";
    }

    public String getDescription() {
        return "A viewer which displays the entire source xml for documents (PluginDocument in the Geneious public API)";
    }

    public String getVersion() {
        return ProductName.getVersion();
    }

    /**
     * Both API bounds come from the host Geneious at runtime, so the plugin always declares the
     * API it is running under.
     */
    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new DocumentSourceViewerFactory("Source XML", true)
        };
    }
}
