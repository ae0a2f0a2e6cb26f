package com.nordedex.geneious.publicapi.databaseservice;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;

import jebl.util.ProgressListener;

import java.io.File;

/**
 * A service holding sequence databases (e.g. for BLAST) to which the user can add databases of their own.
 */
public abstract class SequenceDatabaseSuperService extends GeneiousService {

    /**
     * @param type the kind of sequences the new database will hold
     * @return the options for adding such a database
     * @throws DocumentOperationException if the options can't be created
     */
    public abstract Options getAddDatabaseOptions(DatabaseService.SequenceSearchQueryType type) throws DocumentOperationException;

    /**
     * Adds a database made of the sequences in documents.
     *
     * @throws DatabaseServiceException if it can't be added
     */
    public abstract void addDatabase(AnnotatedPluginDocument[] documents, String databaseName, Options options, ProgressListener progressListener) throws DatabaseServiceException;

    /**
     * Adds a database made of the sequences in a file.
     *
     * @throws DatabaseServiceException if it can't be added
     */
    public abstract void addDatabase(File sequenceFile, String databaseName, Options options, ProgressListener progressListener,
                                     DatabaseService.SequenceSearchQueryType type) throws DatabaseServiceException;
}
