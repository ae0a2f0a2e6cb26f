package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Exports documents to a file of one format. An exporter implements one of the two export methods.
 */
public abstract class DocumentFileExporter {

    public abstract String getFileTypeDescription();

    /**
     * @return the extension of the format's files, such as ".fasta"
     */
    public abstract String getDefaultExtension();

    /**
     * @return the selections of documents this exporter can export
     */
    public abstract DocumentSelectionSignature[] getSelectionSignatures();

    /**
     * Exports the documents, by default by exporting their loaded plugin documents.
     */
    public void export(File file, AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        PluginDocument[] pluginDocuments = new PluginDocument[documents.length];
        for (int i = 0; i < documents.length; i++) {
            try {
                pluginDocuments[i] = documents[i].getDocument();
            } catch (DocumentOperationException e) {
                throw new IOException("Couldn't load " + documents[i].getName() + ": " + e.getMessage(), e);
            }
        }
        export(file, pluginDocuments, progressListener, options);
    }

    /**
     * Exports plugin documents; exporters that only work on annotated documents override the other export method.
     */
    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        throw new UnsupportedOperationException(getClass().getName() + " can only export annotated documents");
    }

    /**
     * @return options for exporting, or null for none
     */
    public Options getOptions() {
        return null;
    }

    /**
     * @return options for exporting these documents; by default {@link #getOptions()}
     */
    public Options getOptions(AnnotatedPluginDocument[] documents) {
        return getOptions();
    }

    /**
     * @return options for exporting these documents as one of several exports; by default as {@link #getOptions(AnnotatedPluginDocument[])}
     */
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] documents) {
        return getOptions(documents);
    }

    /**
     * @return an identifier that stays the same between runs; by default the class name
     */
    public String getUniqueId() {
        return getClass().getName();
    }

    public boolean isProOnly() {
        return false;
    }

    /**
     * @return true if the format can't hold everything in a document, so exporting may lose information
     */
    public boolean mayDiscardInformation() {
        return true;
    }
}
