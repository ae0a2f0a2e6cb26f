package com.nordedex.iseek.plugin.fileimport;

import ca.weblite.objc.Proxy;

import com.nordedex.core.documents.ImportedDocuments;
import com.nordedex.fileimportexport.support.ImportSessionCleanup;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.privateApi.FolderDocumentLimits;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CompressionUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities.CreateSequenceListAction;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities.ImportDocumentType;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities.ImportSource;
import com.nordedex.geneious.publicapi.utilities.InvalidZipEntryException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.ImportProgress;
import com.nordedex.iseek.plugin.LicensedOnlyException;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.iseek.plugin.fileimport.DocumentAggregatingImportCallback.ImportResult;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.FileUtils.FileSelectionResult;
import com.nordedex.utilities.AutoReleasePool;
import com.google.common.collect.ListMultimap;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JFrame;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.apache.commons.lang3.StringUtils;
import org.virion.jam.util.SimpleListener;

/**
 * Registers file and folder importers and imports files into databases.
 */
public final class FileImporterManager {
    private static final ImporterRegistry importers = new ImporterRegistry();

    public static void registerFileImporter(DocumentFileImporter importer) {
        importers.registerFileImporter(importer);
    }

    public static void registerDatabaseFolderImporter(DatabaseFolderImporter importer) {
        importers.registerDatabaseFolderImporter(importer);
    }

    public static DocumentFileImporter getFileImporter(File file) throws DocumentImportException {
        return importers.getFileImporter(file);
    }

