/*
 * A plugin that registers one viewer showing the summary source XML of a document. It builds a
 * DocumentSourceViewerFactory with internalSource false, so the viewer loads annotated-document
 * XML and does not ask for internal documents. The version and both API bounds are read from the
 * running product.
 */
package com.nordedex.plugins.documentSourceViewer;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;

public class DocumentSourceViewerSummaryPlugin extends NordedexGeneiousPlugin{
    public String getName() {
        return "Document Source Summary XML View";
    }

    public String getDescription() {
        return "A viewer which displays the summary source xml for documents (AnnotatedPluginDocument in the Geneious public API)";
    }

    public String getVersion() {
        return ProductName.getVersion();
    }

    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    /**
     * Only the false flag and the display name distinguish this factory from the one in the
     * full-source plugin.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new DocumentSourceViewerFactory("Summary XML", false)
        };
    }
}
