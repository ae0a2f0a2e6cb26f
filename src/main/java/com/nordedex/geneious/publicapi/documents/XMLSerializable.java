package com.nordedex.geneious.publicapi.documents;

import org.jdom.Element;

/**
 * An object that can be written to and restored from a jdom {@link Element}. {@link XMLSerializer} restores an
 * implementation from its XML either through a public constructor taking an Element or through a public no-argument
 * constructor followed by {@link #fromXML(Element)}.
 */
public interface XMLSerializable {
    /**
     * The name to use for the root element returned by {@link #toXML()} when there is no better name.
     */
    String ROOT_ELEMENT_NAME = "XMLSerialisableRootElement";

    /**
     * @return this object's state as XML, which {@link #fromXML(Element)} can read back.
     */
    Element toXML();

    /**
     * Restores this object's state from XML written by {@link #toXML()}.
     *
     * @param element the XML
     * @throws XMLSerializationException if the XML can't be read
     */
    void fromXML(Element element) throws XMLSerializationException;

    /**
     * The two questions asked about the version of Geneious a serialized form needs.
     */
    enum VersionSupportType {
        /** the oldest major version that can read the XML this object writes */
        OldestVersionSerializableTo,
        /** the major version in which this object's XML format last changed */
        FormatLastChanged
    }
}
