package com.nordedex.iseek.plugin.fileimport;

import ca.weblite.objc.Proxy;

import com.nordedex.core.documents.DocumentMover;
import com.nordedex.fileimportexport.builder.SequenceListBuilder;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.LocalDatabaseServices;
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
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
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
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.InvalidZipEntryException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.application.LocalDatabaseExporterImporter;
import com.nordedex.iseek.application.ImportSettings;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.iseek.plugin.ProOnlyException;
import com.nordedex.iseek.plugin.ResultsManager;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.ProxyManager;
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
 * A Manager for file importers
 * When importers are added using {@link #addFileImporter} they are registered in the application and made usable by the Geneious UI
 *
 */
public final class FileImporterManager {
    private static final ImporterRegistry importerRegistry = new ImporterRegistry();

    /**
     * Add the {@link DocumentFileImporter} to the main Geneious application.
     *
     * @param importer the importer
     */
    public static void addFileImporter(DocumentFileImporter importer) {
        importerRegistry.addFileImporter(importer);
    }

    /**
     * Add a database folder importer.
     * @param importer The importer to add.
     */
    public static void addDatabaseFolderImporter(DatabaseFolderImporter importer) {
        importerRegistry.addDatabaseFolderImporter(importer);
    }


    /**
     * Find a file importer to import the given file.
     * <p/>
     *
     * @param file the file
     * @return the importer for this file
     * @throws DocumentImportException if finding the importer fails
     */
    public static DocumentFileImporter findImporter(File file) throws DocumentImportException {
        return importerRegistry.findImporter(file);
    }

    private static List<File> pendingFiles;

    private static boolean initialised = false;

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(FileImporterManager.class);
    }

    private static final String dontAskPreferenceKey = "dontAskImportAfterInitialised";
    public static void openFile(final File file) {
        synchronized (FileImporterManager.class) {
            if (initialised) {
                if(file.getName().endsWith(".gplugin")) {
                    PluginInstaller.installPlugin(file, null);
                } else {
                    new Thread("Import from double click") {
                        @Override
                        public void run() {
                            importFileList(Collections.singletonList(file));
                        }
                    }.start();
                }
            } else {
                if (pendingFiles == null) {
                    pendingFiles = new ArrayList<File>();
                    pendingFiles.add(file);
                    com.nordedex.core.startup.Startup.addInitialisedListener(new SimpleListener() {
                        public void objectChanged() {
                            synchronized (FileImporterManager.class) {
                                if(initialised) {
                                    return;
                                }
                                initialised = true;
                                List<File> filesToImport = new ArrayList<File>();
                                for (File f : pendingFiles) {
                                    if(f.getName().endsWith(".gplugin")) {
                                        PluginInstaller.installPlugin(f, null);
                                    } else {
                                        filesToImport.add(f);
                                    }
                                }
                                if (!filesToImport.isEmpty()){
                                    importFileList(filesToImport);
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

    private static final Object importLock = new Object();

    private static void importFileList(List<File> files) {
        String filesToImport = files.size() == 1 ? files.get(0).getName() : files.size() + " files";
        WritableDatabaseService destination = null;
        Preferences preferences = getPreferences();
        if(!preferences.getBoolean(dontAskPreferenceKey, false)) {
            AtomicBoolean dontAskChecked = new AtomicBoolean(false);
            synchronized (importLock) {
                destination = ResultsManager.resolveResultsDestination(true, null, null, dontAskChecked, null,
                        "<html>Choose folder to import <b>" + filesToImport + "</b> to:</html>");
            }
            if (destination == null) {
                return;
            }
            if(dontAskChecked.get()) {
                preferences.putBoolean(dontAskPreferenceKey, true);
            }
        }
        importFilesInBackground(FileUtils.createFileSet(files.toArray(new File[0]), -1), destination);
    }

    public static void importDirectoryInBackground(final File dir, final WritableDatabaseService dest, final int depth) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                importDirectory(dir, dest, depth);
            }
        };
        new Thread(r, ".import directory").start();
    }

    private static String relativePath(File baseDirectory, File fileToRelativize) {
        String path = fileToRelativize.getAbsolutePath();
        String base = baseDirectory.getAbsolutePath();
        if(path.startsWith(base)) {
            return path.substring(base.length() + 1);  // Add one for the file separator
        }
        return path;
    }

    private static void resetImportDialogs() {
        // Clears answers remembered from a previous import so the next import asks again.
        Dialogs.resetDialogPreference("importCurrentSequencesAsAlignmentRatherThanAsSeparateSequences");
        FastaImporter.rememberedChoice = null;
    }

    private static void importDirectory(File dir, WritableDatabaseService dest, int depth) {
        final long start = Logs.start();
        final ProgressFrame progressListener = new ProgressFrame("Importing Directory", "Importing directory");
        List<File> unimportedFiles = new ArrayList<File>();
        resetImportDialogs();
        try {
            if (importDatabaseFolder(dir, dest, progressListener) == null) {
                importDirectoryRecursive(dir, dest, depth, progressListener, unimportedFiles, true);
            }
        }
        catch(DocumentImportException.Canceled canceled) {
            progressListener.cancel();
        }
        catch (DocumentImportException ex) {
            reportImportError(ex);
        } catch (IOException ex) {
            reportImportError(ex);
        } catch (DatabaseServiceException e) {
            reportImportError(e);
        } finally {
            resetImportDialogs();
            progressListener.setComplete();
        }
        SequenceListBuilder.resetRememberedChoice();
        Logs.duration(start, 1000L, "ImportDirectory");
        if(!unimportedFiles.isEmpty()) {
            StringBuilder message = new StringBuilder("<html>" +
                    "The import format for these files is unknown or ambiguous.<br/>" +
                    "Use <i>Import Files...</i> to select an import format for each file.<br/>");
            for (File file : unimportedFiles) {
                message.append("<br/>").append(relativePath(dir, file));
            }
            Dialogs.showMessageDialog(message.toString(), "Import Directory skipped files");
        }
    }

    private static WritableDatabaseService importDatabaseFolder(File dir, WritableDatabaseService dest, final ProgressListener progressListener) throws DocumentImportException {
        for(DatabaseFolderImporter importer : importerRegistry.getDatabaseFolderImporters()) {
            if(importer.tentativeAutoDetect(dir).equals(DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE)) {
                if(dest == null) {
                    dest = ResultsManager.resolveResultsDestination(false, null, null, null, null, null);
                    if(dest == null) {
                        throw new DocumentImportException.Canceled();
                    }
                }
                CompositeProgressListener progress = new CompositeProgressListener(progressListener, 2);
                progress.beginSubtask();
                Options options = BatchFileImporter.getFolderOptions(importer, dir, dest, progress);
                progress.beginNextSubtask();
                try {
                    return importer.importFolder(dir, dest, options, progress);
                } catch (IOException e) {
                    throw new DocumentImportException("Failed to import database: " + e.getMessage(), e);
                }
            }
        }
        return null;
    }

    static List<AnnotatedPluginDocument> importDirectoryRecursive(
            final File rootDirectory,
            WritableDatabaseService resultsDestination,
            final int depth,
            ProgressListener progress,
            List<File> unimportedFiles,
            boolean createSubfolderForDirectory
    ) throws DatabaseServiceException, DocumentImportException, IOException {
        if (resultsDestination == null) {
            resultsDestination = ResultsManager.resolveResultsDestination(false, null, null, null, null, null);
        }

        if (resultsDestination != null && createSubfolderForDirectory) {
            resultsDestination = resultsDestination.createChildFolder(rootDirectory.getName()); // Always put the contents in a new folder with the same name
        }

        if(resultsDestination == null) {
            return null;
        }

        File[] subdirs;
        subdirs = rootDirectory.listFiles(new FileFilter() {
            public boolean accept(File file) {
                return !file.getName().startsWith(".") && file.isDirectory();
            }
        });
        if (subdirs == null) {
            throw new DocumentImportException("Could not find or could not read directory '" + rootDirectory.getAbsolutePath() + "'");
        }
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, subdirs.length + 1);

        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        for (File subdir : subdirs) {
            compositeProgress.beginSubtask(subdir.getName());
            if(compositeProgress.isCanceled()) {
                return null;
            }
            List<AnnotatedPluginDocument> subDirResults = importDirectoryRecursive(subdir, resultsDestination, depth, compositeProgress, unimportedFiles, true);
            if(subDirResults == null) {
                return null;
            }
            results.addAll(subDirResults);
        }
        compositeProgress.beginSubtask();
        if(compositeProgress.isCanceled()) {
            return null;
        }

        FileUtils.FileSet fileSet = new FileUtils.FileSet()
        {
            @Override
            public File[] getFiles()
            {
                File[] fileArray = rootDirectory.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file)
                    {
                        return !file.getName().startsWith(".") && !file.isDirectory();
                    }
                });

                if(fileArray == null)
                {
                    fileArray = new File[]{};
                }

                return fileArray;
            }

            @Override
            public int getDepth()
            {
                return depth;
            }
        };

        results.addAll(importFilesInternal(fileSet, resultsDestination, false, compositeProgress, SequenceListBuilder.CreateSequenceListAction.AskUserOnce, ImportUtilities.ImportDocumentType.AskUser, true, unimportedFiles, ImportUtilities.ImportSource.DEFAULT));

        if(results.size() == 1 && !createSubfolderForDirectory) {
            DocumentUtilities.selectDocument(results.get(0).getURN());
        }

        return results;
    }

    public static void importPrimers(final FileUtils.FileSet selectedFiles, final WritableDatabaseService destination) {
        resetImportDialogs();
        try
        {
            importFilesInternal(selectedFiles, destination, true, null, SequenceListBuilder.CreateSequenceListAction.AskUser, ImportUtilities.ImportDocumentType.AskUser, false, null, ImportUtilities.ImportSource.PRIMERS);
        }
        catch (DocumentImportException e) {
            reportImportError(e);
        }
        catch (IOException e) {
            reportImportError(e);
        } finally {
            resetImportDialogs();
        }
    }


    public static void importFilesInBackground(final FileUtils.FileSet files, final WritableDatabaseService destDatabase) {
        if (files != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    long startTime = Logs.start();
                    importFilesNow(files, destDatabase, true);
                    Logs.duration(startTime, 1000L, "Import");
                }
            };
            new Thread(r, ".import files").start();
        }
    }

    private static boolean isZipFile(File zipFile) throws IOException {
        byte[] buf = new byte[4];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zipFile);
            int bytesRead = fis.read(buf);
            if(bytesRead != buf.length) {
                return false;
            }
        }
        finally {
            GeneralUtilities.attemptClose(fis);
        }
        String firstFourBytesOfZipFile = new String(buf);
        return firstFourBytesOfZipFile.startsWith("PK\u0003\u0004");
    }

    private static boolean isGeneiousFile(File file) {
        return file.getName().toLowerCase().endsWith(".geneious");
    }

    private static boolean isGeneiousArchive(File file) {
        if(!isGeneiousFile(file)) {
            return false;
        }
        ZipFile zip = null;
        try {
            if(!isZipFile(file)) {
                return false;
            }
            zip = new ZipFile(file);
            for (Enumeration<? extends ZipEntry> i = zip.entries(); i.hasMoreElements();) {
                ZipEntry entry = i.nextElement();
                if(entry.getName().toLowerCase().endsWith(".geneious") || entry.getName().toLowerCase().contains(".geneious.partial")) {
                    return false;
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    // nothing
                }
            }
        }
        
    }
    
    static boolean isImportableArchive(File file) {
        String filename = file.getName().toLowerCase();
        if(isGeneiousArchive(file))
            return true;
        return (filename.endsWith(".zip") && !filename.endsWith(".geneious.zip") && !filename.endsWith(".tutorial.zip")
            && CompressionUtilities.getCompressedFile(file) == null);
    }

    private static File extractArchive(File file) throws DocumentImportException {
        if(!isImportableArchive(file)){
            return null;
        }

        String fileName = file.getName();
        String shortName = FileUtilities.getFileNameWithoutExtension(file);
        try {
            File tempDir = FileUtilities.createTempFile(shortName, true);
            tempDir.mkdir();
            FileUtilities.unzip(file, tempDir, new ProgressFrame(
                    "Importing " + fileName, "Importing archive"));
            return tempDir;
        } catch (InvalidZipEntryException e) {
            throw new DocumentImportException(e.getMessage());
        } catch (IOException e1) {
            ErrorUtilities.reportIOException(e1);
        }
        return null;
    }

    private static final Map<File, File> archiveRoots = new ConcurrentHashMap<File, File>();

    public static File findOriginalArchive(File file){
        for(File root : archiveRoots.keySet()){
            if(file.getPath().startsWith(root.getPath())){
                return archiveRoots.getOrDefault(root, null);
            }
        }
        return null;
    }

    public static void importFilesNow(FileUtils.FileSet files, WritableDatabaseService destDatabase, boolean selectImportedDocumentsOnCompletion){
        resetImportDialogs();
        try {
            importFilesInternal(files, destDatabase, selectImportedDocumentsOnCompletion, null, SequenceListBuilder.CreateSequenceListAction.AskUser, ImportUtilities.ImportDocumentType.AskUser, false, null, ImportUtilities.ImportSource.DEFAULT);
        } catch (DocumentImportException e) {
            reportImportError(e);
        } catch (IOException e) {
            reportImportError(e);
        } finally {
            resetImportDialogs();
        }
    }

    private static void reportImportError(Exception ex) {
        if (ex instanceof FileNotFoundException) {
            Dialogs.showMessageDialog("Unable to open file: File not found", "Unable to open file", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        }

        else if (ex instanceof IOException) {
            Dialogs.showMessageDialog("Unable to read file: " + ex.getMessage(), "Unable to read file", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.ERROR);
        }

        else if (ex.getCause() instanceof DatabaseServiceException) {
            ErrorUtilities.showError("Geneious could not write to your database", ex.getCause());
        }
        else if(!(ex instanceof DocumentImportException.Canceled)) {
            ErrorUtilities.showErrorDialog(ex, "Error occurred during importing", Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Imports a list of files siliently using the default importers.
     *
     * @param files A list of files.
     * @param destDatabase The database to send imported documents to.
     */
    @Deprecated
    public static List<AnnotatedPluginDocument> importFiles(List<File> files, WritableDatabaseService destDatabase) throws DatabaseServiceException, DocumentImportException {
        return importFilesWithAction(files, destDatabase, SequenceListBuilder.CreateSequenceListAction.AskUser);
    }

    public static List<AnnotatedPluginDocument> importFilesWithAction(List<File> files, WritableDatabaseService destDatabase, SequenceListBuilder.CreateSequenceListAction action) throws DatabaseServiceException, DocumentImportException {
        return importFilesWithActionAndType(files, destDatabase, action, ImportUtilities.ImportDocumentType.AskUser);
    }

    public static List<AnnotatedPluginDocument> importFilesWithActionAndType(List<File> files, WritableDatabaseService destDatabase, SequenceListBuilder.CreateSequenceListAction action, ImportUtilities.ImportDocumentType docType) throws DatabaseServiceException, DocumentImportException {
        FileUtils.FileSet files1 = FileUtils.createFileSet(files.toArray(new File[0]), -1);
        try
        {
            resetImportDialogs();
            return importFilesInternal(files1, destDatabase, false, ProgressListener.EMPTY, action, docType, false, null, ImportUtilities.ImportSource.DEFAULT);
        }
        catch(DocumentImportException.Canceled e) {
            throw new RuntimeException("This should not be possible as a null ProgressListener was supplied to importFilesNow.");
        }
        catch (IOException e1) {
            throw new DocumentImportException(e1.getMessage(), e1);
        } finally {
            resetImportDialogs();
        }
    }

    private static List<AnnotatedPluginDocument> importFilesInternal(
            final FileUtils.FileSet selectedFiles,
            WritableDatabaseService destDatabase,
            boolean selectImportedDocumentsOnCompletion,
            ProgressListener progressListener,
            SequenceListBuilder.CreateSequenceListAction action,
            ImportUtilities.ImportDocumentType docType,
            boolean createFolderForEachArchive,
            List<File> unimportedFiles,
            ImportUtilities.ImportSource importSource
    ) throws DocumentImportException, IOException {
        final AtomicBoolean updatedSelectAfterImport = new AtomicBoolean(selectImportedDocumentsOnCompletion);
        final WindowFocusListener focusListener = new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                if(e.getOppositeWindow() instanceof JFrame && e.getOppositeWindow().isVisible()) {
                    updatedSelectAfterImport.set(false);
                }
            }
            @Override
            public void windowLostFocus(WindowEvent windowEvent) {
                // Do nothing
            }
        };
        if(GuiUtilities.getMainFrame() != null) {
            GuiUtilities.getMainFrame().addWindowFocusListener(focusListener);
        }

        if(destDatabase == null) {
            destDatabase = ResultsManager.resolveResultsDestination(
                    false,
                    null,
                    null,
                    null,
                    null,
                    "Select destination folder:"
            );
            if (destDatabase == null) {
                return Collections.emptyList();
            }
        }
        List<AnnotatedPluginDocument> results;
        try
        {
            boolean emptyBeforeImport = destDatabase.getDocumentCount(false) == 0;

            try
            {
                results = importFilesWithCallbackInternal(selectedFiles, destDatabase, null, progressListener, action, docType, null, createFolderForEachArchive, unimportedFiles, false, null, importSource);
            }
            // Unwraps checked failures that importers wrapped in a RuntimeException
            catch (RuntimeException e)
            {
                Throwable cause = e.getCause();
                if(cause instanceof DocumentOperationException || cause instanceof XMLSerializationException || cause instanceof IOException)
                {
                    throw new DocumentImportException(cause.getMessage(), cause);
                }

                throw e;
            }

            if (!ViewPreferences.isSelectImportedDocuments() || results.size() > 100) {
                updatedSelectAfterImport.set(false);
            }
            if(updatedSelectAfterImport.get()) {
                DatabaseService currentDatabase = null;
                List<URN> selectUrns = new ArrayList<URN>();
                for(AnnotatedPluginDocument document : results) {
                    if(document.getDocumentClass().getName().contains("TutorialPluginDocument")) {
                        selectUrns.clear();
                        selectUrns.add(document.getURN());
                        break;
                    }
                    DatabaseService doc = document.getDatabase();
                    if(doc != null) {
                        if(currentDatabase != null && doc != currentDatabase) {
                            if(doc.getUniqueID().startsWith(currentDatabase.getUniqueID())) {
                                // A database nested under the current one keeps the selection list.
                                continue;
                            }
                            else {
                                selectUrns.clear();
                            }
                        }
                        currentDatabase = doc;
                        selectUrns.add(document.getURN());
                    }
                }
                DocumentUtilities.selectDocuments(selectUrns);
            }

            if(!updatedSelectAfterImport.get() && !emptyBeforeImport) {
                List<AnnotatedPluginDocument> editable = new ArrayList<AnnotatedPluginDocument>();
                for(AnnotatedPluginDocument result : results) {
                    if(result.getDatabase() == destDatabase) {
                        editable.add(result);
                    }
                }
                markDocumentsUnread(editable);
            }
        }
        catch(ProOnlyException pe)
        {
            throw new DocumentImportException(pe.getMessage(), pe);
        }
        finally
        {
            if(GuiUtilities.getMainFrame() != null) {
                GuiUtilities.getMainFrame().removeWindowFocusListener(focusListener);
            }
        }
        return results;
    }

    private static List<AnnotatedPluginDocument> importArchiveIfSingle(FileUtils.FileSet selectedFiles, WritableDatabaseService destDatabase, ProgressListener progressListener, List<File> unimportedFiles) throws DocumentImportException, IOException {
        if(selectedFiles != null && selectedFiles.getFiles() != null && selectedFiles.getFiles().length == 1) {
            File fileToImport = selectedFiles.getFiles()[0];
            final String fileName = fileToImport.getName();
            File tempDir = extractArchive(fileToImport);
            if (tempDir != null) {
                // Import the extracted directory
                ProgressFrame unzipProgress = new ProgressFrame("Importing " + fileName, "Importing archive");
                try
                {
                    archiveRoots.put(tempDir, fileToImport);
                    try {
                        return Objects.requireNonNullElse(importDirectoryRecursive(tempDir, destDatabase, -1, unzipProgress, unimportedFiles, !isGeneiousFile(fileToImport)), Collections.<AnnotatedPluginDocument>emptyList());
                    } catch (DatabaseServiceException ex) {
                        throw new DocumentImportException("Importing zip file failed: file=" + fileName + " error=" + ex.getMessage(), ex);
                    } finally {
                        archiveRoots.remove(tempDir);
                        FileUtilities.deleteDirectory(tempDir, ProgressListener.EMPTY);
                    }
                }
                finally
                {
                    unzipProgress.setComplete();
                }
            }
        }
        return null;
    }

    private static void markDocumentsUnread(List<AnnotatedPluginDocument> documents) {
        ProgressFrame progress = new ProgressFrame("Marking documents unread", "Marking documents unread");

        for(int i = 0; i < documents.size(); i++) {
            documents.get(i).setUnread(true);
            if(progress.setProgress((double)i / (double)documents.size())) {
                break;
            }
        }
        progress.setComplete();
    }

    @Deprecated
    public static List<AnnotatedPluginDocument> importFilesWithCallback(FileUtils.FileSet selectedFiles,
                                                                        WritableDatabaseService destDatabase, DocumentFileImporter.ImportCallback callback, ProgressListener progressListener,
                                                                        SequenceListBuilder.CreateSequenceListAction action,
                                                                        ImportUtilities.ImportDocumentType docType, SequenceDocument.Alphabet alphabet, Map<String, String> importHints) throws IOException, DocumentImportException {
        return importFilesWithCallbackInternal(selectedFiles, destDatabase, callback, progressListener, action, docType, alphabet, false, null, true, importHints, ImportUtilities.ImportSource.DEFAULT);
    }

    private static List<AnnotatedPluginDocument> importFilesWithCallbackInternal(
            FileUtils.FileSet selectedFiles,
            WritableDatabaseService destDatabase,
            DocumentFileImporter.ImportCallback callback,
            ProgressListener progressListener,
            SequenceListBuilder.CreateSequenceListAction action,
            ImportUtilities.ImportDocumentType docType,
            SequenceDocument.Alphabet alphabet,
            boolean createFolderForEachArchive,
            List<File> unimportedFiles,
            boolean selectImportedDocumentsOnCompletion,
            Map<String, String> importHints,
            ImportUtilities.ImportSource importSource
    ) throws DocumentImportException, IOException {

        if (selectedFiles == null) {
            if (progressListener == null || !progressListener.isCanceled()) {
                Logs.warning("Selected files are null, but user didn't cancelled the operation.");
            }
            return Collections.emptyList();
        }

        importerRegistry.setDepth(selectedFiles.getDepth());

        List<AnnotatedPluginDocument> imported = callback == null ? importArchiveIfSingle(selectedFiles, destDatabase, progressListener, unimportedFiles) : null;
        if (imported != null) {
            return imported;
        }

        // Not an archive, do the main import
        // In some cases we have already created a progress frame, in others we must create one now
        if (progressListener == null) {
            if (callback == null && !Geneious.isHeadless()) {
                progressListener = new ProgressFrame("Importing Files", "Importing files");
            } else {
                progressListener = ProgressListener.EMPTY;
            }
        }

        progressListener.setIndeterminateProgress();

        try {
            return importGroupedFiles(selectedFiles, destDatabase, callback, progressListener, action, docType, alphabet, createFolderForEachArchive, unimportedFiles, selectImportedDocumentsOnCompletion, new DocumentAggregatingImportCallback.ImportResult(), importHints, importSource);
        } finally {
            if (progressListener instanceof ProgressFrame) {
                ((ProgressFrame)progressListener).setComplete();
            }
        }
    }

    private static final Set<String> alignmentAndVariantExtensions = new HashSet<String>(Arrays.asList("sam", "bam", "bed", "vcf"));
    private static final Set<String> featureExtensions = new HashSet<String>(Arrays.asList("gff", "gff3", "gtf"));

    private static List<AnnotatedPluginDocument> importGroupedFiles(
            FileUtils.FileSet selectedFiles, WritableDatabaseService destDatabase,
            DocumentFileImporter.ImportCallback callback, ProgressListener progressListener,
            SequenceListBuilder.CreateSequenceListAction action,
            ImportUtilities.ImportDocumentType docType, SequenceDocument.Alphabet alphabet,
            boolean createFolderForEachArchive, List<File> unimportedFiles,
            boolean selectImportedDocumentsOnCompletion,
            final DocumentAggregatingImportCallback.ImportResult importResult,
            Map<String, String> importHints,
            ImportUtilities.ImportSource importSource
    ) throws DocumentImportException {

        ListMultimap<DocumentFileImporter, FileImportEntry> everythingExceptSamAndGff =
                importerRegistry.groupFilesByImporter(selectedFiles, createFolderForEachArchive, ProgressListener.EMPTY, unimportedFiles,
                        ext -> !alignmentAndVariantExtensions.contains(ext) && !featureExtensions.contains(ext));

        ListMultimap<DocumentFileImporter, FileImportEntry> gffImporters =
                importerRegistry.groupFilesBySharedImporter(selectedFiles, createFolderForEachArchive, ProgressListener.EMPTY, unimportedFiles, featureExtensions::contains);

        ListMultimap<DocumentFileImporter, FileImportEntry> alignmentAndVariantImporters =
                importerRegistry.groupFilesByImporter(selectedFiles, createFolderForEachArchive, ProgressListener.EMPTY, unimportedFiles, alignmentAndVariantExtensions::contains);

        WritableDatabaseService questionableFileImportBlocker = createTempImportFolder(destDatabase);
        WritableDatabaseService destinationForImports = questionableFileImportBlocker != null ? questionableFileImportBlocker : destDatabase;
        CompositeProgressListener compositeProgress = createProgressListener(progressListener, everythingExceptSamAndGff,
                gffImporters, alignmentAndVariantImporters, questionableFileImportBlocker != null);
        if (compositeProgress == null) {
            return Collections.emptyList();
        }

        Proxy oldProxySettings = null;
        final List<DocumentFileImporter> importersUsed = new ArrayList<DocumentFileImporter>();
        List<String> importErrors = new ArrayList<String>();
        try {
            List<AnnotatedPluginDocument> allDocs;
            try {
                oldProxySettings = ProxyManager.createProxy();

                for (ListMultimap<DocumentFileImporter, FileImportEntry> importerAndDocPairs :
                        Arrays.asList(everythingExceptSamAndGff, gffImporters, alignmentAndVariantImporters)) {
                    importerAndDocPairs.asMap().forEach((importer, files) -> importersUsed.add(importer));
                    BatchFileImporter.importDocuments(destinationForImports, action, docType, alphabet, callback,
                            importerAndDocPairs, selectImportedDocumentsOnCompletion, compositeProgress, importResult, importHints, importSource);
                    // Files queued by importers during this batch are imported as well
                    if (!importResult.files.isEmpty()) {
                        compositeProgress.beginSubtask();
                        FileUtils.FileSet filesToImport = FileUtils.createFileSet(new ArrayList<File>(importResult.files).toArray(new File[0]), -1);
                        importResult.files.clear();
                        importGroupedFiles(filesToImport, destinationForImports, callback, compositeProgress, action, docType, alphabet, createFolderForEachArchive, unimportedFiles, selectImportedDocumentsOnCompletion, importResult, importHints, importSource);
                    }
                }
            } catch (DocumentImportException e) {
                importErrors.add(e.getMessage());
                throw e;
            } finally {
                try {
                    runPostImportOperations(importResult, importersUsed, compositeProgress);
                } catch (DocumentImportException ex) {
                    int numErrors = StringUtils.countMatches(ex.getMessage(), "There was a problem generating the FastQC quality report");
                    if(numErrors > 0) {
                        importErrors.add(numErrors + " of these files encountered errors with post import operations:");
                    }
                    importErrors.add(ex.getMessage().replace("<html>", "")
                            .replace("</html>", "")
                            .replace("<br/><br/>", "<br/>"));
                    throw new DocumentImportException(String.join("<br/><br/>", importErrors));
                }
                finally {
                    if (questionableFileImportBlocker != null) {
                        if (FolderDocumentLimits.continueCancelIfNumberOfDocumentsOverFolderLimit(questionableFileImportBlocker.getDocumentCount(true))) {
                            // import from the temp database
                            compositeProgress.beginSubtask();
                            allDocs = importFromTempFolder(destDatabase, questionableFileImportBlocker, compositeProgress);
                        } else {
                            allDocs = Collections.emptyList();
                        }
                    } else {
                        allDocs = importResult.documents;
                    }
                }
            }
            return allDocs;
        } finally {
            compositeProgress.setComplete();
            if (progressListener instanceof ProgressFrame) {
                ((ProgressFrame) progressListener).setComplete();
            }
            removeTempImportFolder(questionableFileImportBlocker);
            ProxyManager.releaseProxy(oldProxySettings);
        }
    }

    private static void runPostImportOperations(
            DocumentAggregatingImportCallback.ImportResult importResult,
            List<DocumentFileImporter> importers,
            CompositeProgressListener progress
    ) throws DocumentImportException {
        for (DocumentFileImporter importer : getImportersWithPostOperations(importResult, importers)) {
            List<AnnotatedPluginDocument> documents = importResult.optionsByImporter.get(importer).getValue();
            if (!documents.isEmpty()) {
                importer.doPostImportOperation(documents, progress);
            }
        }
    }

    @Nonnull
    private static List<DocumentFileImporter> getImportersWithPostOperations(
            DocumentAggregatingImportCallback.ImportResult importResult,
            List<DocumentFileImporter> importers) {
        final ArrayList<DocumentFileImporter> importersWithPostOperations = new ArrayList<DocumentFileImporter>();
        importers.forEach(importer -> {
            final Pair<Options, List<AnnotatedPluginDocument>> optionsListPair = importResult.optionsByImporter.get(importer);
            if (optionsListPair != null && importer.hasPostImportOperation(optionsListPair.getKey())) {
                importersWithPostOperations.add(importer);
            }
        });
        return importersWithPostOperations;
    }

    @Nullable
    private static WritableDatabaseService createTempImportFolder(WritableDatabaseService dest) {
        if(!LocalDatabaseExporterImporter.shouldImportViaLocalDatabase(dest)) {
            return null;
        }
        WritableDatabaseService localDatabase = LocalDatabaseServices.getLocalDatabase();
        if(localDatabase == null) {
            return null;
        }
        String tempFolderName = "Hidden Import Temp Folder 730458435" + UUID.randomUUID();
        try {
            return localDatabase.createChildFolder(tempFolderName);
        } catch (DatabaseServiceException e) {
            assert false : e;
            return null;
        }
    }

    private static List<AnnotatedPluginDocument> importFromTempFolder(
            WritableDatabaseService finalDestination, WritableDatabaseService tempFolder,
            CompositeProgressListener progress) throws DocumentImportException {
        if(tempFolder == null) {
            return Collections.emptyList();
        }
        try {
            ImportSettings settings = new ImportSettings();
            settings.setEnabled(true);
            return DocumentMover.moveDocuments(tempFolder,
                    LocalDatabaseExporterImporter.prepareTransfer(tempFolder, finalDestination, settings),
                    false, false, progress);
        } catch (DatabaseServiceException e) {
            if(progress.isCanceled()) {
                throw new DocumentImportException.Canceled();
            }
            throw new DocumentImportException("Failed to import documents", e);
        }
    }

    private static void removeTempImportFolder(WritableDatabaseService tempFolder) {
        if(tempFolder == null){
            return;
        }
        WritableDatabaseService localDatabase = LocalDatabaseServices.getLocalDatabase();
        if(localDatabase == null) {
            return;
        }
        try {
            localDatabase.removeChildFolder(tempFolder.getFolderName());
        } catch (DatabaseServiceException e) {
            assert false : e;
        }
    }

    private static CompositeProgressListener createProgressListener(
            ProgressListener realProgress,
            ListMultimap<DocumentFileImporter, FileImportEntry> everythingExceptSamAndGff,
            ListMultimap<DocumentFileImporter, FileImportEntry> gffImporters,
            ListMultimap<DocumentFileImporter, FileImportEntry> samAndBamImporters,
            boolean useTempDatabase) {

        List<FileImportEntry> docs = new ArrayList<FileImportEntry>(everythingExceptSamAndGff.values());
        docs.addAll(gffImporters.values());
        docs.addAll(samAndBamImporters.values());

        List<Double> lengths = new ArrayList<Double>();
        long fileLengths = 0;
        boolean zipImport = false;
        for (FileImportEntry doc : docs) {
            long length = doc.file.length();
            lengths.add((double)length);
            zipImport = zipImport || doc.sourceFiles.size() > 1;
            fileLengths += length;
            if (doc.importer.canHavePostImportOperation()) {
                lengths.add(length * 0.05);
            }
        }
        if (fileLengths == 0) {
            realProgress.setProgress(1.0);
            return null;
        }

        if (zipImport) {
            lengths.add(fileLengths / 2.0);
        }

        if (useTempDatabase) {
            lengths.add(fileLengths * 100.0); // The time to move to the temp local database, and copy back
        }
        return new CompositeProgressListener(realProgress, lengths.stream().mapToDouble(v->v).toArray());
    }

    /**
     * Imports a single file using the registered importers but instead of using addDocument to actually import
     * returns a list of the objects that would be imported.  Nothing is finally importer, this is used to inspect a file.
     *
     *
     * @param file  the file to import
     * @param importHints Options for this particular file import (may be null)
     * @return The documents that would be added resulting from the import
     * @throws IOException if there was a problem with the file system
     * @throws DocumentImportException if there was a problem with the import
     */
    public static List<AnnotatedPluginDocument> importFileToList(File file, Map<String, String> importHints, ProgressListener progress) throws IOException, DocumentImportException {
        final DocumentFileImporterThatRecordsDocuments callback = new DocumentFileImporterThatRecordsDocuments();
        resetImportDialogs();
        try
        {
            importFilesWithCallback(singleFileSet(file), null, callback, progress, SequenceListBuilder.CreateSequenceListAction.CreateSequenceList, ImportUtilities.ImportDocumentType.AskUser, null, importHints);
        } finally {
            resetImportDialogs();
        }
        return callback.getDocuments();

    }

    /**
     * Imports a single file using the registered importers
     *
     *
     * @param file  the file to import
     * @param destDatabase The destination database for the results
     * @return A list of {@link AnnotatedPluginDocument}'s which were imported.
     * @throws IOException if there was a problem with the file system
     * @throws DocumentImportException if there was a problem with the import
     */
    public static List<AnnotatedPluginDocument> importFile(File file, WritableDatabaseService destDatabase, ProgressListener progress) throws IOException, DocumentImportException {

        resetImportDialogs();
        try
        {
            return importFilesWithCallback(singleFileSet(file), destDatabase, null, progress, SequenceListBuilder.CreateSequenceListAction.CreateSequenceList, ImportUtilities.ImportDocumentType.AskUser, null, null);
        } finally {
            resetImportDialogs();
        }

    }

    public static List<AnnotatedPluginDocument> importFilesTo(List<File> files, WritableDatabaseService databaseService, ProgressListener progress, SequenceListBuilder.CreateSequenceListAction action) throws IOException, DocumentImportException {
        resetImportDialogs();
        try
        {
            return importFilesWithCallback(toFileSet(files), databaseService, null, progress, action, ImportUtilities.ImportDocumentType.AskUser, null, null);
        } finally {
            resetImportDialogs();
        }
    }

    /**
     * Removes a file importer from the main Geneious application.
     *
     * @param importer The importer to remove
     */
    public static void removeFileImporter(DocumentFileImporter importer) {
        importerRegistry.removeFileImporter(importer);
    }

    /**
     * Remove a database folder importer.
     * @param importer The importer to remove.
     */
    public static void removeDatabaseFolderImporter(DatabaseFolderImporter importer) {
        importerRegistry.removeDatabaseFolderImporter(importer);
    }

    private static class DocumentFileImporterThatRecordsDocuments extends DocumentFileImporter.ImportCallback {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        public List<AnnotatedPluginDocument> getDocuments() {
            return documents;
        }

        public AnnotatedPluginDocument addDocument(PluginDocument document) {
            throw new IllegalStateException("add PluginDocument shouldn't get called");
        }

        public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
            documents.add(document);
            return document;

        }
    }

    private static FileUtils.FileSet singleFileSet(File file) {
        return FileUtils.createFileSet(new File[]{file}, -1);
    }

    private static FileUtils.FileSet toFileSet(List<File> files) {
        return FileUtils.createFileSet(files.toArray(new File[0]), -1);
    }

    /**
     * More flexible file import for silient imports of a list of files to documents or annotated plugin documents etc
     *
     * @param files  the files to import
     * @param callback what to do when a document is created
     * @param preferredImporter the document type to import as
     * @return an empty list; the imported documents are passed to the callback
     * @throws java.io.IOException The file importer may throw the given exception if there is a problem with the file system
     * @throws DocumentImportException The file importer may throw the given exception
     */
    public static List<AnnotatedPluginDocument> importFileListWithCallback(List<File> files, DocumentFileImporter.ImportCallback callback, ImportUtilities.ImportDocumentType preferredImporter, SequenceDocument.Alphabet typePreference, ProgressListener progress) throws IOException, DocumentImportException {
        List<AnnotatedPluginDocument> imported = new ArrayList<AnnotatedPluginDocument>();

        importFilesWithCallback(FileUtils.createFileSet(files.toArray(new File[0]), -1), null, callback, progress, SequenceListBuilder.CreateSequenceListAction.CreateSequenceList, preferredImporter, typePreference, null);

        return imported;
    }

    /**
     * Get a list of all registered file importers
     * @return a list of all registered file importers
     */
    public static List<DocumentFileImporter> getFileImporters() {
        return importerRegistry.getFileImporters();
    }

    /**
     * Get a list of all registered database folder importers
     * @return a list of all registered database folder importers
     */
    public static List<DatabaseFolderImporter> getDatabaseFolderImporters() {
        return importerRegistry.getDatabaseFolderImporters();
    }
}
