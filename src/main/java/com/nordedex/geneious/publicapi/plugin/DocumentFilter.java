package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

/**
 * Decides which documents may be chosen.
 */
public interface DocumentFilter {
    /**
     * True if the document may be chosen; called once for each document.
     */
    boolean accepts(AnnotatedPluginDocument document);
}
