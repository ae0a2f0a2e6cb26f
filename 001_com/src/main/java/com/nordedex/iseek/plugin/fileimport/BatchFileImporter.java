/*
 * Imports a batch of files, grouped by importer, into a writable database and records the results,
 * per-importer options and failures in one shared result object. importDocuments walks each
 * importer group and asks for that importer's options once, through getImporterOptions and
 * confirmOptions, which may show a dialog. Each file then goes either to an internal importer or
 * through a DocumentAggregatingImportCallback. When paired-read options apply, imported parts are
 * first staged in a hidden temporary folder, then paired within a file or across consecutive
 * files, and copies are saved to the destination. After each group, finishImporter attaches that
 * importer's options to the documents the group added. Database errors, per-file failures and
 * files that produced nothing are collected and reported after all groups; cancellation or a
 * nearly full temp disk ends the batch at once.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.fileimportexport.FastQCReportOptionsDuringImport;
import com.nordedex.fileimportexport.ImportSourceNotes;
import com.nordedex.fileimportexport.SavedDocumentsAwareImporter;
import com.nordedex.fileimportexport.SetPairedReadOptionsDuringImport;
import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.InternalDocumentFileImporter;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.OptionsApplier;
import com.nordedex.utilities.DataLocation;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimaps;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds only static methods; its one piece of state is the set of hidden temporary folders already
 * emptied in this process.
 */
class BatchFileImporter {
    /**
     * Unique IDs of paired-read temporary folders that have already been emptied; it is static, so
     * it lasts across calls, and it is read and written only inside a block synchronized on the
     * set itself.
     */
    private static final Set<String> cleanedFolderIds = new HashSet<String>();


