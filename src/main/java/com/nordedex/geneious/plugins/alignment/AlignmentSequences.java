package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import jebl.util.CompositeProgressListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The sequences to align, taken from the selected documents (sequences, the rows of alignments and the sequences of
 * lists of the alphabet being aligned), leaving out empty ones, with the document each came from.
 * <p>
 * Circular sequences can be given a common origin before they are aligned ({@link #findCircularOrigin}): the longest
 * region found in all of them (at least {@value #MINIMUM_NUCLEOTIDE_REGION} bases or {@value #MINIMUM_PROTEIN_REGION}
 * amino acids matching exactly, extended while no more than a fifth of its columns differ), looking at the reverse
 * complement of each nucleotide sequence too. Each sequence is turned (and reverse complemented if need be) so the
 * middle of the region is its origin; if the region already spans at least {@value #FIRST_SEQUENCE_ORIGIN_MARGIN}
 * residues either side of the first sequence's origin, the first sequence is kept as it is and the others are turned
 * to match it. After the linear alignment, {@link #rotateAlignedSequences} turns the alignment so the first sequence
 * starts at its original origin again. A sequence that ends up turned or reversed is no longer linked to the
 * document it came from.
 */
public final class AlignmentSequences {

    private static final int MINIMUM_NUCLEOTIDE_REGION = 7;
    private static final int MINIMUM_PROTEIN_REGION = 3;
    private static final double MAXIMUM_MISMATCH_FRACTION = 0.2;
    private static final int FIRST_SEQUENCE_ORIGIN_MARGIN = 10;
    private static final char GAP = '-';
    /** The base of the polynomial hash of stretches of residues. */
    private static final long HASH_BASE = 1_000_003L;

    private final SequenceDocument.Alphabet alphabet;
    /** The sequences, turned once a circular origin has been found. */
    private final List<SequenceDocument> documents = new ArrayList<>();
    /** The residues of each sequence, kept in step with {@link #documents}. */
    private final List<CharSequence> sequences = new ArrayList<>();
    /** The document each sequence is linked to as it was given; null if none. */
    private final List<SequenceAlignmentDocument.ReferencedSequence> originalReferences = new ArrayList<>();
    /** How many residues each sequence has been turned by (its original origin is at the residue of this index). */
    private final List<Integer> rotations = new ArrayList<>();
    /** Whether each sequence has been reverse complemented. */
    private final List<Boolean> reversed = new ArrayList<>();
    private int emptySequenceCount = 0;
    /** The index of the reference sequence of a single contig given, or -1. */
    private int contigReferenceIndex = -1;

    /**
     * @param documents the selected documents
     * @param alphabet  the alphabet to align; null for all sequences
     * @throws DocumentOperationException if a document can't be loaded or holds no sequences
     */
    public AlignmentSequences(AnnotatedPluginDocument[] documents, SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this.alphabet = alphabet;
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument pluginDocument = document.getDocument();
            if (pluginDocument instanceof SequenceDocument) {
                URN urn = document.getURN();
                add((SequenceDocument) pluginDocument, urn != null ? new SequenceAlignmentDocument.ReferencedSequence(urn) : null);
            } else if (pluginDocument instanceof SequenceAlignmentDocument) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument) pluginDocument;
                for (int i = 0; i < alignment.getNumberOfSequences(); i++) {
                    AnnotatedPluginDocument referenced = alignment.getReferencedDocument(i);
                    if (documents.length == 1 && i == alignment.getContigReferenceSequenceIndex()) {
                        contigReferenceIndex = this.documents.size();
                    }
                    add(alignment.getSequence(i), referenced != null ? new SequenceAlignmentDocument.ReferencedSequence(referenced.getURN()) : null);
                }
            } else if (pluginDocument instanceof SequenceListDocument) {
                SequenceListDocument list = (SequenceListDocument) pluginDocument;
                for (SequenceDocument sequence : list.getNucleotideSequences()) {
                    add(sequence, null);
                }
                for (SequenceDocument sequence : list.getAminoAcidSequences()) {
                    add(sequence, null);
                }
            } else {
                throw new DocumentOperationException(document.getName() + " holds no sequences to align");
            }
        }
    }

    private void add(SequenceDocument sequence, SequenceAlignmentDocument.ReferencedSequence reference) {
        if (alphabet != null && SequenceUtilities.getAlphabet(sequence) != alphabet) {
            return;
        }
        if (SequenceUtilities.removeGaps(sequence.getCharSequence()).isEmpty()) {
            emptySequenceCount++;
            if (contigReferenceIndex == documents.size()) {
                contigReferenceIndex = -1;
            }
            return;
        }
        documents.add(sequence);
        sequences.add(sequence.getCharSequence());
        originalReferences.add(reference);
        rotations.add(0);
        reversed.add(false);
    }

    /**
     * @return the number of sequences to align (empty ones left out)
     */
    public int getSequenceCount() {
        return documents.size();
    }

    /**
     * @return the number of empty sequences left out
     */
    public int getEmptySequenceCount() {
        return emptySequenceCount;
    }

    /**
     * @return the residues of the sequences (rows of alignments with their gaps); the list follows any turning of
     * the sequences
     */
    public List<CharSequence> getSequences() {
        return Collections.unmodifiableList(sequences);
    }

    /**
     * @return the sequence, turned and reverse complemented as it is aligned
     */
    public SequenceDocument getDocument(int index) {
        return documents.get(index);
    }

    /**
     * @return the document the sequence is linked to, or null if it isn't linked to one or has been turned or
     * reversed
     */
    public SequenceAlignmentDocument.ReferencedSequence getReferencedSequence(int index) {
        return rotations.get(index) == 0 && !reversed.get(index) ? originalReferences.get(index) : null;
    }

    /**
     * @return true if any of the sequences is circular
     */
    public boolean hasCircularCandidates() {
        for (SequenceDocument document : documents) {
            if (document.isCircular()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if there are sequences and all are circular
     */
    public boolean allCircular() {
        if (documents.isEmpty()) {
            return false;
        }
        for (SequenceDocument document : documents) {
            if (!document.isCircular()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the references of the sequences that must come first in the alignment: the reference sequence of a
     * contig given to be aligned again, if it is linked to a document
     */
    public List<SequenceAlignmentDocument.ReferencedSequence> getSequenceOrder() {
        if (contigReferenceIndex < 0 || getReferencedSequence(contigReferenceIndex) == null) {
            return Collections.emptyList();
        }
        return Collections.singletonList(getReferencedSequence(contigReferenceIndex));
    }

    /**
     * Turns all the sequences (which must all be circular) so they share an origin in the middle of the longest region
     * they have in common; see the class description.
     *
     * @return true if such a region was found (and the sequences turned); false if there is none or not all the
     * sequences are circular
     * @throws DocumentOperationException if the user cancelled
     */
    public boolean findCircularOrigin(CompositeProgressListener progressListener) throws DocumentOperationException {
        if (documents.size() < 2 || !allCircular()) {
            return false;
        }
        boolean nucleotide = alphabet != SequenceDocument.Alphabet.PROTEIN && SequenceUtilities.getAlphabet(documents.get(0)) == SequenceDocument.Alphabet.NUCLEOTIDE;
        int count = documents.size();
        String[] residues = new String[count];
        String[] reverseResidues = new String[count];
        int shortest = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            residues[i] = SequenceUtilities.removeGaps(sequences.get(i)).toUpperCase(Locale.ROOT);
            reverseResidues[i] = nucleotide ? SequenceUtilities.reverseComplement(residues[i]).toUpperCase(Locale.ROOT) : null;
            shortest = Math.min(shortest, residues[i].length());
        }
        int minimum = nucleotide ? MINIMUM_NUCLEOTIDE_REGION : MINIMUM_PROTEIN_REGION;
        if (shortest < minimum) {
            return false;
        }

        // the longest length for which all the sequences share a stretch of residues
        int low = minimum - 1;
        int high = shortest;
        String seed = null;
        while (low < high) {
            if (progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            int length = (low + high + 1) / 2;
            String common = findCommonStretch(residues, reverseResidues, length);
            if (common != null) {
                low = length;
                seed = common;
            } else {
                high = length - 1;
            }
        }
        if (seed == null || seed.length() < minimum) {
            return false;
        }

        // where the stretch is in each sequence, on which strand, and the sequences laid out from it
        int[] seedStarts = new int[count];
        boolean[] seedReversed = new boolean[count];
        String[] fromSeed = new String[count];
        for (int i = 0; i < count; i++) {
            int start = indexInCircular(residues[i], seed);
            if (start < 0 && reverseResidues[i] != null) {
                start = indexInCircular(reverseResidues[i], seed);
                seedReversed[i] = true;
            }
            if (start < 0 || (i == 0 && seedReversed[i])) {
                return false;
            }
            seedStarts[i] = start;
            String oriented = seedReversed[i] ? reverseResidues[i] : residues[i];
            fromSeed[i] = oriented.substring(start) + oriented.substring(0, start);
        }
        int right = extend(fromSeed, seed.length(), shortest, false);
        int left = extend(fromSeed, seed.length() + right, shortest, true);

        // the new origin of each sequence, measured from the start of the stretch in its oriented residues
        int firstLength = residues[0].length();
        int originOfFirst = Math.floorMod(-seedStarts[0], firstLength);
        if (originOfFirst >= seed.length() + right) {
            originOfFirst -= firstLength;
        }
        int originFromSeed;
        if (originOfFirst - FIRST_SEQUENCE_ORIGIN_MARGIN >= -left && originOfFirst + FIRST_SEQUENCE_ORIGIN_MARGIN <= seed.length() + right) {
            originFromSeed = originOfFirst;
        } else {
            originFromSeed = (seed.length() + right - left) / 2;
        }
        for (int i = 0; i < count; i++) {
            int length = residues[i].length();
            turn(i, Math.floorMod(seedStarts[i] + originFromSeed, length), seedReversed[i]);
            progressListener.setProgress((double) (i + 1) / count);
        }
        return true;
    }

    /**
     * @return a stretch of the given length found in every (circular) sequence, or its reverse complement; null if
     * there is none
     */
    private static String findCommonStretch(String[] residues, String[] reverseResidues, int length) {
        Set<Long> common = circularStretchHashes(residues[0], length);
        for (int i = 1; i < residues.length && !common.isEmpty(); i++) {
            Set<Long> found = circularStretchHashes(residues[i], length);
            if (reverseResidues[i] != null) {
                found.addAll(circularStretchHashes(reverseResidues[i], length));
            }
            common.retainAll(found);
        }
        String doubled = residues[0] + residues[0].substring(0, Math.min(length - 1, residues[0].length()));
        long power = power(length);
        long hash = 0;
        for (int end = 0; end < doubled.length(); end++) {
            hash = roll(hash, doubled, end, length, power);
            int start = end - length + 1;
            if (start >= 0 && common.contains(hash)) {
                String stretch = doubled.substring(start, end + 1);
                if (isInAll(residues, reverseResidues, stretch)) {
                    return stretch;
                }
            }
        }
        return null;
    }

    private static boolean isInAll(String[] residues, String[] reverseResidues, String stretch) {
        for (int i = 0; i < residues.length; i++) {
            if (indexInCircular(residues[i], stretch) < 0 && (reverseResidues[i] == null || indexInCircular(reverseResidues[i], stretch) < 0)) {
                return false;
            }
        }
        return true;
    }

    private static long power(int length) {
        long power = 1;
        for (int i = 0; i < length; i++) {
            power *= HASH_BASE;
        }
        return power;
    }

    /**
     * @return the hash of the stretch of the given length ending at end, from the hash of the one ending just before
     */
    private static long roll(long hash, String residues, int end, int length, long power) {
        hash = hash * HASH_BASE + residues.charAt(end);
        if (end >= length) {
            hash -= power * residues.charAt(end - length);
        }
        return hash;
    }

    /**
     * @return the hashes of the stretches of the given length starting at each residue of a circular sequence
     */
    private static Set<Long> circularStretchHashes(String residues, int length) {
        String doubled = residues + residues.substring(0, Math.min(length - 1, residues.length()));
        long power = power(length);
        Set<Long> hashes = new HashSet<>();
        long hash = 0;
        for (int end = 0; end < doubled.length(); end++) {
            hash = roll(hash, doubled, end, length, power);
            if (end >= length - 1) {
                hashes.add(hash);
            }
        }
        return hashes;
    }

    private static int indexInCircular(String residues, String stretch) {
        int index = (residues + residues.substring(0, Math.min(stretch.length() - 1, residues.length()))).indexOf(stretch);
        return index < residues.length() ? index : -1;
    }

    /**
     * Extends the common region past its end (or before its start) while no more than a fifth of its columns
     * differ, ending on a column where all the sequences agree.
     *
     * @param fromSeed  the residues of each sequence starting at the region
     * @param length    the length of the region so far
     * @param maximum   the longest the region may be
     * @param backwards true to extend before the start
     * @return the number of residues to add
     */
    private static int extend(String[] fromSeed, int length, int maximum, boolean backwards) {
        int mismatches = 0;
        int best = 0;
        for (int added = 1; length + added <= maximum; added++) {
            boolean same = true;
            char first = 0;
            for (int i = 0; i < fromSeed.length && same; i++) {
                String residues = fromSeed[i];
                char c = backwards ? residues.charAt(residues.length() - added) : residues.charAt(length + added - 1);
                if (i == 0) {
                    first = c;
                } else {
                    same = c == first;
                }
            }
            if (!same) {
                mismatches++;
                if (mismatches > MAXIMUM_MISMATCH_FRACTION * (length + added)) {
                    break;
                }
            } else {
                best = added;
            }
        }
        return best;
    }

    /**
     * Turns a sequence so the residue at origin (of its residues, reverse complemented first if reverse) becomes its
     * first.
     */
    private void turn(int index, int origin, boolean reverse) {
        SequenceDocument ungapped = SequenceExtractionUtilities.removeGaps(documents.get(index));
        int length = ungapped.getSequenceLength();
        List<SequenceAnnotationInterval> intervals = new ArrayList<>();
        if (reverse) {
            // the reverse complement starting at origin: from the end of the forward sequence back
            if (length - origin >= 1) {
                intervals.add(new SequenceAnnotationInterval(1, length - origin, SequenceAnnotationInterval.Direction.rightToLeft));
            }
            if (origin > 0) {
                intervals.add(new SequenceAnnotationInterval(length - origin + 1, length, SequenceAnnotationInterval.Direction.rightToLeft));
            }
        } else {
            if (origin == 0) {
                return;
            }
            intervals.add(new SequenceAnnotationInterval(origin + 1, length));
            intervals.add(new SequenceAnnotationInterval(1, origin));
        }
        String name = reverse ? SequenceExtractionUtilities.getReversedSequenceName(ungapped.getName()) : ungapped.getName();
        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(intervals).setOverrideName(name);
        SequenceDocument turned = SequenceExtractionUtilities.extractIntervals(ungapped, options);
        if (turned instanceof DefaultSequenceDocument) {
            ((DefaultSequenceDocument) turned).setCircular(true);
        }
        documents.set(index, turned);
        sequences.set(index, turned.getCharSequence().toString());
        boolean nowReversed = reversed.get(index) != reverse;
        int previous = rotations.get(index);
        // where the original origin is now: count along the (possibly reversed) residues
        int originalOrigin = reverse ? Math.floorMod(length - previous - origin, length) : Math.floorMod(previous - origin, length);
        rotations.set(index, originalOrigin);
        reversed.set(index, nowReversed);
    }

    /**
     * After the turned sequences have been aligned, turns the alignment (each row by the same number of columns) so
     * the first sequence starts at its original origin again, and turns the sequences and the lists of them the same
     * way, so they still match the aligned rows.
     *
     * @param alignedSequences    the aligned rows, one for each of the distinct sequences; changed in place
     * @param mappedSequences     the sequences given to the aligner, one for each of {@link #getSequences()}; changed
     *                            in place
     * @param distinctSequences   the distinct sequences given to the aligner, one for each aligned row; changed in place
     */
    public void rotateAlignedSequences(List<CharSequence> alignedSequences, List<CharSequence> mappedSequences, List<CharSequence> distinctSequences) {
        int firstRow = indexOf(distinctSequences, mappedSequences.get(0));
        if (firstRow < 0) {
            throw new IllegalArgumentException("The first sequence isn't among the sequences aligned");
        }
        int origin = rotations.get(0);
        if (origin == 0) {
            return;
        }
        CharSequence firstAligned = alignedSequences.get(firstRow);
        int column = columnOfResidue(firstAligned, origin);
        if (column <= 0) {
            return;
        }
        int[] residuesMoved = new int[distinctSequences.size()];
        for (int row = 0; row < alignedSequences.size(); row++) {
            CharSequence aligned = alignedSequences.get(row);
            residuesMoved[row] = countResidues(aligned.subSequence(0, column));
            alignedSequences.set(row, aligned.subSequence(column, aligned.length()).toString() + aligned.subSequence(0, column));
        }
        for (int i = 0; i < mappedSequences.size(); i++) {
            int row = indexOf(distinctSequences, mappedSequences.get(i));
            if (row >= 0 && residuesMoved[row] > 0) {
                mappedSequences.set(i, turnResidues(mappedSequences.get(i), residuesMoved[row]));
                turn(i, residuesMoved[row], false);
            }
        }
        for (int row = 0; row < distinctSequences.size(); row++) {
            if (residuesMoved[row] > 0) {
                distinctSequences.set(row, turnResidues(distinctSequences.get(row), residuesMoved[row]));
            }
        }
    }

    private static int indexOf(List<CharSequence> list, CharSequence sequence) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == sequence || CharSequenceUtilities.equals(list.get(i), sequence)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the column of the residue (counting from 0, gaps not counted), or -1 if there are fewer residues
     */
    private static int columnOfResidue(CharSequence aligned, int residue) {
        int seen = 0;
        for (int column = 0; column < aligned.length(); column++) {
            if (aligned.charAt(column) != GAP) {
                if (seen == residue) {
                    return column;
                }
                seen++;
            }
        }
        return -1;
    }

    private static int countResidues(CharSequence aligned) {
        int residues = 0;
        for (int i = 0; i < aligned.length(); i++) {
            if (aligned.charAt(i) != GAP) {
                residues++;
            }
        }
        return residues;
    }

    /**
     * @return the residues (gaps left out) with the first count moved to the end
     */
    private static CharSequence turnResidues(CharSequence sequence, int count) {
        String residues = SequenceUtilities.removeGaps(sequence);
        return residues.substring(count) + residues.substring(0, count);
    }
}
