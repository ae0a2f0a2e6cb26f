package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.documents.DocumentField;

/**
 * Fields the document table knows besides the standard ones of {@link DocumentField}.
 */
public final class AdditionalDocumentFields {

    /**
     * A column the document table puts after all the others and shows only when the user chooses to.
     */
    public static final DocumentField HIDDEN_COLUMN_FIELD = new DocumentField("Hidden Column", "A column shown only when chosen",
            "hiddenColumn", String.class, false, false);

    private AdditionalDocumentFields() {
    }
}
