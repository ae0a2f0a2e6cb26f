package com.nordedex.geneious.common.privateapi;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * An importer of the program's own file formats, which writes the documents straight into a database (keeping
 * their folders, links and history) rather than handing them one by one to an import callback.
 */
public abstract class InternalDocumentFileImporter extends DocumentFileImporter {

    /**
     * Imports the documents of the file into the database.
     *
     * @param file              the file to import
     * @param destination       the folder to import into
     * @param callback          told of each document imported
     * @param importedDocuments the documents imported are added to it
     * @param inBackground      true if the batch import runs in the background
     * @param progressListener  reports progress and says whether to cancel
     */
    public abstract void importDocuments(File file, WritableDatabaseService destination, ImportCallback callback, List<AnnotatedPluginDocument> importedDocuments,
                                         boolean inBackground, ProgressListener progressListener) throws DocumentImportException;
}
