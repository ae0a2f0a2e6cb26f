package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;

/**
 * What is selected in the sequences a viewer shows: residue ranges of particular sequences. Residues are
 * counted from 0 and ranges exclude their end.
 */
public class SequenceSelection {
    private final List<SelectionInterval> intervals;

    public SequenceSelection(SelectionInterval[] intervals) {
        this(Arrays.asList(intervals));
    }

    public SequenceSelection(List<SelectionInterval> intervals) {
        this.intervals = Collections.unmodifiableList(new ArrayList<>(intervals));
    }

    /**
     * Selects the residues an annotation covers on one sequence.
     */
    public SequenceSelection(SequenceIndex sequence, SequenceAnnotation annotation) {
        List<SelectionInterval> result = new ArrayList<>();
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // annotation intervals count from 1 and include their end
            result.add(new SelectionInterval(sequence, interval.getMinimumIndex() - 1, interval.getMaximumIndex()));
        }
        this.intervals = Collections.unmodifiableList(result);
    }

    /**
     * Reads a selection written by {@link #toXML()}.
     */
    public SequenceSelection(Element element) throws XMLSerializationException {
        List<SelectionInterval> result = new ArrayList<>();
        for (Object child : element.getChildren("selectionInterval")) {
            result.add(SelectionInterval.fromXML((Element) child));
        }
        this.intervals = Collections.unmodifiableList(result);
    }

    public Element toXML() {
        Element element = new Element("sequenceSelection");
        for (SelectionInterval interval : intervals) {
            element.addContent(interval.toXML());
        }
        return element;
    }

    /**
     * @return the intervals that cover at least one residue
     */
    public List<SelectionInterval> getNonZeroLengthIntervals() {
        List<SelectionInterval> result = new ArrayList<>();
        for (SelectionInterval interval : intervals) {
            if (interval.getMaxResidue() > interval.getMinResidue()) {
                result.add(interval);
            }
        }
        return result;
    }

    /**
     * @return each sequence with something selected, once, in the order first selected
     */
    public List<SequenceIndex> getSelectedSequenceIndices() {
        Set<SequenceIndex> result = new LinkedHashSet<>();
        for (SelectionInterval interval : intervals) {
            result.add(interval.getSequenceIndex());
        }
        return new ArrayList<>(result);
    }

    /**
     * Whether a sequence is shown on its own or as part of an alignment.
     */
    public enum SequenceDocumentType {
        Sequence,
        Alignment
    }

    /**
     * Identifies a sequence: its position among the sequences of its type (nucleotide or amino acid) and
     * document kind shown.
     */
    public static final class SequenceIndex {
        private final int sequenceIndex;
        private final SequenceType sequenceType;
        private final SequenceDocumentType documentType;

        public SequenceIndex(int sequenceIndex, SequenceType sequenceType, SequenceDocumentType documentType) {
            this.sequenceIndex = sequenceIndex;
            this.sequenceType = sequenceType;
            this.documentType = documentType;
        }

        public int getSequenceIndex() {
            return sequenceIndex;
        }

        SequenceType getSequenceType() {
            return sequenceType;
        }

        SequenceDocumentType getDocumentType() {
            return documentType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof SequenceIndex)) {
                return false;
            }
            SequenceIndex other = (SequenceIndex) o;
            return sequenceIndex == other.sequenceIndex && Objects.equals(sequenceType, other.sequenceType) && documentType == other.documentType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(sequenceIndex, sequenceType, documentType);
        }
    }

    /**
     * A range of residues of one sequence: from the minimum residue up to (not including) the maximum.
     */
    public static final class SelectionInterval {
        private final SequenceIndex sequenceIndex;
        private final int minResidue;
        private final int maxResidue;

        public SelectionInterval(SequenceIndex sequenceIndex, int minResidue, int maxResidueExclusive) {
            if (maxResidueExclusive < minResidue) {
                throw new IllegalArgumentException("Selection interval ends (" + maxResidueExclusive + ") before it starts (" + minResidue + ")");
            }
            this.sequenceIndex = sequenceIndex;
            this.minResidue = minResidue;
            this.maxResidue = maxResidueExclusive;
        }

        public SelectionInterval(SequenceIndex sequenceIndex, Interval residues) {
            this(sequenceIndex, residues.getMin(), residues.getMaxExclusive());
        }

        SequenceIndex getSequenceIndex() {
            return sequenceIndex;
        }

        /**
         * @return the sequences the interval covers, as indices (one sequence)
         */
        public Interval getSequencesRange() {
            return new Interval(sequenceIndex.getSequenceIndex(), sequenceIndex.getSequenceIndex() + 1);
        }

        public int getMinResidue() {
            return minResidue;
        }

        /**
         * @return the residue after the last selected one
         */
        public int getMaxResidue() {
            return maxResidue;
        }

        Element toXML() {
            Element element = new Element("selectionInterval");
            element.setAttribute("sequenceIndex", Integer.toString(sequenceIndex.getSequenceIndex()));
            element.setAttribute("sequenceType", sequenceIndex.getSequenceType() == SequenceType.AMINO_ACID ? "AMINO_ACID" : "NUCLEOTIDE");
            element.setAttribute("documentType", sequenceIndex.getDocumentType().name());
            element.setAttribute("minResidue", Integer.toString(minResidue));
            element.setAttribute("maxResidue", Integer.toString(maxResidue));
            return element;
        }

        static SelectionInterval fromXML(Element element) throws XMLSerializationException {
            try {
                SequenceType type = "AMINO_ACID".equals(element.getAttributeValue("sequenceType")) ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
                SequenceIndex index = new SequenceIndex(Integer.parseInt(element.getAttributeValue("sequenceIndex")), type,
                        SequenceDocumentType.valueOf(element.getAttributeValue("documentType")));
                return new SelectionInterval(index, Integer.parseInt(element.getAttributeValue("minResidue")),
                        Integer.parseInt(element.getAttributeValue("maxResidue")));
            } catch (RuntimeException e) {
                throw new XMLSerializationException("Invalid selection interval: " + e.getMessage(), e);
            }
        }
    }
}
