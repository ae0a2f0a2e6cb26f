package com.nordedex.geneious.publicapi.documents;

/**
 * A note on a document: values for the fields of one note type. A document holds at most one note of each type
 * (see {@link AnnotatedPluginDocument.DocumentNotes}).
 */
public interface DocumentNote {
    /**
     * @return the code of this note's type
     */
    String getNoteTypeCode();

    /**
     * @param fieldCode the code of one of the note type's fields
     * @return the value of that field, or null if it has none
     */
    Object getFieldValue(String fieldCode);

    /**
     * @param fieldCode the code of one of the note type's fields
     * @param value     the new value, or null to clear it
     * @return false if the value was not set because the note type has no such field or the value breaks the
     * field's constraints
     */
    boolean setFieldValue(String fieldCode, Object value);
}
