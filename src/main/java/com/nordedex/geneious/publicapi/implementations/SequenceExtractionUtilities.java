package com.nordedex.geneious.publicapi.implementations;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;

import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Creates new sequences from parts of existing ones: extracting intervals, removing gaps, reverse complementing.
 * The results are new documents; the originals aren't changed.
 */
public final class SequenceExtractionUtilities {
    private static final String REVERSED_SUFFIX = " (reversed)";
    /**
     * Each letter in COMPLEMENT_FROM becomes the letter at the same index in COMPLEMENT_TO, so the
     * two strings must stay the same length and in step. Case is kept. U maps to A, so reverse
     * complementing twice turns U into T.
     */
    private static final String COMPLEMENT_FROM = "ACGTUMRWSYKVHDBNacgtumrwsykvhdbn";
    private static final String COMPLEMENT_TO = "TGCAAKYWSRMBDHVNtgcaakywsrmbdhvn";

    private SequenceExtractionUtilities() {
    }

    /**
     * What to extract from a sequence.
     */
    public static final class ExtractionOptions {
        private final List<SequenceAnnotationInterval> intervals;
        private String overrideName;
        private boolean removeGaps = true;
        private boolean residuesOnly;

        /**
         * @param intervals the intervals to extract, joined in order; a right to left interval is reverse complemented
         */
        public ExtractionOptions(List<SequenceAnnotationInterval> intervals) {
            // An empty list is refused so extractIntervals always has at least one interval, which
            // its allReversed flag relies on.
            if (intervals.isEmpty()) {
                throw new IllegalArgumentException("Nothing to extract");
            }
            // Copied, so later changes to the caller's list don't change what is extracted.
            this.intervals = new ArrayList<SequenceAnnotationInterval>(intervals);
        }

        public ExtractionOptions(SequenceAnnotationInterval[] intervals) {
            this(Arrays.asList(intervals));
        }

        /**
         * @param name the name of the extracted sequence, instead of one made from the original's name
         */
        public ExtractionOptions setOverrideName(String name) {
            overrideName = name;
            return this;
        }

        /**
         * @param removeGaps true (the default) to leave gaps out of the extracted sequence
         */
        public ExtractionOptions setRemoveGaps(boolean removeGaps) {
            this.removeGaps = removeGaps;
            return this;
        }

        /**
         * @param residuesOnly true to leave the annotations, tracks and graph out of the extracted sequence
         */
        public ExtractionOptions setResiduesOnly(boolean residuesOnly) {
            this.residuesOnly = residuesOnly;
            return this;
        }
    }

    /**
     * @param name a sequence's name
     * @return the name of its reverse complement: " (reversed)" is added, or removed if present
     */
    public static String getReversedSequenceName(String name) {
        // Toggles the suffix, so reversing twice restores the name: "seq1" becomes "seq1
        // (reversed)" and then "seq1" again.
        if (name.endsWith(REVERSED_SUFFIX)) {
            return name.substring(0, name.length() - REVERSED_SUFFIX.length());
        }
        return name + REVERSED_SUFFIX;
    }

    /**
     * @param gappedSequence residues with gaps ('-')
     * @param annotations    annotations on the same residues without gaps
     * @return the annotations moved onto gappedSequence
     */
    public static List<SequenceAnnotation> adjustAnnotationsForGaps(CharSequence gappedSequence, List<SequenceAnnotation> annotations) {
        return SequenceGapInformation.forCharSequence(gappedSequence).adjustAnnotationsForGapInsertion(annotations);
    }

