package com.nordedex.geneious.common.consensusSequence;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Makes the consensus sequence of an alignment: for each column the character found most often in it. Where
 * nucleotides tie, the consensus has the ambiguity code standing for all of them (e.g. R for A and G); where amino
 * acids tie, X.
 */
public final class ConsensusSequenceGenerator {

    private static final char GAP = '-';
    private static final char NUCLEOTIDE_AMBIGUITY = 'N';
    private static final char PROTEIN_AMBIGUITY = 'X';
    /** The nucleotide ambiguity codes indexed by a bit set of the bases they stand for: A=1, C=2, G=4, T=8. */
    private static final String NUCLEOTIDE_CODES = "-ACMGRSVTWYHKDBN";

    private ConsensusSequenceGenerator() {
    }

    /**
     * @return the consensus of the alignment's sequences, named after the alignment
     * @throws DocumentOperationException if the alignment has no sequences to count, or the user cancelled
     */
    public static SequenceDocument generate(SequenceAlignmentDocument alignment, ConsensusOptions options, ProgressListener progressListener) throws DocumentOperationException {
        List<CharSequence> rows = new ArrayList<>();
        int referenceIndex = alignment.getContigReferenceSequenceIndex();
        List<SequenceDocument> sequences = alignment.getSequences();
        for (int i = 0; i < sequences.size(); i++) {
            if (options.isIgnoreReferenceSequence() && i == referenceIndex) {
                continue;
            }
            rows.add(sequences.get(i).getCharSequence());
        }
        if (rows.isEmpty()) {
            throw new DocumentOperationException("The alignment " + alignment.getName() + " has no sequences to make a consensus from");
        }
        int length = 0;
        for (CharSequence row : rows) {
            length = Math.max(length, row.length());
        }
        int[] firstResidue = new int[rows.size()];
        int[] lastResidue = new int[rows.size()];
        for (int r = 0; r < rows.size(); r++) {
            CharSequence row = rows.get(r);
            int first = 0;
            while (first < row.length() && row.charAt(first) == GAP) {
                first++;
            }
            int last = row.length() - 1;
            while (last >= 0 && row.charAt(last) == GAP) {
                last--;
            }
            firstResidue[r] = first;
            lastResidue[r] = last;
        }

        boolean protein = alignment.getSequenceType() == SequenceType.AMINO_ACID;
        StringBuilder consensus = new StringBuilder(length);
        int[] counts = new int[128];
        for (int column = 0; column < length; column++) {
            if (column % 1000 == 0) {
                if (progressListener.setProgress(column, length)) {
                    throw new DocumentOperationException.Canceled();
                }
            }
            Arrays.fill(counts, 0);
            boolean counted = false;
            for (int r = 0; r < rows.size(); r++) {
                CharSequence row = rows.get(r);
                boolean endGap = column < firstResidue[r] || column > lastResidue[r];
                if (endGap && options.isIgnoreEndGaps()) {
                    continue;
                }
                char c = column < row.length() ? Character.toUpperCase(row.charAt(column)) : GAP;
                if ((c == GAP && options.isIgnoreGaps()) || c >= counts.length) {
                    continue;
                }
                counts[c]++;
                counted = true;
            }
            if (!counted) {
                if (!options.isIgnoreGaps()) {
                    consensus.append(GAP);
                }
                continue;
            }
            char c = mostCommon(counts, protein);
            if (c != GAP || !options.isIgnoreGaps()) {
                consensus.append(c);
            }
        }
        progressListener.setProgress(1.0);

        String name = alignment.getName() + " consensus";
        String description = "Consensus of " + rows.size() + " sequence" + (rows.size() == 1 ? "" : "s");
        String residues = consensus.toString();
        return protein ? new DefaultAminoAcidSequence(name, description, residues, null) : new DefaultNucleotideSequence(name, description, residues, null);
    }

    /**
     * @param counts how often each character is in the column; at least one isn't 0
     * @return the most common character; a residue rather than a gap if they tie; an ambiguity code if residues tie
     */
    private static char mostCommon(int[] counts, boolean protein) {
        int max = 0;
        for (int c = 0; c < counts.length; c++) {
            if (c != GAP) {
                max = Math.max(max, counts[c]);
            }
        }
        if (max == 0 || counts[GAP] > max) {
            return GAP;
        }
        char single = 0;
        int tied = 0;
        int bases = 0;
        boolean allBases = true;
        for (int c = 0; c < counts.length; c++) {
            if (c == GAP || counts[c] != max) {
                continue;
            }
            tied++;
            single = (char) c;
            int base = NUCLEOTIDE_CODES.indexOf(c == 'U' ? 'T' : c);
            if (base == 1 || base == 2 || base == 4 || base == 8) {
                bases |= base;
            } else {
                allBases = false;
            }
        }
        if (tied == 1) {
            return single;
        }
        if (protein) {
            return PROTEIN_AMBIGUITY;
        }
        return allBases ? NUCLEOTIDE_CODES.charAt(bases) : NUCLEOTIDE_AMBIGUITY;
    }
}
