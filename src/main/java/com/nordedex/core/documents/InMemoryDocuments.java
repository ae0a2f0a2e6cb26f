package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The documents created in this session, by URN, so they can be found before (or without) being stored in a
 * database. A document is only remembered while something else uses it.
 */
public final class InMemoryDocuments {
    private static final Map<URN, WeakReference<AnnotatedPluginDocument>> documents = new HashMap<URN, WeakReference<AnnotatedPluginDocument>>();

    private InMemoryDocuments() {
    }

    static void add(AnnotatedPluginDocument document) {
        synchronized (documents) {
            if (documents.size() > 1000) {
                documents.values().removeIf(reference -> reference.get() == null);
            }
            documents.put(document.getURN(), new WeakReference<AnnotatedPluginDocument>(document));
        }
    }

    /**
     * @return the document created in this session with the URN, or null if there is none (any more)
     */
    public static AnnotatedPluginDocument get(URN urn) {
        synchronized (documents) {
            WeakReference<AnnotatedPluginDocument> reference = documents.get(urn);
            return reference != null ? reference.get() : null;
        }
    }

    /**
     * Forgets all the documents, e.g. at shut-down.
     */
    public static void clear() {
        synchronized (documents) {
            documents.clear();
        }
    }
}
