/*
 * Wraps a list of file paths as a Message and writes it to XML as a root element holding a
 * PathNames string list. Reading it back is done by the private Element constructor, since fromXML
 * always throws.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class MacOsOpenfilesMessage extends Message {
    public static final String PATH_NAMES_TAG = "PathNames";

    private List<String> filePaths;

    public MacOsOpenfilesMessage(List<String> filePaths) {
        // Copies the caller's list, so later changes to that list do not alter this message.
        this.filePaths = new ArrayList<String>(filePaths);
    }

    private MacOsOpenfilesMessage(Element element) {
        // Expects the element to have a PathNames child, which is the shape toXML writes.
        filePaths = XMLSerializer.stringListFromXml(element.getChild(PATH_NAMES_TAG));
    }

    public List<String> getFilePaths() {
        return filePaths;
    }

    public Element toXML() {
        Element e = new Element("XMLSerialisableRootElement");
        e.addContent(XMLSerializer.stringListToXml(PATH_NAMES_TAG, filePaths));
        return e;
    }

    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("use constructor");
    }
}
