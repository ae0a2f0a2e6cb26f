package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Values that a list gives its documents in addition to their own fields, e.g. the properties a database
 * returned with search results, by field code.
 */
public class DocumentPropertyProvider {
    private final Map<AnnotatedPluginDocument, Map<String, Object>> properties = new HashMap<AnnotatedPluginDocument, Map<String, Object>>();

    public DocumentPropertyProvider() {
    }

    private DocumentPropertyProvider(DocumentPropertyProvider other) {
        synchronized (other.properties) {
            for (Map.Entry<AnnotatedPluginDocument, Map<String, Object>> entry : other.properties.entrySet()) {
                properties.put(entry.getKey(), new HashMap<String, Object>(entry.getValue()));
            }
        }
    }

    /**
     * @return the document's value for the field, or null if it has none here
     */
    public Object getProperty(AnnotatedPluginDocument document, String fieldCode) {
        synchronized (properties) {
            Map<String, Object> values = properties.get(document);
            return values != null ? values.get(fieldCode) : null;
        }
    }

    /**
     * @return the document's values, by field code; empty if it has none
     */
    public Map<String, Object> getProperties(AnnotatedPluginDocument document) {
        synchronized (properties) {
            Map<String, Object> values = properties.get(document);
            return values != null ? new HashMap<String, Object>(values) : Collections.<String, Object>emptyMap();
        }
    }

    /**
     * Adds values for a document, replacing its values for the same fields.
     */
    public void setProperties(AnnotatedPluginDocument document, Map<String, Object> values) {
        synchronized (properties) {
            properties.computeIfAbsent(document, d -> new HashMap<String, Object>()).putAll(values);
        }
    }

    /**
     * Forgets the document's values.
     */
    public void removeProperties(AnnotatedPluginDocument document) {
        synchronized (properties) {
            properties.remove(document);
        }
    }

    /**
     * @return a copy, not changed by later changes to this one
     */
    public DocumentPropertyProvider copy() {
        return new DocumentPropertyProvider(this);
    }
}
