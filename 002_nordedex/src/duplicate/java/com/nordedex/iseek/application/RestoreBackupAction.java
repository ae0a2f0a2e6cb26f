/*
 * Lets the user pick a backup file and restores it, choosing the path by file name. Plain zip
 * archives go through the archive restore; database exports go to the local database importer on a
 * background thread. The archive restore checks the zip's layout and asks for an empty target
 * directory through the nested options class. It then unzips there, lifts a single top-level
 * folder's contents up one level, and offers to switch the data location to the result. The
 * archive path must run off the event thread, because it waits on dialogs and unzips
 * synchronously.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.utilities.FileLocator;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import de.schlichtherle.util.zip.ZipEntry;
import de.schlichtherle.util.zip.ZipFile;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class RestoreBackupAction extends GeneiousAction {
    /**
     * Suffix of compressed database exports; since it also ends in ".zip", actionPerformed must
     * test for it to keep such files away from the archive restore.
     */
    private static final String DATABASE_FILE_EXTENSION_COMPRESSED = ".geneious.zip";
    private static final String DATABASE_XML_FILE_EXTENSION = ".xml";
    /**
     * Description for the database-file chooser filter, built from the three database suffixes and
     * the product name.
     */
    private static final String DATABASE_XML_FILE_DESCRIPTION = FileUtils.describeExtensions(ProductName.getProductName() + " database files", new String[]{".geneious", DATABASE_FILE_EXTENSION_COMPRESSED, DATABASE_XML_FILE_EXTENSION});
    private static final String ANY_BACKUP_DESCRIPTION = "Any " + FileUtils.describeExtensions(ProductName.getProductName() + " backup", new String[]{".geneious", DATABASE_FILE_EXTENSION_COMPRESSED, DATABASE_XML_FILE_EXTENSION, ".backup.zip"});

    /**
     * Accepts names ending, ignoring case, in ".xml", ".geneious.zip" or ".geneious"; the
     * directory argument is not used, so "Data.GENEIOUS.ZIP" passes wherever it lives.
     */
    private static final FileUtils.FileTypeFilter GENEIOUS_FORMAT_FILTER = new FileUtils.FileTypeFilter() {
        public String getDescription() {
            return DATABASE_XML_FILE_DESCRIPTION;
        }

        @Override
        public boolean accept(File dir, String name) {
            if (!name.toLowerCase().endsWith(DATABASE_XML_FILE_EXTENSION.toLowerCase()) &&
                    !name.toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED.toLowerCase()) &&
                    !name.toLowerCase().endsWith(".geneious".toLowerCase())) {
                return false;
            }
            return true;
        }
    };

    /**
     * Accepts only names ending in ".backup.zip", ignoring case; a plain "data.zip" is rejected by
     * this filter even though actionPerformed would treat it as an archive.
     */
    private static final FileUtils.FileTypeFilter ZIP_ARCHIVE_FILTER = new FileUtils.FileTypeFilter() {
        public String getDescription() {
            return "Zip archive (*.backup.zip)";
        }

        @Override
        public boolean accept(File dir, String name) {
            if (name.toLowerCase().endsWith(".backup.zip".toLowerCase())) {
                return true;
            }
            return false;
        }
    };

    /**
     * Union of the two filters above, added first in actionPerformed so every supported backup
     * type is offered together.
     */
    private static final FileUtils.FileTypeFilter ANY_BACKUP_FILTER = new FileUtils.FileTypeFilter() {
        public String getDescription() {
            return ANY_BACKUP_DESCRIPTION;
        }

        @Override
        public boolean accept(File dir, String name) {
            return ZIP_ARCHIVE_FILTER.accept(dir, name) || GENEIOUS_FORMAT_FILTER.accept(dir, name);
        }
    };


    public RestoreBackupAction() {
        super("Restore Backup...", "Restore data from a backup");
        // Places the action in the File menu and the toolbar's add-other group; 0.74 and 0.2 are
        // ordering positions passed through unchanged.
        setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.File, GeneiousActionOptions.MainMenu.ToolBar_Add_Other), 0.74);
        getOptions().setToolbarPopupPosition(0.2);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List<FileUtils.FileTypeFilter> acceptedFileTypes = new ArrayList<FileUtils.FileTypeFilter>();
        acceptedFileTypes.add(ANY_BACKUP_FILTER);
        acceptedFileTypes.add(ZIP_ARCHIVE_FILTER);
        acceptedFileTypes.add(GENEIOUS_FORMAT_FILTER);

				// Single-file, files-only chooser; a null result means the dialog was cancelled.
				final FileUtils.FileSelectionResult selectionResult = FileUtils.chooseFiles(acceptedFileTypes, 0, false, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose " + ProductName.getProductName() + " Database File",
            "Import", null);
        if (selectionResult == null) {
            return;
        }
        // Only the first selected file is used.
        final File file = selectionResult.getFiles()[0];
        if(file == null) {
            return;
        }

        // Dispatch by lowercase name: "x.zip" and "x.backup.zip" go to the archive restore, while
        // "x.geneious.zip", "x.xml" and "x.geneious" go to the database importer.
        if(file.getName().toLowerCase().endsWith(".zip") && !file.getName().toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED)) {
            importArchiveBackup(file);
        } else {
            // The import runs on its own thread so the event thread stays responsive; beginBusy
            // and endBusy wrap the importDatabase call.
            new Thread("Import backup") {
                @Override
                public void run() {
                    GuiUtils.beginBusy();
                    LocalDatabaseExporterImporter.importDatabase(file, false, true);
                    GuiUtils.endBusy();
                }
            }.start();
        }
    }

    /**
     * Runs the restore on a new thread with its own progress window; the finally block marks the
     * window complete whether the restore finishes, returns early after a dialog, or throws.
     */
    public static void importArchiveBackup(final File file) {
        new Thread("Restore backup") {
            @Override
            public void run() {
                ProgressFrame progressFrame = new ProgressFrame("Restoring Backup", "Restoring Backup...");
                try {
                    importArchiveBackup(file, progressFrame);
                } finally {
                    progressFrame.setComplete();
                }
            }
        }.start();
    }

    /**
     * Asserts first that it is not on the event dispatch thread. Every problem is reported to the
     * user in a dialog rather than thrown, and the method returns after any rejection,
     * cancellation or error.
     */
    public static void importArchiveBackup(final File file, ProgressListener progressListener) {
        Utils.assertNotEventThread();
        try {
            if(!isGeneiousBackup(file)) {
                Dialogs.showMessageDialog("<html><b>The selected zip file is not a valid " + "" + ProductName.getProductName() +
                        " backup</b><br><br>Only a backup created using the Back Up command in " + ProductName.getProductName() + " can be restored.</html>");
                return;
            }
        } catch (IOException e) {
            String message = "<html><b>Failed to read from backup file</b><br><br>";
            // A message containing this zip-library text means the end-of-central-directory record
            // was not found, which the dialog treats as a truncated file.
            if(e.getMessage().contains("Expected End Of Central Directory Record signature")) {
                message += "It appears this is only a partial backup file which has been truncated. You might be able to " +
                        "recover some of your data if you use a ZIP file repair tool on your backup.<br><br> ZIP Error: " + e.getMessage();
            } else {
                message += "Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> " +
                        "in the General section of the Preferences.<br><br>Error: " + e.getMessage() + "</html>";
            }
            Dialogs.showMessageDialog(message);
            return;
        }

        // Checked after validation so that a cancel during the check stops before any dialog or
        // disk write.
        if(progressListener.isCanceled()) {
            return;
        }
        final DirectoryOptions options = new DirectoryOptions();

        // The options dialog runs on the event thread through invokeNowOrWait while this thread
        // waits; the atomic carries the answer back. Its initial true is always replaced before it
        // is read.
        final AtomicBoolean confirmed = new AtomicBoolean(true);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                confirmed.set(Dialogs.showOptionsDialog(options, "Restore Archive Backup", true));
            }
        });

        if(!confirmed.get()) {
            return;
        }
        // By now verifyOptionsAreValid has accepted this path: it is empty or freshly created, and
        // it is not inside an existing data location.
        final File restoreDirectory = options.getRestoreDirectory();

        try {
            FileUtilities.unzip(file, restoreDirectory, progressListener);
            // Checked again after unzip so a cancelled extraction skips the flattening and the
            // success dialog.
            if(progressListener.isCanceled()) {
                return;
            }
            // A null listing means the path is not a readable directory; it is turned into an
            // IOException so the shared catch block reports it.
            File[] restoredFiles = restoreDirectory.listFiles();
            if(restoredFiles == null) {
                throw new IOException("Restored directory doesn't exist: " + restoreDirectory);
            }
            // Example: entries "MyData/a.localDatabase/" and "MyData/data/" unzip to
            // "Restored/MyData/...", and the loop below moves them to "Restored/a.localDatabase"
            // and "Restored/data". isGeneiousBackup allows only one root directory, so this is the
            // expected case.
            if(restoredFiles.length == 1) {
                // the backup holds a single top-level directory, so move its contents up into the restore directory
                File oldDirectory = restoredFiles[0];
                File[] childrenToRebase = oldDirectory.listFiles();
                if(childrenToRebase == null) {
                    throw new IOException("Can't list contents of " + oldDirectory);
                }
                for (File child : childrenToRebase) {
                    child.renameTo(new File(restoreDirectory, child.getName()));
                }
                // Removes the top-level folder once its children have been moved out; File.delete
                // only removes an empty directory.
                oldDirectory.delete();
            }
            String toLoadDirectoryMessage = "Load Restored Data";
            // showDialog returns the label of the clicked button, so the choice is detected by
            // comparing it with the same string below.
            String result = Dialogs.showDialog(new Dialogs.DialogOptions(new String[] { toLoadDirectoryMessage, "Close" }, "Restore Backup", null, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>Backup successfully extracted</b><br><br>The restore directory can now be loaded as your data location. " +
                    "You may want to first export data from your current database so it can be imported in to the restored database. " +
                    "The data location can later be set in the <b>General</b> section of Preferences.</html>"
            );
            if(toLoadDirectoryMessage.equals(result)) {
                // Changing the data location is handed to the event thread because this method
                // runs on a worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        GeneralPreferencePane.changeDataLocation(null, restoreDirectory, true);
                    }
                });
            }
        } catch (IOException e) {
            Dialogs.showMessageDialog("<html><b>Failed to restore backup</b><br><br>Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> " +
                    "in the General section of the Preferences.<br><br>Error: " + e.getMessage() + "</html>");
        }
    }

    /**
     * Scans entries in order. It returns true as soon as three things have been seen: one root
     * directory, a second-level directory ending in ".localDatabase/", and a third-level directory
     * ending in "data/". A second root directory, or any file whose name has no "/", returns false
     * at once. Example: "Backup/", "Backup/x.localDatabase/", "Backup/x.localDatabase/data/" gives
     * true at the third entry, because split("/") drops the trailing empty string and yields 1, 2
     * and 3 parts.
     */
    private static boolean isGeneiousBackup(File zipFile) throws IOException {
        ZipFile zip = new ZipFile(zipFile);
        int rootDirectoryCount = 0;
        boolean foundDatabase = false;
        boolean foundData = false;
        try {
            Enumeration zipEntries = zip.entries();
            while(zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) zipEntries.nextElement();
                if(zipEntry.isDirectory()) {
                    if(zipEntry.getName().split("/").length == 1) { // the root directory

                        if(rootDirectoryCount != 0) { // if we have already seen one root directory
                            return false;
                        }
                        rootDirectoryCount++;
                    } else if(zipEntry.getName().split("/").length == 2 && // the database directory
                            zipEntry.getName().endsWith(".localDatabase/")) {
                        foundDatabase = true;
                    } else if(zipEntry.getName().split("/").length == 3 && zipEntry.getName().endsWith("data/")) {
                        foundData = true;
                    }
                    if(foundDatabase && rootDirectoryCount != 0 && foundData) {
                        return true;
                    }
                } else if(!zipEntry.getName().contains("/")){ // a file in the root is not allowed
                    return false;
                }
            }
        } finally {
            // Errors on close are swallowed so they cannot replace the scan's result or exception.
            try{zip.close();}catch(IOException ignore){}
        }
        return false;
    }

    /**
     * Options form for the restore target; its verifyOptionsAreValid decides whether the chosen
     * directory may receive the unzipped backup.
     */
    private static class DirectoryOptions extends Options {
        private final FileSelectionOption restoreFolderOption;
        private DirectoryOptions() {
            super(RestoreBackupAction.class);

            addLabel("Choose a new or empty directory to restore the backup to:");
            // The default target is a sibling folder of the current data directory.
            restoreFolderOption = addFileSelectionOption("restoreTo", "", FileLocator.getDataDirectory().getParent() + File.separator + "Geneious Data Restored");
            restoreFolderOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        }

        @Override
        public String verifyOptionsAreValid() {
            String restoreFolder = (String)restoreFolderOption.getValue();
            // This is a text check only: a bare name with no separator, such as "Restored", is
            // rejected as not a complete path.
            if(!restoreFolder.contains(File.separator)) {
                return "You must enter a complete path to the folder - use the browse button if unsure.";
            }
            File directory = new File(restoreFolder);
            // Validation has a side effect: a missing folder is created here with mkdirs, so the
            // directory exists once the check passes.
            if(FileUtilities.exists(directory)) {
                if(!directory.isDirectory()) {
                    return "You must select a new or empty folder, a file was selected.";
                }
                // if the folder is not empty - fail
                String[] directoryContents = directory.list();
                if(directoryContents != null && directoryContents.length > 0) {
                    return "You must select a new or empty folder, the selected folder is not empty.";
                }
            } else if(!directory.mkdirs()) {
                return "Cannot create a folder at " + restoreFolder;
            }

            // Walks from the target up through each ancestor and refuses the target if any of them
            // is already a data location. The loop stops at the filesystem root, where
            // getParentFile returns null.
            while(directory != null && directory.isDirectory()) {
                if(FileLocator.isDataLocation(directory)) {
                    return "The specified data location is within an existing data location. Choose a different data location which is not inside another one.";
                }
                directory = directory.getParentFile();
            }

            return null;
        }

        public File getRestoreDirectory() {
            // Surrounding whitespace in the entered path is trimmed before the File is built.
            return new File(((String)restoreFolderOption.getValue()).trim());
        }
    }
}
