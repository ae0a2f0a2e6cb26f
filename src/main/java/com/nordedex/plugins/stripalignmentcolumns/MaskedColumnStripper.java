package com.nordedex.plugins.stripalignmentcolumns;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Removes the columns of alignments that are covered by Masked annotations on the consensus, so that programs
 * that infer trees ignore those sites. The Masked annotations are either on the consensus itself
 * ({@link #NO_TRACK}) or in one of the alignment's tracks, which hold alternative masks.
 */
public class MaskedColumnStripper {
    /** Where the Masked annotations are when they are on the consensus itself rather than in a track. */
    public static final String NO_TRACK = "No Track";
    /** The type of the annotations that mark columns to leave out. */
    public static final String MASKED_TYPE = "Masked";

    private MaskedColumnStripper() {
    }

    /**
     * @return where the alignment has Masked annotations: {@link #NO_TRACK} if the consensus has some itself, then the
     * names of the tracks that have some; empty if it has none. The list may be changed by the caller.
     */
    public static List<String> getMaskedTrackNames(SequenceAlignmentDocument alignment) {
        List<String> names = new ArrayList<String>();
        if (hasMasked(alignment.getAnnotationsOnConsensus())) {
            names.add(NO_TRACK);
        }
        for (SequenceTrack track : getTracks(alignment)) {
            if (hasMasked(track.getSequenceAnnotations(ProgressListener.EMPTY)) && !names.contains(track.getName())) {
                names.add(track.getName());
            }
        }
        return names;
    }

    /**
     * Makes a copy of each alignment without the columns that the Masked annotations of a track cover. The copies
     * keep the names of the alignments and of their sequences, but not the annotations, whose positions would no
     * longer fit; they are not stored anywhere.
     *
     * @param alignments          the alignments
     * @param trackName           the track whose Masked annotations mark the columns, or {@link #NO_TRACK}
     * @param failIfAllMasked     true to fail if the mask covers every column of an alignment, false to return an
     *                            alignment without columns then
     * @param progressListener    reports progress; canceling it stops with {@link DocumentOperationException.Canceled}
     * @return the copies, in the order of the alignments
     */
    public static List<AnnotatedPluginDocument> stripMaskedColumns(List<AnnotatedPluginDocument> alignments, String trackName, boolean failIfAllMasked,
                                                                   ProgressListener progressListener) throws DocumentOperationException {
        List<AnnotatedPluginDocument> stripped = new ArrayList<AnnotatedPluginDocument>();
        for (int i = 0; i < alignments.size(); i++) {
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            progressListener.setProgress(i, alignments.size());
            AnnotatedPluginDocument document = alignments.get(i);
            PluginDocument pluginDocument = document.getDocument();
            if (!(pluginDocument instanceof SequenceAlignmentDocument)) {
                throw new DocumentOperationException(document.getName() + " is not an alignment");
            }
            SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
            stripped.add(DocumentUtilities.createAnnotatedPluginDocument(strip(alignment, trackName, failIfAllMasked)));
        }
        progressListener.setProgress(1.0);
        return stripped;
    }

    private static DefaultAlignmentDocument strip(SequenceAlignmentDocument alignment, String trackName, boolean failIfAllMasked) throws DocumentOperationException {
        int length = 0;
        for (SequenceDocument sequence : alignment.getSequences()) {
            length = Math.max(length, sequence.getSequenceLength());
        }
        BitSet masked = getMaskedColumns(alignment, trackName, length);
        if (failIfAllMasked && length > 0 && masked.cardinality() >= length) {
            throw new DocumentOperationException("All sites of " + alignment.getName() + " are masked" +
                    (NO_TRACK.equals(trackName) ? "" : " in track " + trackName));
        }
        SequenceDocument[] sequences = new SequenceDocument[alignment.getNumberOfSequences()];
        for (int i = 0; i < sequences.length; i++) {
            SequenceDocument sequence = alignment.getSequence(i);
            String residues = sequence.getSequenceString();
            StringBuilder kept = new StringBuilder(residues.length());
            for (int column = 0; column < residues.length(); column++) {
                if (!masked.get(column)) {
                    kept.append(residues.charAt(column));
                }
            }
            sequences[i] = sequence instanceof NucleotideSequenceDocument ?
                    new DefaultNucleotideSequence(sequence.getName(), sequence.getDescription(), kept, sequence.getCreationDate()) :
                    new DefaultAminoAcidSequence(sequence.getName(), sequence.getDescription(), kept, sequence.getCreationDate());
        }
        return new DefaultAlignmentDocument(alignment.getName(), sequences);
    }

    /**
     * @return the columns (from 0) covered by the Masked annotations of the track
     */
    private static BitSet getMaskedColumns(SequenceAlignmentDocument alignment, String trackName, int length) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        if (NO_TRACK.equals(trackName)) {
            annotations.addAll(alignment.getAnnotationsOnConsensus());
        } else {
            for (SequenceTrack track : getTracks(alignment)) {
                if (track.getName().equals(trackName)) {
                    annotations.addAll(track.getSequenceAnnotations(ProgressListener.EMPTY));
                }
            }
        }
        BitSet masked = new BitSet(length);
        for (SequenceAnnotation annotation : annotations) {
            if (!MASKED_TYPE.equalsIgnoreCase(annotation.getType())) {
                continue;
            }
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                int from = Math.max(interval.getMinimumIndex() - 1, 0);
                int to = Math.min(interval.getMaximumIndex(), length);
                if (from < to) {
                    masked.set(from, to);
                }
            }
        }
        return masked;
    }

    private static boolean hasMasked(List<SequenceAnnotation> annotations) {
        if (annotations == null) {
            return false;
        }
        for (SequenceAnnotation annotation : annotations) {
            if (MASKED_TYPE.equalsIgnoreCase(annotation.getType())) {
                return true;
            }
        }
        return false;
    }

    private static List<SequenceTrack> getTracks(SequenceAlignmentDocument alignment) {
        if (alignment instanceof SequenceTrack.Manager.Provider) {
            SequenceTrack.Manager manager = ((SequenceTrack.Manager.Provider) alignment).getTrackManager(true);
            if (manager != null) {
                return manager.getTracks();
            }
        }
        return new ArrayList<SequenceTrack>();
    }
}
