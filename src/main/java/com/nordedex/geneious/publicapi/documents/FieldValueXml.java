package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

import java.util.Date;

/**
 * Writes document fields and their values to XML and reads them back, keeping the class of each value
 * (String, Boolean, Integer, Long, Float, Double or Date).
 */
public final class FieldValueXml {
    private static final String CLASS_ATTRIBUTE = "class";
    private static final String CODE_ATTRIBUTE = "code";
    private static final String NAME_ATTRIBUTE = "name";
    private static final String DESCRIPTION_ATTRIBUTE = "description";
    private static final String VALUE_TYPE_ATTRIBUTE = "valueType";

    private FieldValueXml() {
    }

    /**
     * @param elementName name of the element to return
     * @param value       a String, Boolean, Integer, Long, Float, Double or Date
     * @return an element holding the value, read back by {@link #valueFromXML(Element)}
     */
    public static Element valueToXML(String elementName, Object value) {
        Element element = new Element(elementName);
        // A null value throws NullPointerException here.
        Class<?> valueClass = value.getClass();
        if (value instanceof Date) {
            // Dates are stored as milliseconds since the epoch, so a Date whose getTime() is 1500
            // is written as the text "1500".
            element.setText(Long.toString(((Date) value).getTime()));
            // Subclasses of Date are recorded as plain "Date", because valueFromXML only
            // recognises that simple name.
            valueClass = Date.class;
        } else if (value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Float || value instanceof Double) {
            element.setText(value.toString());
        } else {
            throw new IllegalArgumentException("Can't write a " + valueClass.getName() + " as a field value");
        }
        // valueFromXML matches on this simple name, so any new value class must be added to both
        // methods.
        element.setAttribute(CLASS_ATTRIBUTE, valueClass.getSimpleName());
        return element;
    }

    /**
     * @param element an element written by {@link #valueToXML(String, Object)}
     * @return the value
     * @throws XMLSerializationException if the element doesn't hold a value
     */
    public static Object valueFromXML(Element element) throws XMLSerializationException {
        String valueClass = element.getAttributeValue(CLASS_ATTRIBUTE);
        String text = element.getText();
        try {
            if ("String".equals(valueClass)) {
                return text;
            } else if ("Boolean".equals(valueClass)) {
                // This never fails: any text other than "true", in any case, reads as false.
                return Boolean.valueOf(text);
            } else if ("Integer".equals(valueClass)) {
                return Integer.valueOf(text);
            } else if ("Long".equals(valueClass)) {
                return Long.valueOf(text);
            } else if ("Float".equals(valueClass)) {
                return Float.valueOf(text);
            } else if ("Double".equals(valueClass)) {
                return Double.valueOf(text);
            } else if ("Date".equals(valueClass)) {
                return new Date(Long.parseLong(text));
            }
        } catch (NumberFormatException e) {
            // Catches bad numbers for Integer, Long, Float, Double and Date alike.
            throw new XMLSerializationException("Bad " + valueClass + " value \"" + text + "\" in " + element.getName(), e);
        }
        // Also reached when the class attribute is missing.
        throw new XMLSerializationException("Unknown value class " + valueClass + " in " + element.getName());
    }

    /**
     * Describes a field on an element, as attributes read back by {@link #fieldFromXML(Element)}.
     */
    public static void fieldToXML(Element element, DocumentField field) {
        element.setAttribute(CODE_ATTRIBUTE, field.getCode());
        element.setAttribute(NAME_ATTRIBUTE, field.getName());
        if (field.getDescription() != null) {
            element.setAttribute(DESCRIPTION_ATTRIBUTE, field.getDescription());
        }
        element.setAttribute(VALUE_TYPE_ATTRIBUTE, field.getValueType().getName());
    }

    /**
     * @param element an element described by {@link #fieldToXML(Element, DocumentField)}
     * @return the standard field with the recorded code, or else a field with the recorded name, description, code
     * and value type
     * @throws XMLSerializationException if the element doesn't describe a field
     */
    public static DocumentField fieldFromXML(Element element) throws XMLSerializationException {
        String code = element.getAttributeValue(CODE_ATTRIBUTE);
        if (code == null) {
            throw new XMLSerializationException("No field code in " + element.getName());
        }
        DocumentField standard = DocumentField.getStandardDisplayableField(code);
        // The standard field is used only when its code matches exactly; otherwise one is built
        // from the attributes.
        if (standard != null && standard.getCode().equals(code)) {
            return standard;
        }
        // Missing attributes default: name to the code, description to "", value type to String.
        String name = element.getAttributeValue(NAME_ATTRIBUTE, code);
        String description = element.getAttributeValue(DESCRIPTION_ATTRIBUTE, "");
        String valueTypeName = element.getAttributeValue(VALUE_TYPE_ATTRIBUTE, String.class.getName());
        Class<?> valueType;
        try {
            // False means the class is loaded without running its static initialisers.
            valueType = Class.forName(valueTypeName, false, FieldValueXml.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // An unknown value type falls back to a String field.
            valueType = String.class;
        }
        return valueType == String.class ? DocumentField.createStringField(name, description, code)
                : DocumentField.createCustomField(name, description, code, valueType);
    }
}
