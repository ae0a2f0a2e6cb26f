package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import jebl.util.ProgressListener;

import java.util.List;

/**
 * A multiple (or pairwise) sequence aligner. The program wraps each one in document operations (one per alphabet)
 * that collect the sequences, call {@link #align} on their residues and build the alignment document.
 */
public abstract class AlignmentOperation {

    /**
     * @return the aligner's name, e.g. "MUSCLE"; the menu shows it as "name Alignment"
     */
    public abstract String getName();

    /**
     * @return where in the Align/Assemble menu the aligner goes: lower numbers come first
     */
    public abstract double getTabPosition();

    /**
     * @return true if the aligner can align sequences of this alphabet
     */
    public abstract boolean supportsAlphabet(SequenceDocument.Alphabet alphabet);

    /**
     * @return every character the aligner accepts in sequences of this alphabet, including the gap; other
     * characters are replaced before aligning
     */
    public abstract String getSupportedCharacters(SequenceDocument.Alphabet alphabet);

    /**
     * Aligns the sequences.
     *
     * @param unalignedSequences the residues of each sequence, without gaps
     * @return the aligned residues, with gaps, one per input sequence (in input order unless
     * {@link #preserveSequenceOrder(Options)} is false)
     */
    public abstract List<CharSequence> align(SequenceDocument.Alphabet alphabet, List<CharSequence> unalignedSequences,
                                             Options options, ProgressListener progressListener) throws DocumentOperationException;

    public String getDescription() {
        // Built from getName(), so the default help follows it too.
        return "Aligns sequences using " + getName();
    }

    public Icons getIcons() {
        return StandardIcons.alignment.getIcons();
    }

    public String getHelp() {
        return getDescription();
    }

    /**
     * @return the start of the unique ids of the operations made for this aligner; they add the alphabet
     */
    public String getUniqueIdPrefix() {
        // The fully qualified class name, so moving or renaming the class changes the operations'
        // ids, and two aligners of one class share the prefix.
        return getClass().getName();
    }

    /**
     * @return true if the aligner needs a licence
     */
    public boolean isProOnly() {
        return false;
    }

    public boolean isLicensedOnly() {
        // Follows isProOnly unless overridden separately.
        return isProOnly();
    }

    /**
     * @return the aligner's options for the given input
     */
    public Options getOptions(InputProperties inputProperties) throws DocumentOperationException {
        // The default ignores the input and makes options keyed by this class, with nothing added.
        return new Options(getClass());
    }

    /**
     * @return the aligner's options when the input isn't known (e.g. when setting up a workflow)
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        // Nothing is known: no location or alphabet, not pairwise, not an existing alignment.
        // maybeCircular is true, so circular choices stay available.
        return getOptions(new InputProperties(null, null, false, false, true));
    }

    /**
     * @return true if, with these options, the aligned sequences come back in input order
     */
    public boolean preserveSequenceOrder(Options options) {
        // With the default false, callers can't assume the output order matches the input order.
        return false;
    }

    /**
     * @return the aligner's score for this alignment, or null if it doesn't score alignments
     */
    public Double getScore(List<CharSequence> alignedSequences, Options options) {
        return null;
    }

    /**
     * @return true if, with these options, the aligner refines an existing alignment rather than aligning afresh
     */
    public boolean isRefine(Options options) {
        return false;
    }

    public boolean canRunOnLocalGeneious() {
        return true;
    }

    public boolean canRunOnGeneiousServer() {
        // By default an aligner runs only locally.
        return false;
    }

    /**
     * What is known about the input when the aligner's options are made.
     */
    public static class InputProperties {
        private final OperationLocationOptions locationOptions;
        private final SequenceDocument.Alphabet alphabet;
        private final boolean pairwise;
        private final boolean aligningAlignment;
        private final boolean maybeCircular;
        /**
         * Not final and not set by the constructor. It stays null until setCircularAlignmentOption
         * is called, so code that reads it must allow for null.
         */
        private Options.BooleanOption circularAlignmentOption;

        /**
         * @param locationOptions   where the alignment will run, or null if unknown
         * @param alphabet          the alphabet of the sequences, or null if unknown
         * @param pairwise          true if exactly two distinct sequences are being aligned
         * @param aligningAlignment true if the input is one existing alignment
         * @param maybeCircular     true if the sequences may all be circular, so a circular alignment can be chosen
         */
        public InputProperties(OperationLocationOptions locationOptions, SequenceDocument.Alphabet alphabet, boolean pairwise,
                               boolean aligningAlignment, boolean maybeCircular) {
            this.locationOptions = locationOptions;
            this.alphabet = alphabet;
            this.pairwise = pairwise;
            this.aligningAlignment = aligningAlignment;
            this.maybeCircular = maybeCircular;
        }

        /**
         * Set by the program after the aligner's options are made, when a circular alignment can be chosen.
         */
        public void setCircularAlignmentOption(Options.BooleanOption circularAlignmentOption) {
            this.circularAlignmentOption = circularAlignmentOption;
        }

        /**
         * @return where the alignment will run, or null if unknown
         */
        public OperationLocationOptions getLocationOptions() {
            return locationOptions;
        }

        /**
         * @return the alphabet of the sequences, or null if unknown
         */
        public SequenceDocument.Alphabet getAlphabet() {
            return alphabet;
        }

        /**
         * @return true if exactly two distinct sequences are being aligned
         */
        public boolean isPairwise() {
            return pairwise;
        }

        /**
         * @return true if the input is one existing alignment
         */
        public boolean isAligningAlignment() {
            return aligningAlignment;
        }

        /**
         * @return true if the sequences may all be circular, so a circular alignment can be chosen
         */
        public boolean isMaybeCircular() {
            return maybeCircular;
        }

        /**
         * @return the circular alignment option, or null if it hasn't been set
         */
        public Options.BooleanOption getCircularAlignmentOption() {
            return circularAlignmentOption;
        }
    }
}
