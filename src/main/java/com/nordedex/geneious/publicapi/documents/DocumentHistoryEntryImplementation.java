package com.nordedex.geneious.publicapi.documents;

import com.nordedex.geneious.publicapi.plugin.Options;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An entry in a document's history: its date and labelled values, and optionally the operation options used and
 * the documents the event involved.
 */
public class DocumentHistoryEntryImplementation implements DocumentHistoryEntry {
    static final String ELEMENT_NAME = "entry";
    private static final String DATE_ATTRIBUTE = "date";
    private static final String REFERENCED_DOCUMENTS_ELEMENT_NAME = "referencedDocuments";
    private static final String LABEL_ATTRIBUTE = "label";
    private static final String DOCUMENT_ELEMENT_NAME = "document";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String OPTIONS_ELEMENT_NAME = "options";

    private final Date date;
    private final List<DocumentHistoryEntryField> fields = new ArrayList<DocumentHistoryEntryField>();
    private String referencedDocumentsLabel;
    private final List<String> referencedDocumentNames = new ArrayList<String>();
    private final List<URN> referencedDocumentUrns = new ArrayList<URN>();
    private Element optionsValues;

    public DocumentHistoryEntryImplementation() {
        this.date = new Date();
    }

    /**
     * Reads an entry written by {@link #toXML()}; fields and documents it can't read are left out.
     */
    public DocumentHistoryEntryImplementation(Element element) {
        Date readDate;
        try {
            readDate = new Date(Long.parseLong(element.getAttributeValue(DATE_ATTRIBUTE)));
        } catch (NumberFormatException e) {
            readDate = new Date(0);
        }
        this.date = readDate;
        for (Object child : element.getChildren(DocumentHistoryEntryFieldImplementation.ELEMENT_NAME)) {
            Element fieldElement = (Element) child;
            if (fieldElement.getAttributeValue("code") != null) {
                fields.add(new DocumentHistoryEntryFieldImplementation(fieldElement));
            }
        }
        Element optionsElement = element.getChild(OPTIONS_ELEMENT_NAME);
        if (optionsElement != null) {
            optionsValues = (Element) optionsElement.clone();
        }
        Element referencedElement = element.getChild(REFERENCED_DOCUMENTS_ELEMENT_NAME);
        if (referencedElement != null) {
            referencedDocumentsLabel = referencedElement.getAttributeValue(LABEL_ATTRIBUTE);
            for (Object child : referencedElement.getChildren(DOCUMENT_ELEMENT_NAME)) {
                Element documentElement = (Element) child;
                try {
                    referencedDocumentUrns.add(URN.fromXML(documentElement));
                    referencedDocumentNames.add(documentElement.getAttributeValue(NAME_ATTRIBUTE, ""));
                } catch (MalformedURNException e) {
                    // a reference we can't read is left out of the history
                }
            }
        }
    }

    /**
     * @param code  the code identifying what the field records
     * @param name  the label shown before the value
     * @param value the value
     */
    public void addField(String code, String name, String value) {
        addField(new DocumentHistoryEntryFieldImplementation(code, name, value));
    }

    public void addField(DocumentHistoryEntryField field) {
        fields.add(field);
    }

    /**
     * Records the values of the options the operation that caused the event was run with.
     */
    public void setOptionsValues(Options options) {
        optionsValues = options.valuesToXML(OPTIONS_ELEMENT_NAME);
    }

    /**
     * Records the documents the event involved.
     *
     * @param label     what the documents were, e.g. "Input Documents"
     * @param documents the documents
     */
    public void setReferencedAnnotatedDocuments(String label, List<AnnotatedPluginDocument> documents) {
        referencedDocumentsLabel = label;
        referencedDocumentNames.clear();
        referencedDocumentUrns.clear();
        for (AnnotatedPluginDocument document : documents) {
            referencedDocumentNames.add(document.getName());
            referencedDocumentUrns.add(document.getURN());
        }
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public List<DocumentHistoryEntryField> getFields() {
        return Collections.unmodifiableList(fields);
    }

    Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        element.setAttribute(DATE_ATTRIBUTE, Long.toString(date.getTime()));
        for (DocumentHistoryEntryField field : fields) {
            element.addContent(new DocumentHistoryEntryFieldImplementation(field.getFieldCode(), field.getFieldName(), field.getFieldValue()).toXML());
        }
        if (optionsValues != null) {
            element.addContent((Element) optionsValues.clone());
        }
        if (referencedDocumentsLabel != null) {
            Element referencedElement = new Element(REFERENCED_DOCUMENTS_ELEMENT_NAME);
            referencedElement.setAttribute(LABEL_ATTRIBUTE, referencedDocumentsLabel);
            for (int i = 0; i < referencedDocumentUrns.size(); i++) {
                Element documentElement = referencedDocumentUrns.get(i).toXML(DOCUMENT_ELEMENT_NAME);
                documentElement.setAttribute(NAME_ATTRIBUTE, referencedDocumentNames.get(i));
                referencedElement.addContent(documentElement);
            }
            element.addContent(referencedElement);
        }
        return element;
    }
}
