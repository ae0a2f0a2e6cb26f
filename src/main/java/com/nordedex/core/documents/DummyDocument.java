package com.nordedex.core.documents;

import org.jdom.Element;

/**
 * Stands for a stored document whose class can't be found, normally because the plugin that created it was
 * removed. The document can't be viewed, but keeps its stored form.
 */
public class DummyDocument extends UnloadableDocument {
    private final String missingClassName;

    /**
     * @param missingClassName the class of the stored document
     */
    public DummyDocument(String name, String missingClassName, Element storedXml) {
        super(name, storedXml);
        this.missingClassName = missingClassName;
    }

    @Override
    public String getDescription() {
        return "Can't be loaded because its plugin (with the document class " + missingClassName + ") is not installed";
    }
}
