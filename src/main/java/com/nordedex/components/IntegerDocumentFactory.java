package com.nordedex.components;

import javax.swing.text.Document;

/**
 * Makes text documents for fields that take only whole numbers.
 */
public final class IntegerDocumentFactory {

    private IntegerDocumentFactory() {
    }

    /**
     * @return a document that takes a whole number (see {@link NumberDocuments#createIntegerDocument()})
     */
    public static Document create() {
        return NumberDocuments.createIntegerDocument();
    }
}
