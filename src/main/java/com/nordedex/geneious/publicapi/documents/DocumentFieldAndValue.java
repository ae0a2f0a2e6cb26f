package com.nordedex.geneious.publicapi.documents;

/**
 * A document field together with a value for it (null clears the field).
 */
public final class DocumentFieldAndValue {
    private final DocumentField field;
    private final Object value;

    public DocumentFieldAndValue(DocumentField field, Object value) {
        this.field = field;
        this.value = value;
    }

    public DocumentField getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return field.getName() + "=" + value;
    }
}