    /**
     * @param destinationDb where the documents should be saved to.
     * @param createSequenceListAction whether to group imported sequence-type documents into a single SequenceListDocument
     * @param importDocumentType what type of documents to import the sequences and contigs to.
     * @param storeMemorySequencesAs the alphabet which the memory sequences should be stored as.
     * @param callback get's notified as documents are saved to the database and when they are ready to display to the user.
     * @param importers the ordered list of entries to import. Groups of entries for the same importer will
     * be imported together.
     * @param inBackground passed on to internal importers
     * @param progress listener for handling progress notifications from the ordered list of importers.
     * @param importResult the ImportResult object to add results to. Documents will be added after a successful import.
     * @param importFolderOptions option values applied to each importer's options
     * @param source where the imported documents are coming from
     * @throws DocumentImportException upon failure to import files
     */
    static void importDocuments(WritableDatabaseService destinationDb, ImportUtilities.CreateSequenceListAction createSequenceListAction, ImportUtilities.ImportDocumentType importDocumentType, SequenceDocument.Alphabet storeMemorySequencesAs, DocumentFileImporter.ImportCallback callback, ListMultimap<DocumentFileImporter, ImportUsageTracker> importers, boolean inBackground, CompositeProgressListener progress, DocumentAggregatingImportCallback.ImportResult importResult, Map<String, String> importFolderOptions, ImportUtilities.ImportSource source) throws DocumentImportException {
        // Only the AskUser action makes the options dialog appear and lets paired-read handling
        // start; any fixed action skips both.
        boolean askForSequenceGrouping = createSequenceListAction == ImportUtilities.CreateSequenceListAction.AskUser;

        // The first database save error. Once it is set, every later file is skipped, because each
        // inner loop breaks on its first iteration, and the error is rethrown after all groups
        // finish.
        DatabaseServiceException ex = null;
        // Per-file import failures are collected here so that one bad file does not stop the rest;
        // they are thrown together near the end, or straight away when the disk looks full.
        List<ImportFailure> errors = new ArrayList<ImportFailure>();
        // Files that yielded no documents, including those whose import failed; they are reported
        // as one "not supported" message at the end.
        List<File> unimportedFiles = new ArrayList<File>();

        // Each value in this view is a live list backed by the multimap, so sorting it below also
        // reorders importers.get(importer).
        Map<DocumentFileImporter, List<ImportUsageTracker>> importerMap = Multimaps.asMap(importers);
        // Options are requested once per importer and cached here; later files from the same
        // importer reuse them, and finishImporter reads them back.
        final Map<DocumentFileImporter, Options> allOptions = new HashMap<DocumentFileImporter, Options>();

        Logs.fine("Import " + importerMap.size() + " importer entries");

        // A snapshot of importResult.documents taken before each group, so that finishImporter can
        // tell which documents this importer added.
        final List<AnnotatedPluginDocument> previousDocuments = new ArrayList<AnnotatedPluginDocument>();

        for(Map.Entry<DocumentFileImporter, List<ImportUsageTracker>> entry : importerMap.entrySet()) {

            previousDocuments.clear();
            previousDocuments.addAll(importResult.documents);

            DocumentFileImporter importer = entry.getKey();
            List<ImportUsageTracker> filesForImporter = entry.getValue();
            ImportUtilities.CreateSequenceListAction importerAction = createSequenceListAction;

            // Looked up by string ID for each group; it is null when that operation is not
            // available, which makes pairingSupported false.
            final DocumentOperation setPairedReadOperation = PluginUtilities.getDocumentOperation("com.nordedex.plugins.groupSequences.SetPairedReadsOperation");
            List<AnnotatedPluginDocument> tempPairedReadPartDocuments = new ArrayList<AnnotatedPluginDocument>();

            // Non-null only when paired-read options apply and the hidden folder was obtained;
            // sequence output is then saved here instead of the destination until it is paired.
            WritableDatabaseService  pairedReadTemporaryFolder = null;
            // Sorting paths case-insensitively puts matching files next to each other, for example
            // Reads_1.fq before reads_2.fq. Cross-file pairing depends on this order, because it
            // joins each held part with the next file's part.
            filesForImporter.sort(new Comparator<ImportUsageTracker>() {
                public int compare(ImportUsageTracker o1, ImportUsageTracker o2) {
                    return o1.primaryFile.getPath().compareToIgnoreCase(o2.primaryFile.getPath());
                }
            });
            // Created lazily for the first non-internal file and shared by all later files of this
            // group, so its document counts accumulate across files.
            DocumentAggregatingImportCallback docSink = null;
            // The first half of a cross-file pair, held while waiting for its partner from the
            // next file.
            AnnotatedPluginDocument lastPairedReadPart = null;
            SetPairedReadOptionsDuringImport pairedReadsOptions = null;
            // True when paired reads span two files, so parts are joined across consecutive files
            // rather than within one file.
            boolean keepPairedReadPart = false;

            Logs.fine("Import " + filesForImporter.size() + " file entries");

            // Results from the importer with ID "gff" are recorded as saved documents rather than
            // as new documents.
            boolean isProjectBeingImported = importer.getUniqueId().equals("gff");
            for (int j = 0; j < filesForImporter.size(); j++) {
                // Each file gets its own progress subtask, begun even when the loop is about to
                // stop because of an earlier database error.
                progress.beginSubtask();

                if(ex != null) {
                    break;
                }
                ImportUsageTracker fileImportEntry = filesForImporter.get(j);
                fileImportEntry.logImportUsage();
                // Only the primary file is imported; fileImportEntry.files lists every file the
                // entry covers, and those are used for options and for failure reporting.
                File f = fileImportEntry.primaryFile;
                int importCount = 0;
                Logs.fine("Importing file " + j + " of " + filesForImporter.size() + ": " + f.getName());

                boolean cancelled = false;
                DocumentFileImporter ip = fileImportEntry.importer;
                // A FASTA importer is replaced for each file by an instance whose alphabet comes
                // from the requested storage alphabet or, failing that, from the file extension.
                if(ip instanceof FastaImporter) {
                    ip = chooseFastaImporter(ip, importDocumentType, storeMemorySequencesAs, f);
                }
                // Internal importers write straight into importResult.documents and bypass the
                // aggregating sink, options and pairing.
                if (ip instanceof InternalDocumentFileImporter) {
                    InternalDocumentFileImporter internalImporter = (InternalDocumentFileImporter)ip;
                    importCount = importInternal(f, destinationDb, internalImporter, callback, inBackground, progress, importResult, fileImportEntry);
                } else {
                    try {
                        // The baseline includes background-thread saves. For example, with 5
                        // documents plus 2 in the background the baseline is 7; if the sink
                        // reaches 10 plus 3 after this file, 6 are counted for it, plus
                        // fileImportResults.count().
                        int oldDocCount = docSink == null ? 0 : docSink.getDocumentCount() + docSink.getBackgroundCount();
                        long startTime = Logs.start();


                        // Two weighted stages: a small one (weight 1) for fetching options and a
                        // large one (weight 98) for the import itself. The two beginSubtask calls
                        // move between them.
                        CompositeProgressListener subprogress  = new CompositeProgressListener(progress, 1, 98);
                        subprogress.beginSubtask();

                        // give the importer access to the documents saved so far
                        if (ip instanceof SavedDocumentsAwareImporter) {
                            ((SavedDocumentsAwareImporter) ip).setSavedDocuments(importResult.savedDocuments);
                        }

                        // Options are created only for the first file of this importer.
                        // pairedReadsOptions, the temporary folder and keepPairedReadPart are set
                        // in the same block, so they carry over to the remaining files.
                        Options options = allOptions.get(importer);
                        if (options == null) {
                            // Options are built from every file of this importer, not just the
                            // current one, so one dialog covers the whole group.
                            List<File> allFileNamesForImporter = new ArrayList<File>();
                            for (ImportUsageTracker importEntry : importers.get(importer)) {
                                allFileNamesForImporter.addAll(importEntry.files);
                            }

                            // Pairing needs the operation to be found; the instanceof check is
                            // also false when destinationDb is null.
                            final boolean pairingSupported = setPairedReadOperation != null && destinationDb instanceof WritableDatabaseService;
                            options = getImporterOptions(askForSequenceGrouping, ip, allFileNamesForImporter, subprogress, pairingSupported);
                            allOptions.put(importer, options);

                            // Paired-read options are looked up only when the user was asked,
                            // because otherwise confirmOptions never made them available.
                            pairedReadsOptions = askForSequenceGrouping ? findPairedReadOptions(options) : null;
                            if(pairedReadsOptions != null && pairingSupported) {
                                try {
                                    // Synchronized so that concurrent imports sharing the hidden
                                    // folder do not race on the set. add returns true only the
                                    // first time an ID is seen in this process, so leftovers are
                                    // removed once and later imports in the same process do not
                                    // empty it again.
                                    synchronized (cleanedFolderIds) {
                                    pairedReadTemporaryFolder = destinationDb.getHiddenFolder("pairedImportTemporaryStorageHiddenFolder", true);
                                    if(cleanedFolderIds.add(pairedReadTemporaryFolder.getUniqueID())) {
                                        //if folder is new, clean it up
                                        try {
                                            // retrieve("") supplies the folder's documents for
                                            // removal; a cleanup failure is only logged and the
                                            // import carries on.
                                            pairedReadTemporaryFolder.removeDocuments(pairedReadTemporaryFolder.retrieve(""), ProgressListener.EMPTY);
                                        } catch (DatabaseServiceException e) {
                                            // just log it
                                            Logs.info("can't clean up temp files: " + e.getMessage());
                                        }
                                    }
                                    }
                                } catch (DatabaseServiceException e) {
                                    // Failing to obtain the hidden folder becomes a
                                    // DocumentImportException, which the catch below records as
                                    // this file's failure.
                                    throw new DocumentImportException(e.getMessage(), e);
                                }
                                // When the options apply to whole lists rather than to each
                                // document, output is forced into a sequence list, so each file
                                // gives one list document to hand to the pairing operation.
                                if(!pairedReadsOptions.isAppliedPerDocument()) {
                                    importerAction = ImportUtilities.CreateSequenceListAction.CreateSequenceList;
                                }
                                keepPairedReadPart = pairedReadsOptions.isPairedAcrossFiles();
                            }
                        }

                        // Moves subprogress to its second, heavier stage for the import itself.
                        subprogress.beginSubtask();
                        if(docSink == null) {
                            // The sink saves to destinationDb, is sized by the group's file count,
                            // and adds documents in a background thread only when the group's
                            // importer supports it.
                            docSink = new DocumentAggregatingImportCallback(callback, destinationDb,  new DocumentValidator(null), importerAction, filesForImporter.size(), source, importer.supportsAddingDocumentsInBackgroundThread(), progress);
                        }
                        // importFolderOptions values are applied before every file, including to
                        // options reused from the cache.
                        OptionsApplier.apply(options, importFolderOptions);
                        // Imports the primary file through the sink. The returned result holds the
                        // documents produced directly, while the sink's own counters grow for
                        // documents it aggregates or saves in the background.
                        DocumentAggregatingImportCallback.ImportResult fileImportResults = docSink.importFile(options, ip, f, FileImporterManager.findOriginalArchive(f), fileImportEntry.files, subprogress);
                        Logs.duration(startTime, 1000, "Import part 1");
                        importCount += fileImportResults.count() + (docSink.getDocumentCount() + docSink.getBackgroundCount() - oldDocCount);
                        long startSecondTime = Logs.start();

                        List<AnnotatedPluginDocument> docsToImport;
                        // False for the last file of the group, telling the sink that no later
                        // file from this importer will add to the same sequence list.
                        boolean moreFilesToImportFromImporter = j < filesForImporter.size() - 1;
                        // Saves are redirected to the hidden folder so that unpaired parts do not
                        // reach the destination. The finally below restores destinationDb even if
                        // the call throws, because the sink is reused for later files.
                        if(pairedReadTemporaryFolder != null) {
                            docSink.setDestination(pairedReadTemporaryFolder);
                        }
                        try {
                            // The last argument is true only in whole-list pairing mode, the case
                            // whose first document is passed to the pairing operation below.
                            docsToImport = docSink.importFromSequenceList(moreFilesToImportFromImporter, importer, pairedReadTemporaryFolder != null && !pairedReadsOptions.isAppliedPerDocument());
                            if(pairedReadTemporaryFolder != null) {
                                // Staged parts are remembered so they can be removed from the
                                // hidden folder after the group.
                                tempPairedReadPartDocuments.addAll(docsToImport);
                            }
                        } finally {
                            docSink.setDestination(destinationDb);
                        }

                        // gff imports are recorded as saved documents
                        if (isProjectBeingImported) {
                            importResult.addSavedDocuments(fileImportResults.documents);
                        }
                        else {
                            importResult.merge(fileImportResults);
                        }
                        // In whole-list pairing mode each file contributes exactly one part: its
                        // first document.
                        if(pairedReadTemporaryFolder != null && !pairedReadsOptions.isAppliedPerDocument()) {
                            // A file that produced nothing still gets an empty list named after
                            // the file, which keeps cross-file pairing aligned: with files A, B, C
                            // and D, an empty B still pairs with A, and C still pairs with D.
                            if(docsToImport.isEmpty()) {
                                DefaultSequenceListDocument seqList = DefaultSequenceListDocument.forBothSequenceTypes();
                                seqList.setName(f.getName());
                                docsToImport = Collections.singletonList(DocumentUtilities.createAnnotatedPluginDocument(seqList));
                            }
                            AnnotatedPluginDocument firstPart = docsToImport.get(0);
                            // In cross-file mode the parts of the first, third, fifth and later
                            // odd files are held, and each following file's part is joined with
                            // the held one.
                            if(keepPairedReadPart) {
                                if(lastPairedReadPart != null) {
                                    try {
                                        // The operation receives the two parts in file order and
                                        // must return exactly one joined document; any other count
                                        // raises IllegalStateException.
                                        List<AnnotatedPluginDocument> joinedParts = setPairedReadOperation.performOperation(new AnnotatedPluginDocument[] {lastPairedReadPart, firstPart},
                                                ProgressListener.EMPTY, pairedReadsOptions);
                                        if(joinedParts.size() != 1) {
                                            throw new IllegalStateException();
                                        }
                                        AnnotatedPluginDocument joinedDocument = joinedParts.get(0);
                                        // The source note names both files, the previous one
                                        // first, as the origin of the joined document.
                                        ImportSourceNotes.addImportNote(
                                                joinedDocument,
                                                ImportSourceNotes.createSourceNote(null, Arrays.asList(
                                                        filesForImporter.get(j-1).primaryFile,
                                                        f
                                                ))
                                        );
                                        // A copy of the joined document is saved to the
                                        // destination; the staged parts stay in the hidden folder
                                        // until cleanup after the group.
                                        importResult.addDocument2(
                                                destinationDb.addDocumentCopy(joinedDocument, ProgressListener.EMPTY)
                                        );
                                    } catch (DocumentOperationException e) {
                                        throw new DocumentImportException("Failed to pair " + lastPairedReadPart.getName() + " with " + firstPart.getName() + ": " + e.getMessage(), e);
                                    } finally {
                                        // Cleared even when pairing fails, so a failure does not
                                        // shift the pairing of later files: if B fails to pair
                                        // with A, C is held and D still pairs with C.
                                        lastPairedReadPart = null;
                                    }
                                }
                                else {
                                    lastPairedReadPart = firstPart;
                                }
                            }
                            else {
                                try {
                                    // In per-file mode the operation works on this one part and
                                    // may return several documents; each is saved with a note
                                    // naming only this file.
                                    List<AnnotatedPluginDocument> pairedReads = setPairedReadOperation.performOperation(new AnnotatedPluginDocument[] { firstPart },
                                            ProgressListener.EMPTY, pairedReadsOptions);
                                    for(AnnotatedPluginDocument pairedRead : pairedReads) {
                                        ImportSourceNotes.addImportNote(pairedRead, ImportSourceNotes.createSourceNote(f, null));
                                        importResult.addDocument2(
                                                destinationDb.addDocumentCopy(pairedRead, ProgressListener.EMPTY)
                                        );
                                    }
                                    destinationDb.removeDocument(firstPart, ProgressListener.EMPTY);
                                    lastPairedReadPart = null;
                                } catch (DocumentOperationException e) {
                                    throw new DocumentImportException(e.getMessage(), e);
                                } finally {
                                    lastPairedReadPart = null;
                                }
                            }
                        }
                        else if(pairedReadsOptions != null && pairedReadsOptions.isAppliedPerDocument()) {
                            // apply the paired read options to each imported document before saving it
                            for(AnnotatedPluginDocument singleSequence : docsToImport) {
                                // The paired-read settings are applied to the document before its
                                // copy is saved to the destination.
                                pairedReadsOptions.applyTo(singleSequence);
                                importResult.addDocument2(
                                        destinationDb.addDocumentCopy(singleSequence, ProgressListener.EMPTY)
                                );
                            }
                        }
                        else {
                            // With no pairing the sink has already saved these documents, so they
                            // are only recorded.
                            importResult.addSavedDocuments(docsToImport);
                        }

                        Logs.duration(startSecondTime, 1000, "Import part 2");

                        // Cancellation seen by the sink is picked up after this file's results are
                        // recorded, and it ends the batch below.
                        cancelled = docSink.isCancelled();

                    }
                    catch(DatabaseServiceException s) {
                        // A database error zeroes this file's count and stops all remaining files;
                        // it is thrown after the groups finish.
                        importCount = 0;
                        ex = s;
                    }
                    catch(DocumentImportException.Canceled canceled) {
                        // This also catches a cancelled options dialog, which is thrown as
                        // Canceled from getImporterOptions.
                        Logs.info("Import DatabaseServiceException.Canceled: " + canceled.getMessage());
                        importCount = 0;
                        cancelled = true;
                    } catch(DocumentImportException e) {
                        Logs.info("Import DocumentImportException: " + e.getMessage());
                        // Import errors are recorded for the file, and the loop goes on to the
                        // next file.
                        importCount = 0;
                        errors.add(new ImportFailure(f, ip, e));
                        // Usable temp space above 0 but under 10,000,000 bytes counts as full. 0
                        // is excluded because File.getUsableSpace returns 0 when the size cannot
                        // be found. All failures collected so far are then passed to
                        // throwImportFailures.
                        long freeTemp = DataLocation.getTempFolder().getUsableSpace();
                        if(ErrorUtilities.isDiskFullError(e) || (freeTemp > 0 && freeTemp < 10000000)) {
                            Logs.warning(String.format("Out of disk space, so failing entire import batch: " + e.getMessage() + " diskSpace=%,d", freeTemp));
                            ImportFailure.throwImportFailures(errors);
                        }
                    }
                }

                // Checked after every file, whichever path it took, so cancellation stops the
                // batch right away rather than at the end of the group.
                if(cancelled || progress.isCanceled()) {
                    throw new DocumentImportException.Canceled();
                }

                // Internal importers are never listed as unimported, even when their count is
                // zero.
                if(importCount == 0 && !(ip instanceof InternalDocumentFileImporter)) {
                    unimportedFiles.addAll(fileImportEntry.files);
                }
            }
            // a paired read part may only be left over if some files failed to import
            if (lastPairedReadPart != null && unimportedFiles.isEmpty()) {
                throw new IllegalStateException();
            }

            // After the last file, waitForDocuments gathers documents the sink was still saving,
            // and importFromSequenceList(false, ...) flushes anything still held for a sequence
            // list.
            try {
                if(docSink != null) {
                    final List<AnnotatedPluginDocument> listDocuments = docSink.waitForDocuments();
                    importResult.addDocuments(docSink.importFromSequenceList(false, importer, false));

                    // gff imports are recorded as saved documents
                    if (isProjectBeingImported) {
                        importResult.addSavedDocuments(listDocuments);
                    }
                    else {
                        importResult.addDocuments(listDocuments);
                    }
                }
            }
            catch(DatabaseServiceException s) {
                ex = s;
            }

            // Staged parts are deleted once the group is done, since any paired copies have
            // already been saved to the destination.
            if(tempPairedReadPartDocuments.size() > 0) {
                try {
                    pairedReadTemporaryFolder.removeDocuments(tempPairedReadPartDocuments, ProgressListener.EMPTY);
                } catch (DatabaseServiceException e) {
                    // failures to remove the temporary documents are ignored
                }
            }
            // Runs for every group, even one that hit errors, so options are still attached to
            // whatever that group added.
            finishImporter(importResult, importer, previousDocuments, allOptions);
        }

        // A database error is thrown ahead of the per-file failures, which in turn come before the
        // message about unimported files.
        if(ex != null) {
            throw new DocumentImportException("Import failed to save document: " + ex.getMessage(), ex);
        }

        ImportFailure.throwImportFailures(errors);
        if(unimportedFiles.size() > 0) {
            throw new DocumentImportException(describeFailures(unimportedFiles));
        }
    }

