package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

import java.util.Collections;
import java.util.List;

/**
 * Helpers for the notes of documents.
 */
public class DocumentNoteUtilities {
    private DocumentNoteUtilities() {
    }

    /**
     * Adds notes to a document (replacing its notes of the same types) and stores them.
     */
    public static void addNotesTo(AnnotatedPluginDocument document, List<DocumentNote> notes) {
        if (notes.isEmpty()) {
            return;
        }
        AnnotatedPluginDocument.DocumentNotes documentNotes = document.getDocumentNotes(true);
        for (DocumentNote note : notes) {
            documentNotes.setNote(note);
        }
        documentNotes.saveNotes();
    }

    /**
     * @return the definitions of the note types known to the {@link NoteTypeStorage}, one element per type;
     * empty if no storage is in use
     */
    public static List<Element> getAllNoteTypes() {
        NoteTypeStorage storage = NoteTypeStorage.getNoteTypeStorage();
        return storage != null ? storage.getCachedNoteTypes() : Collections.<Element>emptyList();
    }
}
