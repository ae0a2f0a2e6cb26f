/*
 * Adds a database to a sequence database super-service, taking its content either from loaded
 * documents or from a file. The constructor resolves the service by name and checks that it can
 * add databases. It then fixes the query type, either from an explicit string or from the first
 * input document. After that, getOptions asks the service for add-database options for that type,
 * restoreOptionsFromFile fills in their values, and runOperation performs the add. Failures during
 * the add are written to the exception file rather than thrown to the caller.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

import org.jdom.JDOMException;

public class AddDatabaseOperation implements OperationTask {

    private final SequenceDatabaseSuperService databaseService;
    private final String databaseName;
    @Nullable private final DatabaseService.SequenceSearchQueryType queryType;
    @Nullable private final File inputFile;
    @Nullable private final List<AnnotatedPluginDocument> inputDocuments;
    private final TaskOutputFiles target;

    public AddDatabaseOperation(String serviceName, String databaseName,
                                @Nullable String queryTypeStr, @Nullable File inputFile,
                                @Nullable List<AnnotatedPluginDocument> inputDocuments,
                                TaskOutputFiles target) throws DatabaseServiceException
    {
        GeneiousService service = PluginUtilities.getGeneiousService(serviceName);
        if(service == null) {
            throw new DatabaseServiceException(
                    "Service for " + serviceName + " does not exist", false);
        }
        if(!(service instanceof SequenceDatabaseSuperService)) {
            throw new DatabaseServiceException(
                    "Service for " + serviceName + " does not support adding of databases", false);
        }
        this.databaseName = databaseName;
        this.databaseService = (SequenceDatabaseSuperService)service;
        this.inputFile = inputFile;
        this.inputDocuments = inputDocuments;

        // Two input shapes are accepted: documents, with or without a type string, or a type
        // string together with a file. For example, null documents with type "PROTEIN" but no file
        // are rejected here.
        if(inputDocuments == null && (queryTypeStr == null || inputFile == null)) {
            throw new IllegalArgumentException(
                    "Either pass in non-null inputDocs, " +
                    "or a non null database type and a non null input file");
        }
        // An explicit type string wins even when documents are present; valueOf throws
        // IllegalArgumentException for a name that is not a constant of the enum.
        if(queryTypeStr != null) {
            queryType = DatabaseService.SequenceSearchQueryType.valueOf(queryTypeStr);
        } else {
            // The check above guarantees inputDocuments is non-null on this branch, because a null
            // type string is only allowed alongside documents.
            if(inputDocuments.isEmpty()) {
                throw new DatabaseServiceException(
                        "Input file contained no documents", false);
            }
            queryType = queryTypeOf(inputDocuments);
            if(queryType == null) {
                throw new DatabaseServiceException(
                        "Unsupported document types contained in input file", false);
            }
        }
        this.target = target;
    }

    /**
     * The type is judged from the first document alone, so the others are assumed to be of the
     * same kind. Any document kind other than a sequence, sequence list or alignment yields null,
     * which the constructor turns into an error.
     */
    private static DatabaseService.SequenceSearchQueryType queryTypeOf(List<AnnotatedPluginDocument> inputDocs)
            throws DatabaseServiceException
    {
        // Loading the document goes through getDocumentOrThrow, so a load failure surfaces as a
        // DatabaseServiceException, the type this method and the constructor declare.
        PluginDocument doc = inputDocs.get(0).getDocumentOrThrow(DatabaseServiceException.class);
        if(doc instanceof SequenceDocument) {
            SequenceDocument sequence = (SequenceDocument)doc;
            return SequenceUtilities.getAlphabet(sequence) == SequenceDocument.Alphabet.NUCLEOTIDE
                    ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE
                    : DatabaseService.SequenceSearchQueryType.PROTEIN;
        } else if(doc instanceof SequenceListDocument) {
            SequenceListDocument seqList = (SequenceListDocument)doc;
            // A list holding even one nucleotide sequence counts as NUCLEOTIDE; a list with no
            // nucleotide sequences, including one that is empty, counts as PROTEIN.
            return seqList.getNucleotideSequences().isEmpty()
                    ? DatabaseService.SequenceSearchQueryType.PROTEIN
                    : DatabaseService.SequenceSearchQueryType.NUCLEOTIDE;
        } else if(doc instanceof SequenceAlignmentDocument) {
            SequenceAlignmentDocument seqAln = (SequenceAlignmentDocument)doc;
            // An alignment is typed by the alphabet of its first sequence only.
            return SequenceUtilities.getAlphabet(seqAln.getSequence(0)) == SequenceDocument.Alphabet.NUCLEOTIDE
                    ? DatabaseService.SequenceSearchQueryType.NUCLEOTIDE_ALIGNMENT
                    : DatabaseService.SequenceSearchQueryType.PROTEIN_ALIGNMENT;
        } else {
            return null;
        }
    }

    @Override
    public Options getOptions() throws DocumentOperationException {
        return databaseService.getAddDatabaseOptions(queryType);
    }

    @Override
    public void restoreOptionsFromFile(Options options, File optionsFile)
            throws DocumentOperationException, JDOMException, IOException {
        GeneiousServerOperationUtilities.restoreOptionsValuesFromFile(
                      optionsFile,
                      options,
                      "adding database to " + databaseService.getName(),
                      ProductName.current());
    }

    @Override
    public void runOperation(Options options, ProgressListener progressListener) {
        try {
            // When both documents and a file are present, the documents take precedence. Only the
            // file path passes queryType explicitly, because the service cannot infer it from
            // documents there.
            if(inputDocuments != null) {
                databaseService.addDatabase(
                        inputDocuments.toArray(new AnnotatedPluginDocument[inputDocuments.size()]),
                        databaseName,
                        options, progressListener);
            } else {
                databaseService.addDatabase(
                        inputFile, databaseName, options, progressListener, queryType);
            }
            // Progress is marked complete only when addDatabase returns without an exception.
            progressListener.setProgress(1.0);
        } catch(Exception ex) {
            // The exception is swallowed here; when no exception file is configured, the failure
            // leaves no trace for the caller.
            File exceptionFile = target.exceptionFile;
            if(exceptionFile != null) {
                CliRunner.writeExceptionToFile(exceptionFile, ex);
            }
        }
    }
}
