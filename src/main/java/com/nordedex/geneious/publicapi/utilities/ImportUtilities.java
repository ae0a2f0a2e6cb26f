package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.IOException;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Choices that control importing files, and the importing that the program provides at start-up.
 */
public final class ImportUtilities {

    /**
     * What to do with a sequence that holds characters that are not valid residues.
     */
    public enum ActionWhenInvalid {
        /** Don't import the sequence. */
        DiscardSequence,
        /** Import the sequence as it is. */
        ImportWithInvalidBases,
        /** Take the invalid characters out. */
        RemoveInvalidBases,
        /** Put the ambiguity character (N, X) in place of each invalid one. */
        ReplaceInvalidBases,
        /** Put a gap in place of each invalid character. */
        ReplaceInvalidBasesWithGaps
    }

    /**
     * Whether the sequences imported from a file are kept together in a sequence list.
     */
    public enum CreateSequenceListAction {
        /** Ask the user, for each file. */
        AskUser,
        /** Ask the user once, for all files of an import. */
        AskUserOnce,
        /** Put the sequences of a file into a sequence list. */
        CreateSequenceList,
        /** Import each sequence as a document of its own. */
        CreateStandAloneSequences
    }

    /**
     * Whether a file of sequences (e.g. FASTA) is read as separate sequences or as an alignment.
     */
    public enum ImportDocumentType {
        /** Always separate sequences. */
        SequencesForced,
        /** Always an alignment. */
        AlignmentForced,
        /** Decide from the file, asking the user when it could be either. */
        AskUserIfAmbiguous
    }

    /**
     * What the files of an import are meant as.
     */
    public enum ImportSource {
        /** Ordinary documents. */
        DEFAULT,
        /** Primers, for the primer database. */
        PRIMERS
    }

    /**
     * What the program provides at start-up.
     */
    public interface Implementation {
        /**
         * Reads the sequences of a FASTA file, checked (invalid residues are replaced).
         */
        List<SequenceDocument> importFastaSequences(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener)
                throws IOException, DocumentImportException;

        /**
         * Reads a FASTA file as an alignment, checked (invalid residues are replaced).
         */
        SequenceAlignmentDocument importFastaAlignment(File fastaFile, SequenceDocument.Alphabet alphabet, ProgressListener progressListener)
                throws IOException, DocumentImportException;

        /**
         * Imports a file with the given importer, checking the sequences.
         *
         * @return the documents imported
         */
        List<AnnotatedPluginDocument> importDocuments(File file, DocumentFileImporter importer, ActionWhenInvalid actionWhenInvalid,
                                                      ProgressListener progressListener) throws IOException, DocumentImportException;

        /**
         * Imports files, choosing the importer for each file, and passes each checked document to the callback.
         */
        void importDocuments(List<File> files, DocumentFileImporter.ImportCallback callback, ActionWhenInvalid actionWhenInvalid,
                             ImportDocumentType importDocumentType, SequenceDocument.Alphabet alphabet, ProgressListener progressListener)
                throws IOException, DocumentImportException;

        /**
         * Imports files into a folder of a database, choosing the importer for each file.
         *
         * @return the documents imported
         */
        List<AnnotatedPluginDocument> importFilesToDatabase(List<File> files, WritableDatabaseService destination,
                                                            CreateSequenceListAction createSequenceListAction, ImportDocumentType importDocumentType,
                                                            ProgressListener progressListener) throws DocumentImportException;
    }

    private static volatile Implementation implementation;

    private ImportUtilities() {
    }

    /**
     * Called once at start-up by the program.
     */
    public static void setImplementation(Implementation implementation) {
        ImportUtilities.implementation = implementation;
    }
}