    /**
     * Finds the documents this importer added by filtering importResult.documents against the
     * snapshot taken before the group, then records the cached options against them. The options
     * may be null when no file in the group went through the options path.
     */
    private static void finishImporter(DocumentAggregatingImportCallback.ImportResult importResult, DocumentFileImporter importer,
                                       List<AnnotatedPluginDocument> previousDocuments,  Map<DocumentFileImporter, Options> allOptions) {
        if (importer != null) {
            List<AnnotatedPluginDocument> documentsToAdd = importResult.documents.stream().filter(doc -> !previousDocuments.contains(doc)).collect(Collectors.toList());
            importResult.putOptions(importer, allOptions.get(importer), documentsToAdd);
        }
    }

    /**
     * Order of precedence: an explicit storage alphabet wins; otherwise a .nt extension means
     * nucleotide and .aa means protein, matched case-insensitively; otherwise the original
     * importer is kept with the requested document type. For example, Genes.AA with no storage
     * alphabet gives protein, but it gives nucleotide when NUCLEOTIDE is requested.
     */
    private static DocumentFileImporter chooseFastaImporter(DocumentFileImporter importer, ImportUtilities.ImportDocumentType importDocumentType, SequenceDocument.Alphabet storeMemorySequencesAs,  File f) {
        FastaImporter fastaImporter = ((FastaImporter) importer);
        String lowerCaseFileName = f.getName().toLowerCase();
        if (storeMemorySequencesAs == SequenceDocument.Alphabet.NUCLEOTIDE) {
            return new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, importDocumentType);
        }
        else if (storeMemorySequencesAs == SequenceDocument.Alphabet.PROTEIN) {
            return new FastaImporter(SequenceDocument.Alphabet.PROTEIN, importDocumentType);
        }
        else if (lowerCaseFileName.endsWith(".nt")) {
            return new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, importDocumentType);
        }
        else if (lowerCaseFileName.endsWith(".aa")) {
            return new FastaImporter(SequenceDocument.Alphabet.PROTEIN, importDocumentType);
        }
        else {
            return fastaImporter.withDocumentType(importDocumentType);
        }
    }

    private static int importInternal(File f, WritableDatabaseService db, InternalDocumentFileImporter ip, DocumentFileImporter.ImportCallback callback, boolean inBackground, CompositeProgressListener progress, DocumentAggregatingImportCallback.ImportResult importResult, ImportUsageTracker fileImportEntry) throws DocumentImportException {
        // Expects one file per internal entry; the assert is only checked when assertions are
        // enabled.
        assert fileImportEntry.files.size() == 1;
        // The internal importer appends to importResult.documents directly, so the file's count is
        // how much the result grew during the call.
        int oldDocCount = importResult.count();
        ip.importDocuments(f, db, callback, importResult.documents, inBackground, progress);
        return importResult.count() - oldDocCount;
    }

    private static SetPairedReadOptionsDuringImport findPairedReadOptions(Options options) {
        // Returns the first direct child option set of the paired-read type, or null when options
        // is null or has no such child; deeper levels are not searched.
        if(options != null) {
            for (Options subOptions : options.getChildOptions().values()) {
                if (subOptions instanceof SetPairedReadOptionsDuringImport) {
                    return (SetPairedReadOptionsDuringImport) subOptions;
                }
            }
        }
        return null;
    }

    private static FastQCReportOptionsDuringImport findFastQcOptions(Options options) {
        // The same search as findPairedReadOptions, for the QC-report child options.
        if (options != null) {
            for (Options subOption : options.getChildOptions().values()) {
                if (subOption instanceof FastQCReportOptionsDuringImport) {
                    return (FastQCReportOptionsDuringImport) subOption;
                }
            }
        }
        return null;
    }

        /**
         * Gets the options for a folder importer and shows them to the user.
         *
         * @param importer the importer to get options for
         * @param files the file or directory choosen to import
         * @param database the database the folder is imported into
         * @param progressListener a listener to notify of how far through getting options is
         * @return the options, possibly changed by the user
         * @throws DocumentImportException upon failure to get options or if the user cancels
         */
        static Options getFolderOptions(DatabaseFolderImporter importer, File files, final WritableDatabaseService database, CompositeProgressListener progressListener) throws DocumentImportException {
            // Folder imports always pass true, so the dialog is shown whenever options exist, and
            // false for pairing, so paired-read options are never made available here.
            Options options = importer.getOptions(files, database, progressListener);
            return confirmOptions(true, importer.getDatabaseTypeDescription(), false, options);
        }

    private static Options getImporterOptions(boolean askForSequenceGrouping, DocumentFileImporter importer, List<File> files, CompositeProgressListener progressListener, boolean pairingSupported) throws DocumentImportException {
        // Options are built from all of the group's files and then go through the same
        // confirmation step as folder options.
        Options options = importer.getOptions(files, progressListener);
        return confirmOptions(askForSequenceGrouping, importer.getFileTypeDescription(), pairingSupported, options);
    }

    private static Options confirmOptions(boolean askForSequenceGrouping, final String fileTypeDescription, final boolean pairingSupported, final Options options) throws DocumentImportException.Canceled {
        // Nothing is shown or changed unless asking is enabled and the importer returned options;
        // with null options, null is returned.
        if(askForSequenceGrouping && options != null) {
            if(pairingSupported) {
                // Paired-read options are made available only when pairing is supported; otherwise
                // they are left as the importer built them.
                SetPairedReadOptionsDuringImport pairedReadOptions = findPairedReadOptions(options);
                if(pairedReadOptions != null) {
                    pairedReadOptions.setUnavailable(false);
                }
            }

            FastQCReportOptionsDuringImport fastQcOptions = findFastQcOptions(options);
            if (fastQcOptions != null) {
                Collection<GeneiousPlugin> installedPlugins = PluginUtilities.getActiveGeneiousPlugins();
                // The QC-report choice is enabled only when an active plugin has exactly this
                // name; otherwise its createQCReport value is forced to false, so no report is
                // requested.
                boolean isFastQcInstalled = installedPlugins.stream().anyMatch(activePlugin -> "FastQC QC Report".equals(activePlugin.getName()));
                if (isFastQcInstalled) {
                    fastQcOptions.setUnavailable(false);
                }
                else {
                    fastQcOptions.setValue("createQCReport", false);
                }
            }

            // The AtomicBoolean carries the dialog result out of the Runnable, which may run on
            // another thread; invokeNowOrWait blocks until it finishes, so the value is set before
            // the check below.
            final AtomicBoolean cancelled = new AtomicBoolean(false);
            ThreadUtilities.invokeNowOrWait(new Runnable() {
                public void run() {
                    String title = fileTypeDescription + " Import";
                    cancelled.set(!Dialogs.showOptionsDialog(options, title, true));
                }
            });
            // Closing the dialog without confirming throws Canceled, which ends the whole batch.
            if(cancelled.get()) {
                throw new DocumentImportException.Canceled();
            }
        }
        return options;
    }

    private static String describeFailures(List<File> files) {
        // The count line always appears; file names are listed only for 10 files or fewer, so 12
        // files give just the count and the hint about file types.
        String message = "No documents were imported successfully from " + files.size() + " file(s):\n";
        if (files.size() < 11) {
            for (File unimportedFile : files) {
                message += "\n" + unimportedFile.getName();
            }
        }
        message += "\n\n The file type(s) may not be supported.";
        return  message;
    }
}
