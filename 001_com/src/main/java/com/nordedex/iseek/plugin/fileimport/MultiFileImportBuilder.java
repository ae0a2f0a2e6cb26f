package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.ImportSourceNotes;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities.CreateSequenceListAction;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * A SequenceListBuilder for importers which will import multiple input files.
 */
public class MultiFileImportBuilder extends SequenceListBuilder {

    private List<File> pendingFiles = new ArrayList<File>();
    private File sourceFile;
    private int fileCount;
    private String summaryMessage;
    private boolean resultsSaving = false;

    public MultiFileImportBuilder(CreateSequenceListAction action, int fileCount) {
        super(action);
        this.fileCount = fileCount;
    }

    /**
     * Get a DocumentNote for the imported documents.
     * If there is an original source archive the note will refer back to it.
     * If there is no source archive, the note will list the files that were imported.
     *
     * @return a DocumentNote for the imported documents.
     */
    protected DocumentNote createNote() {
        File originalArchive = FileImporterManager.findOriginalArchive(sourceFile);
        if(originalArchive != null) {
            return ImportSourceNotes.createSourceNote(originalArchive, null);
        }else {
            return ImportSourceNotes.createSourceNote(null, pendingFiles);
        }

    }

    /**
     * Add details of the specified source files which will be used in the Document Note and as
     * the default summary.
     * The source file's name without its extension is used as the default summary.
     *
     * @param sourceFile   the file which will be referenced by the DocumentNote if no original archive is found.
     * @param containedFiles the list of files which were expanded from the archive.
     */
    public void addSourceFiles(File sourceFile, List<File> containedFiles) {
        this.sourceFile = sourceFile;
        this.pendingFiles.addAll(containedFiles);

        String defaultName = stripFileExtension(sourceFile);
        prepareForImport();
        setSummaryMessage(defaultName);
     }

    /**
     * Sets the summary message. It is cleared when sequences have already been imported.
     */
    public void setSummaryMessage(String summaryMessage) {
        if(getImportedSequenceCount() > 0) {
            // sequences have already been imported - don't offer to put them in a list
            this.summaryMessage = null;
        }else {
            this.summaryMessage = summaryMessage;
        }
    }

    protected String buildStoragePrompt(int totalSequenceCount) {

        boolean largeSequenceCount = totalSequenceCount >= 500;
        String filename = fileCount == 1 ? sourceFile.getName() : " these " + fileCount + " files";
        String message = "<b>How do you want to store the sequences from " + filename + " in " +
                ProductName.getProductName() + "?</b><br><br>";
        if (largeSequenceCount) {
            message += "<b>" + (fileCount == 1 ? "This file" : sourceFile.getName()) +
                    " contains a large number of sequences so creating a list is highly recommended</b>." +
                    " Large numbers of separately stored sequences may cause Geneious to run slowly and use more memory." +
                    "<br><br>";
        }else {
            message += "Storing the sequences in a list is recommended when there are a large number or when you plan to work with the sequences as a group.<br><br>";
        }

        return message;
    }

    private static String stripFileExtension(File originalFile) {
        String filename = originalFile.getName();
        if(filename.toLowerCase().endsWith(".gz")) {
            // strip off the gz extension
            filename = filename.substring(0, filename.length() - 3);
        }
        if(filename.contains(".")) {
            // remove the '.fa' etc
            filename = filename.substring(0, filename.lastIndexOf("."));
        }
        return filename;
    }

    public List<AnnotatedPluginDocument> importSequences(
            boolean user,
            DocumentFileImporter importer,
            SequenceCallback sequenceCallback,
            DocumentNote note,
            ProgressListener progress) throws DocumentImportException
    {
        try {
            ProgressListener cProgress = createProgressListener(importer, progress);
            List<AnnotatedPluginDocument> savedDocuments = super.storeSequences(
                    user, importer.getFileTypeDescription() + " sequences from multiple files", sequenceCallback,
                note, cProgress, summaryMessage);
            if(savedDocuments != null) {
                pendingFiles.clear();
            }
            return savedDocuments;
        } catch (DocumentOperationException.Canceled e) {
            throw new DocumentImportException.Canceled();
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private ProgressListener createProgressListener(final DocumentFileImporter importer, final ProgressListener progress) {
        return new ProgressDelegate(progress) {
            @Override
            protected void _setProgress(double fractionComplete) {
                double progressScale = getImportProgressScale(importer);
                progress.setProgress(progressScale + (1 - progressScale) * fractionComplete);
            }
        };
    }

    private String getImportedMessage() {
        int sequencesImported = getImportedSequenceCount();
        if(sequencesImported > 0) {
            return sequencesImported == 1 ? "Imported 1 sequence" :
                    "Imported " + StringUtilities.commaFormat(sequencesImported) + " sequences";
        }else {
            return null;
        }
    }

    public ProgressListener wrapProgressListener(final DocumentFileImporter importer, final ProgressListener progress) {
        return new ProgressDelegate(progress) {
            @Override
            protected void _setProgress(double fractionComplete) {
                progress.setProgress(fractionComplete * getImportProgressScale(importer));
            }

            @Override
            protected void _setMessage(String message) {
                String importedMessage = getImportedMessage();   // null when there are no sequences imported
                if(importedMessage != null) {
                    message = importedMessage;
                }
                progress.setMessage(message);
            }
        };
    }

    private class ProgressDelegate extends ProgressListener {

        private final ProgressListener progress;

        protected ProgressDelegate(ProgressListener progress) {
            this.progress = progress;
        }

        protected void _setProgress(double fraction) {
            progress.setProgress(fraction);
        }

        protected void _setIndeterminateProgress() {
            progress.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            progress.setMessage(message);
        }

        public boolean isCanceled() {
            return progress.isCanceled();
        }
    }
    private double getImportProgressScale(DocumentFileImporter importer) {
        return resultsSaving ? 0.9 : 1 - importer.getFractionOfTimeToSaveResults();
    }

    @Override
    public boolean startSaving(String title) throws DocumentOperationException {
        resultsSaving = true;

        return super.startSaving(title);
    }
}
