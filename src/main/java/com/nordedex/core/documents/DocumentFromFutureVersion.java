package com.nordedex.core.documents;

import org.jdom.Element;

/**
 * Stands for a stored document last saved by a newer version of the program than this one, which may not be able
 * to read it. The document can't be viewed, but keeps its stored form.
 */
public class DocumentFromFutureVersion extends UnloadableDocument {
    private final String savedVersion;

    /**
     * @param savedVersion the version of the program that saved the document
     */
    public DocumentFromFutureVersion(String name, String savedVersion, Element storedXml) {
        super(name, storedXml);
        this.savedVersion = savedVersion;
    }

    @Override
    public String getDescription() {
        return "Saved by version " + savedVersion;
    }
}
