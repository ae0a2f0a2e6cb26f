package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.AbstractPluginDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.EditableSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;

import jebl.evolution.alignments.Alignment;
import jebl.evolution.alignments.BasicAlignment;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;

import jebl.util.ProgressListener;

import org.jdom.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An alignment held in memory. Its sequences are copies that can be edited; each may refer to the stored document
 * it came from. Changes made with applyToReferenced also change (and save) that document.
 */
public class DefaultAlignmentDocument extends AbstractPluginDocument implements SequenceAlignmentDocument, SequenceTrack.Manager.Provider {
    private static final String NAME_ELEMENT_NAME = "name";
    private static final String SEQUENCE_ELEMENT_NAME = "sequence";
    private static final String REFERENCE_ATTRIBUTE = "referencedDocument";
    private static final String CONSENSUS_ANNOTATION_ELEMENT_NAME = "consensusAnnotation";
    private static final String CONTIG_REFERENCE_ELEMENT_NAME = "contigReferenceSequenceIndex";
    private static final String FREE_END_GAPS_ELEMENT_NAME = "freeEndGaps";
    private static final String SCORE_ELEMENT_NAME = "score";
    private static final String MATCH_REGIONS_ELEMENT_NAME = "matchRegions";
    private static final String CIRCULAR_LENGTH_ELEMENT_NAME = "circularLength";
    private static final int BIG_ALIGNMENT_SEQUENCE_COUNT = 10000;

    private String name;
    private final List<DefaultSequenceDocument> sequences = new ArrayList<DefaultSequenceDocument>();
    private final List<ReferencedSequence> references = new ArrayList<ReferencedSequence>();
    private final List<SequenceAnnotation> consensusAnnotations = new ArrayList<SequenceAnnotation>();
    private int contigReferenceSequenceIndex = -1;
    private boolean freeEndGapAlignment;
    private Double score;
    private String matchRegions;
    private int circularLength;
    private SequenceTrack.Manager trackManager;

    /**
     * Creates an empty alignment, to be read by {@link #fromXML(Element)}.
     */
    public DefaultAlignmentDocument() {
        this("", new SequenceDocument[0]);
    }

    /**
     * @param name      the alignment's name
     * @param sequences the aligned sequences, all the same length; they are copied
     */
    public DefaultAlignmentDocument(String name, SequenceDocument[] sequences) {
        this.name = name;
        for (SequenceDocument sequence : sequences) {
            this.sequences.add(copy(sequence));
            references.add(null);
        }
        checkLengths();
    }

    /**
     * @param original an alignment to copy: its sequences, references, consensus annotations and contig reference
     */
    public DefaultAlignmentDocument(SequenceAlignmentDocument original) {
        this(original.getName(), original.getSequences().toArray(new SequenceDocument[0]));
        for (int i = 0; i < original.getNumberOfSequences(); i++) {
            AnnotatedPluginDocument referenced = original.getReferencedDocument(i);
            if (referenced != null) {
                references.set(i, new ReferencedSequence(referenced.getURN()));
            }
        }
        consensusAnnotations.addAll(original.getAnnotationsOnConsensus());
        contigReferenceSequenceIndex = original.getContigReferenceSequenceIndex();
        freeEndGapAlignment = original.isFreeEndGapAlignment();
    }

    /**
     * @return a short description of the alignment if it is too big to be shown or checked in full (more than
     * {@value #BIG_ALIGNMENT_SEQUENCE_COUNT} sequences), else null
     */
    public synchronized String getSummary() {
        return sequences.size() > BIG_ALIGNMENT_SEQUENCE_COUNT ? getDescription() : null;
    }

    private static DefaultSequenceDocument copy(SequenceDocument sequence) {
        NucleotideGraph graph = sequence instanceof NucleotideGraph ? (NucleotideGraph) sequence : null;
        DefaultSequenceDocument copy = SequenceExtractionUtilities.createLike(sequence, sequence.getName(), sequence.getCharSequence(), sequence.getSequenceAnnotations(), graph);
        copy.setCircular(sequence.isCircular());
        SequenceTrack.Manager tracks = SequenceTrack.getTrackManager(sequence, true);
        if (tracks != null) {
            for (SequenceTrack track : tracks.getTracks()) {
                copy.getTrackManager(false).addTrack(track.createCopy());
            }
        }
        return copy;
    }

