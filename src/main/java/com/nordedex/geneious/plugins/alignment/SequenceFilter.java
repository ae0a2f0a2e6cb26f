package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Makes sequences fit an aligner that accepts only some characters, and puts the original characters back into the
 * aligned sequences afterwards. Each character the aligner doesn't accept is replaced by one it does, so a sequence
 * keeps its length: lower case by upper case, U by T, a nucleotide ambiguity code by N or else by a base it stands
 * for, an amino acid ambiguity code by X or else by a residue it stands for, and anything else by the alphabet's
 * ambiguity character or else by the first character accepted.
 */
public final class SequenceFilter {

    private static final char GAP = '-';
    /** The nucleotide ambiguity codes and the bases each stands for. */
    private static final String[][] NUCLEOTIDE_AMBIGUITIES = {
            {"R", "AG"}, {"Y", "CT"}, {"S", "CG"}, {"W", "AT"}, {"K", "GT"}, {"M", "AC"},
            {"B", "CGT"}, {"D", "AGT"}, {"H", "ACT"}, {"V", "ACG"}, {"N", "ACGT"}, {"U", "T"}};
    /** The amino acid ambiguity codes and the residues each stands for. */
    private static final String[][] PROTEIN_AMBIGUITIES = {{"B", "DN"}, {"Z", "EQ"}, {"J", "IL"}};

    private final SequenceDocument.Alphabet alphabet;
    private final String supportedCharacters;
    /** The replacement of each ASCII character; 0 where a character isn't ASCII. */
    private final char[] replacements = new char[128];
    private final char fallback;

    private SequenceFilter(SequenceDocument.Alphabet alphabet, String supportedCharacters) {
        this.alphabet = alphabet;
        this.supportedCharacters = supportedCharacters;
        char ambiguity = alphabet == SequenceDocument.Alphabet.PROTEIN ? 'X' : 'N';
        char firstResidue = 0;
        for (int i = 0; i < supportedCharacters.length() && firstResidue == 0; i++) {
            if (supportedCharacters.charAt(i) != GAP) {
                firstResidue = supportedCharacters.charAt(i);
            }
        }
        fallback = isSupported(ambiguity) ? ambiguity : firstResidue != 0 ? firstResidue : GAP;
        for (char c = 0; c < replacements.length; c++) {
            replacements[c] = findReplacement(c);
        }
    }

    /**
     * @param alphabet            the alphabet of the sequences
     * @param supportedCharacters the characters the aligner accepts (with "-" if it accepts gaps)
     */
    public static SequenceFilter create(SequenceDocument.Alphabet alphabet, String supportedCharacters) {
        if (supportedCharacters == null || supportedCharacters.isEmpty()) {
            throw new IllegalArgumentException("An aligner must accept some characters");
        }
        return new SequenceFilter(alphabet, supportedCharacters);
    }

    private boolean isSupported(char c) {
        return supportedCharacters.indexOf(c) >= 0;
    }

    private char findReplacement(char c) {
        if (isSupported(c)) {
            return c;
        }
        char upper = Character.toUpperCase(c);
        if (isSupported(upper)) {
            return upper;
        }
        char ambiguityCharacter = alphabet == SequenceDocument.Alphabet.PROTEIN ? 'X' : 'N';
        String[][] ambiguities = alphabet == SequenceDocument.Alphabet.PROTEIN ? PROTEIN_AMBIGUITIES : NUCLEOTIDE_AMBIGUITIES;
        for (String[] ambiguity : ambiguities) {
            if (ambiguity[0].charAt(0) == upper) {
                if (ambiguity[1].length() > 1 && isSupported(ambiguityCharacter)) {
                    return ambiguityCharacter;
                }
                for (int i = 0; i < ambiguity[1].length(); i++) {
                    if (isSupported(ambiguity[1].charAt(i))) {
                        return ambiguity[1].charAt(i);
                    }
                }
            }
        }
        return fallback;
    }

    private char replace(char c) {
        return c < replacements.length ? replacements[c] : fallback;
    }

    /**
     * @return the sequence with each character the aligner doesn't accept replaced; as long as the sequence
     */
    public CharSequence filter(CharSequence sequence) {
        StringBuilder filtered = null;
        for (int i = 0; i < sequence.length(); i++) {
            char c = sequence.charAt(i);
            char replacement = c == GAP ? GAP : replace(c);
            if (replacement != c && filtered == null) {
                filtered = new StringBuilder(sequence.length());
                filtered.append(sequence, 0, i);
            }
            if (filtered != null) {
                filtered.append(replacement);
            }
        }
        return filtered != null ? filtered.toString() : sequence;
    }

    /**
     * Puts the original characters back into an aligned sequence that was made from a filtered sequence.
     *
     * @param alignedSequence          the aligned sequence: the filtered residues with gaps
     * @param sourceSequence           the sequence before filtering (gaps in it are ignored)
     * @param allowReverseComplement   true if the aligner may have reverse complemented a nucleotide sequence, so
     *                                 that the aligned residues are those of the source's reverse complement
     * @return the aligned sequence with the source's characters in place of the filtered ones
     * @throws DocumentOperationException if the aligned residues aren't the filtered source's (or its reverse
     *                                    complement's)
     */
    public CharSequence filter(CharSequence alignedSequence, CharSequence sourceSequence, boolean allowReverseComplement) throws DocumentOperationException {
        String source = SequenceUtilities.removeGaps(sourceSequence);
        String alignedResidues = SequenceUtilities.removeGaps(alignedSequence);
        if (!matchesFiltered(alignedResidues, source)) {
            String reverse = allowReverseComplement && alphabet != SequenceDocument.Alphabet.PROTEIN ? SequenceUtilities.reverseComplement(source) : null;
            if (reverse == null || !matchesFiltered(alignedResidues, reverse)) {
                throw new DocumentOperationException("The aligned sequence doesn't hold the residues of the sequence it was made from ("
                        + alignedResidues.length() + " residues aligned from " + source.length() + ")");
            }
            source = reverse;
        }
        StringBuilder restored = new StringBuilder(alignedSequence.length());
        int next = 0;
        for (int i = 0; i < alignedSequence.length(); i++) {
            char c = alignedSequence.charAt(i);
            restored.append(c == GAP ? GAP : source.charAt(next++));
        }
        return restored.toString();
    }

    /**
     * @return true if the aligned residues are the source's filtered residues, ignoring case
     */
    private boolean matchesFiltered(String alignedResidues, String source) {
        if (alignedResidues.length() != source.length()) {
            return false;
        }
        CharSequence filteredSource = filter(source);
        for (int i = 0; i < alignedResidues.length(); i++) {
            if (Character.toUpperCase(alignedResidues.charAt(i)) != Character.toUpperCase(filteredSource.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
