package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Imports a folder in another program's database format into a folder of a database here.
 */
public abstract class DatabaseFolderImporter {

    /**
     * @return the name of the database format, such as "Vector NTI Database"
     */
    public abstract String getDatabaseTypeDescription();

    /**
     * @return whether the folder looks like a database this importer reads
     */
    public abstract DocumentFileImporter.AutoDetectStatus tentativeAutoDetect(File folder);

    /**
     * Imports the folder into the destination.
     *
     * @return the folder the documents were imported into
     */
    public abstract WritableDatabaseService importFolder(File folder, WritableDatabaseService destination, Options options, ProgressListener progressListener)
            throws IOException, DocumentImportException;

    /**
     * @return options for importing the folder, or null for none
     */
    public Options getOptions(File folder, WritableDatabaseService destination, ProgressListener progressListener) throws DocumentImportException {
        return null;
    }

    /**
     * @return an identifier that stays the same between runs; by default the class name
     */
    public String getUniqueId() {
        return getClass().getName();
    }
}
