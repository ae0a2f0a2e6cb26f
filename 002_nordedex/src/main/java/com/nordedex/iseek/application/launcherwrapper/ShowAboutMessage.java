/*
 * A Message with no payload: toXML writes an empty root element and fromXML reads nothing.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;

import org.jdom.Element;

public class ShowAboutMessage extends Message {
    @Override
    public Element toXML() {
        return new Element("XMLSerialisableRootElement");
    }

    public void fromXML(Element element) throws XMLSerializationException {
    }
}