    private static boolean initialised = false;
    private static List<File> pendingFiles;
    private static final String dontAskImportKey = "dontAskImportAfterInitialised";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(FileImporterManager.class);
    }

    public static void queueOpenedFile(final File file) {
        //Files opened before start-up has finished are queued and handled once initialisation completes
        synchronized (FileImporterManager.class) {
            if (initialised) {
                if (file.getName().endsWith(".gplugin")) {
                    PluginInstaller.installOnEventThread(file, null);
                } else {
                    new Thread("Import from double click") {
                        @SuppressWarnings({"unchecked"})
                        @Override
                        public void run() {
                            importFilesToChosenFolder(Collections.singletonList(file));
                        }
                    }.start();
                }
            } else {
                if(pendingFiles == null) {
                    pendingFiles = new ArrayList<>();
                    pendingFiles.add(file);

                    com.nordedex.core.startup.Startup.addInitialisedListener(new SimpleListener() {
                        @Override
                        public void objectChanged() {
                            synchronized (FileImporterManager.class) {
                                if (initialised) {
                                    return;
                                }
                                initialised = true;
                                List<File> currentFiles = new ArrayList<>();
                                for (File pendingFile : pendingFiles) {
                                    if (pendingFile.getName().endsWith(".gplugin")) {
                                        PluginInstaller.installOnEventThread(pendingFile, null);
                                    } else {
                                        currentFiles.add(pendingFile);
                                    }
                                }
                                if(!currentFiles.isEmpty()) {
                                    importFilesToChosenFolder(currentFiles);
                                }
                            }
                        }
                    });
                } else {
                    pendingFiles.add(file);
                }
            }
        }
    }

    private static final Object serviceLock = new Object();

    /**
     * Imports the files, asking for a destination folder unless the user chose not to be asked again.
     * @param files The files to be imported
     */
    private static void importFilesToChosenFolder(List<File> files) {
        AtomicBoolean dontAsk = new AtomicBoolean(false);
        final String message = files.size() == 1 ? files.get(0).getName() : (files.size() + " files");
        WritableDatabaseService resultsFolder = null;
        Preferences preferences = getPreferences();
        if (!preferences.getBoolean(dontAskImportKey, false)) {
            synchronized (serviceLock) {
                resultsFolder = ResultsManager.getResultsDestination(true, null, null, dontAsk, null, "<html>Choose folder to import <b>" + message + "</b> to:</html>");
            }

            if (resultsFolder == null) {
                return;
            }
            if (dontAsk.get()) {
                preferences.putBoolean(dontAskImportKey, true);
            }
        }
        importFilesInBackground(FileUtils.createSelectionResult(files.toArray(new File[0]), -1), resultsFolder);
    }



    public static void importDirectoryInBackground(final File directory, final WritableDatabaseService resultsFolder, final int depth) {
        final Runnable runnable = new Runnable() {
            public void run() {
                importDirectory(directory, resultsFolder, depth);
            }
        };
        Thread thread = new Thread(runnable, ".import directory");
        thread.start();
    }

    private static String relativePathWithin(File parentDirectory, File file) {
        String relativePath = file.getAbsolutePath();
        String absoluteParent = parentDirectory.getAbsolutePath();
        if(relativePath.startsWith(absoluteParent)) {
            return relativePath.substring(absoluteParent.length() + 1);
        }
        return relativePath;
    }

    private static void resetImportPreferences() {
        Dialogs.resetDialogPreference("importCurrentSequencesAsAlignmentRatherThanAsSeparateSequences");
        FastaImporter.rememberedChoice = null;
    }

    private static void importDirectory(File directory, WritableDatabaseService resultsFolder, int depth) {
        long start = Logs.start();
        ProgressFrame progressListener = new ProgressFrame("Importing Directory", "Importing directory");
        List<File> failedFiles = new ArrayList<File>();
        resetImportPreferences();
        try {
            WritableDatabaseService newService = importWithFolderImporter(directory, resultsFolder, progressListener);
            if(newService == null) {
                //importWithFolderImporter returns non-null when a folder importer handled the directory
                importDirectoryRecursively(directory, resultsFolder, depth, progressListener, failedFiles, true);
            }
        } catch (DocumentImportException.Canceled e) {
            progressListener.cancel();
        } catch (DocumentImportException e) {
            showImportError(e);
        } catch (IOException e) {
            showImportError(e);
        } catch (DatabaseServiceException e) {
            showImportError(e);
        } finally {
            resetImportPreferences();
            progressListener.setComplete();
        }
        ImportSessionCleanup.cleanUp();
        Logs.duration(start, 1000, "ImportDirectory");

        if(!failedFiles.isEmpty()) {
            StringBuilder message = new StringBuilder("<html>The import format for these files is unknown or ambiguous.<br/>" +
                    "Use <i>Import Files...</i> to select an import format for each file.<br/>");
            for(File failedFile : failedFiles) {
                message.append("<br/>").append(relativePathWithin(directory, failedFile));
            }
            Dialogs.showMessageDialog(message.toString(), "Import Directory skipped files");
        }
    }

    private static WritableDatabaseService importWithFolderImporter(File directory, WritableDatabaseService resultsFolder, ProgressListener progressListener) throws DocumentImportException {
        List<DatabaseFolderImporter> importers = FileImporterManager.importers.getDatabaseFolderImporters();
        for(DatabaseFolderImporter importer : importers) {
            if(importer.tentativeAutoDetect(directory).equals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE)) {
                if(resultsFolder == null) {
                    //Ask for a destination only once an importer accepts the directory
                    resultsFolder = ResultsManager.getResultsDestination(false, null, null, null, null, null);
                    if(resultsFolder == null) {
                        throw new DocumentImportException.Canceled();
                    }
                }
                CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
                compositeProgressListener.beginSubtask();
                Options options = BatchFileImporter.getFolderOptions(importer, directory, resultsFolder, compositeProgressListener);
                compositeProgressListener.beginNextSubtask();

                try {
                    return importer.importFolder(directory, resultsFolder, options, compositeProgressListener);
                } catch (IOException e) {
                    throw new DocumentImportException("Failed to import database: " + e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * This method recursively imports documents.  As it recurses it will create the necessary folders to mimic directory structure.
     * @param directory The directory containing the files and directories to import
     * @param resultsFolder The folder to create the folders and add the imported documents to
     * @param depth Depth to descend into directories to import files
     * @param failedFiles This method will add files it cannot import to this list
     * @return A list of AnnotatedPluginDocuments for documents created by importing the files in this directory or any of its subdirectories, or null if cancelled
     * @throws DatabaseServiceException If a folder could not be created
     * @throws DocumentImportException If there is a problem importing a file
     * @throws IOException If some operation failed
     */
    @Nullable
    static List<AnnotatedPluginDocument> importDirectoryRecursively(final File directory, WritableDatabaseService resultsFolder, final int depth, ProgressListener progressListener,
                                                  List<File> failedFiles, boolean createFolders) throws DatabaseServiceException, DocumentImportException, IOException {
        if(resultsFolder == null) {
            resultsFolder = ResultsManager.getResultsDestination(false, null, null, null, null, null);
        }
        if(resultsFolder != null && createFolders) {
            resultsFolder = resultsFolder.createChildFolder(directory.getName());
        }
        if(resultsFolder == null) {
            return null;
        }
        File[] subdirectories = directory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return !pathname.getName().startsWith(".") && pathname.isDirectory();
            }
        });
        if(subdirectories == null) {
            throw new DocumentImportException("Could not find or could not read directory '" + directory.getAbsolutePath() + "'");
        }
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, subdirectories.length + 1);
        List<AnnotatedPluginDocument> imported = new ArrayList<AnnotatedPluginDocument>();
        for(File childDirectory : subdirectories) {
            compositeProgressListener.beginSubtask(childDirectory.getName());
            if(compositeProgressListener.isCanceled()) {
                return null;
            }
            List<AnnotatedPluginDocument> innerDocs = importDirectoryRecursively(childDirectory, resultsFolder, depth, compositeProgressListener, failedFiles, true);
            if(innerDocs == null) {
                return null;
            }
            imported.addAll(innerDocs);
        }
        compositeProgressListener.beginSubtask();
        if(compositeProgressListener.isCanceled()) {
            return null;
        }
        imported.addAll(importFilesCore(new FileSelectionResult() {
            public File[] getFiles() {
                File[] files = directory.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        return !pathname.getName().startsWith(".") && !pathname.isDirectory();
                    }
                });
                return files == null ? new File[0] : files;
            }

            public int getDepth() {
                return depth;
            }
        }, resultsFolder, false, compositeProgressListener, CreateSequenceListAction.AskUserOnce, ImportDocumentType.AskUserIfAmbiguous, true, failedFiles, ImportSource.DEFAULT));
        if(imported.size() == 1 && !createFolders) {
            DocumentUtilities.selectDocument(imported.get(0).getURN());
        }
        return imported;
    }

    public static void importPrimerFiles(final FileUtils.FileSelectionResult fileSelectionResult, final WritableDatabaseService resultsFolder) {
        resetImportPreferences();
        try {
            importFilesCore(fileSelectionResult, resultsFolder, true, null, CreateSequenceListAction.AskUser, ImportDocumentType.AskUserIfAmbiguous, false, null, ImportSource.PRIMERS);
        } catch (DocumentImportException e) {
            showImportError(e);
        } catch (IOException e) {
            showImportError(e);
        } finally {
            resetImportPreferences();
        }
    }

    /**
     * This method imports the files from the specified selections
     * @param selectionResult The files to import and the depth to recurse into sub-directories
     * @param resultsFolder The folder to import to.  If it is null the user is asked
     */
    public static void importFilesInBackground(final FileUtils.FileSelectionResult selectionResult, final WritableDatabaseService resultsFolder) {
        if(selectionResult == null) {
            return;
        }
        final Runnable runnable = new Runnable() {
            public void run() {
                long start = Logs.start();
                importFilesWithSelection(selectionResult, resultsFolder, true);
                Logs.duration(start, 1000, "Import");
            }
        };
        Thread thread = new Thread(runnable, ".import files");
        thread.start();
    }

    private static boolean hasZipSignature(File file) throws IOException {
        byte[] firstFourBytes = new byte[4];
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            if (inputStream.read(firstFourBytes) != firstFourBytes.length) {
                return false;
            }
        }
        finally {
            GeneralUtilities.attemptClose(inputStream);
        }
        return (new String(firstFourBytes)).startsWith("PK\u0003\u0004");
    }

    private static boolean isGeneiousFile(File file) {
        return file.getName().toLowerCase().endsWith(".geneious");
    }

    private static boolean isPlainZipArchive(File file) {
        if(!isGeneiousFile(file)) {
            return false;
        }
        ZipFile zipFile = null;
        try {
            if (!hasZipSignature(file)) {
                return false;
            }

            zipFile = new ZipFile(file);
            Enumeration entries = zipFile.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if(entry.getName().toLowerCase().endsWith(".geneious") || entry.getName().toLowerCase().contains(".geneious.partial")) {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignore) { }
            }
        }
        return true;
    }

    static boolean isImportableArchive(File file) {
        String lowercaseName = file.getName().toLowerCase();
        if (isPlainZipArchive(file)) {
            return true;
        }
        return lowercaseName.endsWith(".zip") && !lowercaseName.endsWith(".geneious.zip") && !lowercaseName.endsWith(".tutorial.zip") && CompressionUtilities.getCompressedFile(file) == null;
    }

    private static File extractArchive(File archive) throws DocumentImportException {
        if (isImportableArchive(archive)) {
            String name = archive.getName();
            String baseFileName = FileUtilities.getFileNameWithoutExtension(archive);
            try {
                File extractLocation = FileUtilities.createTempFile(baseFileName, true);
                extractLocation.mkdir();
                ProgressFrame progressFrame = new ProgressFrame("Importing " + name, "Importing archive");
                FileUtilities.unzip(archive, extractLocation, progressFrame);
                return extractLocation;
            } catch (InvalidZipEntryException e) {
                throw new DocumentImportException(e.getMessage());
            } catch (IOException e) {
                ErrorUtilities.handleUnexpectedException(e);
            }
        }
        return null;
    }

    private static final Map<File, File> archiveSources = new ConcurrentHashMap<File, File>();

    /**
     *
     * @param file A file or directory that is possibly located within an archive that Geneious has extracted for import
     * @return The archive that potentially contained the passed file, or null, if the passed file is not in an extracted archive
     */
    public static File findOriginalArchive(File file) {
        for(File temporaryInputDirectory : archiveSources.keySet()) {
            if(file.getPath().startsWith(temporaryInputDirectory.getPath())) {
                return archiveSources.getOrDefault(temporaryInputDirectory, null);
            }
        }
        return null;
    }

    /**
     * Imports the selected files into a database.
     *
     * @param selectionResult The files the user chose to import
     * @param resultsFolderIn The folder to import a file to.  If it is null it is asked from the user
     */
    public static void importFilesWithSelection(FileUtils.FileSelectionResult selectionResult, WritableDatabaseService resultsFolderIn, boolean selectImported) {
        resetImportPreferences();
        try {
            importFilesCore(selectionResult, resultsFolderIn, selectImported, null, CreateSequenceListAction.AskUser, ImportDocumentType.AskUserIfAmbiguous, false, null, ImportSource.DEFAULT);
        } catch(IOException e) {
            showImportError(e);
        } catch (DocumentImportException e) {
            showImportError(e);
        } finally {
            resetImportPreferences();
        }
    }

    private static void showImportError(Exception ex) {
        if (ex instanceof FileNotFoundException) {
            Dialogs.showMessageDialog("Unable to open file: File not found",
                    "Unable to open file", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        }
        else if (ex instanceof IOException) {
            Dialogs.showMessageDialog("Unable to read file: " + ex.getMessage(),
                "Unable to read file", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        }
        else if (ex.getCause() instanceof DatabaseServiceException) {
            ErrorUtilities.showError("Geneious could not write to your database", ex.getCause());
        }
        else if (!(ex instanceof DocumentImportException.Canceled)) {
            ErrorUtilities.showErrorDialog(ex, "Error occurred during importing",
                Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Imports files without showing a selection dialog.
     *
     * @param filesToImport A list of files to import.  Cannot be null.
     * @param folderToImportTo The folder to import the file to.  If null the user is prompted for a destination
     * @return A list of the imported documents
     * @throws DatabaseServiceException If the desktop is not writable
     * @throws DocumentImportException If there was a problem reading a document
     */
    @SuppressWarnings({"unused"})
    @Deprecated
    public static List<AnnotatedPluginDocument> importFilesDefault(List<File> filesToImport, WritableDatabaseService folderToImportTo) throws DatabaseServiceException, DocumentImportException {
        return importFilesWithAction(filesToImport, folderToImportTo, CreateSequenceListAction.AskUser);
    }

    /**
     * Imports files without showing a selection dialog.
     *
     * @param filesToImport A list of files to import.  Cannot be null.
     * @param folderToImportTo The folder to import the file to.  If null the user is prompted for a destination
     * @return A list of the imported documents
     * @throws DocumentImportException If there was a problem reading a document
     * @see com.nordedex.geneious.publicapi.utilities.ImportUtilities.CreateSequenceListAction
     */
    public static List<AnnotatedPluginDocument> importFilesWithAction(List<File> filesToImport, WritableDatabaseService folderToImportTo, CreateSequenceListAction createSequenceListAction) throws DocumentImportException {
        return importFilesWithOptions(filesToImport, folderToImportTo, createSequenceListAction, ImportDocumentType.AskUserIfAmbiguous, ProgressListener.EMPTY);
    }

    public static List<AnnotatedPluginDocument> importFilesWithOptions(List<File> filesToImport, WritableDatabaseService folderToImportTo, CreateSequenceListAction createSequenceListAction, ImportDocumentType importDocumentType, ProgressListener progressListener) throws DocumentImportException {
        FileSelectionResult selectionResult = FileUtils.createSelectionResult(filesToImport.toArray(new File[0]), -1);
        try {
            resetImportPreferences();
            return importFilesCore(selectionResult, folderToImportTo, false, progressListener, createSequenceListAction, importDocumentType, false, null, ImportSource.DEFAULT);
        } catch (IOException e) {
            throw new DocumentImportException(e.getMessage(), e);
        } finally {
            resetImportPreferences();
        }
    }

    private static List<AnnotatedPluginDocument> importFilesCore(final FileUtils.FileSelectionResult selectionResult, WritableDatabaseService resultsFolderIn, final boolean selectImportedDocuments, ProgressListener progressListener, CreateSequenceListAction createSequenceListAction, ImportDocumentType importDocumentType, boolean groupingByFileType, List<File> failedFiles, ImportSource source) throws DocumentImportException, IOException {
        final AtomicBoolean selectImportedDocuments1 = new AtomicBoolean(selectImportedDocuments);
        WindowFocusListener windowFocusListener = new WindowFocusListener() {
            public void windowGainedFocus(WindowEvent e) {
                if(e.getOppositeWindow() instanceof JFrame  && e.getOppositeWindow().isVisible()) {
                    selectImportedDocuments1.set(false);
                }
            }

            public void windowLostFocus(WindowEvent e) {
            }
        };
        if(GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().addWindowFocusListener(windowFocusListener);
        }
        WritableDatabaseService resultsFolder = resultsFolderIn;
        if(resultsFolder == null) {
            resultsFolder = ResultsManager.getResultsDestination(false, null, null, null, null, "Select destination folder:");
            if(resultsFolder == null) {
                return Collections.emptyList();
            }
        }

        List<AnnotatedPluginDocument> importedDocuments;
        try {
            boolean emptyFolder = resultsFolder.getDocumentCount(false) == 0;
            try {
                importedDocuments = importFilesGrouped(selectionResult, resultsFolder, null, progressListener, createSequenceListAction, importDocumentType, null, groupingByFileType, failedFiles, false, null, source);
            }catch (RuntimeException e) {
                Throwable cause = e.getCause();
                if(cause instanceof DocumentOperationException || cause instanceof XMLSerializationException || cause instanceof IOException) {
                    throw new DocumentImportException(cause.getMessage(), cause);
                }else {
                    throw e;
                }
            }
            if(!ViewPreferences.isSelectGeneratedDocs() || importedDocuments.size() > 100) {
                selectImportedDocuments1.set(false);
            }
            if(selectImportedDocuments1.get()) {
                DatabaseService commonDatabase  = null;
                List<URN> docuemntsToSelect = new ArrayList<>();
                for(AnnotatedPluginDocument importedDoc : importedDocuments) {
                    if(importedDoc.getDocumentClass().getName().contains("TutorialPluginDocument")) {
                        docuemntsToSelect.clear();
                        docuemntsToSelect.add(importedDoc.getURN());
                        break;
                    }
                    DatabaseService localCommonDatabase = importedDoc.getDatabase();
                    if(localCommonDatabase == null) {
                        continue;
                    }else if(commonDatabase != null && localCommonDatabase != commonDatabase) {
                        if(!localCommonDatabase.getUniqueID().startsWith(commonDatabase.getUniqueID())) {
                            docuemntsToSelect.clear();
                        }else {
                            continue;
                        }
                    }
                    commonDatabase = localCommonDatabase;
                    docuemntsToSelect.add(importedDoc.getURN());
                }
                DocumentUtilities.selectDocuments(docuemntsToSelect);
            }
            if(!selectImportedDocuments1.get() && !emptyFolder) {
                List<AnnotatedPluginDocument> docsInTargetFolder = new ArrayList<>();

                for(AnnotatedPluginDocument importedDoc : importedDocuments) {
                    if(importedDoc.getDatabase() == resultsFolder) {
                        docsInTargetFolder.add(importedDoc);
                    }
                }
                markDocumentsUnread(docsInTargetFolder);
            }
        }catch(LicensedOnlyException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }finally {
            if(GuiUtilities.getMainFrame() != null) {
                GuiUtilities.getMainFrame().removeWindowFocusListener(windowFocusListener);
            }
        }

        return importedDocuments;
    }

    private static List<AnnotatedPluginDocument> importArchiveOrFiles(FileSelectionResult selectionResult, WritableDatabaseService resultsFolder, DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener, CreateSequenceListAction createSequenceListAction, ImportDocumentType importDocumentType, Alphabet alphabet, List<File> failedFiles, Map<String, String> extraDocumentProperties, ImportSource source) throws DocumentImportException, IOException {
        if(selectionResult == null || selectionResult.getFiles() == null || selectionResult.getFiles().length != 1) {
            return null;
        }
        File file = selectionResult.getFiles()[0];
        String fileName = file.getName();
        File extractedArchive = extractArchive(file);
        if(extractedArchive != null) {
            ProgressFrame progressFrame = new ProgressFrame("Importing " + fileName, "Importing archive");
            try {
                WritableDatabaseService destinationFolder = resultsFolder;
                archiveSources.put(extractedArchive, file);
                try {
                    if(importCallback != null) {
                        List<File> extractedFiles = new ArrayList<File>();
                        collectFiles(extractedArchive, extractedFiles);
                        return Objects.requireNonNullElse(importFilesGrouped(fileListSource(extractedFiles), null, importCallback, progressFrame, createSequenceListAction, importDocumentType, alphabet, false, failedFiles, true, extraDocumentProperties, source), Collections.emptyList());
                    }else {
                        return Objects.requireNonNullElse(importDirectoryRecursively(extractedArchive, destinationFolder, -1, progressFrame, failedFiles, !isGeneiousFile(file)), Collections.emptyList());
                    }
                } catch (DatabaseServiceException e) {
                    throw new DocumentImportException("Importing zip file failed: file=" + fileName + " error=" + e.getMessage(), e);
                }
            } finally {
                archiveSources.remove(extractedArchive);
                FileUtilities.deleteDirectory(extractedArchive, ProgressListener.EMPTY);
                progressFrame.setComplete();
            }
        }
        return null;
    }

    private static void collectFiles(File directory, List<File> collectedFiles) {
        File[] children = directory.listFiles(file -> !file.getName().startsWith("."));
        if (children == null) {
            return;
        }

        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, collectedFiles);
            } else {
                collectedFiles.add(child);
            }
        }
    }

    /**
     * Mark the documents as unread, showing progress in a progress frame and stopping early if it is cancelled.
     *
     * @param documentsToMark the documents to mark; will be permanently marked as unread
     */
    private static void markDocumentsUnread(List<AnnotatedPluginDocument> documentsToMark) {
        ProgressFrame progressFrame = new ProgressFrame("Marking documents unread", "Marking documents unread");
        for (int i = 0; i < documentsToMark.size(); i++) {
            documentsToMark.get(i).setUnread(true);
            if(progressFrame.setProgress(i/(double)documentsToMark.size())) {
                break;
            }
        }
        progressFrame.setComplete();
    }


    /**
     * Imports the selected files.  When a callback is given, the imported documents are passed to it
     * instead of being added to a database.
     *
     * A single zip file is extracted and its contents imported.
     *
     * @return The imported documents
     * @throws IOException If a file could not be read
     * @throws DocumentImportException If there was a problem importing a file
     */
    @Deprecated
    public static List<AnnotatedPluginDocument> importFilesWithCallback(FileSelectionResult selectionResult, WritableDatabaseService resultsFolder, DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener, CreateSequenceListAction createSequenceListAction, ImportDocumentType importDocumentType, Alphabet alphabet, Map<String, String> extraDocumentProperties) throws IOException, DocumentImportException { 
        return importFilesGrouped(selectionResult, resultsFolder, importCallback, progressListener, createSequenceListAction, importDocumentType, alphabet, false, null, true, extraDocumentProperties, ImportSource.DEFAULT);
    }

    private static List<AnnotatedPluginDocument> importFilesGrouped(FileSelectionResult selectionResult, WritableDatabaseService resultsFolder, DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener, CreateSequenceListAction createSequenceListAction, ImportDocumentType importDocumentType, Alphabet alphabet, boolean createNewFolders, List<File> failedFiles, boolean toDatabase, Map<String, String> extraDocumentProperties, ImportSource source) throws DocumentImportException, IOException {
        if (selectionResult == null) {
            if(progressListener == null || !progressListener.isCanceled()) {
                Logs.warning("Selected files are null, but user didn't cancelled the operation.");
            }
            return Collections.emptyList();
        }
        importers.setImportDepth(selectionResult.getDepth());
        List<AnnotatedPluginDocument> archiveDocs = importArchiveOrFiles(selectionResult, resultsFolder, importCallback, progressListener, createSequenceListAction, importDocumentType, alphabet, failedFiles, extraDocumentProperties, source);
        if(archiveDocs != null) {
            return archiveDocs;
        }
        if(progressListener == null) {
            //Only show a progress frame when importing without a callback and with a GUI
            if(importCallback != null || Geneious.isHeadless()) {
                progressListener = ProgressListener.EMPTY;
            }else {
                progressListener = new ProgressFrame("Importing Files", "Importing files");
            }
            
        }
        progressListener.setIndeterminateProgress();
        try {
            return importAndPostProcess(selectionResult, resultsFolder, importCallback, progressListener, createSequenceListAction, importDocumentType, alphabet, createNewFolders, failedFiles, toDatabase, new ImportResult(), extraDocumentProperties, source);
        } finally {
            if(progressListener instanceof ProgressFrame) {
                ((ProgressFrame)progressListener).setComplete();
            }
        }
    }

    private static final Set<String> genomicExtensions = new HashSet<String>(Arrays.asList("sam", "bam", "bed", "vcf"));
    private static final Set<String> annotationExtensions = new HashSet<String>(Arrays.asList("gff", "gff3", "gtf"));

    /**
     * Methods which are used to import documents from a file selection to either CallbackAggregating callback or to a database should use this method.
     */
    private static List<AnnotatedPluginDocument> importAndPostProcess(FileSelectionResult selectionResult, WritableDatabaseService resultsFolder, DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener, CreateSequenceListAction createSequenceListAction, ImportDocumentType importDocumentType, Alphabet alphabet, boolean createNewFolders, List<File> failedFiles, boolean toDatabase, ImportResult aggregator, Map<String, String> extraDocumentProperties, ImportSource source) throws DocumentImportException {
        ListMultimap<DocumentFileImporter, ImportUsageTracker> allImportersToOtherFileTypes = importers.groupByExtension(selectionResult, createNewFolders, ProgressListener.EMPTY, failedFiles, extension -> !genomicExtensions.contains(extension) && !annotationExtensions.contains(extension));
        ListMultimap<DocumentFileImporter, ImportUsageTracker> importersToAnnotations = importers.groupByImporter(selectionResult, createNewFolders, ProgressListener.EMPTY, failedFiles, annotationExtensions::contains);
        ListMultimap<DocumentFileImporter, ImportUsageTracker> importersToGenomicFiles = importers.groupByExtension(selectionResult, createNewFolders, ProgressListener.EMPTY, failedFiles, genomicExtensions::contains);

        WritableDatabaseService tempFolder = createTempImportFolder(resultsFolder);
        final WritableDatabaseService destinationFolder = tempFolder != null ? tempFolder : resultsFolder;
        CompositeProgressListener compositeProgressListener = createProgressListener(progressListener, allImportersToOtherFileTypes, importersToAnnotations, importersToGenomicFiles, tempFolder != null);
        if(compositeProgressListener == null) {
            return Collections.emptyList();
        }
        Proxy autoReleasePool = null;
        List<DocumentFileImporter> importersUsed = new ArrayList<DocumentFileImporter>();
        List<String> blurb = new ArrayList<String>();
        try {
            List<AnnotatedPluginDocument> importedDocuments;
            try {
                autoReleasePool = AutoReleasePool.create();
                for(ListMultimap<DocumentFileImporter, ImportUsageTracker> importerGroup : Arrays.asList(allImportersToOtherFileTypes, importersToAnnotations, importersToGenomicFiles)) {
                    importerGroup.asMap().forEach((fileImporter, importUsageTrackers) -> importersUsed.add(fileImporter));
                    BatchFileImporter.importDocuments(destinationFolder, createSequenceListAction, importDocumentType, alphabet, importCallback, importerGroup, toDatabase, compositeProgressListener, aggregator, extraDocumentProperties, source);
                    if(!aggregator.files.isEmpty()) {
                        compositeProgressListener.beginSubtask();
                        FileSelectionResult filesNotImportedByThisGroup = FileUtils.createSelectionResult(new ArrayList<>(aggregator.files).toArray(File[]::new), -1);
                        aggregator.files.clear();
                        importAndPostProcess(filesNotImportedByThisGroup, destinationFolder, importCallback, compositeProgressListener, createSequenceListAction, importDocumentType, alphabet, createNewFolders, failedFiles, toDatabase, aggregator, extraDocumentProperties, source);
                    }
                }
            } catch(DocumentImportException e) {
                blurb.add(e.getMessage());
                // We want to attempt post import ops even when there's a doc import exception
                throw e;
            } finally {
                try {
                    runPostImportOperations(aggregator, importersUsed, compositeProgressListener);
                } catch(DocumentImportException postImportException) {
                    int errorCount = StringUtils.countMatches(postImportException.getMessage(), "There was a problem generating the FastQC quality report");
                    if (errorCount > 0) {
                        blurb.add(errorCount + " of these files encountered errors with post import operations:");
                    }
                    blurb.add(postImportException.getMessage().replace("<html>", "").replace("</html>", "").replace("<br/><br/>", "<br/>"));
                    throw new DocumentImportException(String.join("<br/><br/>", blurb));
                } finally {
                    if(tempFolder != null) {
                        if(FolderDocumentLimits.continueCancelIfNumberOfDocumentsOverFolderLimit(tempFolder.getDocumentCount(true))) {
                            compositeProgressListener.beginSubtask();
                            importedDocuments = importFromTempFolder(resultsFolder, tempFolder, compositeProgressListener);
                        }else {
                            importedDocuments = Collections.emptyList();
                        }
                    }else {
                        importedDocuments = aggregator.documents;
                    }
                }

            }
            return importedDocuments;
        } finally {
            compositeProgressListener.setComplete();
            if(progressListener instanceof ProgressFrame) {
                ((ProgressFrame)progressListener).setComplete();
            }
            removeTempImportFolder(tempFolder);
            AutoReleasePool.release(autoReleasePool);
        }
    }

    private static void runPostImportOperations(ImportResult aggregator, List<DocumentFileImporter> importersUsed, CompositeProgressListener compositeProgressListener) throws DocumentImportException {
        for(DocumentFileImporter fileImporter : getImportersWithPostOperations(aggregator, importersUsed)) {
            List<AnnotatedPluginDocument> aggregatedDocuments = aggregator.optionsByImporter.get(fileImporter).getItemB();
            if(!aggregatedDocuments.isEmpty()) {
                fileImporter.doPostImportOperation(aggregatedDocuments, compositeProgressListener);
            }
        }
    }

    @Nonnull
    private static List<DocumentFileImporter> getImportersWithPostOperations(ImportResult aggregator, List<DocumentFileImporter> importersUsed) {
        ArrayList<DocumentFileImporter> importers = new ArrayList<>();
        importersUsed.forEach(fileImporter -> {
            Pair<Options, List<AnnotatedPluginDocument>> optionListPair = aggregator.optionsByImporter.get(fileImporter);
            if(optionListPair != null && fileImporter.hasPostImportOperation(optionListPair.getItemA())) {
                importers.add(fileImporter);
            }
        });
        return importers;
    }

    @Nullable
    public static WritableDatabaseService createTempImportFolder(WritableDatabaseService destinationFolder) {
        if(!LocalDatabaseExporterImporter.canImportViaTempFolder(destinationFolder)) {
            return null;
        }
        WritableDatabaseService topImportFolder = ListSearch.getLocalDatabase();
        if(topImportFolder == null) {
            return null;
        }
        String tempDatabaseName = "Hidden Import Temp Folder 730458435"+ UUID.randomUUID();

        try {
            return topImportFolder.createChildFolder(tempDatabaseName);
        } catch (DatabaseServiceException exe) {
            assert false : exe;
            return null;
        }
    }

    /**
     * Import the documents from the tempFolder into the exportService and return the imported documents
     */
    private static List<AnnotatedPluginDocument> importFromTempFolder(WritableDatabaseService exportService, WritableDatabaseService tempFolder, CompositeProgressListener compositeProgressListener) throws DocumentImportException {
        if(tempFolder == null) {
            return Collections.emptyList();
        }
        try {
            ImportProgress dummyImportProgress = new ImportProgress();
            dummyImportProgress.setQuiet(true);
            return ImportedDocuments.fromTempFolder(tempFolder, LocalDatabaseExporterImporter.exportDocuments(tempFolder, exportService, dummyImportProgress), false, false, compositeProgressListener);
        } catch (DatabaseServiceException exe) {
            if(compositeProgressListener.isCanceled()) {
                //A failure after the user cancelled is reported as a cancellation
                throw new DocumentImportException.Canceled();
            }else {
                throw new DocumentImportException("Failed to import documents", exe);
            }
        }
    }

    public static void removeTempImportFolder(WritableDatabaseService tempFolder) {
        if(tempFolder == null) {
            return;
        }
        WritableDatabaseService topImportFolder = ListSearch.getLocalDatabase();
        if(topImportFolder != null) {
            try {
                topImportFolder.removeChildFolder(tempFolder.getFolderName());
            } catch (DatabaseServiceException exe) {
                assert false : exe;
            }
        }
    }

    private static CompositeProgressListener createProgressListener(ProgressListener progressListener, ListMultimap<DocumentFileImporter, ImportUsageTracker> allImportersToOtherFileTypes, ListMultimap<DocumentFileImporter, ImportUsageTracker> importersToAnnotations, ListMultimap<DocumentFileImporter, ImportUsageTracker> importersToGenomicFiles, boolean autoMergePartDocuments) {
        List<ImportUsageTracker> allImports = new ArrayList<>(allImportersToOtherFileTypes.values());
        allImports.addAll(importersToAnnotations.values());
        allImports.addAll(importersToGenomicFiles.values());
        List<Double> values = new ArrayList<>();
        long totalSize = 0;
        boolean multiFileImporter = false;
        for(ImportUsageTracker tracker : allImports) {
            long primaryFileSize = tracker.primaryFile.length();
            values.add((double)primaryFileSize);
            multiFileImporter |= tracker.files.size() > 1;
            totalSize += primaryFileSize;
            if(tracker.importer.canHavePostImportOperation()) {
                //post import operations get 5% of the file's weight
                values.add(primaryFileSize * 0.05);
            }
        }
        if(totalSize == 0) {
            progressListener.setProgress(1.0);
            return null;
        }
        if(multiFileImporter) {
            //multi-file importers get an extra weight of half the total size
            values.add(totalSize / 2.0);
        }
        if(autoMergePartDocuments) {
            //moving documents out of the temp folder gets a weight of 100 times the total size
            values.add(totalSize * 100.0);
        }
        return new CompositeProgressListener(progressListener, values.stream().mapToDouble(x -> x).toArray());
    }

    /**
     * Imports a single file without adding any documents to the database.
     *
     * @param fileToImport The file to import
     * @param extraDocumentProperties Extra properties for the imported documents
     * @return The imported documents
     * @throws IOException If there is a problem reading the file
     * @throws DocumentImportException If the file was invalid or not supported
     */
    public static List<AnnotatedPluginDocument> importFileRecordingDocuments(File fileToImport, Map<String, String> extraDocumentProperties, ProgressListener progressListener) throws IOException, DocumentImportException {
        DocumentFileImporterThatRecordsDocuments callback = new DocumentFileImporterThatRecordsDocuments();
        resetImportPreferences();
        try {
            importFilesWithCallback(singleFileSource(fileToImport), null, callback, progressListener, CreateSequenceListAction.CreateSequenceList, ImportDocumentType.AskUserIfAmbiguous, null, extraDocumentProperties);
        } finally {
            resetImportPreferences();
        }
        return callback.getDocuments();
    }

    public static List<AnnotatedPluginDocument> importFileToDatabase(File fileToImport, WritableDatabaseService folderToImportTo, ProgressListener progressListener) throws IOException, DocumentImportException {
        resetImportPreferences();
        try {
            return importFilesWithCallback(singleFileSource(fileToImport), folderToImportTo, null, progressListener, CreateSequenceListAction.CreateSequenceList, ImportDocumentType.AskUserIfAmbiguous, null, null);
        } finally {
            resetImportPreferences();
        }
    }

    public static List<AnnotatedPluginDocument> importFileListToDatabase(List<File> filesToImport, WritableDatabaseService folderToImportTo, ProgressListener progressListener, CreateSequenceListAction createSequenceListAction) throws IOException, DocumentImportException {
        resetImportPreferences();
        try {
            return importFilesWithCallback(fileListSource(filesToImport), folderToImportTo, null, progressListener, createSequenceListAction, ImportDocumentType.AskUserIfAmbiguous, null, null);
        } finally {
            resetImportPreferences();
        }
    }

    public static void unregisterFileImporter(DocumentFileImporter importer) {
        importers.unregisterFileImporter(importer);
    }

    public static void unregisterDatabaseFolderImporter(DatabaseFolderImporter importer) {
        importers.unregisterDatabaseFolderImporter(importer);
    }

    /**
     * Callback that records the annotated documents it receives; adding a plain PluginDocument is not supported.
     */
    private static class DocumentFileImporterThatRecordsDocuments extends DocumentFileImporter.ImportCallback {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();

        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }

        public AnnotatedPluginDocument addDocument(PluginDocument doc) {
            throw new IllegalStateException("add PluginDocument shouldn't get called");
        }

        @Override
        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc) {
            documents.add(doc);
            return doc;
        }
    }

    private static FileSelectionResult singleFileSource(File source) {
        return FileUtils.createSelectionResult(new File[] {source}, -1);
    }

    private static FileSelectionResult fileListSource(List<File> sources) {
        return FileUtils.createSelectionResult(sources.toArray(File[]::new), -1);
    }
    /**
     * This method imports a list of files and passes the information about each imported file to a callback instead
     * of adding the documents to a database.
     *
     * @return An empty list; the imported documents are passed to the callback
     * @throws IOException If a file could not be read
     * @throws DocumentImportException If there was a problem importing a file
     */
    @SuppressWarnings({"JavaDoc"})
    public static List<AnnotatedPluginDocument> importFilesToCallback(List<File> filesToImport, DocumentFileImporter.ImportCallback importCallback, ImportDocumentType importDocumentType, Alphabet alphabet, ProgressListener progressListener) throws IOException, DocumentImportException {
        List<AnnotatedPluginDocument> allDocuments = new ArrayList<AnnotatedPluginDocument>();
        importFilesWithCallback(FileUtils.createSelectionResult(filesToImport.toArray(new File[0]), -1),  null, importCallback, progressListener, CreateSequenceListAction.CreateSequenceList, importDocumentType, alphabet, null);
        return allDocuments;
    }

    public static List<DocumentFileImporter> getFileImporters() {
        return importers.getFileImporters();
    }

    public static List<DatabaseFolderImporter> getDatabaseFolderImporters() {
        return importers.getDatabaseFolderImporters();
    }

}
