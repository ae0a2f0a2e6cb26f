package com.nordedex.fileimportexport;

import com.nordedex.core.documents.Note;
import com.nordedex.core.documents.NoteType;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Notes recording the files imported documents came from.
 */
public final class ImportSourceNotes {
    static final String NOTE_TYPE_CODE = "importSource";
    private static final String NOTE_TYPE_NAME = "Import Source";
    private static final String SOURCE_FIELD_CODE = "source";

    private ImportSourceNotes() {
    }

    /**
     * @param sourceFile the file (such as an archive) the documents were imported from, or null
     * @param files      the files the documents were imported from, used when sourceFile is null
     * @return a note naming the source file, or the files one per line
     */
    public static DocumentNote createSourceNote(@Nullable File sourceFile, @Nullable List<File> files) {
        String source;
        if (sourceFile != null) {
            source = sourceFile.getAbsolutePath();
        } else if (files != null) {
            source = files.stream().map(File::getAbsolutePath).collect(Collectors.joining("\n"));
        } else {
            source = "";
        }
        Note note = new Note(getNoteType());
        note.setFieldValue(SOURCE_FIELD_CODE, source);
        return note;
    }

    /**
     * @return true if the document has a note naming the files it was imported from
     */
    public static boolean hasImportNote(AnnotatedPluginDocument document) {
        return document.getDocumentNotes(false).getNote(NOTE_TYPE_CODE) != null;
    }

    /**
     * Puts a note made by {@link #createSourceNote} on the document (replacing one it has) and stores it.
     *
     * @param note the note, or null for none (the document is left as it is)
     */
    public static void addImportNote(AnnotatedPluginDocument document, @Nullable DocumentNote note) {
        if (note == null) {
            return;
        }
        AnnotatedPluginDocument.DocumentNotes notes = document.getDocumentNotes(true);
        notes.setNote(note);
        notes.saveNotes();
    }

    /**
     * @return the note type, created and added to the note type storage the first time it is needed
     */
    private static synchronized NoteType getNoteType() {
        NoteType noteType = NoteType.find(NOTE_TYPE_CODE);
        if (noteType == null) {
            noteType = new NoteType(NOTE_TYPE_CODE, NOTE_TYPE_NAME, "The files the document was imported from",
                    Collections.singletonList(DocumentField.createStringField("Source Files", "The files the document was imported from", SOURCE_FIELD_CODE)));
            NoteTypeStorage storage = NoteTypeStorage.getNoteTypeStorage();
            if (storage != null) {
                storage.addNoteType(noteType.toXML());
            }
        }
        return noteType;
    }
}
