package com.nordedex.core.documents;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import org.jdom.Element;

/**
 * Writes plugin documents to XML and reads them back. Document classes are found through the class resolver:
 * {@link DocumentsInitializer} sets one finding the program's classes, the plugin manager then one that also finds
 * the classes of plugins (loaded by the plugins' own class loaders).
 */
public final class DocumentSerializer {
    static final String PLUGIN_DOCUMENT_ELEMENT_NAME = "pluginDocument";

    /**
     * Finds a class by name.
     */
    public interface ClassResolver {
        Class<?> resolve(String className) throws ClassNotFoundException;
    }

    private static volatile ClassResolver classResolver;

    private DocumentSerializer() {
    }

    public static void setClassResolver(ClassResolver resolver) {
        classResolver = resolver;
    }

    /**
     * @return the class with the name, found through the class resolver
     * @throws ClassNotFoundException if the class can't be found, e.g. because the plugin that has it was removed
     */
    static Class<? extends PluginDocument> resolveDocumentClass(String className) throws ClassNotFoundException {
        ClassResolver resolver = classResolver;
        if (resolver == null) {
            throw new IllegalStateException("DocumentSerializer has no class resolver: DocumentsInitializer.initialise() has not been called");
        }
        Class<?> resolved = resolver.resolve(className);
        if (!PluginDocument.class.isAssignableFrom(resolved)) {
            throw new ClassNotFoundException(className + " is not a plugin document class");
        }
        return resolved.asSubclass(PluginDocument.class);
    }

    static Element toXML(PluginDocument document) {
        return XMLSerializer.classToXML(PLUGIN_DOCUMENT_ELEMENT_NAME, document);
    }

    /**
     * @param documentClass the class of the document, as found by {@link #resolveDocumentClass(String)}; the XML
     *                      serializer looks for the document's class with its class loader
     */
    static PluginDocument fromXML(Element element, Class<? extends PluginDocument> documentClass) throws XMLSerializationException {
        return XMLSerializer.classFromXML(element, documentClass);
    }
}
