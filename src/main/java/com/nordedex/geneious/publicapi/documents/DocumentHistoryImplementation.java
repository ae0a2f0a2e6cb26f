package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The history of an {@link AnnotatedPluginDocument}, kept as XML with the document: saving the document stores it.
 */
public class DocumentHistoryImplementation implements DocumentHistory {
    private static final String ELEMENT_NAME = "documentHistory";

    private final AnnotatedPluginDocument document;
    private final List<DocumentHistoryEntry> entries = new ArrayList<DocumentHistoryEntry>();

    /**
     * @param document the document whose history this is
     * @param element  the history as written by {@link #toXML()}, or null for an empty history
     */
    public DocumentHistoryImplementation(AnnotatedPluginDocument document, Element element) {
        this.document = document;
        if (element != null) {
            for (Object child : element.getChildren(DocumentHistoryEntryImplementation.ELEMENT_NAME)) {
                entries.add(new DocumentHistoryEntryImplementation((Element) child));
            }
        }
    }

    @Override
    public DocumentHistoryEntry createDocumentHistoryEntry() {
        return new DocumentHistoryEntryImplementation();
    }

    @Override
    public void addHistoryEntry(DocumentHistoryEntry entry, boolean save) {
        synchronized (entries) {
            entries.add(entry);
        }
        if (save) {
            document.save();
        }
    }

    /**
     * Adds an entry without saving the document.
     */
    public void addHistoryEntry(DocumentHistoryEntry entry) {
        addHistoryEntry(entry, false);
    }

    /**
     * Replaces all entries with those of another history.
     */
    public void replaceWith(DocumentHistory other) {
        List<DocumentHistoryEntry> otherEntries = new ArrayList<DocumentHistoryEntry>(other.getHistoryEntries());
        synchronized (entries) {
            entries.clear();
            entries.addAll(otherEntries);
        }
    }

    @Override
    public List<DocumentHistoryEntry> getHistoryEntries() {
        synchronized (entries) {
            return Collections.unmodifiableList(new ArrayList<DocumentHistoryEntry>(entries));
        }
    }

    /**
     * @return the history as XML, read back by {@link #DocumentHistoryImplementation(AnnotatedPluginDocument, Element)}
     */
    public Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        for (DocumentHistoryEntry entry : getHistoryEntries()) {
            DocumentHistoryEntryImplementation implementation;
            if (entry instanceof DocumentHistoryEntryImplementation) {
                implementation = (DocumentHistoryEntryImplementation) entry;
            } else {
                implementation = new DocumentHistoryEntryImplementation();
                for (DocumentHistoryEntryField field : entry.getFields()) {
                    implementation.addField(field);
                }
            }
            element.addContent(implementation.toXML());
        }
        return element;
    }
}
