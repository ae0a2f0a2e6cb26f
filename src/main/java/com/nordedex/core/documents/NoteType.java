package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentNoteUtilities;
import com.nordedex.geneious.publicapi.documents.FieldValueXml;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.Logs;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A kind of note that documents can have, with the fields its notes hold values for. The definitions are kept
 * as XML by {@link com.nordedex.geneious.publicapi.documents.NoteTypeStorage}. In the document table each field
 * of a note type is a column whose code is the type's code, a dot and the field's code.
 */
public class NoteType {
    static final String ELEMENT_NAME = "noteType";
    private static final String FIELD_ELEMENT_NAME = "field";
    private static final String CODE_ATTRIBUTE = "code";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String DESCRIPTION_ATTRIBUTE = "description";

    private final String code;
    private final String name;
    private final String description;
    private final List<Field> fields;

    /**
     * @param fields the fields of the notes, each with its code within the note
     */
    public NoteType(String code, String name, String description, List<DocumentField> fields) {
        this.code = code;
        this.name = name;
        this.description = description;
        List<Field> noteFields = new ArrayList<Field>(fields.size());
        for (DocumentField field : fields) {
            noteFields.add(new Field(field));
        }
        this.fields = Collections.unmodifiableList(noteFields);
    }

    /**
     * @param element a definition written by {@link #toXML()}
     * @throws XMLSerializationException if the element doesn't define a note type
     */
    public static NoteType fromXML(Element element) throws XMLSerializationException {
        String code = element.getAttributeValue(CODE_ATTRIBUTE);
        if (code == null) {
            throw new XMLSerializationException("Note type without a code");
        }
        List<DocumentField> fields = new ArrayList<DocumentField>();
        for (Object child : element.getChildren(FIELD_ELEMENT_NAME)) {
            fields.add(FieldValueXml.fieldFromXML((Element) child));
        }
        return new NoteType(code, element.getAttributeValue(NAME_ATTRIBUTE, code), element.getAttributeValue(DESCRIPTION_ATTRIBUTE, ""), fields);
    }

    /**
     * @return the definition, as kept by the note type storage
     */
    public Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        element.setAttribute(CODE_ATTRIBUTE, code);
        element.setAttribute(NAME_ATTRIBUTE, name);
        element.setAttribute(DESCRIPTION_ATTRIBUTE, description);
        for (Field field : fields) {
            Element fieldElement = new Element(FIELD_ELEMENT_NAME);
            FieldValueXml.fieldToXML(fieldElement, field.asDocumentField());
            element.addContent(fieldElement);
        }
        return element;
    }

    /**
     * @param code the code of a note type, or a column code (the type's code, a dot and a field's code)
     * @return the note type known to the note type storage with that code, or whose fields' columns have that code;
     * null if there is none
     */
    public static NoteType find(String code) {
        for (Element definition : DocumentNoteUtilities.getAllNoteTypes()) {
            String typeCode = definition.getAttributeValue(CODE_ATTRIBUTE);
            if (typeCode != null && (code.equals(typeCode) || code.startsWith(typeCode + "."))) {
                try {
                    return fromXML(definition);
                } catch (XMLSerializationException e) {
                    Logs.warning("Ignoring the unreadable definition of note type " + typeCode + ": " + e.getMessage());
                }
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the fields, with their codes within the note
     */
    public List<Field> getFields() {
        return fields;
    }

    /**
     * @param fieldCode the code of a field within the note
     * @return the field, or null if this type has no such field
     */
    public Field getField(String fieldCode) {
        for (Field field : fields) {
            if (field.getCode().equals(fieldCode)) {
                return field;
            }
        }
        return null;
    }

    /**
     * @return the code of the document table column showing the field
     */
    public String getColumnCode(Field field) {
        return code + "." + field.getCode();
    }

    /**
     * @return the field as a document table column: named like the field, with the column's code
     */
    public DocumentField getColumnField(Field field) {
        return new DocumentField(field.getName(), field.getDescription(), getColumnCode(field), field.getType(), true, true);
    }

    @Override
    public String toString() {
        return name;
    }
}
