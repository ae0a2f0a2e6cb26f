package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the gaps are in a gapped sequence (e.g. a sequence in an alignment), so annotations can be moved between the
 * sequence with and without its gaps. Indices start at 1, as in annotation intervals.
 */
public final class SequenceGapInformation {
    /** gappedIndexOfResidue[i] is the gapped index (from 1) of the i-th residue (from 0) */
    private final int[] gappedIndexOfResidue;
    /** residuesBefore[g] is the number of residues at gapped indices below g+1 */
    private final int[] residuesBefore;

    private SequenceGapInformation(CharSequence gappedSequence) {
        int length = gappedSequence.length();
        residuesBefore = new int[length + 1];
        int residues = 0;
        for (int i = 0; i < length; i++) {
            residuesBefore[i] = residues;
            if (gappedSequence.charAt(i) != '-') {
                residues++;
            }
        }
        residuesBefore[length] = residues;
        gappedIndexOfResidue = new int[residues];
        int residue = 0;
        for (int i = 0; i < length; i++) {
            if (gappedSequence.charAt(i) != '-') {
                gappedIndexOfResidue[residue++] = i + 1;
            }
        }
    }

    /**
     * @param gappedSequence residues with gaps ('-')
     * @return the gap information of the sequence
     */
    public static SequenceGapInformation forCharSequence(CharSequence gappedSequence) {
        return new SequenceGapInformation(gappedSequence);
    }

    /**
     * @param gappedSequence a sequence with gaps ('-'), e.g. from an alignment
     * @return the gap information of the sequence
     */
    public static SequenceGapInformation forSequenceDocument(SequenceDocument gappedSequence) {
        return forCharSequence(gappedSequence.getCharSequence());
    }

    /**
     * @return the number of residues (non-gap characters)
     */
    public int getUngappedLength() {
        return gappedIndexOfResidue.length;
    }

    /**
     * @param annotations annotations on the sequence without its gaps
     * @return copies of the annotations moved onto the gapped sequence; an interval ends up spanning the gaps
     * inside it. Intervals beyond the end of the sequence are dropped, as are annotations left with no interval.
     */
    public List<SequenceAnnotation> adjustAnnotationsForGapInsertion(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> adjusted = new ArrayList<SequenceAnnotation>(annotations.size());
        for (SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                if (interval.getMaximumIndex() > gappedIndexOfResidue.length) {
                    continue;
                }
                intervals.add(new SequenceAnnotationInterval(gappedIndexOfResidue[interval.getMinimumIndex() - 1],
                        gappedIndexOfResidue[interval.getMaximumIndex() - 1], interval.getDirection(),
                        interval.isTruncatedLeft(), interval.isTruncatedRight()));
            }
            addWithIntervals(adjusted, annotation, intervals);
        }
        return adjusted;
    }

    /**
     * @param annotations annotations on the gapped sequence
     * @return copies of the annotations moved onto the sequence without its gaps. Intervals covering only gaps are
     * dropped, as are annotations left with no interval.
     */
    public List<SequenceAnnotation> adjustAnnotationsForGapRemoval(List<SequenceAnnotation> annotations) {
        List<SequenceAnnotation> adjusted = new ArrayList<SequenceAnnotation>(annotations.size());
        int gappedLength = residuesBefore.length - 1;
        for (SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                int min = interval.getMinimumIndex();
                int max = Math.min(interval.getMaximumIndex(), gappedLength);
                if (min > max) {
                    continue;
                }
                int firstResidue = residuesBefore[min - 1] + 1;
                int lastResidue = residuesBefore[max];
                if (firstResidue > lastResidue) {
                    continue;
                }
                intervals.add(new SequenceAnnotationInterval(firstResidue, lastResidue, interval.getDirection(),
                        interval.isTruncatedLeft(), interval.isTruncatedRight()));
            }
            addWithIntervals(adjusted, annotation, intervals);
        }
        return adjusted;
    }

    private static void addWithIntervals(List<SequenceAnnotation> adjusted, SequenceAnnotation annotation, List<SequenceAnnotationInterval> intervals) {
        if (intervals.isEmpty()) {
            return;
        }
        SequenceAnnotation copy = annotation.copy();
        copy.setIntervals(intervals);
        adjusted.add(copy);
    }
}
