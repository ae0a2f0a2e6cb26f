package com.nordedex.fileimportexport;

import jebl.evolution.sequences.SequenceType;

import javax.annotation.Nullable;

/**
 * Helpers shared by the file importers.
 */
public final class Utilities {

    private Utilities() {
    }

    /**
     * Guesses whether residues are nucleotides or amino acids.
     *
     * @param residues                the residues (gaps and ambiguity codes allowed)
     * @param ignoreInvalidCharacters true to leave out characters that are neither nucleotides nor amino acids
     *                                (digits, punctuation), so that a type is always returned; false to return null
     *                                for residues that contain such characters
     * @return {@link SequenceType#NUCLEOTIDE} or {@link SequenceType#AMINO_ACID}, or null (see ignoreInvalidCharacters)
     */
    @Nullable
    public static SequenceType guessSequenceType(CharSequence residues, boolean ignoreInvalidCharacters) {
        SequenceType guess = jebl.evolution.sequences.Utils.guessSequenceType(residues);
        if (guess != null || !ignoreInvalidCharacters) {
            return guess;
        }
        StringBuilder letters = new StringBuilder(residues.length());
        for (int i = 0; i < residues.length(); i++) {
            char c = residues.charAt(i);
            if (Character.isLetter(c) || c == '-' || c == '*' || c == '?') {
                letters.append(c);
            }
        }
        guess = jebl.evolution.sequences.Utils.guessSequenceType(letters);
        return guess != null ? guess : SequenceType.AMINO_ACID;
    }
}
