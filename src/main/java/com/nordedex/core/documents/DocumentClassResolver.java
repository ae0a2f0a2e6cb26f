package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the classes of documents' plugin documents without loading them.
 */
public final class DocumentClassResolver {
    public static final DocumentClassResolver INSTANCE = new DocumentClassResolver();

    private DocumentClassResolver() {
    }

    /**
     * @return the distinct classes of the documents' plugin documents, in the order first found
     */
    public Class[] getDocumentClasses(List<AnnotatedPluginDocument> documents) {
        Set<Class<?>> classes = new LinkedHashSet<Class<?>>();
        for (AnnotatedPluginDocument document : documents) {
            classes.add(document.getDocumentClass());
        }
        return classes.toArray(new Class[0]);
    }
}
