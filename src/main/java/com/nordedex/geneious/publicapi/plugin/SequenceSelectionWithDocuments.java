package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Documents together with what is selected in their sequences (nothing, meaning the whole sequences).
 */
public class SequenceSelectionWithDocuments {
    private final List<AnnotatedPluginDocument> documents;
    private final SequenceSelection selection;

    public SequenceSelectionWithDocuments(List<AnnotatedPluginDocument> documents) {
        this(documents, null);
    }

    public SequenceSelectionWithDocuments(List<AnnotatedPluginDocument> documents, SequenceSelection selection) {
        this.documents = Collections.unmodifiableList(new ArrayList<>(documents));
        this.selection = selection;
    }

    public List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    /**
     * @return the selection, or null when the whole sequences are meant
     */
    public SequenceSelection getSequenceSelection() {
        return selection;
    }
}
