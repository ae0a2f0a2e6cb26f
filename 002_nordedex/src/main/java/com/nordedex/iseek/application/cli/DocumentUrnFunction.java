/*
 * Adapts the URN lookup to Guava's Function so documents can be mapped in Guava transforms; apply
 * simply delegates to urnOf.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.UrnWithRevisionNumber;
import com.google.common.base.Function;

/** Maps a document to its URN with revision number. */
public class DocumentUrnFunction implements Function<AnnotatedPluginDocument,UrnWithRevisionNumber> {
    /**
     * A single shared instance suffices because the function holds no state.
     */
    public static final DocumentUrnFunction INSTANCE = new DocumentUrnFunction();

    public UrnWithRevisionNumber urnOf(AnnotatedPluginDocument doc) {
        return doc.getUrnWithRevisionNumber();
    }

    @Override
    public UrnWithRevisionNumber apply(AnnotatedPluginDocument doc) {
        return urnOf(doc);
    }
}
