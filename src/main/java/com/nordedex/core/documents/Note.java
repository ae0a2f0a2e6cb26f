package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.FieldValueXml;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A note of a {@link NoteType}: a value for some of the type's fields.
 */
public class Note implements DocumentNote {
    static final String ELEMENT_NAME = "note";
    private static final String TYPE_ATTRIBUTE = "type";
    private static final String FIELD_ATTRIBUTE = "field";
    private static final String VALUE_ELEMENT_NAME = "value";

    private final String noteTypeCode;
    private final NoteType noteType;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    /**
     * An empty note of the type.
     */
    public Note(NoteType noteType) {
        this.noteType = noteType;
        this.noteTypeCode = noteType.getCode();
    }

    private Note(String noteTypeCode) {
        this.noteType = null;
        this.noteTypeCode = noteTypeCode;
    }

    /**
     * @return a copy of the note: its type code and the values of the fields of its type (all values if the type
     * is unknown)
     */
    static Note copyOf(DocumentNote note) {
        if (note instanceof Note) {
            Note copy = new Note(note.getNoteTypeCode());
            copy.values.putAll(((Note) note).values);
            return copy;
        }
        NoteType type = NoteType.find(note.getNoteTypeCode());
        Note copy = type != null ? new Note(type) : new Note(note.getNoteTypeCode());
        if (type != null) {
            for (Field field : type.getFields()) {
                Object value = note.getFieldValue(field.getCode());
                if (value != null) {
                    copy.values.put(field.getCode(), value);
                }
            }
        }
        return copy;
    }

    /**
     * @param element a note written by {@link #toXML()}
     */
    static Note fromXML(Element element) throws XMLSerializationException {
        String typeCode = element.getAttributeValue(TYPE_ATTRIBUTE);
        if (typeCode == null) {
            throw new XMLSerializationException("Note without a type");
        }
        Note note = new Note(typeCode);
        for (Object child : element.getChildren(VALUE_ELEMENT_NAME)) {
            Element valueElement = (Element) child;
            note.values.put(valueElement.getAttributeValue(FIELD_ATTRIBUTE), FieldValueXml.valueFromXML(valueElement));
        }
        return note;
    }

    Element toXML() {
        Element element = new Element(ELEMENT_NAME);
        element.setAttribute(TYPE_ATTRIBUTE, noteTypeCode);
        synchronized (values) {
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                element.addContent(FieldValueXml.valueToXML(VALUE_ELEMENT_NAME, entry.getValue()).setAttribute(FIELD_ATTRIBUTE, entry.getKey()));
            }
        }
        return element;
    }

    @Override
    public String getNoteTypeCode() {
        return noteTypeCode;
    }

    @Override
    public Object getFieldValue(String fieldCode) {
        synchronized (values) {
            return values.get(fieldCode);
        }
    }

    /**
     * @return the values set, by field code
     */
    Map<String, Object> getFieldValues() {
        synchronized (values) {
            return new LinkedHashMap<String, Object>(values);
        }
    }

    @Override
    public boolean setFieldValue(String fieldCode, Object value) {
        NoteType type = noteType != null ? noteType : NoteType.find(noteTypeCode);
        if (type == null) {
            return false;
        }
        Field field = type.getField(fieldCode);
        if (field == null || value != null && !field.conformsToConstraints(value)) {
            return false;
        }
        synchronized (values) {
            if (value == null) {
                values.remove(fieldCode);
            } else {
                values.put(fieldCode, value);
            }
        }
        return true;
    }
}
