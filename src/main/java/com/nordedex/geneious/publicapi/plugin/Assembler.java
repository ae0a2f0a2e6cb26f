package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import jebl.util.ProgressListener;

/**
 * A de novo assembler or read mapper. The program's assembly operation collects the reads (and reference
 * sequences), asks the assembler for its options and calls {@link #assemble}; the assembler hands what it makes
 * to the {@link Callback}.
 */
public abstract class Assembler {

    /**
     * Whether an assembler maps reads to reference sequences.
     */
    public enum ReferenceSequenceSupport {
        /** de novo assembly only */
        NoReferenceSequence,
        /** maps to any number of reference sequences */
        MultipleReferenceSequences
    }

    /**
     * What an assembler reports for each contig.
     */
    public enum ContigOutputSupport {
        /** contig alignments of the reads, from which the program can make consensus sequences */
        ContigsOnly,
        /** only the consensus sequence of each contig */
        ConsensusOnly
    }

    /**
     * @return a unique id; by default the class name
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    public abstract String getName();

    public abstract ReferenceSequenceSupport getReferenceSequenceSupport();

    public abstract ContigOutputSupport getContigOutputSupport();

    /**
     * @return true if the assembler reports the reads it didn't use ({@link Callback#addUnusedReads})
     */
    public abstract boolean providesUnusedReads();

    /**
     * @param locationOptions where the assembly will run
     * @param inputProperties what is known about the input
     */
    public abstract Options getOptions(OperationLocationOptions locationOptions, AssemblerInput.Properties inputProperties) throws DocumentOperationException;

    /**
     * Assembles the input, handing results to the callback.
     */
    public abstract void assemble(Options options, AssemblerInput input, ProgressListener progressListener, Callback callback) throws DocumentOperationException;

    /**
     * Receives what an assembler makes.
     */
    public abstract static class Callback {

        /**
         * @param contig             a contig alignment of reads (for read mappers, including its reference sequence),
         *                           or null if the assembler only gives a consensus
         * @param contigConsensus    the contig's consensus sequence, or null to have it calculated from the contig
         * @param isThisTheOnlyContig true if the assembler made exactly this one contig
         */
        public abstract void addContigDocument(SequenceAlignmentDocument contig, NucleotideSequenceDocument contigConsensus,
                                               boolean isThisTheOnlyContig, ProgressListener progressListener) throws DocumentOperationException;

        /**
         * @param unusedReads reads the assembler didn't put in any contig
         */
        public abstract void addUnusedReads(SequenceListDocument unusedReads, ProgressListener progressListener) throws DocumentOperationException;

        /**
         * Adds any other document the assembler made (a report, a tree...).
         */
        public abstract void addDocument(AnnotatedPluginDocument document, ProgressListener progressListener) throws DocumentOperationException;

        /**
         * @param html extra text (html) for the assembly report
         */
        public abstract void addAssemblyReportText(String html);
    }
}
