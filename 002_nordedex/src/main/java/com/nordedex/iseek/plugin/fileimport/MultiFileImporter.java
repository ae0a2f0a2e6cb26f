/*
 * Gathers sequences from several imported files into one SequenceCollector and saves them
 * together, for example as a single sequence list. importFiles is called for each source file: it
 * adds that file's parts to pendingFiles, reads sequences, and keeps the file's base name as a
 * summary only while no sequence has been found. importSequences then saves the results and clears
 * pendingFiles if the save returns documents. Progress is split between two listeners:
 * createProgressListener maps reading onto the first share of the bar, and saving maps onto the
 * rest. The share changes once createSequenceList sets saveStarted.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.sequencelist.SequenceCollector;
import com.nordedex.fileimportexport.ImportSourceNotes;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class MultiFileImporter extends SequenceCollector {

    /**
     * Holds the latest file passed to importFiles and is used by the source note and the storage
     * prompt.
     */
    private File sourceFile;
    /**
     * Accumulates across importFiles calls until a save returns documents, and serves as the
     * source note when no original archive is found.
     */
    private List<File> pendingFiles = new ArrayList<File>();
    private String summaryMessage;
    private int fileCount;
    /**
     * Set by createSequenceList and never reset, so the progress split stays at 0.9 once it has
     * been set.
     */
    private boolean saveStarted = false;

    public MultiFileImporter(ImportUtilities.CreateSequenceListAction sequenceListAction, int fileCount) {
        super(sequenceListAction);
        this.fileCount = fileCount;
    }

    @Override
    protected DocumentNote createDocumentNote() {
        // An original archive takes precedence over the list of pending files as the recorded
        // source.
        File sourceArchive = FileImporterManager.findOriginalArchive(sourceFile);
        if (sourceArchive != null) {
            return ImportSourceNotes.createSourceNote(sourceArchive, null);
        } else {
            return ImportSourceNotes.createSourceNote(null, pendingFiles);
        }
    }

    public void importFiles(File sourceFile, List<File> filesToImport) {
        this.sourceFile = sourceFile;
        this.pendingFiles.addAll(filesToImport);
        String message = stripExtension(sourceFile);
        super.readSequences();
        // Set after reading so the check sees the sequence count that includes this file.
        setSummaryMessage(message);
    }

    public void setSummaryMessage(String summaryMessage){
        // Any sequence found clears the summary, so the file name is only kept when nothing was
        // read.
        if(getSequenceCount() > 0) {
            this.summaryMessage = null;
        }
        else{
            this.summaryMessage = summaryMessage;
        }
    }

    @Override
    protected String buildStoragePrompt(int nSequences) {
        // The threshold is inclusive: 500 sequences gets the strong recommendation, while 499 gets
        // the milder text.
        boolean largeNumber = nSequences >= 500;
        String prompt = "<b>How do you want to store the sequences from " +
                (fileCount == 1? sourceFile.getName() : " these " + fileCount + " files") + " in "
                + ProductName.getName() + "?</b><br><br>";

        if(largeNumber) {
            // With several files, the large-number warning names only the latest sourceFile.
            String associatedFiles = fileCount == 1? "This file" : sourceFile.getName();
            prompt += "<b>" + associatedFiles + " contains a large number of sequences " +
                            "so creating a list is highly recommended</b>. " +
                            "Large numbers of separately stored sequences may cause " +
                            "Geneious to run slowly and use more memory.<br><br>";
        }
        else{
            prompt += "Storing the sequences in a list is recommended when there are a large number or when you plan to " +
                    "work with the sequences as a group.<br><br>";
        }
        return prompt;
    }

    private static String stripExtension(File file) {
        String name = file.getName();

        // remove compression extension
        if (name.toLowerCase().endsWith(".gz")) {
            // The .gz check ignores case. For example, "reads.fasta.gz" becomes "reads.fasta" and
            // then "reads", while "README" stays unchanged.
            name = name.substring(0, name.length() - 3);
        }

        // remove file type extension
        if (name.contains(".")) {
            name = name.substring(0, name.lastIndexOf("."));
        }
        return name;
    }

    public List<AnnotatedPluginDocument> importSequences(boolean save, final DocumentFileImporter importer,
            SequenceCollector.WhatToImport whatToImport, DocumentNote documentNote, ProgressListener progressListener) throws DocumentImportException {
        try {
            ProgressListener scaledProgressListener = scaledProgressListener(importer, progressListener);
            List<AnnotatedPluginDocument> importedDocuments = super.saveSequences(save,
                    importer.getFileTypeDescription() + " sequences from multiple files", whatToImport, documentNote,
                    scaledProgressListener, summaryMessage);
            if (importedDocuments != null) {
                // A null result leaves pendingFiles intact, so the source note of a later save
                // still includes them.
                pendingFiles.clear(); // Save operation was successful.  Clear the list
            }
            return importedDocuments;
        } catch (DocumentOperationException.Canceled e) {
            // Cancellation becomes the import-side Canceled exception instead of being wrapped
            // with a message.
            throw new DocumentImportException.Canceled();
        } catch (DocumentOperationException e1) {
            throw new DocumentImportException(e1.getMessage(), e1);
        }
    }

    private ProgressListener scaledProgressListener(final DocumentFileImporter importer, final ProgressListener progressListener) {
        return new ForwardingProgressListener(progressListener) {
            @Override
            protected void _setProgress(double fractionComplete) {
                // For example, if the importer reports 0.2 of its time for saving and saving has
                // not started, the start is 0.8 and fraction 0.5 maps to 0.9. After saveStarted,
                // the start is 0.9 and 0.5 maps to 0.95.
                double startFrom = getSaveProgressShare(importer);
                double totalRemaining = 1 - startFrom;
                double realProgress = startFrom + fractionComplete * totalRemaining;
                progressListener.setProgress(realProgress);
            }
        };
    }

    private String buildImportedMessage() {
        int nSequences = getSequenceCount();
        String message = null;
        if(nSequences > 0){
            if(nSequences == 1) {
                message = "Imported 1 sequence";
            }
            else{
                message = "Imported " + StringUtilities.commaFormat(nSequences) + " sequences";
            }
        }
        return message;
    }


    public ProgressListener createProgressListener(final DocumentFileImporter importer, final ProgressListener callback) {
        return new ForwardingProgressListener(callback) {
            @Override
            protected void _setProgress(double fractionCompleted) {
                // Reading fills the bar from 0 up to the share. For example, a share of 0.8 and
                // fraction 0.5 give 0.4, and the saving listener picks up where reading stops.
                double share = getSaveProgressShare(importer);
                double progress = fractionCompleted * share;
                callback.setProgress(progress);
            }

            @Override
            protected void _setMessage(String message) {
                // Once any sequence has been read, the importer's message is replaced by a count
                // such as "Imported 1 sequence".
                String nSequences = buildImportedMessage();
                if(nSequences != null){
                    message = nSequences;
                }
                callback.setMessage(message);
            }
        };
    }

    /**
     * Passes each call to the wrapped listener unless a subclass overrides it. Delegating
     * isCanceled lets cancellation reach the importer and the save.
     */
    private class ForwardingProgressListener extends ProgressListener{
        private final ProgressListener _progressListener;

        protected ForwardingProgressListener(ProgressListener progressListener) {
            this._progressListener = progressListener;
        }

        protected void _setProgress(double fractionCompleted) {
            _progressListener.setProgress(fractionCompleted);
        }

        protected void _setIndeterminateProgress() {
            _progressListener.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            _progressListener.setMessage(message);
        }

        public boolean isCanceled() {
            return _progressListener.isCanceled();
        }
    }

    /**
     * The reading portion of the progress bar. It is 0.9 once saving has started, otherwise 1
     * minus the importer's expected save fraction.
     */
    private double getSaveProgressShare(DocumentFileImporter importer) {
        return saveStarted? 0.9 : 1 - importer.getFractionOfTimeToSaveResults();
    }


    @Override
    public boolean createSequenceList(String suggestedListName) throws DocumentOperationException {
        // Set before calling the superclass so progress reported during list creation already uses
        // the 0.9 split.
        saveStarted = true;
        return super.createSequenceList(suggestedListName);
    }
}
