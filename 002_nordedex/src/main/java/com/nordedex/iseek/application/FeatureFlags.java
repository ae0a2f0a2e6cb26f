/*
 * Imports the bundled sample documents into the local database on a background thread, and copies
 * the sample importable files into the data location on the calling thread. Both are guarded by a
 * product version string stored in user preferences, so an automatic run repeats the work only
 * when the version changes. The import thread waits for service initialization and for the
 * database to become available, then makes up to two import attempts. A static flag records when
 * that thread has finished or decided to skip.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;

import java.io.File;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import jebl.util.ProgressListener;

/**
 * Imports the sample documents into the local database and copies the sample importable files.
 */
public class FeatureFlags {

    /**
     * Set by the import thread when it finishes or skips; it stays false if the thread returns
     * early because no local database is shown.
     */
    private static boolean IMPORT_FINISHED = false;

    private FeatureFlags() {
        //prevent instantiation
    }

    public static void importSampleDocuments(boolean automatic, boolean truncateOld) {
        String sampleDocumentsFile = "sampleDocuments.XML";
        // The file-choice dialog appears only in non-distribution runs started manually;
        // cancelling it returns before any thread starts.
        if(!PrivateApiUtilities.isRunningFromADistribution() && !automatic) {
            JCheckBox useOldSamples = new JCheckBox("Import old sample docs (dev only)", false);
            if(!Dialogs.showInputDialog("", "Import Samples", null, new JComponent[]{useOldSamples})) {
                return;
            }
            if(useOldSamples.isSelected()) {
                sampleDocumentsFile = "sampleDocumentsOld.XML";
            }
        }
        // This is a relative path, so it resolves against the process working directory.
        final File samplesFile = new File("resources" + File.separator + sampleDocumentsFile);
        Thread sampleDocsImportThread = new Thread("import sample documents") {
            @Override
            public void run() {
                // A failed import is retried once, after waiting for the database to come back
                // from a shutdown.
                for (int i = 0; i < 2; i++) {
                    ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                    WritableDatabaseService db = ListSearch.getLocalDatabase();
                    // With no visible local database there is nothing to import into, so the
                    // thread ends without setting the finished flag or the stored version.
                    if(db == null || !db.showInServiceTree()) {
                        return;
                    }
                    // Polls every 100 ms until the database is available or shutting down; a
                    // shutting-down database falls through to the import attempt.
                    while(!db.hasShutdownOrStartedShuttingDown() && db.getStatus(false) != GeneiousService.ServiceStatus.AVAILABLE) {
                        Logs.fine("Waiting for database to finish initializing before importing sample docs");
                        ThreadUtilities.sleep(100);
                    }

                    String previouslyImportedVersion = FeatureFlags.preferences().get("importedSamplesForVersion", "");
                    // Automatic runs skip when the stored version equals the current one, e.g.
                    // stored "9.1" and current "9.1"; manual runs always import.
                    if(automatic) {
                        if(previouslyImportedVersion.equals(ProductName.getVersion())) {
                            IMPORT_FINISHED = true;
                            return;
                        }
                        // A non-empty stored version with no "Sample Documents" child and more
                        // than one child service means the samples were removed, so they are not
                        // restored.
                        if(previouslyImportedVersion.length() > 0) {
                            // samples were imported before, their folder is gone and other folders exist
                            if(db.getChildService("Sample Documents") == null && db.getChildServices().size() > 1) {
                                IMPORT_FINISHED = true;
                                return;
                            }
                        }
                    }

                    GuiUtils.beginBusy();
                    long start = SystemUtilities.milliTime();
                    ImportProgress importProgress = new ImportProgress().setShowProgress(true).setTitle("Importing Sample Documents");
                    boolean success = LocalDatabaseExporterImporter.importFromFile(samplesFile, db, importProgress, truncateOld);
                    Logs.info("took " + (SystemUtilities.milliTime()-start) + " milliseconds to import sample documents. Success = " + success);
                    GuiUtils.endBusy();
                    if(success) {
                        break;
                    }
                    // After a failure, this fetches the local database again until it returns one
                    // that is not shutting down, before the second attempt.
                    while(db.hasShutdownOrStartedShuttingDown()) {
                        Logs.info("Waiting for database to be available for importing to");
                        ThreadUtilities.sleep(100);
                        db = ListSearch.getLocalDatabase();
                    }
                }
                // This is reached after a success or after both attempts fail, so the version is
                // recorded even when no import succeeded.
                IMPORT_FINISHED = true;

                preferences().put("importedSamplesForVersion", ProductName.getVersion());
            }
        };
        sampleDocsImportThread.start();
    }

    public static boolean isImportFinished() {
        return IMPORT_FINISHED;
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(FeatureFlags.class);
    }

    /**
     * Runs in automatic mode: no dialog, skipped if this version was already imported, and
     * truncateOld is false.
     */
    public static void reimportSampleDocuments() {
        importSampleDocuments(true, false);
    }

    private static final String SAMPLE_FILES_FOLDER_NAME = "Sample Importable Files";

    public static void copySampleFiles(boolean onDemand) {
        String previouslyCopiedVersion = preferences().get("copiedSamplesForVersion", "");

        File sampleFileDirectory = DataLocation.getFile(SAMPLE_FILES_FOLDER_NAME);
        FileUtils.preparePath(sampleFileDirectory.getPath());

        // Copying happens when forced, when the target folder is missing, or when the stored
        // version differs from the current one.
        if(onDemand || !FileUtilities.exists(sampleFileDirectory) || !previouslyCopiedVersion.equals(ProductName.getVersion())) {
            File sources = new File("resources/" + SAMPLE_FILES_FOLDER_NAME);
            // If the source folder is missing or is not a directory, nothing is copied and the
            // stored version is unchanged, so the next call checks again.
            if(FileUtilities.exists(sources) && sources.isDirectory()) {
                try {
                    FileUtilities.copyDirectory(sources, sampleFileDirectory, true, ProgressListener.EMPTY);
                } catch (IOException e) {
                    // Copy errors are only printed, and the version is still recorded, so a later
                    // non-forced call retries only if the folder is missing.
                    e.printStackTrace();
                }
                preferences().put("copiedSamplesForVersion", ProductName.getVersion());
            }
        }
    }

    /**
     * Applies the same test the import thread uses before importing.
     */
    public static boolean isDatabaseAvailable() {
        WritableDatabaseService db = ListSearch.getLocalDatabase();
        return db != null && db.showInServiceTree();
    }
}
