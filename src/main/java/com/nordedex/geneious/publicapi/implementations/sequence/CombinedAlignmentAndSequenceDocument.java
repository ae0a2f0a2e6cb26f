package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * A document that can be viewed either as an alignment or as a single sequence (e.g. a contig shown as its
 * consensus sequence).
 */
public class CombinedAlignmentAndSequenceDocument extends AbstractPluginDocument {
    private static final String ALIGNMENT_ELEMENT_NAME = "alignment";
    private static final String SHOW_SEQUENCE_VIEW_ELEMENT_NAME = "showSequenceView";

    private SequenceAlignmentDocument alignment;
    private boolean showSequenceView;

    /**
     * Creates a document to be read by {@link #fromXML(Element)}.
     */
    public CombinedAlignmentAndSequenceDocument() {
    }

    /**
     * @param alignment        the alignment
     * @param showSequenceView true if the document is shown as a single sequence rather than as the alignment
     */
    public CombinedAlignmentAndSequenceDocument(SequenceAlignmentDocument alignment, boolean showSequenceView) {
        this.alignment = alignment;
        this.showSequenceView = showSequenceView;
    }

    public SequenceAlignmentDocument getAlignmentDocument() {
        return alignment;
    }

    /**
     * @return true if the document is shown as a single sequence rather than as the alignment
     */
    public boolean showSequenceView() {
        return showSequenceView;
    }

    @Override
    public String getName() {
        return alignment.getName();
    }

    @Override
    public String getDescription() {
        return alignment.getDescription();
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = super.toXML(majorVersion, progressListener);
        root.addContent(XMLSerializer.classToXML(ALIGNMENT_ELEMENT_NAME, alignment));
        root.addContent(new Element(SHOW_SEQUENCE_VIEW_ELEMENT_NAME).setText(Boolean.toString(showSequenceView)));
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        alignment = XMLSerializer.classFromXML(element.getChild(ALIGNMENT_ELEMENT_NAME), SequenceAlignmentDocument.class);
        showSequenceView = Boolean.parseBoolean(element.getChildText(SHOW_SEQUENCE_VIEW_ELEMENT_NAME));
    }
}
