package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the definitions of note types with the databases that use them. Each database stores, as a hidden element
 * of its root folder, the definitions of the note types of the notes its documents have; when a document is saved
 * or copied into a database, the definitions of its note types are copied there too. Definitions read from
 * databases are cached until {@link #reloadNoteTypes()}.
 */
public class NoteTypeStorage {
    private static final String NOTE_TYPES_ELEMENT_NAME = "noteTypes";
    private static final String NOTE_TYPE_ELEMENT_NAME = "noteType";
    private static final String CODE_ATTRIBUTE = "code";

    private static volatile NoteTypeStorage noteTypeStorage;

    private final Map<String, Element> definitions = new LinkedHashMap<String, Element>();

    /**
     * @return the storage in use, or null before {@link #setImplementation()}
     */
    public static NoteTypeStorage getNoteTypeStorage() {
        return noteTypeStorage;
    }

    /**
     * Puts a new storage in use.
     */
    public static void setImplementation() {
        noteTypeStorage = new NoteTypeStorage();
    }

    /**
     * Forgets the cached definitions, so they are read from the databases again when next needed.
     */
    public synchronized void reloadNoteTypes() {
        definitions.clear();
    }

    /**
     * @return the definitions read so far, one element per note type
     */
    public synchronized List<Element> getCachedNoteTypes() {
        List<Element> copies = new ArrayList<Element>();
        for (Element definition : definitions.values()) {
            copies.add((Element) definition.clone());
        }
        return copies;
    }

    /**
     * Adds a definition (replacing one with the same code), e.g. of a note type just created; it is stored with
     * the databases that documents with notes of the type are saved or copied to.
     *
     * @param definition an element with the type's code in its "code" attribute
     */
    public synchronized void addNoteType(Element definition) {
        definitions.put(definition.getAttributeValue(CODE_ATTRIBUTE), (Element) definition.clone());
    }

    /**
     * Makes sure the database holds the definitions of the note types of document's notes.
     *
     * @param databaseRoot the root folder of the database the document was saved or copied into
     * @throws DatabaseServiceException if the definitions can't be read or stored
     */
    public void documentSavedOrCopiedTo(AnnotatedPluginDocument document, WritableDatabaseService databaseRoot) throws DatabaseServiceException {
        documentsBatchSavedOrCopiedTo(Collections.singletonList(document), databaseRoot, ProgressListener.EMPTY);
    }

    /**
     * Makes sure the database holds the definitions of the note types of the documents' notes.
     *
     * @param databaseRoot     the root folder of the database the documents were saved or copied into
     * @param progressListener reports progress
     * @throws DatabaseServiceException if the definitions can't be read or stored
     */
    public void documentsBatchSavedOrCopiedTo(List<AnnotatedPluginDocument> documents, WritableDatabaseService databaseRoot, ProgressListener progressListener) throws DatabaseServiceException {
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
        progress.beginSubtask("Reading note types");
        Map<String, Element> stored = readDefinitions(databaseRoot);
        Set<String> missing = new LinkedHashSet<String>();
        for (AnnotatedPluginDocument document : documents) {
            boolean lacksDefinitions = false;
            for (DocumentNote note : document.getDocumentNotes(false).getAllNotes()) {
                if (!stored.containsKey(note.getNoteTypeCode())) {
                    missing.add(note.getNoteTypeCode());
                    lacksDefinitions = true;
                }
            }
            if (lacksDefinitions && document.getDatabase() instanceof WritableDatabaseService
                    && ((WritableDatabaseService) document.getDatabase()).getDatabaseRoot() != databaseRoot) {
                readDefinitions(((WritableDatabaseService) document.getDatabase()).getDatabaseRoot());
            }
        }
        progress.beginSubtask("Storing note types");
        if (missing.isEmpty()) {
            return;
        }
        boolean added = false;
        synchronized (this) {
            for (String code : missing) {
                Element definition = definitions.get(code);
                if (definition != null) {
                    stored.put(code, definition);
                    added = true;
                }
            }
        }
        if (added) {
            Element noteTypesElement = new Element(NOTE_TYPES_ELEMENT_NAME);
            for (Element definition : stored.values()) {
                noteTypesElement.addContent((Element) definition.clone());
            }
            databaseRoot.addHiddenElement(NOTE_TYPES_ELEMENT_NAME, noteTypesElement, progress);
        }
    }

    /**
     * Forgets the cached definitions. The storage stays in use: when the plugins start again (after a full back
     * up), the definitions are read from the databases again.
     */
    public synchronized void shutdown() {
        definitions.clear();
    }

    /**
     * @return the definitions stored in the database, by code; they are added to the cache
     */
    private Map<String, Element> readDefinitions(WritableDatabaseService databaseRoot) throws DatabaseServiceException {
        Map<String, Element> stored = new LinkedHashMap<String, Element>();
        Element element = databaseRoot.getHiddenElement(NOTE_TYPES_ELEMENT_NAME, ProgressListener.EMPTY);
        if (element != null) {
            for (Object child : element.getChildren(NOTE_TYPE_ELEMENT_NAME)) {
                Element definition = (Element) child;
                String code = definition.getAttributeValue(CODE_ATTRIBUTE);
                if (code != null) {
                    stored.put(code, (Element) definition.clone());
                }
            }
        }
        synchronized (this) {
            for (Map.Entry<String, Element> entry : stored.entrySet()) {
                if (!definitions.containsKey(entry.getKey())) {
                    definitions.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return stored;
    }
}