    /**
     * @return sequence without its gaps, its annotations, tracks and graph moved accordingly; sequence itself if it
     * has no gaps
     */
    public static SequenceDocument removeGaps(SequenceDocument sequence) {
        CharSequence residues = sequence.getCharSequence();
        // Returns the same instance, not a copy, when there is nothing to remove.
        if (indexOfGap(residues) < 0) {
            return sequence;
        }
        SequenceGapInformation gaps = SequenceGapInformation.forSequenceDocument(sequence);
        StringBuilder ungapped = new StringBuilder(gaps.getUngappedLength());
        // The original index of every kept residue, in order, so the graph's qualities and
        // positions follow the residues.
        List<Integer> kept = new ArrayList<Integer>(gaps.getUngappedLength());
        for (int i = 0; i < residues.length(); i++) {
            if (residues.charAt(i) != '-') {
                ungapped.append(residues.charAt(i));
                kept.add(i);
            }
        }
        NucleotideGraph graph = sequence instanceof NucleotideGraph ? selectGraph((NucleotideGraph) sequence, kept, false) : null;
        DefaultSequenceDocument result = createLike(sequence, sequence.getName(), ungapped, gaps.adjustAnnotationsForGapRemoval(sequence.getSequenceAnnotations()), graph);
        SequenceTrack.Manager tracks = SequenceTrack.getTrackManager(sequence, true);
        if (tracks != null) {
            SequenceTrack.Manager resultTracks = result.getTrackManager(false);
            // Each track is copied without annotations and then given its own annotations, shifted
            // the same way as the sequence's.
            for (SequenceTrack track : tracks.getTracks()) {
                SequenceTrack copy = track.createCopyWithoutAnnotations();
                copy.setAnnotations(gaps.adjustAnnotationsForGapRemoval(track.getSequenceAnnotations(ProgressListener.EMPTY)));
                resultTracks.addTrack(copy);
            }
        }
        return result;
    }

    /**
     * @return the reverse complement of a nucleotide sequence, renamed, with its annotations and tracks
     */
    public static SequenceDocument reverseComplement(SequenceDocument sequence) {
        return reverseComplement(sequence, true, true);
    }

    /**
     * @param sequence       a nucleotide sequence
     * @param renameSequence true to name the result with {@link #getReversedSequenceName(String)}
     * @param includeTracks  true to reverse complement the sequence's tracks too
     * @return the reverse complement, with its annotations (and graph) on the opposite strand
     */
    public static SequenceDocument reverseComplement(SequenceDocument sequence, boolean renameSequence, boolean includeTracks) {
        if (sequence.getSequenceType() != SequenceType.NUCLEOTIDE) {
            throw new IllegalArgumentException(sequence.getName() + " is not a nucleotide sequence");
        }
        int length = sequence.getSequenceLength();
        CharSequence reversed = reverseComplement(sequence.getCharSequence());
        NucleotideGraph graph = null;
        if (sequence instanceof NucleotideGraph) {
            // Indices from the last residue down to 0, e.g. 4, 3, 2, 1, 0 for length 5, so the
            // graph's values follow the reversed residues.
            List<Integer> positions = new ArrayList<Integer>(length);
            for (int i = length - 1; i >= 0; i--) {
                positions.add(i);
            }
            graph = selectGraph((NucleotideGraph) sequence, positions, true);
        }
        String name = renameSequence ? getReversedSequenceName(sequence.getName()) : sequence.getName();
        DefaultSequenceDocument result = createLike(sequence, name, reversed, reverseAnnotations(sequence.getSequenceAnnotations(), length), graph);
        result.setCircular(sequence.isCircular());
        SequenceTrack.Manager tracks = includeTracks ? SequenceTrack.getTrackManager(sequence, true) : null;
        if (tracks != null) {
            SequenceTrack.Manager resultTracks = result.getTrackManager(false);
            for (SequenceTrack track : tracks.getTracks()) {
                SequenceTrack copy = track.createCopyWithoutAnnotations();
                copy.setAnnotations(reverseAnnotations(track.getSequenceAnnotations(ProgressListener.EMPTY), length));
                resultTracks.addTrack(copy);
            }
        }
        return result;
    }

