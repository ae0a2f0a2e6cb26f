package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import jebl.util.ProgressListener;

import java.io.File;
import java.util.List;

/**
 * What an {@link Assembler} assembles: read libraries and, for read mappers, reference sequences. The assembly
 * operation provides it; sequences are fetched lazily since there may be millions of reads.
 */
public abstract class AssemblerInput {

    /**
     * @return the number of reference sequences (0 for de novo assembly)
     */
    public abstract int getNumberOfReferenceSequences();

    /**
     * @param index from 0 to {@link #getNumberOfReferenceSequences()} - 1
     */
    public abstract NucleotideSequenceDocument getReferenceSequence(int index, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * @param index from 0 to {@link #getNumberOfReferenceSequences()} - 1
     * @return the stored reference sequence, for linking a contig's reference back to it
     */
    public abstract SequenceAlignmentDocument.ReferencedSequence getReferenceSequenceReference(int index);

    /**
     * @return the total number of reads in all libraries
     */
    public abstract long getNumberOfReadSequences();

    /**
     * @return the read libraries, each with its own pairing
     */
    public abstract List<Library> getLibraries();

    /**
     * @return all reads as one library
     */
    public abstract Library getMergedLibraries(ProgressListener progressListener) throws DocumentOperationException;

    /**
     * A set of reads sequenced together (possibly as pairs).
     */
    public abstract static class Library {
        /**
         * Writes the reads to files for an external program: FASTQ if the reads have qualities, else FASTA.
         *
         * @param fileNamePrefix             the path and start of the name of each file written
         * @param forceFasta                 true to write FASTA even when the reads have qualities
         * @param singleFile                 true to write paired reads interlaced in one file rather than one file per mate
         * @param replaceSpacesWithUnderscores true to replace spaces in read names
         * @return the files written
         */
        public abstract List<File> asFastqOrFastaFiles(File fileNamePrefix, boolean forceFasta, boolean singleFile,
                                                       boolean replaceSpacesWithUnderscores, ProgressListener progressListener) throws DocumentOperationException;
    }

    /**
     * What is known about an assembly's input before it runs: used to choose the assembler's options.
     */
    public static class Properties {
        /**
         * Set only in the constructor and never checked, so a negative count is kept as given.
         */
        private final int numberOfReferenceSequences;
        /**
         * A long, matching AssemblerInput.getNumberOfReadSequences, which counts the reads of all
         * libraries together.
         */
        private final long numberOfReadSequences;

        /**
         * Stores the counts as given, without checks. Zero reference sequences marks a de novo
         * assembly, which is the case the options are chosen for.
         */
        public Properties(int numberOfReferenceSequences, long numberOfReadSequences) {
            this.numberOfReferenceSequences = numberOfReferenceSequences;
            this.numberOfReadSequences = numberOfReadSequences;
        }

        /**
         * @return the number of reference sequences (0 for de novo assembly)
         */
        public int getNumberOfReferenceSequences() {
            // 0 here means de novo assembly, where no reference sequence can be fetched.
            return numberOfReferenceSequences;
        }

        /**
         * @return the total number of reads in all libraries
         */
        public long getNumberOfReadSequences() {
            return numberOfReadSequences;
        }
    }
}
