/*
 * Lets the user pick a backup and restore it. A zip archive backup is checked, extracted into a
 * new or empty folder the user chooses, flattened if it holds a single top-level folder, and can
 * then be made the data location. Any other database file is passed to
 * LocalDatabaseExporterImporter.importDatabase on a background thread. Archive restores run from
 * actionPerformed to importArchiveBackup(File), which starts a thread with a ProgressFrame and
 * calls importArchiveBackup(File, ProgressListener). That method must run off the event dispatch
 * thread, because it shows dialogs and waits for answers.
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
import com.nordedex.utilities.DataLocation;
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
     * Checked in actionPerformed so that a name such as "db.geneious.zip" is not taken for an
     * archive backup, even though it ends in ".zip".
     */
    private static final String DATABASE_FILE_EXTENSION_COMPRESSED = ".geneious.zip";
    private static final String DATABASE_XML_FILE_EXTENSION = ".xml";
    /**
     * Lists the same three suffixes that GENEIOUS_FORMAT_FILTER accepts, so the chooser label
     * matches the filter.
     */
    private static final String DATABASE_XML_FILE_DESCRIPTION = FileUtils.describeFileTypes(ProductName.getName() + " database files",
            new String[]{".geneious", DATABASE_FILE_EXTENSION_COMPRESSED, DATABASE_XML_FILE_EXTENSION});

    private static final String ANY_BACKUP_DESCRIPTION = "Any " + FileUtils.describeFileTypes(ProductName.getName() + " backup", new String[]{".geneious", DATABASE_FILE_EXTENSION_COMPRESSED, DATABASE_XML_FILE_EXTENSION, ".backup.zip"});

    private static final FileUtils.DescribedFileFilter GENEIOUS_FORMAT_FILTER = new FileUtils.DescribedFileFilter() {

        public String getDescription() {
            return DATABASE_XML_FILE_DESCRIPTION;
        }

        @Override
        public boolean accept(File file, String s) {
            // Case-insensitive suffix match: "Lab.GENEIOUS.ZIP" passes on the compressed suffix,
            // and "notes.xml" passes on ".xml".
            return s.toLowerCase().endsWith(DATABASE_XML_FILE_EXTENSION.toLowerCase()) ||
                    s.toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED.toLowerCase()) ||
                    s.toLowerCase().endsWith(".geneious".toLowerCase());
        }
    };

    private static final FileUtils.DescribedFileFilter ZIP_ARCHIVE_FILTER = new FileUtils.DescribedFileFilter() {

        public String getDescription() {
            return "Zip archive (*.backup.zip)";
        }

        @Override
        public boolean accept(File file, String s) {
            // Only the full ".backup.zip" suffix matches, so a plain "data.zip" is rejected by
            // this filter.
            return s.toLowerCase().endsWith(".backup.zip".toLowerCase());
        }
    };

    private static final FileUtils.DescribedFileFilter ANY_BACKUP_FILTER = new FileUtils.DescribedFileFilter() {

        public String getDescription() {
            return ANY_BACKUP_DESCRIPTION;
        }

        @Override
        public boolean accept(File file, String s) {
            // Accepts the union of the two other filters; it is first in the chooser's filter
            // list.
            return ZIP_ARCHIVE_FILTER.accept(file, s) || GENEIOUS_FORMAT_FILTER.accept(file, s);
        }
    };

    public RestoreBackupAction() {
        super("Restore Backup...", "Restore data from a backup");
        getOptions().setMainMenuLocations(Arrays.asList(GeneiousActionOptions.MainMenu.File, GeneiousActionOptions.MainMenu.ToolBar_Add_Other), 0.74);
        getOptions().setToolbarPopupPosition(0.2);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        List<FileUtils.DescribedFileFilter> filters = new ArrayList<>();
        filters.add(ANY_BACKUP_FILTER);
        filters.add(ZIP_ARCHIVE_FILTER);
        filters.add(GENEIOUS_FORMAT_FILTER);

        final FileUtils.FileSelectionResult selection = FileUtils.chooseFiles(filters, 0, false, true, FileUtils.FileSelectionType.FILES_ONLY, "Choose " + ProductName.getName() + " Database File", "Import", null);
        if (selection == null) {
            return;
        }

        // Only the first chosen file is used.
        final File selectedFile = selection.getFiles()[0];

        if (selectedFile == null) {
            return;
        }

        // Decides the restore path. "home.backup.zip" ends in ".zip" but not ".geneious.zip", so
        // it is extracted as an archive. "db.geneious.zip" and "db.xml" go to importDatabase
        // instead.
        if (selectedFile.getName().toLowerCase().endsWith(".zip") && !selectedFile.getName().toLowerCase().endsWith(DATABASE_FILE_EXTENSION_COMPRESSED)) {
            // assume a zip archive backup
            importArchiveBackup(selectedFile);
        } else {
            // The import runs on its own thread so the event dispatch thread stays free; beginBusy
            // and endBusy bracket the call.
            new Thread("Import backup") {
                @Override
                public void run() {
                    GuiUtils.beginBusy();
                    LocalDatabaseExporterImporter.importDatabase(selectedFile, false, true);
                    GuiUtils.endBusy();
                }
            }.start();
        }
    }

    public static void importArchiveBackup(final File file) {
        // The finally block marks the progress frame complete on every exit, including early
        // returns after a failed check or cancel, and thrown exceptions.
        new Thread("Restore backup") {
            @Override
            public void run() {
                ProgressFrame frame = new ProgressFrame("Restoring Backup", "Restoring Backup...");
                try {
                    importArchiveBackup(file, frame);
                } finally {
                    frame.setComplete();
                }
            }
        }.start();
    }

    public static void importArchiveBackup(File file, ProgressListener progressListener) {
        // This method blocks on modal dialogs and on unzipping, so running it on the event
        // dispatch thread would freeze the UI.
        Utils.assertNotEventDispatchThread();

        // First, check if the zip file is one of our backups;
        try {
            if (!isGeneiousBackup(file)) {
                Dialogs.showMessageDialog("<html><b>The selected zip file is not a valid " + ProductName.getName() + " backup</b>" +
                        "<br><br>Only a backup created using the Back Up command in " + ProductName.getName() + " can be restored.</html>");
                return;
            }
        } catch (IOException e) {
            String message = "<html><b>Failed to read from backup file</b><br><br>";

            // Detects a zip whose end-of-central-directory record is missing, which the message
            // treats as a truncated backup, and points the user to repair tools rather than
            // re-extraction.
            if (e.getMessage().contains("Expected End Of Central Directory Record signature")) {
                message += "It appears this is only a partial backup file which has been truncated. You might be able to recover some of your data if you use a ZIP file repair tool on your backup.<br><br> ZIP Error: " + e.getMessage();
            } else {
                message += "Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> in the General section of the Preferences.<br><br>Error: " + e.getMessage() + "</html>";
            }

            Dialogs.showMessageDialog(message);
            return;
        }

        // Cancellation is checked after validation and before the folder dialog, so a cancelled
        // restore never asks for a folder.
        if (progressListener.isCanceled()) {
            return;
        }

        // then ask where to restore it to.
        final DirectoryOptions options = new DirectoryOptions();

        // The dialog runs on the event dispatch thread. Its result is passed back through this
        // holder, and invokeNowOrWait blocks until the dialog closes, so the value read below is
        // the user's answer.
        final AtomicBoolean confirmed = new AtomicBoolean(true);
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            @Override
            public void run() {
                confirmed.set(Dialogs.showOptionsDialog(options, "Restore Archive Backup", true));
            }
        });

        if (!confirmed.get()) {
            return;
        }

        // verifyOptionsAreValid has already made sure this folder exists and is empty, creating it
        // if needed.
        final File restoreDir = options.getDirectory();
        try {
            FileUtilities.unzip(file, restoreDir, progressListener);
            if (progressListener.isCanceled()) {
                return;
            }

            // If the backup has a single top level folder, move its contents up into the restore directory.
            File[] files = restoreDir.listFiles();

            // listFiles returns null when the path is not a readable directory, so this is
            // reported as an IOException.
            if (files == null) {
                throw new IOException("Restored directory doesn't exist: " + restoreDir);
            }
            // Exactly one entry means the archive had a single top-level folder. For example,
            // restoreDir/Geneious/x.localDatabase is moved up to restoreDir/x.localDatabase, and
            // the empty Geneious folder is then deleted.
            if (files.length == 1) {
                File nestedFolder = files[0];
                File[] nestedFiles = nestedFolder.listFiles();
                if (nestedFiles == null) {
                    throw new IOException("Can't list contents of " + nestedFolder);
                }
                for (File f : nestedFiles) {
                    f.renameTo(new File(restoreDir, f.getName()));
                }
                nestedFolder.delete();
            }

            // The dialog returns the chosen button value, so comparing it with this label tells
            // whether the user chose to load the data.
            String useRestoredBackup = "Load Restored Data";
            if (useRestoredBackup.equals(Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{useRestoredBackup, "Close"}, "Restore Backup", null, Dialogs.DialogIcon.INFORMATION),
                    "<html><b>Backup successfully extracted</b><br><br>" +
                            "The restore directory can now be loaded as your data location. You may want to first export data from your current database so it can be imported in to the restored database. The data location can later be set in the <b>General</b> section of Preferences.</html>"))) {
                // The data directory change is posted to the event dispatch thread, because this
                // method runs on a worker thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        GeneralPreferencePane.saveDataDirectory(null, restoreDir, true);
                    }
                });
            }
        } catch (IOException e) {
            // Covers failures in unzip and in listing the extracted folders; a partial extraction
            // may stay in restoreDir.
            Dialogs.showMessageDialog("<html><b>Failed to restore backup</b><br><br>Try unzipping with another program then loading the unzipped data by setting <b>Data Storage Location</b> in the General section of the Preferences.<br><br>Error: " + e.getMessage() + "</html>");
        }
    }

    /**
     * @param zipFile Zip file to check
     * @return True if the specified zip was created by a standard Archive backup
     */
    private static boolean isGeneiousBackup(File zipFile) throws IOException {
        // Reads only the entry list to classify the archive; nothing is extracted here.
        ZipFile zip = new ZipFile(zipFile);

        // The archive counts as a backup only when all three markers are seen: one top-level
        // folder, a ".localDatabase" folder inside it, and a "data" folder one level deeper.
        boolean foundLocalDatabase = false, foundDataFolder = false, foundProductFolder = false;
        try {
            for (Enumeration e = zip.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                if (entry.isDirectory()) {
                    // Depth comes from split("/"), which drops the trailing empty string. So
                    // "Geneious/" has length 1, "Geneious/x.localDatabase/" has length 2, and
                    // "Geneious/x.localDatabase/data/" has length 3.
                    if (entry.getName().split("/").length == 1) {
                        // A second depth-1 folder means more than one top-level folder, which a
                        // backup never has.
                        if (foundProductFolder) {
                            return false;  // There are at least 2 top level folders in zip file
                        } else {
                            foundProductFolder = true;
                        }
                    } else if (entry.getName().split("/").length == 2 && entry.getName().endsWith(".localDatabase/")) {
                        foundLocalDatabase = true;
                    } else if (entry.getName().split("/").length == 3 && entry.getName().endsWith("data/")) {
                        foundDataFolder = true;
                    }
                    if (foundLocalDatabase && foundProductFolder && foundDataFolder) {
                        return true;  // For speed, bail out early when it's definitely a Geneious backup.
                    }
                } else if (!entry.getName().contains("/")) {
                    return false; // There is a file in the top level directory of the zip
                }
            }
        } finally {
            // Close errors are ignored so that the result already found, or the exception from
            // reading, is what the caller sees.
            try {
                zip.close();
            } catch (IOException e1) {
                // ignore
            }
        }
        // Reached when the entries run out before all three markers are found, for example when
        // the ".localDatabase" folder has no "data" subfolder.
        return false;
    }

    /**
     * Options shown in the restore dialog. Its validation also prepares the target folder.
     */
    private static class DirectoryOptions extends Options {
        private final FileSelectionOption directoryOption;

        private DirectoryOptions() {
            super(RestoreBackupAction.class);

            addLabel("Choose a new or empty directory to restore the backup to:");
            // The default is a "Geneious Data Restored" folder next to the current data directory,
            // so it does not sit inside it.
            directoryOption = addFileSelectionOption("restoreTo", "", DataLocation.getDataDirectory().getParent() + File.separator + "Geneious Data Restored");
            directoryOption.setSelectionType(JFileChooser.DIRECTORIES_ONLY);
        }

        @Override
        public String verifyOptionsAreValid() {
            String dataLocationName = directoryOption.getValue();
            // A value with no separator, such as "Restored", is rejected because it would resolve
            // against the working directory.
            if (!dataLocationName.contains(File.separator)) {
                return "You must enter a complete path to the folder - use the browse button if unsure.";
            }

            File dataLocation = new File(dataLocationName);
            // An existing path must be an empty directory. A missing one is created here, so
            // passing validation leaves the folder on disk even if the restore is later abandoned.
            if (FileUtilities.exists(dataLocation)) {
                if (!dataLocation.isDirectory()) {
                    return "You must select a new or empty folder, a file was selected.";
                } else {
                    String[] children = dataLocation.list();
                    if (children != null && children.length > 0) {
                        return "You must select a new or empty folder, the selected folder is not empty.";
                    }
                }
            } else {
                if (!dataLocation.mkdirs()) {
                    return "Cannot create a folder at " + dataLocationName;
                }
            }

            // Walks from the chosen folder up through each existing parent. Picking a subfolder of
            // the current data location fails the check on that ancestor.
            File test = dataLocation;
            while (test != null && test.isDirectory()) {
                if (DataLocation.isDataDirectory(test)) {
                    return "The specified data location is within an existing data location. Choose a different data location which is not inside another one.";
                }
                test = test.getParentFile();
            }
            return null;
        }

        public File getDirectory() {
            // The value is trimmed here before it becomes the directory that unzip writes to.
            return new File(directoryOption.getValue().trim());
        }
    }
}
