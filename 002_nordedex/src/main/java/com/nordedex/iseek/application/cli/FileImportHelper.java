/*
 * Imports files into the local database for command-line tasks. importAndRemapUrns imports the
 * inputs and rewrites URNs in a text file using the URN map from an archive import through
 * LocalDatabaseExporterImporter. It returns the imported documents not matched by the remapped
 * URNs, together with that import result. importFilesWithAction imports each file separately,
 * stamps every document with its relative path and document class, saves them, and returns one
 * list per file. Import failures surface as unchecked RuntimeExceptions.
 */
package com.nordedex.iseek.application.cli;

import com.nordedex.geneious.privateApi.GeneiousServerOperationUtilities;
import com.nordedex.geneious.privateApi.ListFromCombinationOfLists;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.LocalImportResult;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.google.common.base.Function;
import com.google.common.collect.BiMap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class FileImportHelper {
    
    /**
     * Set by setRelativePath to the forward-slash path of the document's database relative to the
     * local database.
     */
    private static DocumentField relativePathField = new DocumentField(
            "Relative Path",
            "The relative path of this document against the root database service it resides in",
            "rootDatabaseRelativePath",
            String.class, true, false
    );
    /**
     * Set by setDocumentClass to the class name returned by getDocumentClass.
     */
    private static DocumentField documentClassField = new DocumentField("Document Class", "", "documentClass", String.class, false, false);

    //hidden utility class
    private FileImportHelper() {

    }

    /**
     * Imports files into a local db, if provided, remaps the provided URNs.
     * @param inputFiles imports files into a local db
     * @param urns the urns to be remapped onto files
     * @param newUrnsFile  the file in which old urns are replaced by the newly imported urns
     * @return the imported documents whose urns are not among the remapped urns
     */
    public static DocumentBatch importAndRemapUrns(List<File> inputFiles, URN[] urns, @Nullable File newUrnsFile) throws IOException {
        // Documents come back grouped per input file, and importResult is null unless an archive
        // file read by LocalDatabaseExporterImporter was among the inputs.
        ImportResults results = importToLocalDatabase(inputFiles);
        LocalImportResult importResult = results.importResult;


        BiMap<URN, URN> inputUrnsMap = null;

        // Without a URN file no remapping happens, newUrns stays empty and every imported document
        // ends up in the returned batch.
        if (newUrnsFile != null) {
            inputUrnsMap = remapUrns(importResult, newUrnsFile, urns);
        }
        List<URN> newUrns = new ArrayList<>();
        if (inputUrnsMap != null) {

            // Each requested URN is looked up in the inverted map; URNs with no entry are logged
            // and skipped rather than failing the import.
            BiMap<URN, URN> newToOldMap = inputUrnsMap.inverse();
            for (URN urn : urns) {
                URN newUrn = newToOldMap.get(urn);
                if (newUrn == null) {
                    Logs.warning("Couldn't find new Urn for old Urn: " + urn + ", map was " + newToOldMap);
                } else {
                    newUrns.add(newUrn);
                }
            }
        }
        final List<AnnotatedPluginDocument> matchedDocs = new ArrayList<>();
        final List<AnnotatedPluginDocument> unmatchedDocs = new ArrayList<>();
        // Documents from all file groups are scanned as one list; a document whose URN is in
        // newUrns is set aside, and the rest are returned.
        partitionByPredicate(ListFromCombinationOfLists.of(results.documentGroups), matchedDocs, unmatchedDocs,
                new Function<AnnotatedPluginDocument, Boolean>() {
                    @Override
                    public Boolean apply(AnnotatedPluginDocument doc) {
                        return newUrns.contains(doc.getURN());
                    }
                }
        );
        // Example: 3 imported documents, 1 of which has a URN in newUrns, return a batch of the
        // other 2.
        return new DocumentBatch(unmatchedDocs, importResult);
    }

    /**
     * Imports files to a local db
     * @param inputFiles the input files to be imported
     * @return the groups of imported documents and the result of importing a '.geneious' file, if any
     */
    private static ImportResults importToLocalDatabase(List<File> inputFiles) {
        List<List<AnnotatedPluginDocument>> documentGroups = new ArrayList<>();
        WritableDatabaseService localDatabaseService = ServiceUtilities.getLocalDatabaseService();
        LocalImportResult importResult = null;
        // Files are imported in list order, and each adds one group to documentGroups.
        for (File inputFile : inputFiles) {
            if (inputFile.getName().endsWith(".geneious")) {
                // Only one archive file is allowed per call because just one import result and its
                // URN map are kept.
                if (importResult != null) {
                    throw new IllegalStateException("Can't import multiple '.geneious' format files. The ImportedFilesAndGeneiousInfo structure urn maps are not compatible with files that may use the same URN. Consider using importDocumentsFromFiles instead.");
                }
                List<AnnotatedPluginDocument> documents = new ArrayList<>();
                importResult = LocalDatabaseExporterImporter.importFile(inputFile, localDatabaseService, null, documents, false,
                        ProgressListener.EMPTY, true);
                // A failed archive import becomes an unchecked exception carrying the import
                // error.
                if (!importResult.isSuccessful()) {
                    //import error throw proper exception.
                    throw new RuntimeException(importResult.getError());
                }
                documentGroups.add(documents);
            } else {
                try {
                    documentGroups.add(PluginUtilities.importDocumentsToDatabase(
                            inputFile, localDatabaseService, ProgressListener.EMPTY
                    ));
                } catch (DocumentImportException | IOException e) {
                    // Checked import and I/O errors are wrapped so the method declares no checked
                    // exceptions.
                    throw new RuntimeException(e);
                }
            }
        }
        return new ImportResults(documentGroups, importResult);
    }

    /**
     * @see #importFilesWithAction(List, ImportUtilities.CreateSequenceListAction)
     */
    public static List<List<AnnotatedPluginDocument>> importFiles(List<File> allFiles) {
        // Uses the AskUser action for creating sequence lists.
        return importFilesWithAction(allFiles, ImportUtilities.CreateSequenceListAction.AskUser);
    }

    /**
     * Imports documents from file(s) into the local db, setting their relative path and document class fields
     *
     * @param allFiles          The files to import
     * @param createSequenceListAction Action to use when creating sequence lists on import.
     * @return A list of the AnnotatedPluginDocument's that have been imported, one list per file
     */
    public static List<List<AnnotatedPluginDocument>> importFilesWithAction(
            List<File> allFiles, ImportUtilities.CreateSequenceListAction createSequenceListAction) {
        List<List<AnnotatedPluginDocument>> importedDocuments = new ArrayList<>();

        WritableDatabaseService db = ServiceUtilities.getLocalDatabaseService();
        for (File file : allFiles) {
            List<AnnotatedPluginDocument> imported;
            // Archive files go through LocalDatabaseExporterImporter and all other files through
            // FileImporterManager, one file at a time.
            if (file.getName().endsWith(".geneious")) {
                imported = new ArrayList<>();
                LocalImportResult restoredFilesInfo = LocalDatabaseExporterImporter.importFile(file, db, null, imported, false, ProgressListener.EMPTY, false);
                if (!restoredFilesInfo.isSuccessful()) {
                    //import error throw proper exception.
                    throw new RuntimeException(restoredFilesInfo.getError());
                }
            } else {
                try {
                    imported = FileImporterManager.importFilesWithAction(
                            Collections.singletonList(file),
                            db,
                            createSequenceListAction
                    );
                } catch (DocumentImportException e) {
                    throw new RuntimeException(e);
                }
            }
            // Both fields are set on every document of this file before one batch save writes them
            // all.
            for (AnnotatedPluginDocument annotatedPluginDocument : imported) {
                setRelativePath(annotatedPluginDocument, db);
                setDocumentClass(annotatedPluginDocument);
            }
            AnnotatedPluginDocument.batchSave(imported, true, ProgressListener.EMPTY);
            importedDocuments.add(imported);
        }
        return importedDocuments;
    }

    private static void setRelativePath(AnnotatedPluginDocument doc, WritableDatabaseService db) {
        String fullPath = doc.getDatabase().getFullPath();

        // Example: a local database at /data/local and a document database at
        // /data/local/folder/sub give folder/sub; where relativize yields folder\sub, the replace
        // still gives folder/sub.
        String relativePath = Paths.get(db.getFullPath()).relativize(Paths.get(fullPath)).toString().replace('\\', '/');

        doc.setFieldValue(relativePathField, relativePath);
    }

    private static void setDocumentClass(AnnotatedPluginDocument doc) {
        doc.setFieldValue(documentClassField, doc.getDocumentClass().getName());
    }

    /**
     * Replaces the old urns in the given file with the newly imported urns and returns the urn map of the import.
     */
    @Nullable
    private static BiMap<URN, URN> remapUrns(LocalImportResult importResult, File newUrnsFile, URN[] urns) throws IOException {
        // A null import result means no archive file was imported; that is an error only when URNs
        // were requested, otherwise null is returned and nothing is remapped.
        if (importResult != null) {
            BiMap<URN, URN> inputUrnsMap = importResult.getUrnMap();
            Map<String, String> oldUrnsToNewUrnsForStringReplacement = new HashMap<>(inputUrnsMap.size());
            // The text replacement is keyed by the inverted map: each key of the inverse becomes
            // the search string and its value the replacement.
            for (Map.Entry<URN, URN> entry : inputUrnsMap.inverse().entrySet()) {
                oldUrnsToNewUrnsForStringReplacement.put(entry.getKey().toString(), entry.getValue().toString());
            }
            if (newUrnsFile != null) {
                GeneiousServerOperationUtilities.replaceStringsInTextFile(newUrnsFile, oldUrnsToNewUrnsForStringReplacement);
            }
            return inputUrnsMap;
        } else if (urns != null && urns.length > 0) {
            throw new IllegalArgumentException("Documents are referenced by URN in options but there are no URNs from geneious format input files, exiting");
        }
        return null;
    }

    /**
     * Sends each item to matched or unmatched in input order; a null predicate result counts as
     * unmatched.
     */
    private static <T> void  partitionByPredicate (List<T> all, List<T> matched, List<T> unmatched, Function<T, Boolean> predicate) {
        for(final T item : all) {
            final Boolean predicateResult = predicate.apply(item);
            if (predicateResult != null && predicateResult) {
                matched.add(item);
            }else {
                unmatched.add(item);
            }
        }
    }
    
    /**
     * Pairs the per-file document groups with the archive import result, which is null when no
     * archive file was imported.
     */
    public static class ImportResults {
        public final List<List<AnnotatedPluginDocument>> documentGroups;
        public final LocalImportResult importResult;

        public ImportResults(List<List<AnnotatedPluginDocument>> documentGroups, LocalImportResult importResult) {
            this.documentGroups = documentGroups;
            this.importResult = importResult;
        }
    }
}
