/*
 * Turns a drag-and-drop gesture, or any list of files passed to importFiles, into plugin installs
 * and document imports. processDrop rejects unsupported transferables and accepts the rest as a
 * copy. It then tries the dropped file list first and a single URL handed to a UrlDownloadThread
 * second, and reports the drop as failed if neither is present. importFiles separates .gplugin
 * files, which go to PluginInstaller when installPlugins is set, from all other files. The other
 * files are sent to FileImporterManager as one directory or as a batch of ordinary files, and a
 * warning dialog is shown instead when a directory or archive is mixed with other files.
 */
package com.nordedex.iseek.plugin.fileimport;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.iseek.plugin.PluginInstaller;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.TransferUtils;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileDropHandler {

    /**
     * Target database for every FileImporterManager call below, passed through unchanged; null is
     * allowed.
     */
    private final WritableDatabaseService database;
    /**
     * Gates only the non-plugin import path; plugin installation still happens when this is false.
     */
    private final boolean importEnabled;
    /**
     * When false, .gplugin files are not installed and are treated as ordinary files to import.
     */
    private final boolean installPlugins;

    /**
     * Package-private so ImportActions can reuse importFiles for clipboard content with its own
     * flags.
     */
    FileDropHandler(WritableDatabaseService database, boolean importEnabled, boolean installPlugins){
        this.database = database;
        this.importEnabled = importEnabled;
        this.installPlugins = installPlugins;
    }

    /**
     * @param dtde drop event
     * @param database database to import to, can be null
     * @param importEnabled whether dropped files are imported
     * @param installPlugins whether plugins can be installed by dropping onto here
     */
    public static void handleDrop(DropTargetDropEvent dtde, WritableDatabaseService database, final boolean importEnabled, final boolean installPlugins) {
        // A fresh handler per drop keeps the flags of one drop target from affecting another.
        new FileDropHandler(database, importEnabled, installPlugins).processDrop(dtde);
    }

    /**
     * Dropping URL files is not supported.
     * @param files the dropped files, can be null
     * @return true if the list is not empty and contains no URL files, false otherwise
     */
    @SuppressWarnings("RedundantIfStatement")
    public static boolean isImportableFileList(List<File> files) {
        //don't treat url files as files
        if(files == null || files.isEmpty()) {
            return false;
        }
        for(File file : files) {
            // The match ignores case, so "Link.URL" counts too, and a single .url file rejects the
            // whole list so the caller falls back to the URL path.
            if(file.getName().toLowerCase().endsWith(".url")) {
                return false;
            }
        }
        return true;
    }

    private void processDrop(DropTargetDropEvent dtde) {
        final Transferable transferable = dtde.getTransferable();
        // Unsupported data is rejected before acceptance, so nothing is read from it.
        if(!TransferUtils.isSupportedTransferable(transferable)) {
            dtde.rejectDrop();
            return;
        }

        // The drop is accepted as a copy before the reader pulls any data from the transferable.
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        final DropDataReader reader = new DropDataReader(transferable);
        // Get list of files for the drop
        final List<File> files = reader.getFiles();
        if(isImportableFileList(files)) {
            // Runs asynchronously, so dropComplete(true) reports that the work was handed off, not
            // that the import finished.
            importFiles(files, false);
            dtde.dropComplete(true);
            return;
        }
        // Handle URLs
        final URL url = reader.getUrl();
        if(url != null) {
            // On this path this method never calls dropComplete; the drop event is handed to the
            // download thread. The downloaded file is imported synchronously because that code
            // already runs on the download thread.
            new UrlDownloadThread(dtde, url) {
                @Override
                protected void onDownloaded(File downloadedFile) {
                    importFiles(Collections.singletonList(downloadedFile), true);
                }
            }.start();
            return;
        }

        // Reached only when there is neither an importable file list nor a URL.
        dtde.dropComplete(false);
    }

    /**
     * runSynchronously makes plugin installs and the final import run on the calling thread;
     * otherwise both are started in the background.
     */
    void importFiles(List<File> files, boolean runSynchronously) {
        final List<File> nonPluginFiles = new ArrayList<File>();
        boolean hasDirectory = false;
        boolean hasArchiveFile = false;
        Logs.info("Import " + files.size() + " files: " + files);
        for(final File droppedFile : files) {
            Logs.info("Import " + droppedFile);
            // Unlike the .url check, this suffix test is case-sensitive, so "x.GPLUGIN" is treated
            // as an ordinary file.
            if(droppedFile.getName().endsWith(".gplugin") && installPlugins) {
                Runnable installationPlaner = new Runnable() {
                    public void run() {
                        PluginInstaller.installOnEventThread(droppedFile, null);
                    }
                };
                // Each plugin gets its own thread when asynchronous, so several dropped plugins
                // install independently.
                if(runSynchronously) {
                    installationPlaner.run();
                }
                else {
                    new Thread(installationPlaner, "Install Plugin from DnD").start();
                }
            }
            else {
                nonPluginFiles.add(droppedFile);
                // Both flags accumulate over all files, so one directory or archive anywhere in
                // the list changes which branch runs below.
                hasDirectory |= droppedFile.isDirectory();
                hasArchiveFile |= FileImporterManager.isImportableArchive(droppedFile);
            }
        }

        // Any plugin installs have already started before this early return.
        if(!importEnabled || nonPluginFiles.isEmpty()) return;

        if(hasDirectory) {
            // For example, [dir] imports the tree with depth -1, while [dir, a.fasta] only shows
            // the warning and imports nothing.
            if(nonPluginFiles.size() == 1) {
                // Only one directory at a time can be imported by drag and drop
                FileImporterManager.importDirectoryInBackground(nonPluginFiles.get(0), database, -1);
            }
            else {
                Dialogs.showMessageDialog("To import an entire directory tree select only the one directory and no other files or directories.", "Drag and Drop Failure", null, Dialogs.DialogIcon.WARNING);
            }
        } else if(hasArchiveFile && nonPluginFiles.size() > 1) {
            Dialogs.showMessageDialog("To import a zip file as a directory select only the one zip file and no other files or directories.", "Drag and Drop Failure", null, Dialogs.DialogIcon.WARNING);
        } else {
            FileUtils.FileSelectionResult paths = com.nordedex.utilities.FileUtils.createSelectionResult(nonPluginFiles.toArray(new File[nonPluginFiles.size()]), -1);
            if(runSynchronously) {
                FileImporterManager.importFilesWithSelection(paths, database, true);
            }
            else {
                FileImporterManager.importFilesInBackground(paths, database);
            }
        }
    }
}
