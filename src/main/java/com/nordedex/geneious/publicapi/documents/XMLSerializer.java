package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes objects to XML and restores them, recording the class of each object so it can be created again.
 * The work is done by the implementation installed at start-up ({@link XMLSerializerImplementation}).
 */
public class XMLSerializer {
    private static final String STRING_ELEMENT_NAME = "string";

    private static volatile Implementation implementation;

    private XMLSerializer() {
    }

    /**
     * Writes and restores objects together with their class.
     */
    public interface Implementation {
        Element classToXML(String elementName, XMLSerializable object);

        <T> T classFromXML(Element element, Class<T> expectedClass) throws XMLSerializationException;
    }

    public static void setImplementation(Implementation newImplementation) {
        implementation = newImplementation;
    }

    private static Implementation getImplementation() {
        Implementation result = implementation;
        if (result == null) {
            throw new IllegalStateException("XMLSerializer has no implementation: XMLSerializerImplementation.setImplementation() has not been called");
        }
        return result;
    }

    /**
     * @param elementName name of the element to return
     * @param object      the object to write
     * @return the object's XML, renamed to elementName and marked with its class so {@link #classFromXML(Element)}
     * can restore it
     */
    public static Element classToXML(String elementName, XMLSerializable object) {
        return getImplementation().classToXML(elementName, object);
    }

    /**
     * Restores an object written by {@link #classToXML(String, XMLSerializable)}.
     *
     * @param element the XML
     * @return the restored object
     * @throws XMLSerializationException if the class can't be found or created, or can't read the XML
     */
    public static XMLSerializable classFromXML(Element element) throws XMLSerializationException {
        return getImplementation().classFromXML(element, XMLSerializable.class);
    }

    /**
     * Restores an object written by {@link #classToXML(String, XMLSerializable)} that must be an instance of
     * expectedClass. If the XML doesn't record a class, expectedClass is created.
     *
     * @param element       the XML
     * @param expectedClass the class the result must be an instance of
     * @return the restored object
     * @throws XMLSerializationException if the class can't be found or created, isn't an expectedClass, or
     *                                   can't read the XML
     */
    public static <T> T classFromXML(Element element, Class<T> expectedClass) throws XMLSerializationException {
        return getImplementation().classFromXML(element, expectedClass);
    }

    /**
     * @param elementName name of the element to return
     * @param strings     the strings to write, in order
     * @return an element holding the strings, which {@link #stringListFromXml(Element)} reads back
     */
    public static Element stringListToXml(String elementName, List<String> strings) {
        Element element = new Element(elementName);
        for (String string : strings) {
            element.addContent(new Element(STRING_ELEMENT_NAME).setText(string));
        }
        return element;
    }

    /**
     * @param element an element written by {@link #stringListToXml(String, List)}
     * @return the strings, in order
     */
    public static List<String> stringListFromXml(Element element) {
        List<String> strings = new ArrayList<String>();
        for (Object child : element.getChildren(STRING_ELEMENT_NAME)) {
            strings.add(((Element) child).getText());
        }
        return strings;
    }
}
