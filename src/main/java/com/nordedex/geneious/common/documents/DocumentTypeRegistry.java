package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The kinds of document that plugins add (see {@link com.nordedex.geneious.publicapi.plugin.GeneiousPlugin#getDocumentTypes()}),
 * registered while the plugins are enabled. {@link DocumentTypes} offers them together with the program's own kinds.
 */
public final class DocumentTypeRegistry {

    private static final List<DocumentType<?>> registeredTypes = new CopyOnWriteArrayList<>();

    private DocumentTypeRegistry() {
    }

    public static void register(DocumentType<?> documentType) {
        if (documentType != null && !registeredTypes.contains(documentType)) {
            registeredTypes.add(documentType);
        }
    }

    public static void unregister(DocumentType<?> documentType) {
        registeredTypes.remove(documentType);
    }

    /**
     * @return the registered kinds, in the order they were registered
     */
    static List<DocumentType<?>> getRegisteredTypes() {
        return new ArrayList<>(registeredTypes);
    }
}