    /**
     * @param alignment        a nucleotide alignment
     * @param progressListener reports progress; stops early if canceled
     * @return the alignment with every sequence and the consensus annotations reverse complemented
     */
    public static DefaultAlignmentDocument reverseComplement(SequenceAlignmentDocument alignment, ProgressListener progressListener) {
        int count = alignment.getNumberOfSequences();
        SequenceDocument[] sequences = new SequenceDocument[count];
        // Math.max keeps the subtask count positive when the alignment has no sequences.
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, count));
        int alignmentLength = 0;
        for (int i = 0; i < count; i++) {
            progress.beginSubtask();
            if (progress.isCanceled()) {
                // A canceled run returns null rather than a partial alignment.
                return null;
            }
            // The sequences keep their names; only the alignment itself gets the reversed name.
            sequences[i] = reverseComplement(alignment.getSequence(i), false, true);
            // Every aligned sequence has the alignment's length, so the last one gives the length
            // used to mirror the consensus annotations. With no sequences it stays 0.
            alignmentLength = sequences[i].getSequenceLength();
        }
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(getReversedSequenceName(alignment.getName()), sequences);
        result.setAnnotationsOnConsensus(reverseAnnotations(alignment.getAnnotationsOnConsensus(), alignmentLength));
        result.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex());
        return result;
    }

    /**
     * @return a copy of the alignment whose sequences have no annotations and whose consensus has none
     */
    public static DefaultAlignmentDocument withoutAnnotations(SequenceAlignmentDocument alignment, ProgressListener progressListener) {
        int count = alignment.getNumberOfSequences();
        SequenceDocument[] sequences = new SequenceDocument[count];
        CompositeProgressListener progress = new CompositeProgressListener(progressListener, Math.max(1, count));
        for (int i = 0; i < count; i++) {
            progress.beginSubtask();
            SequenceDocument sequence = alignment.getSequence(i);
            // With a null graph createLike makes a plain sequence, so qualities and traces are
            // dropped along with the annotations. Cancellation isn't checked in this loop.
            sequences[i] = createLike(sequence, sequence.getName(), sequence.getCharSequence(), Collections.<SequenceAnnotation>emptyList(), null);
        }
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(alignment.getName(), sequences);
        result.setContigReferenceSequenceIndex(alignment.getContigReferenceSequenceIndex());
        return result;
    }

    /**
     * Same as {@link #extractIntervals(SequenceDocument, ExtractionOptions)}.
     */
    public static SequenceDocument extract(SequenceDocument sequence, ExtractionOptions options) {
        return extractIntervals(sequence, options);
    }

    /**
     * @param sequence the sequence to extract from
     * @param options  the intervals to extract and how
     * @return a new sequence made of the intervals joined in order (right to left intervals reverse complemented),
     * with the annotations that lie within them
     */
    public static SequenceDocument extractIntervals(SequenceDocument sequence, ExtractionOptions options) {
        CharSequence residues = sequence.getCharSequence();
        StringBuilder extracted = new StringBuilder();
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        List<Integer> graphPositions = new ArrayList<Integer>();
        boolean anyReversed = false;
        boolean allReversed = true;
        for (SequenceAnnotationInterval interval : options.intervals) {
            // Intervals are 1-based and inclusive, so a maximum equal to the length is the last
            // residue.
            if (interval.getMaximumIndex() > residues.length()) {
                throw new IllegalArgumentException("Interval " + interval + " is beyond the end of " + sequence.getName() + " (" + residues.length() + ")");
            }
            boolean reverse = interval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft;
            anyReversed |= reverse;
            allReversed &= reverse;
            // 1-based inclusive becomes 0-based half-open: interval 3..6 takes indices 2 to 5,
            // four residues.
            CharSequence part = residues.subSequence(interval.getMinimumIndex() - 1, interval.getMaximumIndex());
            // Annotations are taken per interval and must lie wholly inside it; one spanning two
            // intervals is dropped.
            List<SequenceAnnotation> partAnnotations = options.residuesOnly ? Collections.<SequenceAnnotation>emptyList()
                    : annotationsWithin(sequence.getSequenceAnnotations(), interval.getMinimumIndex(), interval.getMaximumIndex());
            if (reverse) {
                part = reverseComplement(part);
                // Mirrored within the part alone, whose annotations already start at 1.
                partAnnotations = reverseAnnotations(partAnnotations, part.length());
                // 0-based indices from the interval's end back to its start, matching the reversed
                // residues.
                for (int i = interval.getMaximumIndex() - 1; i >= interval.getMinimumIndex() - 1; i--) {
                    graphPositions.add(i);
                }
            } else {
                for (int i = interval.getMinimumIndex() - 1; i < interval.getMaximumIndex(); i++) {
                    graphPositions.add(i);
                }
            }
            for (SequenceAnnotation annotation : partAnnotations) {
                // extracted.length() is the number of residues already joined: after a 4-residue
                // first part, an annotation at 1..2 in the second part moves to 5..6.
                annotations.add(offset(annotation, extracted.length()));
            }
            extracted.append(part);
        }
        NucleotideGraph graph = null;
        // With mixed directions, or with residuesOnly, the graph is left out and createLike makes
        // a plain nucleotide sequence.
        if (!options.residuesOnly && sequence instanceof NucleotideGraph && (allReversed || !anyReversed)) {
            // traces can be kept when they all run the same way
            graph = selectGraph((NucleotideGraph) sequence, graphPositions, allReversed);
        }
        String name = options.overrideName != null ? options.overrideName : sequence.getName() + " extraction";
        SequenceDocument result = createLike(sequence, name, extracted, annotations, graph);
        // Gaps are removed last, after joining, so removeGaps moves the joined annotations and
        // graph together.
        return options.removeGaps ? removeGaps(result) : result;
    }

    /**
     * Index of the first '-', or -1 when there is none.
     */
    private static int indexOfGap(CharSequence residues) {
        for (int i = 0; i < residues.length(); i++) {
            if (residues.charAt(i) == '-') {
                return i;
            }
        }
        return -1;
    }

    private static CharSequence reverseComplement(CharSequence residues) {
        StringBuilder reversed = new StringBuilder(residues.length());
        for (int i = residues.length() - 1; i >= 0; i--) {
            char c = residues.charAt(i);
            int index = COMPLEMENT_FROM.indexOf(c);
            // Characters outside the table, such as '-', are copied unchanged: "ACG-T" becomes
            // "A-CGT".
            reversed.append(index >= 0 ? COMPLEMENT_TO.charAt(index) : c);
        }
        return reversed;
    }

    /**
     * @return the annotations moved to the opposite strand of a sequence of the given length
     */
    private static List<SequenceAnnotation> reverseAnnotations(List<SequenceAnnotation> annotations, int length) {
        List<SequenceAnnotation> reversed = new ArrayList<SequenceAnnotation>(annotations.size());
        for (SequenceAnnotation annotation : annotations) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            List<SequenceAnnotationInterval> original = annotation.getIntervals();
            // The intervals are walked backwards so their list order follows the new strand.
            for (int i = original.size() - 1; i >= 0; i--) {
                SequenceAnnotationInterval interval = original.get(i);
                SequenceAnnotationInterval.Direction direction = interval.getDirection();
                if (direction == SequenceAnnotationInterval.Direction.leftToRight) {
                    direction = SequenceAnnotationInterval.Direction.rightToLeft;
                } else if (direction == SequenceAnnotationInterval.Direction.rightToLeft) {
                    direction = SequenceAnnotationInterval.Direction.leftToRight;
                }
                // Positions are mirrored across the sequence: with length 10, 2..4 becomes 7..9.
                // The truncation flags are passed in swapped order because the left end becomes
                // the right end. Any direction other than leftToRight or rightToLeft is kept.
                intervals.add(new SequenceAnnotationInterval(length - interval.getMaximumIndex() + 1, length - interval.getMinimumIndex() + 1,
                        direction, interval.isTruncatedRight(), interval.isTruncatedLeft()));
            }
            SequenceAnnotation copy = annotation.copy();
            copy.setIntervals(intervals);
            reversed.add(copy);
        }
        return reversed;
    }

    /**
     * @return the annotations lying wholly within [min, max], moved so that min becomes 1
     */
    private static List<SequenceAnnotation> annotationsWithin(List<SequenceAnnotation> annotations, int min, int max) {
        List<SequenceAnnotation> within = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            // An annotation with no intervals counts as outside and is never extracted.
            boolean inside = !annotation.getIntervals().isEmpty();
            for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                inside &= interval.getMinimumIndex() >= min && interval.getMaximumIndex() <= max;
            }
            if (inside) {
                // Shifted so that min becomes 1: with min 5, 6..8 becomes 2..4.
                within.add(offset(annotation, 1 - min));
            }
        }
        return within;
    }

    private static SequenceAnnotation offset(SequenceAnnotation annotation, int offset) {
        List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            // Only a shift; direction and truncation flags stay as they were.
            intervals.add(new SequenceAnnotationInterval(interval.getMinimumIndex() + offset, interval.getMaximumIndex() + offset,
                    interval.getDirection(), interval.isTruncatedLeft(), interval.isTruncatedRight()));
        }
        SequenceAnnotation copy = annotation.copy();
        copy.setIntervals(intervals);
        return copy;
    }

    /**
     * @param graph      a graph
     * @param residues   the residues (indices from 0) to keep, in their new order
     * @param complement true if the residues are being reverse complemented: the traces are then reversed and
     *                   their channels complemented (A with T, C with G)
     * @return the graph of the selected residues
     */
    private static NucleotideGraph selectGraph(NucleotideGraph graph, List<Integer> residues, boolean complement) {
        // Qualities and positions hold one value per kept residue. Each stays null, and so absent
        // from the new graph, when the source graph lacks it.
        int[] qualities = graph.hasSequenceQualities() ? new int[residues.size()] : null;
        int[] positions = graph.hasChromatogramValues() ? new int[residues.size()] : null;
        int traceLength = graph.getChromatogramLength();
        for (int i = 0; i < residues.size(); i++) {
            int residue = residues.get(i);
            if (qualities != null) {
                qualities[i] = graph.getSequenceQuality(residue);
            }
            if (positions != null) {
                int position = graph.getSequenceChromatogramPosition(residue);
                // A negative position is kept as it is; any other is mirrored in the trace: with
                // 1000 trace points, 10 becomes 989.
                positions[i] = complement && position >= 0 ? traceLength - 1 - position : position;
            }
        }
        int[][] traces = null;
        if (graph.hasChromatogramValues()) {
            // The traces are copied whole, whichever residues are kept, so the chromatogram
            // positions still index the full trace (mirrored when complementing).
            traces = new int[NucleotideGraph.NUCLEOTIDE_COUNT][traceLength];
            for (int nucleotide = 0; nucleotide < NucleotideGraph.NUCLEOTIDE_COUNT; nucleotide++) {
                // Channel i is read from channel NUCLEOTIDE_COUNT - 1 - i. This pairs A with T and
                // C with G only while each base's channel sits opposite its complement's.
                int source = complement ? NucleotideGraph.NUCLEOTIDE_COUNT - 1 - nucleotide : nucleotide;
                for (int position = 0; position < traceLength; position++) {
                    traces[nucleotide][position] = graph.getChromatogramValue(source, complement ? traceLength - 1 - position : position);
                }
            }
        }
        return new DefaultNucleotideGraph(qualities, traces, positions);
    }

    /**
     * @return a new sequence of the same kind as template (nucleotide, protein, with a graph if graph isn't null)
     */
    static DefaultSequenceDocument createLike(SequenceDocument template, String name, CharSequence residues, List<SequenceAnnotation> annotations, NucleotideGraph graph) {
        DefaultSequenceDocument result;
        // A protein ignores the graph. A graph with neither qualities nor traces also gives a
        // plain nucleotide sequence.
        if (template.getSequenceType() == SequenceType.AMINO_ACID) {
            result = new DefaultAminoAcidSequence(name, template.getDescription(), residues, template.getCreationDate());
        } else if (graph != null && (graph.hasSequenceQualities() || graph.hasChromatogramValues())) {
            result = new DefaultNucleotideGraphSequence(name, template.getDescription(), residues, template.getCreationDate(), graph);
        } else {
            result = new DefaultNucleotideSequence(name, template.getDescription(), residues, template.getCreationDate());
        }
        // Annotations are set after construction because none of these constructors takes them.
        result.setSequenceAndAnnotations(residues, annotations);
        return result;
    }
}
