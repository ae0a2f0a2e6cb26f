/*
 * Backs up local data in one of two ways: exporting the selected folder of a writable database
 * service to a .geneious file, or zipping the whole data directory into a .backup.zip archive.
 * actionPerformed asks which one, gets a target from getBackupLocation that lies outside the data
 * directory, then dispatches. A full backup runs as a runnable, either directly when the
 * application is exiting or through the main frame's tryShutdown. Afterwards it re-locks the data
 * directory and restarts the frame. The time of the last full backup is stored as text in user
 * preferences, and checkLastBackupDate uses it to offer a reminder once a week has passed.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FileUtils;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import jebl.util.CompositeProgressListener;

public class BackupAction extends GeneiousAction {

    /**
     * Suffix for full-backup archive names; ARCHIVE_DESCRIPTION reuses it for the save chooser's
     * file filter.
     */
    public static final String ARCHIVE_EXTENSION = ".backup.zip";
    public static final String ARCHIVE_DESCRIPTION = "Zip archive (*" + ARCHIVE_EXTENSION + ')';

    /**
     * Package-level user preferences node; it holds the last full backup timestamp under
     * KEY_LAST_BACKUP.
     */
    private static Preferences getPrefs() {
        return Preferences.userNodeForPackage(BackupAction.class);
    }

    /**
     * Preferences node under the Dialogs class; the reminder opt-out flag "dontRemindToBackup" is
     * read and written here.
     */
    private static Preferences getDialogPrefs() {
        return Preferences.userNodeForPackage(Dialogs.class).node("Dialogs");
    }

    public BackupAction() {
        super(new GeneiousActionOptions("Back Up Data...", "Create a backup of your data", IconUtilities.getIcons(new String[]{"backup16.png", "backup24.png", "backup32.png", "backup48.png", "backup64.png"})).setMainMenuLocations(Arrays.asList(new GeneiousActionOptions.MainMenu[]{GeneiousActionOptions.MainMenu.File, GeneiousActionOptions.MainMenu.ToolBar_Export}), 0.73D).setToolbarName("Back Up").setToolbarPopupName("Back Up Data...").setToolbarPopupPosition(0.8D));
        // The return value is ignored; the call stores the current time when the stored timestamp
        // is missing or cannot be parsed.
        this.getLastBackupDate();
    }

    public void actionPerformed(ActionEvent e) {
        // Folder export is only possible when the selected service is a WritableDatabaseService;
        // otherwise databaseService stays null.
        GeneiousService selectedService = ServiceUtilities.getSelectedService();
        final WritableDatabaseService databaseService;
        if (selectedService != null && selectedService instanceof WritableDatabaseService) {
            databaseService = (WritableDatabaseService)selectedService;
        } else {
            databaseService = null;
        }

        Options options = new Options(StandardActions.class);
        // The label names the folder in quotes, and the choice is enabled only when
        // databaseService is non-null; the whole-data archive is the preselected value.
        Options.OptionValue exportFolderValue = new Options.OptionValue("exportFolder", "Export selected folder" + (databaseService != null ? " \"" + databaseService.getFolderName() + "\"" : ""), null, databaseService != null);
        Options.OptionValue exportAllValue = new Options.OptionValue("exportAll", "Archive all local data and settings");
        Options.RadioOption<Options.OptionValue> exportWhatOption = options.addRadioOption("exportWhat", "", new Options.OptionValue[]{exportFolderValue, exportAllValue}, exportAllValue, Options.Alignment.VERTICAL_ALIGN);
        Options.Option exportFolderNote = options.addLabel("<html><center><i><span style=\"font-size:90%\">Export the selected folder in .geneious format.<br>Can be re-imported in to a database.</span></i></center></html>", true, false);
        Options.Option exportAllNote = options.addLabel("<html><center><i><span style=\"font-size:90%\">Zip your entire data folder, including settings. This won't include data stored on Geneious Cloud.<br>Can only be loaded as an entire database.</span></i></center></html>", true, false);
        options.addLabel(" ");
        options.addLabel("<html><center><span style=\"font-size=90%\">Store backups on a separate hard drive if possible</span></center></html>");
        // Each explanatory note is shown below the radio group, and only while its matching choice
        // is selected.
        exportWhatOption.setDependentPosition(Options.RadioOption.DependentPosition.BELOW);
        exportWhatOption.addDependent(exportFolderValue, exportFolderNote, true);
        exportWhatOption.addDependent(exportAllValue, exportAllNote, true);

        // A false result means the dialog was dismissed, so nothing is backed up.
        if (!Dialogs.showOptionsDialog(options, "Back Up Data", true)) {
            return;
        }

        // Compared by reference against the OptionValue instance that was passed to
        // addRadioOption.
        boolean backupFolder = exportWhatOption.getValue() == exportFolderValue;

        File backupTo = getBackupLocation(databaseService, backupFolder);
        // Null means the user cancelled the save chooser.
        if(backupTo == null) {
            return;
        }
        if(backupFolder) {
            doBackupFolder(databaseService, backupTo);
        }
        else {
            doFullBackup(false, backupTo);
        }
    }

    /**
     * The default name is the folder name, or the product name plus " Backup", then a space and
     * today's date formatted as yyyy-MM-dd. selectedDatabase is dereferenced only when
     * backupFolder is true, which is why checkLastBackupDate can pass null for a full backup.
     */
    public static File getBackupLocation(WritableDatabaseService selectedDatabase, boolean backupFolder) {
        String name = (backupFolder ? selectedDatabase.getFolderName() : ProductName.getName() + " Backup") + " " + getDateFormatForBackupName().format(new Date());
        String extension = backupFolder ? ".geneious" : ARCHIVE_EXTENSION;
        String extensionDescription = backupFolder ? "Geneious (*.geneious)" : ARCHIVE_DESCRIPTION;
        // The chooser reopens after a message each time the picked file lies in the data
        // directory, and ends on cancel (null) or on a location outside it.
        while(true) {
            File backupTo = LocalDatabaseExporterImporter.chooseSaveFile("Back Up", "Back Up Data", name, extension, extensionDescription, ".backup");
            if (backupTo == null || !isInsideDataDirectory(backupTo)) {
                return backupTo;
            }
            Dialogs.showMessageDialog("<html><b>Cannot create backup inside data storage location.</b><br><br>Please choose a different location to backup to.</html>");
        }
    }

    /**
     * Returns true when the file itself or any ancestor equals the data directory; the walk stops
     * once getParentFile returns null above the root.
     */
    private static boolean isInsideDataDirectory(File file) {
        File folder = file;
        do {
            if(folder.equals(DataLocation.getDataDirectory())) {
                return true;
            }
            folder = folder.getParentFile();
        } while(folder != null);
        return false;
    }

    public static void doFullBackup(final boolean isExiting, final File backupTo) {
        // The reference is handed to tryShutdown and read inside the runnable; a non-null reason
        // there ends the backup with a message instead of a zip.
        final AtomicReference<String> cantBackupReason = new AtomicReference<String>();
        final Runnable backupRunnable = new Runnable() {
            public void run() {
                if(isExiting) {
                    PluginManager.reenablePlugins();
                }
                final ProgressFrame frame = new ProgressFrame("Backing Up", "", GuiUtilities.getMainFrame());
                // Progress is split 95% for zipping and 5% for the final step, which is entered by
                // the second beginSubtask in exportify.
                CompositeProgressListener listener = new CompositeProgressListener(frame, new double[]{0.95D, 0.05D});
                boolean backupSuccessful = false;
                try {
                    // The check sits inside the try, so a refused backup still reaches the finally
                    // block that re-locks the data directory and restarts the frame.
                    if(cantBackupReason.get() != null) {
                        Dialogs.showMessageDialog(cantBackupReason.get(), "Could not Back Up");
                        return;
                    }
                    listener.beginSubtask();
                    FileUtils.Exporter fullBackup = new FileUtils.Exporter() {

                        public boolean exportify(File target) {
                            try {
                                FileUtilities.zipWithoutCompression(DataLocation.getDataDirectory(), target, true, listener);
                                // Returning false on cancel makes exportSafely fail and leaves the
                                // last backup date unchanged.
                                if(listener.isCanceled()) {
                                    return false;
                                }
                                // The timestamp is updated only after the zip finished without
                                // being cancelled.
                                BackupAction.resetLastBackupDate();
                            } catch(IOException e) {
                                ErrorUtilities.handleException(e, "Failed to Back Up", Dialogs.DialogIcon.WARNING);
                                return false;
                            }
                            listener.beginSubtask();
                            return true;
                        }
                    };
                    // A null result from exportSafely counts as failure; success is later needed
                    // for the completion message.
                    backupSuccessful = FileUtils.exportSafely(fullBackup, backupTo, listener, false) != null;
                } finally {
                    // On the exit path the data directory is not re-locked and the frame is not
                    // restarted.
                    if(!isExiting) {
                        // lockDataDirectory throws on any result other than success or
                        // alreadyLocked. When it throws, the restart, the success message and
                        // frame.setComplete below are skipped.
                        lockDataDirectory();
                        ((ISeekFrame)GuiUtilities.getMainFrame()).startupAfterShutdown();
                        if(backupSuccessful && !frame.isCanceled()) {
                            Dialogs.showMessageDialog("Back up completed successfully", "Back Up Complete", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    }
                    frame.setComplete();
                }
            }
        };
        // When exiting, the runnable runs at once on the calling thread. Otherwise it goes to
        // tryShutdown, and a false result is reported as a cancelled backup.
        if(isExiting) {
            backupRunnable.run();
        }
        else {
            boolean result = ((ISeekFrame)GuiUtilities.getMainFrame()).tryShutdown(false, true, backupRunnable, cantBackupReason);
            if(!result) {
                Dialogs.showMessageDialog("Backup canceled");
            }
        }
    }

    /**
     * Runs the export on its own thread, between OperationTracker begin and end calls for
     * "Backup". The finally block keeps those calls paired even if the export throws. Export
     * failures are reported through handleException; the exportSafely result is not checked, so no
     * success message appears.
     */
    private static void doBackupFolder(final WritableDatabaseService selectedDatabase, final File backupTo) {
        new Thread("Back up folder") {
            @Override
            public void run() {
                OperationTracker.beginOperation("Backup");
                final ProgressFrame frame = new ProgressFrame("Backup", "");
                try {
                    FileUtils.Exporter exportOp = new FileUtils.Exporter() {
                        @Override
                        public boolean exportify(File f) {
                            try {
                                LocalDatabaseExporterImporter.exportFolder(f, selectedDatabase);
                                return true;
                            } catch (DatabaseServiceException e) {
                                ErrorUtilities.handleException(e, "Failed to Back Up", Dialogs.DialogIcon.WARNING);
                                return false;
                            }
                        }
                    };
                    FileUtils.exportSafely(exportOp, backupTo, frame, false);
                } finally {
                    frame.setComplete();
                    OperationTracker.endOperation("Backup");
                }
            }
        }.start();
    }

    private static void lockDataDirectory() {
        DataDirectoryLock.LockResult result = DataDirectoryLock.openDataDirectory(true);
        if (result != DataDirectoryLock.LockResult.success && result != DataDirectoryLock.LockResult.alreadyLocked) {
            throw new RuntimeException("Couldn't re-lock data directory after backup: " + result);
        }
    }

    /**
     * A new formatter on each call means no SimpleDateFormat instance, which is not thread-safe,
     * is shared between threads. The pattern stores times to the second.
     */
    private static SimpleDateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    private static SimpleDateFormat getDateFormatForBackupName() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    /**
     * Returns null when the user opted out, when less than a week has passed, when "Not Now" is
     * chosen, or when the chooser is cancelled. For example, a backup recorded eight days ago plus
     * one week falls a day in the past, so the prompt shows; six days ago plus a week is tomorrow,
     * so it does not.
     */
    public static File checkLastBackupDate() {
        Preferences dialogPrefs = getDialogPrefs();
        if(dialogPrefs.getBoolean("dontRemindToBackup", false)) {
            return null;
        }
        Date lastFullBackup = getLastBackupDate();

        Calendar d = new GregorianCalendar();
        d.setTime(lastFullBackup);
        d.add(GregorianCalendar.WEEK_OF_YEAR, 1);

        if(d.getTime().before(new Date())) {
            String backupLabel = "Back Up Now";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new String[]{backupLabel, "Not Now"}, "Back Up", null, Dialogs.DialogIcon.INFORMATION);
            GCheckBox notAgainCheckbox = new GCheckBox("Don't remind me to back up", false);
            Object userOption = Dialogs.showDialog(dialogOptions,
                    "<html><b>You haven't backed up your local data this week.</b><br><br>" +
                        "Your data is precious so we recommend backing up frequently. " +
                        ProductName.getName() + " will quit when finished.<br><br>" +
                        "Store backups on a separate hard drive if possible.</html>", notAgainCheckbox);
            // The checkbox state is stored whichever button was pressed, so an unticked box writes
            // false.
            dialogPrefs.putBoolean("dontRemindToBackup", notAgainCheckbox.isSelected());

            if(userOption.equals(backupLabel)) {
                File backupTo = getBackupLocation(null, false);
                if(backupTo != null) {
                    // The date is reset as soon as a location is chosen, before the caller makes
                    // any backup; doFullBackup resets it again when its zip completes.
                    resetLastBackupDate();
                    return backupTo;
                }
            }
        }
        return null;
    }

    private static final String KEY_LAST_BACKUP = "lastFullBackup";

    /**
     * A missing or unparsable value is replaced with the current time, which is also returned, so
     * the next reminder comes a week later.
     */
    private static Date getLastBackupDate() {
        String lastBackupString = getPrefs().get(KEY_LAST_BACKUP, null);
        if(lastBackupString == null) {
            resetLastBackupDate();
            return new Date();
        }
        try {
            return getDateFormat().parse(lastBackupString);
        } catch (ParseException e1) {
            resetLastBackupDate();
            return new Date();
        }
    }

    private static void resetLastBackupDate() {
        getPrefs().put(KEY_LAST_BACKUP, getDateFormat().format(new Date()));
    }


    private static final String THING_IN_PROGRESS_NAME = "Backup";
}