    private void checkLengths() {
        for (SequenceDocument sequence : sequences) {
            if (sequence.getSequenceLength() != sequences.get(0).getSequenceLength()) {
                throw new IllegalArgumentException("Aligned sequences must all be the same length: " + sequences.get(0).getName()
                        + " has " + sequences.get(0).getSequenceLength() + " residues, " + sequence.getName() + " has " + sequence.getSequenceLength());
            }
        }
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= sequences.size()) {
            throw new IndexOutOfBoundsException("No sequence " + index + " in an alignment of " + sequences.size());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the number of sequences and the alignment length
     */
    @Override
    public String getDescription() {
        int length = sequences.isEmpty() ? 0 : sequences.get(0).getSequenceLength();
        return (isContig() ? "Contig of " : "Alignment of ") + sequences.size() + " sequences, length " + length;
    }

    @Override
    public synchronized List<SequenceDocument> getSequences() {
        return Collections.<SequenceDocument>unmodifiableList(new ArrayList<DefaultSequenceDocument>(sequences));
    }

    @Override
    public synchronized SequenceDocument getSequence(int index) {
        checkIndex(index);
        return sequences.get(index);
    }

    @Override
    public synchronized int getNumberOfSequences() {
        return sequences.size();
    }

    @Override
    public synchronized SequenceType getSequenceType() {
        return sequences.isEmpty() ? SequenceType.NUCLEOTIDE : sequences.get(0).getSequenceType();
    }

    @Override
    public synchronized AnnotatedPluginDocument getReferencedDocument(int index) {
        checkIndex(index);
        ReferencedSequence reference = references.get(index);
        return reference != null ? DocumentUtilities.getDocumentByURN(reference.getURN()) : null;
    }

    @Override
    public synchronized void setReferencedDocument(int index, AnnotatedPluginDocument document) {
        setReferencedSequence(index, document != null ? new ReferencedSequence(document.getURN()) : null);
    }

    @Override
    public synchronized void setReferencedSequence(int index, ReferencedSequence referencedSequence) {
        checkIndex(index);
        references.set(index, referencedSequence);
    }

    @Override
    public synchronized int getContigReferenceSequenceIndex() {
        return contigReferenceSequenceIndex;
    }

    /**
     * @param index the index of the contig's reference sequence, or -1 for none
     */
    public synchronized void setContigReferenceSequenceIndex(int index) {
        if (index >= sequences.size()) {
            throw new IndexOutOfBoundsException("No sequence " + index + " in an alignment of " + sequences.size());
        }
        contigReferenceSequenceIndex = Math.max(-1, index);
    }

    /**
     * Adds a reference sequence to a contig as its first sequence.
     *
     * @param referenceSequence an aligned sequence as long as the others
     */
    public synchronized void addContigReferenceSequence(DefaultSequenceDocument referenceSequence) {
        sequences.add(0, copy(referenceSequence));
        references.add(0, null);
        try {
            checkLengths();
        } catch (IllegalArgumentException e) {
            sequences.remove(0);
            references.remove(0);
            throw e;
        }
        contigReferenceSequenceIndex = 0;
    }

    /**
     * @return true if this alignment has a contig reference sequence
     */
    @Override
    public synchronized boolean isContig() {
        return contigReferenceSequenceIndex >= 0;
    }

    @Override
    public boolean isFreeEndGapAlignment() {
        return freeEndGapAlignment;
    }

    public void setFreeEndGapAlignment(boolean freeEndGapAlignment) {
        this.freeEndGapAlignment = freeEndGapAlignment;
    }

    /**
     * @param score the score the aligner gave the alignment, or null
     */
    public void setScore(Double score) {
        this.score = score;
    }

    /**
     * @param matchRegions a description of the regions of the sequences that were aligned
     */
    public void setMatchRegions(String matchRegions) {
        this.matchRegions = matchRegions;
    }

    /**
     * @param circularLength the length of the circular sequences aligned, or 0 if they aren't circular
     */
    public void setCircularLength(int circularLength) {
        this.circularLength = circularLength;
    }

    @Override
    public synchronized List<SequenceAnnotation> getAnnotationsOnConsensus() {
        return new ArrayList<SequenceAnnotation>(consensusAnnotations);
    }

    @Override
    public boolean canSetAnnotationsOnConsensus() {
        return true;
    }

    @Override
    public synchronized void setAnnotationsOnConsensus(List<SequenceAnnotation> annotations) {
        consensusAnnotations.clear();
        consensusAnnotations.addAll(annotations);
    }

    @Override
    public boolean canSetAnnotations() {
        return true;
    }

    @Override
    public void setAnnotations(int index, List<SequenceAnnotation> annotations, boolean applyToReferenced) {
        SequenceDocument sequence;
        synchronized (this) {
            checkIndex(index);
            sequence = sequences.get(index);
            sequences.get(index).setSequenceAndAnnotations(sequence.getCharSequence(), annotations);
        }
        if (applyToReferenced) {
            applyToReferencedDocument(index);
        }
    }

    @Override
    public void updateSequence(int index, CharSequence sequence, List<SequenceAnnotation> annotations, NucleotideGraph graph, boolean applyToReferenced) {
        synchronized (this) {
            checkIndex(index);
            if (sequences.size() > 1) {
                int alignmentLength = sequences.get(index == 0 ? 1 : 0).getSequenceLength();
                if (sequence.length() != alignmentLength) {
                    throw new IllegalArgumentException("The new sequence has length " + sequence.length() + " but the alignment has length " + alignmentLength);
                }
            }
            DefaultSequenceDocument old = sequences.get(index);
            DefaultSequenceDocument updated = SequenceExtractionUtilities.createLike(old, old.getName(), sequence, annotations, graph);
            updated.setCircular(old.isCircular());
            SequenceTrack.Manager tracks = old.getTrackManager(true);
            if (tracks != null) {
                for (SequenceTrack track : tracks.getTracks()) {
                    updated.getTrackManager(false).addTrack(track);
                }
            }
            sequences.set(index, updated);
        }
        if (applyToReferenced) {
            applyToReferencedDocument(index);
        }
    }

    /**
     * Sets a field on one of the sequences.
     *
     * @param applyToReferenced true to set it on the referenced document too
     */
    public void setFieldValue(int index, DocumentField field, Object value, boolean applyToReferenced) {
        synchronized (this) {
            checkIndex(index);
            sequences.get(index).setFieldValue(field, value);
        }
        if (applyToReferenced) {
            AnnotatedPluginDocument referenced = getReferencedDocument(index);
            if (referenced != null) {
                referenced.setFieldValue(field, value);
                referenced.save();
            }
        }
    }

    /**
     * Gives the referenced document of a sequence the sequence's residues (without gaps) and annotations, and saves it.
     */
    private void applyToReferencedDocument(int index) {
        AnnotatedPluginDocument referenced = getReferencedDocument(index);
        if (referenced == null) {
            return;
        }
        PluginDocument document;
        try {
            document = referenced.getDocument();
        } catch (DocumentOperationException e) {
            throw new IllegalStateException("Could not load the referenced document " + referenced.getName() + ": " + e.getMessage(), e);
        }
        if (!(document instanceof EditableSequenceDocument)) {
            throw new IllegalStateException("The referenced document " + referenced.getName() + " can't be edited");
        }
        SequenceDocument ungapped = SequenceExtractionUtilities.removeGaps(getSequence(index));
        ((EditableSequenceDocument) document).setSequenceAndAnnotations(ungapped.getCharSequence(), ungapped.getSequenceAnnotations());
        referenced.saveDocument();
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public synchronized void removeSequence(int index) {
        checkIndex(index);
        sequences.remove(index);
        references.remove(index);
        if (index == contigReferenceSequenceIndex) {
            contigReferenceSequenceIndex = -1;
        } else if (index < contigReferenceSequenceIndex) {
            contigReferenceSequenceIndex--;
        }
    }

    /**
     * @param newOrder for each new position, the current index of the sequence to put there; a permutation
     */
    public synchronized void reorderSequences(int[] newOrder) {
        if (newOrder.length != sequences.size()) {
            throw new IllegalArgumentException("The new order has " + newOrder.length + " entries for " + sequences.size() + " sequences");
        }
        int[] sorted = newOrder.clone();
        Arrays.sort(sorted);
        for (int i = 0; i < sorted.length; i++) {
            if (sorted[i] != i) {
                throw new IllegalArgumentException("The new order is not a permutation: " + Arrays.toString(newOrder));
            }
        }
        List<DefaultSequenceDocument> oldSequences = new ArrayList<DefaultSequenceDocument>(sequences);
        List<ReferencedSequence> oldReferences = new ArrayList<ReferencedSequence>(references);
        int newReferenceIndex = -1;
        for (int i = 0; i < newOrder.length; i++) {
            sequences.set(i, oldSequences.get(newOrder[i]));
            references.set(i, oldReferences.get(newOrder[i]));
            if (newOrder[i] == contigReferenceSequenceIndex) {
                newReferenceIndex = i;
            }
        }
        contigReferenceSequenceIndex = newReferenceIndex;
    }

    @Override
    public synchronized Alignment asJeblAlignment(boolean uniqueTaxonNames) {
        List<Sequence> jeblSequences = new ArrayList<Sequence>();
        Map<String, Integer> nameCounts = new HashMap<String, Integer>();
        for (DefaultSequenceDocument sequence : sequences) {
            String taxonName = sequence.getName();
            if (uniqueTaxonNames) {
                int count = nameCounts.merge(taxonName, 1, Integer::sum);
                if (count > 1) {
                    taxonName = taxonName + " " + count;
                }
            }
            jeblSequences.add(new BasicSequence(sequence.getSequenceType(), Taxon.getTaxon(taxonName), sequence.getCharSequence()));
        }
        return new BasicAlignment(jeblSequences);
    }

    @Override
    public synchronized SequenceTrack.Manager getTrackManager(boolean readOnly) {
        if (trackManager == null && !readOnly) {
            trackManager = new SequenceTrack.Manager();
        }
        return readOnly && trackManager != null && trackManager.isEmpty() ? null : trackManager;
    }

    @Override
    public synchronized Element toXML(Geneious.MajorVersion majorVersion, ProgressListener progressListener) {
        Element root = super.toXML(majorVersion, progressListener);
        root.addContent(new Element(NAME_ELEMENT_NAME).setText(name));
        for (int i = 0; i < sequences.size(); i++) {
            Element sequenceElement = XMLSerializer.classToXML(SEQUENCE_ELEMENT_NAME, sequences.get(i));
            if (references.get(i) != null) {
                sequenceElement.setAttribute(REFERENCE_ATTRIBUTE, references.get(i).getURN().toString());
            }
            root.addContent(sequenceElement);
        }
        for (SequenceAnnotation annotation : consensusAnnotations) {
            root.addContent(annotation.toXML().setName(CONSENSUS_ANNOTATION_ELEMENT_NAME));
        }
        root.addContent(new Element(CONTIG_REFERENCE_ELEMENT_NAME).setText(Integer.toString(contigReferenceSequenceIndex)));
        root.addContent(new Element(FREE_END_GAPS_ELEMENT_NAME).setText(Boolean.toString(freeEndGapAlignment)));
        if (score != null) {
            root.addContent(new Element(SCORE_ELEMENT_NAME).setText(score.toString()));
        }
        if (matchRegions != null) {
            root.addContent(new Element(MATCH_REGIONS_ELEMENT_NAME).setText(matchRegions));
        }
        root.addContent(new Element(CIRCULAR_LENGTH_ELEMENT_NAME).setText(Integer.toString(circularLength)));
        if (getTrackManager(true) != null) {
            root.addContent(trackManager.toXML());
        }
        return root;
    }

    @Override
    public synchronized void fromXML(Element element) throws XMLSerializationException {
        super.fromXML(element);
        String readName = element.getChildText(NAME_ELEMENT_NAME);
        if (readName == null) {
            throw new XMLSerializationException("An alignment needs a name");
        }
        name = readName;
        sequences.clear();
        references.clear();
        for (Object child : element.getChildren(SEQUENCE_ELEMENT_NAME)) {
            Element sequenceElement = (Element) child;
            sequences.add(XMLSerializer.classFromXML(sequenceElement, DefaultSequenceDocument.class));
            String reference = sequenceElement.getAttributeValue(REFERENCE_ATTRIBUTE);
            try {
                references.add(reference != null ? new ReferencedSequence(new URN(reference)) : null);
            } catch (MalformedURNException e) {
                throw new XMLSerializationException("Bad referenced document URN: " + e.getMessage(), e);
            }
        }
        try {
            checkLengths();
        } catch (IllegalArgumentException e) {
            throw new XMLSerializationException(e.getMessage(), e);
        }
        consensusAnnotations.clear();
        for (Object child : element.getChildren(CONSENSUS_ANNOTATION_ELEMENT_NAME)) {
            SequenceAnnotation annotation = new SequenceAnnotation();
            annotation.fromXML((Element) child);
            consensusAnnotations.add(annotation);
        }
        try {
            contigReferenceSequenceIndex = Integer.parseInt(element.getChildTextTrim(CONTIG_REFERENCE_ELEMENT_NAME));
            String scoreText = element.getChildTextTrim(SCORE_ELEMENT_NAME);
            score = scoreText != null ? Double.valueOf(scoreText) : null;
            String circularText = element.getChildTextTrim(CIRCULAR_LENGTH_ELEMENT_NAME);
            circularLength = circularText != null ? Integer.parseInt(circularText) : 0;
        } catch (NumberFormatException | NullPointerException e) {
            throw new XMLSerializationException("Bad alignment properties: " + e, e);
        }
        freeEndGapAlignment = Boolean.parseBoolean(element.getChildTextTrim(FREE_END_GAPS_ELEMENT_NAME));
        matchRegions = element.getChildText(MATCH_REGIONS_ELEMENT_NAME);
        Element tracksElement = element.getChild(SequenceTrack.Manager.ELEMENT_NAME);
        trackManager = tracksElement != null ? SequenceTrack.Manager.fromXML(tracksElement) : null;
    }

    @Override
    public String toString() {
        return name;
    }
}
