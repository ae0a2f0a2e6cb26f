/*
 * Concrete Options subclass exposing a constructor that restores it from XML and one keyed by
 * WrapperPluginData's class and a name.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import org.jdom.Element;

class OptionsWeCanDeserialize extends Options {
    OptionsWeCanDeserialize(Element element) throws XMLSerializationException {
        super(element);
    }

    public OptionsWeCanDeserialize(Class<WrapperPluginData> wrapperPluginDataClass, String name) {
        super(wrapperPluginDataClass, name);
    }
}
