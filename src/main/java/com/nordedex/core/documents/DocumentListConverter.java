package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts document lists to and from lists the user can reorder (e.g. in
 * {@link com.nordedex.components.OrderDependentDocumentsDialog}), which show each document by its name.
 */
public final class DocumentListConverter {
    private DocumentListConverter() {
    }

    /**
     * @return a changeable copy of the documents, in order
     */
    public static List toOrderableList(List<AnnotatedPluginDocument> documents) {
        return new ArrayList<AnnotatedPluginDocument>(documents);
    }

    /**
     * @param orderable a list made by {@link #toOrderableList(List)}, possibly reordered
     * @return the documents in its order
     */
    public static List<AnnotatedPluginDocument> fromOrderableList(List orderable) {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>(orderable.size());
        for (Object document : orderable) {
            documents.add((AnnotatedPluginDocument) document);
        }
        return documents;
    }
}
