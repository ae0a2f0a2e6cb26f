package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * A hidden document that refers to other documents by URN; a resumable operation stores one for its input documents
 * so the record of what it runs on outlives a restart.
 */
public class ReferenceDocument extends AbstractPluginDocument {

    private static final String REFERENCE_ELEMENT_NAME = "reference";

    private final List<URN> references = new ArrayList<>();

    /**
     * Creates an empty document, to be read by {@link #fromXML(Element)}.
     */
    public ReferenceDocument() {
    }

    /**
     * @param references the URNs of the documents referred to
     */
    public ReferenceDocument(List<URN> references) {
        this.references.addAll(references);
    }

    @Override
    public String getName() {
        return "References to " + references.size() + " document" + (references.size() == 1 ? "" : "s");
    }

    @Override
    public String getDescription() {
        return "The documents an operation runs on";
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = super.toXML(majorVersion, progressListener);
        for (URN reference : references) {
            root.addContent(reference.toXML(REFERENCE_ELEMENT_NAME));
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        references.clear();
        for (Object child : element.getChildren(REFERENCE_ELEMENT_NAME)) {
            try {
                references.add(URN.fromXML((Element) child));
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("Bad reference: " + e.getMessage(), e);
            }
        }
    }
}
