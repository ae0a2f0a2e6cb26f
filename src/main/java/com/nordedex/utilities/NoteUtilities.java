package com.nordedex.utilities;

import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;

import java.util.Collections;

/**
 * Adds notes of simple note types to documents.
 */
public final class NoteUtilities {
    private static final String VALUE_FIELD_CODE = "value";

    private NoteUtilities() {
    }

    /**
     * Gives the document a note holding the output of the operation that made it, and stores it.
     */
    public static void setOperationOutputNote(AnnotatedPluginDocument document, String output) {
        setSingleStringFieldDocumentNote(document, "Operation Output", "The output of the operation that created the document", output);
    }

    /**
     * Gives the document a note of a type with one text field, replacing its note of that type, and stores it. The
     * type, named noteTypeName, is created if it doesn't exist yet.
     *
     * @param value the text, or null to remove the note
     */
    public static void setSingleStringFieldDocumentNote(AnnotatedPluginDocument document, String noteTypeName, String description, String value) {
        String code = noteTypeName.replaceAll("[^A-Za-z0-9]", "");
        code = Character.toLowerCase(code.charAt(0)) + code.substring(1);
        NoteType noteType = NoteType.find(code);
        if (noteType == null) {
            noteType = new NoteType(code, noteTypeName, description,
                    Collections.singletonList(DocumentField.createStringField(noteTypeName, description, VALUE_FIELD_CODE)));
            NoteTypeStorage storage = NoteTypeStorage.getNoteTypeStorage();
            if (storage != null) {
                storage.addNoteType(noteType.toXML());
            }
        }
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        if (value == null) {
            notes.removeNote(code);
        } else {
            Note note = new Note(noteType);
            note.setFieldValue(noteType.getFields().get(0).getCode(), value);
            notes.setNote(note);
        }
        notes.saveNotes();
    }
}
