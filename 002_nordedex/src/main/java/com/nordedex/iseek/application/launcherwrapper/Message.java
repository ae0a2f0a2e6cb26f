package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;

import java.io.IOException;
import java.io.StringWriter;

import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * An abstract class for messages that can be squirreled across instances that do the main work of Geneious.
 */
public abstract class Message implements XMLSerializable {
    /**
     * The toXML method is implemented by the subclasses, so this works like it does for any other
     * XMLSerializable.
     *
     * @return a String containing this message's XML.
     */
    public String toXmlString() throws IOException {
        StringWriter w = new StringWriter();
        final XMLOutputter xo = new XMLOutputter(Format.getCompactFormat());
        xo.output(toXML(), w);
        String s = w.toString();
        return s;
    }
}
