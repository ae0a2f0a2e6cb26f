package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.utilities.LongDisplayedAsBytes;

/**
 * Fields every stored document has that the program works out itself rather than the document's content.
 */
public final class DocumentFields {

    /**
     * The space a document takes in its database; its value is a {@link LongDisplayedAsBytes}.
     */
    public static final DocumentField DOCUMENT_SIZE = new DocumentField("Size", "The space the document takes in its database",
            "documentSize", LongDisplayedAsBytes.class, false, false, true, null);

    private DocumentFields() {
    }
}
