package com.nordedex.geneious.publicapi.implementations.sequence;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A sequence held in memory: name, description, residues, annotations, topology and tracks.
 * {@link DefaultNucleotideSequence} and {@link DefaultAminoAcidSequence} say which kind of residues it holds.
 */
public abstract class DefaultSequenceDocument extends AbstractPluginDocument implements EditableSequenceDocument, SequenceTrack.Manager.Provider {
    private static final String NAME_ELEMENT_NAME = "name";
    private static final String DESCRIPTION_ELEMENT_NAME = "description";
    private static final String RESIDUES_ELEMENT_NAME = "residues";
    private static final String CIRCULAR_ELEMENT_NAME = "circular";
    private static final String ANNOTATIONS_ELEMENT_NAME = "annotations";
    private static final String ANNOTATION_ELEMENT_NAME = "annotation";

    private String name;
    private String description;
    private CharSequence residues;
    private final List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
    private boolean circular;
    private SequenceTrack.Manager trackManager;

    /**
     * Creates an empty sequence, to be read by {@link #fromXML(Element)}.
     */
    protected DefaultSequenceDocument() {
        this("", "", "", null);
    }

    /**
     * @param name        the sequence's name
     * @param description its description
     * @param residues    its residues
     * @param created     its creation date, or null for now
     */
    protected DefaultSequenceDocument(String name, String description, CharSequence residues, Date created) {
        super(created);
        this.name = name;
        this.description = description != null ? description : "";
        this.residues = residues;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description != null ? description : "";
    }

    @Override
    public CharSequence getCharSequence() {
        return residues;
    }

    @Override
    public String getSequenceString() {
        return residues.toString();
    }

    @Override
    public int getSequenceLength() {
        return residues.length();
    }

    @Override
    public List<SequenceAnnotation> getSequenceAnnotations() {
        synchronized (annotations) {
            return new ArrayList<SequenceAnnotation>(annotations);
        }
    }

    public void addSequenceAnnotation(SequenceAnnotation annotation) {
        synchronized (annotations) {
            annotations.add(annotation);
        }
    }

    @Override
    public void setSequenceAndAnnotations(CharSequence sequence, List<SequenceAnnotation> newAnnotations) {
        synchronized (annotations) {
            residues = sequence;
            annotations.clear();
            annotations.addAll(newAnnotations);
        }
    }

    @Override
    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    @Override
    public synchronized SequenceTrack.Manager getTrackManager(boolean readOnly) {
        if (trackManager == null && !readOnly) {
            trackManager = new SequenceTrack.Manager();
        }
        return readOnly && trackManager != null && trackManager.isEmpty() ? null : trackManager;
    }

    @Override
    public Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = super.toXML(majorVersion, progressListener);
        root.addContent(new Element(NAME_ELEMENT_NAME).setText(name));
        root.addContent(new Element(DESCRIPTION_ELEMENT_NAME).setText(description));
        root.addContent(new Element(RESIDUES_ELEMENT_NAME).setText(residues.toString()));
        if (circular) {
            root.addContent(new Element(CIRCULAR_ELEMENT_NAME).setText("true"));
        }
        Element annotationsElement = new Element(ANNOTATIONS_ELEMENT_NAME);
        for (SequenceAnnotation annotation : getSequenceAnnotations()) {
            annotationsElement.addContent(annotation.toXML().setName(ANNOTATION_ELEMENT_NAME));
        }
        root.addContent(annotationsElement);
        SequenceTrack.Manager tracks = getTrackManager(true);
        if (tracks != null) {
            root.addContent(tracks.toXML());
        }
        return root;
    }

    @Override
    public void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        String readName = element.getChildText(NAME_ELEMENT_NAME);
        String readResidues = element.getChildText(RESIDUES_ELEMENT_NAME);
        if (readName == null || readResidues == null) {
            throw new XMLSerializationException("A sequence needs a name and residues");
        }
        name = readName;
        String readDescription = element.getChildText(DESCRIPTION_ELEMENT_NAME);
        description = readDescription != null ? readDescription : "";
        circular = Boolean.parseBoolean(element.getChildText(CIRCULAR_ELEMENT_NAME));
        List<SequenceAnnotation> readAnnotations = new ArrayList<SequenceAnnotation>();
        Element annotationsElement = element.getChild(ANNOTATIONS_ELEMENT_NAME);
        if (annotationsElement != null) {
            for (Object child : annotationsElement.getChildren(ANNOTATION_ELEMENT_NAME)) {
                SequenceAnnotation annotation = new SequenceAnnotation();
                annotation.fromXML((Element) child);
                readAnnotations.add(annotation);
            }
        }
        setSequenceAndAnnotations(readResidues, readAnnotations);
        Element tracksElement = element.getChild(SequenceTrack.Manager.ELEMENT_NAME);
        synchronized (this) {
            trackManager = tracksElement != null ? SequenceTrack.Manager.fromXML(tracksElement) : null;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
