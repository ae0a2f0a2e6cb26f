package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @see XMLSerializer
 */
public class XMLSerializerImplementation implements XMLSerializer.Implementation {
    /** attribute recording the class of a serialized object */
    private static final String CLASS_ATTRIBUTE = "type";
    private static final String ENTRY_ELEMENT_NAME = "entry";
    private static final String KEY_ELEMENT_NAME = "key";
    private static final String VALUE_ELEMENT_NAME = "value";

    /**
     * Associates this implementation with the public API.
     */
    public static void setImplementation() {
        XMLSerializer.setImplementation(new XMLSerializerImplementation());
    }

    /**
     * Writes a map whose keys needn't be valid XML element names: each entry is written as an element holding its
     * key and value as text.
     *
     * @param elementName name of the element to return
     * @param map         the map to write
     * @return the map as XML, which {@link #mapFromXmlSafe(Element)} reads back
     */
    public static Element mapToXmlSafe(String elementName, Map<String, String> map) {
        Element element = new Element(elementName);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            Element entryElement = new Element(ENTRY_ELEMENT_NAME);
            entryElement.addContent(new Element(KEY_ELEMENT_NAME).setText(entry.getKey()));
            if (entry.getValue() != null) {
                entryElement.addContent(new Element(VALUE_ELEMENT_NAME).setText(entry.getValue()));
            }
            element.addContent(entryElement);
        }
        return element;
    }

    /**
     * @param element XML written by {@link #mapToXmlSafe(String, Map)}; may be null
     * @return the map, in the order it was written; empty if element is null
     */
    public static Map<String, String> mapFromXmlSafe(Element element) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (element == null) {
            return map;
        }
        for (Object child : element.getChildren(ENTRY_ELEMENT_NAME)) {
            Element entryElement = (Element) child;
            map.put(entryElement.getChildText(KEY_ELEMENT_NAME), entryElement.getChildText(VALUE_ELEMENT_NAME));
        }
        return map;
    }

    @Override
    public Element classToXML(String elementName, XMLSerializable object) {
        Element element = object.toXML();
        if (element.getParent() != null) {
            element = (Element) element.clone();
        }
        element.setName(elementName);
        element.setAttribute(CLASS_ATTRIBUTE, object.getClass().getName());
        return element;
    }

    @Override
    public <T> T classFromXML(Element element, Class<T> expectedClass) throws XMLSerializationException {
        if (element == null) {
            throw new XMLSerializationException("Missing XML for " + expectedClass.getSimpleName());
        }
        Class<?> type = expectedClass;
        String className = element.getAttributeValue(CLASS_ATTRIBUTE);
        if (className != null) {
            type = loadClass(className, expectedClass);
            if (!expectedClass.isAssignableFrom(type)) {
                throw new XMLSerializationException(className + " is not a " + expectedClass.getName());
            }
        } else if (type.isInterface() || java.lang.reflect.Modifier.isAbstract(type.getModifiers())) {
            throw new XMLSerializationException("The XML element " + element.getName() + " does not say which class to create");
        }
        return expectedClass.cast(create(type, element));
    }

    private static Class<?> loadClass(String className, Class<?> expectedClass) throws XMLSerializationException {
        try {
            return Class.forName(className, true, expectedClass.getClassLoader() != null ? expectedClass.getClassLoader() : XMLSerializerImplementation.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
            if (contextLoader != null) {
                try {
                    return Class.forName(className, true, contextLoader);
                } catch (ClassNotFoundException ignored) {
                    // reported below
                }
            }
            throw new XMLSerializationException("Could not find class " + className, e);
        }
    }

    /**
     * Creates type through its constructor taking an Element, or else through its no-argument constructor
     * followed by {@link XMLSerializable#fromXML(Element)}.
     */
    private static Object create(Class<?> type, Element element) throws XMLSerializationException {
        try {
            try {
                Constructor<?> elementConstructor = type.getDeclaredConstructor(Element.class);
                elementConstructor.setAccessible(true);
                return elementConstructor.newInstance(element);
            } catch (NoSuchMethodException e) {
                if (!XMLSerializable.class.isAssignableFrom(type)) {
                    throw new XMLSerializationException(type.getName() + " has no constructor taking an Element", e);
                }
            }
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            XMLSerializable object = (XMLSerializable) constructor.newInstance();
            object.fromXML(element);
            return object;
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof XMLSerializationException) {
                throw (XMLSerializationException) cause;
            }
            throw new XMLSerializationException("Could not create " + type.getName() + ": " + cause, cause);
        } catch (NoSuchMethodException e) {
            throw new XMLSerializationException(type.getName() + " has neither a constructor taking an Element nor a no-argument constructor", e);
        } catch (InstantiationException | IllegalAccessException | RuntimeException e) {
            throw new XMLSerializationException("Could not create " + type.getName() + ": " + e, e);
        }
    }
}
