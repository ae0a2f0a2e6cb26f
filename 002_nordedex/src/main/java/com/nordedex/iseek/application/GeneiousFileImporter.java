/*
 * Detects and imports files in the native format, handing both the detection and the import to
 * LocalDatabaseExporterImporter.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.privateapi.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Imports a Geneious document file.
 */
public class GeneiousFileImporter extends InternalDocumentFileImporter {
    public String getUniqueId() {
        return "geneious";
    }

    public String[] getPermissibleExtensions() {
        // Compressed .zip and .gz variants and plain .xml are accepted alongside .geneious.
        return new String[] {".geneious", ".geneious.zip", ".geneious.gz", ".xml"};
    }

    public String getFileTypeDescription() {
        return "Geneious";
    }

    public DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File fileToCheck, String startOfContents) {
        return LocalDatabaseExporterImporter.detectFileType(fileToCheck, startOfContents);
    }

    public void importDocuments(File importFile, DocumentFileImporter.ImportCallback callback, ProgressListener progress) {
        assert false;
    }

    @Override
    public void importDocuments(File importFile, WritableDatabaseService service, DocumentFileImporter.ImportCallback callback, List<AnnotatedPluginDocument> parentFolders, boolean force, ProgressListener progress) {
        // The force flag becomes the enabled state of a fresh ImportProgress, which goes to the
        // shared import routine together with the target service, callback and parent folders.
        ImportProgress importProgress = new ImportProgress();
        importProgress.setOptionEnabled(force);
        LocalDatabaseExporterImporter.importDocuments(importFile, service, callback, parentFolders, importProgress, progress);
    }
}
