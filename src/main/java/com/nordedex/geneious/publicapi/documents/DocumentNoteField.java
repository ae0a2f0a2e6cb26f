package com.nordedex.geneious.publicapi.documents;

/**
 * One field of a note type: the values of a {@link DocumentNote} are stored under the codes of its type's fields.
 */
public interface DocumentNoteField {
    /**
     * @return the code under which a note stores this field's value
     */
    String getCode();
}
