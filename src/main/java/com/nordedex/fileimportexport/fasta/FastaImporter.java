package com.nordedex.fileimportexport.fasta;

import com.nordedex.fileimportexport.Utilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

/**
 * Imports FASTA files: records of a header line starting with '>' (the sequence's name, then its description)
 * followed by lines of residues. The sequences are imported one document each, or together as an alignment.
 */
public class FastaImporter extends DocumentFileImporter {

    /**
     * The answer to "alignment or separate sequences?" for files that could be either, kept until reset (the
     * file importer resets it around the import of a directory); null to ask.
     */
    @Nullable
    public static volatile ImportUtilities.ImportDocumentType rememberedChoice = null;

    private static final String ALIGNMENT_CHOICE_PREFERENCE = "importCurrentSequencesAsAlignmentRatherThanAsSeparateSequences";
    private static final String AS_ALIGNMENT = "Alignment";
    private static final String AS_SEQUENCES = "Separate sequences";

    @Nullable
    private final SequenceDocument.Alphabet alphabet;
    private final ImportUtilities.ImportDocumentType documentType;

    /**
     * @param alphabet     the alphabet of the sequences, or null to guess it from the residues
     * @param documentType whether the sequences are imported separately or as an alignment
     */
    public FastaImporter(@Nullable SequenceDocument.Alphabet alphabet, ImportUtilities.ImportDocumentType documentType) {
        this.alphabet = alphabet;
        this.documentType = documentType;
    }

    /**
     * @return an importer for the same alphabet that imports the sequences as documentType says
     */
    public FastaImporter withDocumentType(ImportUtilities.ImportDocumentType documentType) {
        return new FastaImporter(alphabet, documentType);
    }

    @Override
    public String getFileTypeDescription() {
        return "FASTA";
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".fasta", ".fas", ".fa", ".fna", ".ffn", ".faa", ".frn", ".fsa", ".mpfa", ".nt", ".aa"};
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String firstCharacters) {
        String start = firstCharacters.stripLeading();
        if (start.startsWith(">")) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        if (start.startsWith(";")) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        List<Record> records = readRecords(file, progressListener);
        if (records.isEmpty()) {
            throw new DocumentImportException(file.getName() + " contains no FASTA sequences");
        }
        SequenceDocument.Alphabet fileAlphabet = alphabet != null ? alphabet : guessAlphabet(records);
        if (importAsAlignment(file, records)) {
            SequenceDocument[] sequences = new SequenceDocument[records.size()];
            for (int i = 0; i < records.size(); i++) {
                sequences[i] = records.get(i).toSequence(fileAlphabet);
            }
            callback.addDocument(new DefaultAlignmentDocument(FileUtilities.getFileNameWithoutExtension(file), sequences));
        } else {
            for (Record record : records) {
                if (progressListener.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }
                callback.addDocument(record.toSequence(fileAlphabet));
            }
        }
        progressListener.setProgress(1.0);
    }

    /**
     * Reads the records of a FASTA file (decompressing it if it is compressed).
     */
    private static List<Record> readRecords(File file, ProgressListener progressListener) throws IOException, DocumentImportException {
        List<Record> records = new ArrayList<>();
        long totalLength = Math.max(1, file.length());
        long charactersRead = 0;
        CompressionUtilities.CompressedFileWrapper compressed = CompressionUtilities.getCompressedFile(file);
        InputStream in = compressed != null ? compressed.getUncompressedInputStream(ProgressListener.EMPTY) : new FileInputStream(file);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1))) {
            Record current = null;
            int lineNumber = 0;
            String line;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                charactersRead += line.length() + 1;
                if (lineNumber % 1000 == 0) {
                    if (progressListener.isCanceled()) {
                        throw new DocumentImportException.Canceled();
                    }
                    // compressed files are longer than the file, so progress is capped below the end
                    progressListener.setProgress(Math.min(0.95, 0.9 * charactersRead / totalLength));
                }
                if (line.startsWith(">")) {
                    current = new Record(line.substring(1), records.size() + 1);
                    records.add(current);
                } else if (line.startsWith(";") || line.trim().isEmpty()) {
                    // comment or blank line
                } else if (current == null) {
                    throw new DocumentImportException(file.getName() + " is not a FASTA file: line " + lineNumber
                            + " comes before the first sequence name (a line starting with '>')");
                } else {
                    current.addResidues(line);
                }
            }
        }
        return records;
    }

    private static SequenceDocument.Alphabet guessAlphabet(List<Record> records) {
        StringBuilder sample = new StringBuilder();
        for (Record record : records) {
            sample.append(record.residues);
        }
        return Utilities.guessSequenceType(sample, true) == SequenceType.NUCLEOTIDE
                ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
    }

    private boolean importAsAlignment(File file, List<Record> records) {
        switch (documentType) {
            case AlignmentForced:
                return true;
            case SequencesForced:
                return false;
            default:
                if (!couldBeAlignment(records)) {
                    return false;
                }
                ImportUtilities.ImportDocumentType choice = rememberedChoice;
                if (choice == null) {
                    String answer = Dialogs.showDialogWithRememberMyPreference(
                            new Dialogs.DialogOptions(new String[]{AS_ALIGNMENT, AS_SEQUENCES}, "Import " + file.getName()),
                            "<html><b>" + file.getName() + " contains " + records.size() + " sequences of the same length with gaps.</b><br><br>"
                                    + "Do you want to import them as an alignment or as separate sequences?</html>",
                            ALIGNMENT_CHOICE_PREFERENCE, "Remember my choice");
                    choice = AS_SEQUENCES.equals(answer) ? ImportUtilities.ImportDocumentType.SequencesForced
                            : ImportUtilities.ImportDocumentType.AlignmentForced;
                    rememberedChoice = choice;
                }
                return choice == ImportUtilities.ImportDocumentType.AlignmentForced;
        }
    }

    /**
     * @return true if the file could hold an alignment: at least two sequences, all of the same length, with gaps
     */
    private static boolean couldBeAlignment(List<Record> records) {
        if (records.size() < 2) {
            return false;
        }
        int length = records.get(0).residues.length();
        boolean hasGaps = false;
        for (Record record : records) {
            if (record.residues.length() != length) {
                return false;
            }
            hasGaps |= record.residues.indexOf("-") >= 0;
        }
        return hasGaps;
    }

    /**
     * One sequence of the file.
     */
    private static final class Record {
        private final String name;
        private final String description;
        private final StringBuilder residues = new StringBuilder();

        Record(String header, int number) {
            String trimmed = header.trim();
            int space = indexOfWhitespace(trimmed);
            String headerName = space < 0 ? trimmed : trimmed.substring(0, space);
            this.name = headerName.isEmpty() ? "Sequence " + number : headerName;
            this.description = space < 0 ? "" : trimmed.substring(space + 1).trim();
        }

        private static int indexOfWhitespace(String text) {
            for (int i = 0; i < text.length(); i++) {
                if (Character.isWhitespace(text.charAt(i))) {
                    return i;
                }
            }
            return -1;
        }

        void addResidues(String line) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (!Character.isWhitespace(c) && !Character.isDigit(c)) {
                    residues.append(c);
                }
            }
        }

        DefaultSequenceDocument toSequence(SequenceDocument.Alphabet alphabet) {
            Date created = new Date();
            return alphabet == SequenceDocument.Alphabet.NUCLEOTIDE
                    ? new DefaultNucleotideSequence(name, description, residues.toString(), created)
                    : new DefaultAminoAcidSequence(name, description, residues.toString(), created);
        }
    }
}
