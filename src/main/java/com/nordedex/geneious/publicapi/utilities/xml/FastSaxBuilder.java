package com.nordedex.geneious.publicapi.utilities.xml;

import org.jdom.input.SAXBuilder;

/**
 * A SAXBuilder for the program's own XML: it neither validates nor loads external DTDs, so building is quick and
 * does not reach the network.
 */
public class FastSaxBuilder extends SAXBuilder {

    public FastSaxBuilder() {
        super(false);
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        setFeature("http://xml.org/sax/features/external-general-entities", false);
        setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // a parser is not shared between builds, so one builder may be used from several threads
        setReuseParser(false);
    }
}
