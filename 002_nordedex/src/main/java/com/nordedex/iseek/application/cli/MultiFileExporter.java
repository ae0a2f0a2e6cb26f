/*
 * Wraps a single-file exporter so it writes one result per document into a directory. Document i
 * goes to "dir/i/result/result.ext", and a failure for that document goes to "dir/i/exception.txt"
 * without stopping the rest of the batch. Options, extension and the file type description come
 * from the wrapped exporter. The selection signatures are widened so that a single-document
 * signature accepts any number of documents.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Wraps an existing exporter, converting something that writes only one file, to something that writes as many files
 * as are asked for.
 */
@SuppressWarnings({"Convert2Lambda", "Anonymous2MethodRef"})
public class MultiFileExporter extends DocumentFileExporter {
    public static final String EXPORTER_NAME = "MultiFileExporter";

    public static final String INTERNAL_EXPORTER_KEY = "internalExporter";

    private final DocumentFileExporter internalExporter;

    public MultiFileExporter(DocumentFileExporter internal) {
        this.internalExporter = internal;
    }

    @Override
    public Options getOptions() {
        return internalExporter.getOptions();
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        return internalExporter.getOptions(documentsToExport);
    }

    @Override
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] documentsToExport) {
        return internalExporter.getOptionsForBatchExport(documentsToExport);
    }

    @Override
    public String getFileTypeDescription() {
        return "A multi-file wrapper exporter for " + internalExporter.getUniqueId();
    }

    @Override
    public String getDefaultExtension() {
        return internalExporter.getDefaultExtension();
    }

    @Override
    public void export(File fileOrDirectory, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        int size = documents.length;
        // Progress is split evenly, with one subtask for each document.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, size);
        // The target must either not exist yet or be a directory; an existing plain file is
        // rejected before anything is written.
        if (FileUtilities.exists(fileOrDirectory) && !fileOrDirectory.isDirectory()) {
            throw new IOException("Sorry, file " + fileOrDirectory.getAbsolutePath() + " exists and is a file, not a directory.");
        }

        for (int i = 0; i < size; i++) {
            compositeProgressListener.beginSubtask();
            File exportDir = new File(fileOrDirectory, "" + i);

            File resultDir = new File(exportDir, "result");
            // mkdirs returns false when the directory already exists, so that alone is not an
            // error; it fails only if the path is still not a directory.
            boolean ok = resultDir.mkdirs();
            if (!ok && !resultDir.isDirectory()) {
                throw new IOException("Sorry, this exporter wants to export to subdirectory " + resultDir.getAbsolutePath() + ", but the directory could not be established. One or more of the subdirectories could not be created.");
            }

            // each document is exported on its own into its numbered subdirectory
            AnnotatedPluginDocument document = documents[i];

            File resultFile = new File(resultDir, resultFileName());
            checkNotDirectory(resultFile);

            File exceptionFile = new File(exportDir, "exception.txt");
            checkNotDirectory(exceptionFile);

            // Each document is checked alone against the wrapped exporter's original, unwidened
            // signatures, because the inner export receives exactly one document.
            if (!DocumentSelectionSignature.matches(internalExporter.getSelectionSignatures(), Collections.singletonList(document))) {
                DocumentOperationException ex = new DocumentOperationException("Document " + document.getName() + " (" + document.getDocumentClass() + ") does not match any of the selection signatures for exporter " + internalExporter.getUniqueId());
                CliRunner.writeExceptionToFile(exceptionFile, new IOException(ex));
            } else {
                try {
                    internalExporter.export(resultFile, new AnnotatedPluginDocument[] { document }, compositeProgressListener, options);
                } catch (IOException ex) {
                    CliRunner.writeExceptionToFile(exceptionFile, ex);
                }
            }
        }
    }

    private static void checkNotDirectory(File file) throws IOException {
        if (file.isDirectory()) {
            throw new IOException("Sorry, this exporter needs to be able to write to file " + file.getAbsolutePath() + ", but it already exists and is a directory");
        }
    }

    private String resultFileName() {
        String defaultExtension = internalExporter.getDefaultExtension();
        // For example, an extension of "fasta" or of ".fasta" both give "result.fasta".
        return "result" + (defaultExtension.startsWith(".") ? "" : ".") + defaultExtension;
    }

    // The variant taking plain PluginDocument arrays always throws; only the annotated-document
    // export is supported.
    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        throw new UnsupportedOperationException("Please use the AnnotatedPluginDocument variant only");
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return Arrays.stream(internalExporter.getSelectionSignatures()).map(MultiFileExporter::widenSignature)
                .toArray(DocumentSelectionSignature[]::new);
    }

    private static DocumentSelectionSignature widenSignature(DocumentSelectionSignature signature) {
        DocumentSelectionSignature.DocumentSelectionSignatureAtom[] atoms = signature.getSignature();
        if (atoms.length == 1) {
            DocumentSelectionSignature.DocumentSelectionSignatureAtom atom = atoms[0];
            // For example, an atom of PluginDocument with range 1..1 becomes 1..Integer.MAX_VALUE.
            // The class is compared by identity, so an atom naming a subclass, or any multi-atom
            // signature, is returned unchanged.
            if (atom.selectionClass == PluginDocument.class && atom.from == 1 && atom.to == 1) {
                return new DocumentSelectionSignature(new DocumentSelectionSignature.DocumentSelectionSignatureAtom(atom.selectionClass, 1, Integer.MAX_VALUE));
            }
        }
        return signature; //unchanged
    }
}
