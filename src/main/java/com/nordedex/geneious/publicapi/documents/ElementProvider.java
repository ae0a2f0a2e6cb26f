package com.nordedex.geneious.publicapi.documents;

import jebl.util.ProgressListener;
import org.jdom.Element;

/**
 * Supplies an XML element when it is needed, e.g. a document's history read from its database on demand.
 */
public interface ElementProvider {
    /**
     * @param progressListener reports progress of fetching the element
     * @return the element
     */
    Element getElement(ProgressListener progressListener);
}
