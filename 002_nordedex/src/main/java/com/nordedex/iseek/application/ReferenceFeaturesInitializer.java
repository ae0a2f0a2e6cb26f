/*
 * Sets up a "Reference Features" folder in the primary local database and fills its "Geneious
 * Plasmid Features" subfolder. In GUI clients this runs on a background thread. Two flag files
 * under the data location record that the folder was created here and that the statistics upgrade
 * was done, so later runs skip the rename and the upgrade. initialize() first waits for each
 * database service to leave UNAVAILABLE and for plugins to start. Only then does it rename, create
 * or import.
 */
package com.nordedex.iseek.application;

import com.nordedex.core.documents.AnnotatedDocumentImplementation;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.utilities.DataLocation;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class ReferenceFeaturesInitializer {

    public static final String TITLE = "Initialize Reference Features";
    private static final String createdFlagFile = "hasCreatedReferenceFeatures.txt";
    private static final String upgradedFlagFile = "hasUpgradedForStatisticsReferenceFeatures.txt";

    /**
     * Returns without starting a thread when the process is not a client or is headless. The
     * thread is named TITLE.
     */
    public static void startInBackground() {
        if (!Geneious.isClient() || Geneious.isHeadless()) {
            return;
        }
        Thread initThread = new Thread(TITLE) {
            public void run() {
                initialize();
            }
        };
        initThread.start();
    }

    /**
     * Blocks the calling thread until the database and plugins are ready. Call it directly only
     * from a thread that may wait.
     */
    public static void initialize() {
        WritableDatabaseService localDb = ListSearch.getPrimaryLocalDatabaseService();

        if(localDb == null) {
            throw new NullPointerException("getPrimaryLocalDatabaseService is null");
        }

        try {
            waitForService(localDb);

            // Polls every 50 ms with no time limit until plugins report that they have started.
            while(!PluginManager.arePluginsStarted()) {
                com.nordedex.geneious.publicapi.utilities.ThreadUtilities.sleep(50);
            }

            WritableDatabaseService featureFolder = localDb.getChildService("Reference Features");
            // A folder with this name that was not created here is moved aside under a free name
            if(featureFolder != null && !hasCreatedFlag()) {
                waitForService(featureFolder);
                // Tries numbers from 1 upward. If "Reference Features (renamed 1)" already exists,
                // the first free name may be "(renamed 2)".
                int number = 1;
                String newName;
                do {
                    newName = "Reference Features (renamed " + number + ")";
                    number++;
                } while(localDb.getChildService(newName) != null);
                Logs.info("Renaming existing folder called Reference Features to " + newName);
                featureFolder.renameFolder(newName);
                // Set to null so the block below creates a fresh folder in place of the renamed
                // one.
                featureFolder = null;
            }
            if(featureFolder == null) {
                featureFolder = localDb.createChildFolder("Reference Features");
                waitForService(featureFolder);
                featureFolder.setColor(new Color(0x00, 0x66, 0x00));
                // The flag is written only after this creation, so on later starts the existing
                // folder counts as its own and is not renamed.
                markCreated();
            }
            // Also covers the case where the folder already existed and was never waited on above.
            waitForService(featureFolder);
            featureFolder.setAllowChangingFolderProperties(false);

            // True only when the plasmid subfolder is new. That value is passed to the importer.
            boolean firstTimeImport = false;
            WritableDatabaseService plasmidFolder = featureFolder.getChildService("Geneious Plasmid Features");
            if(plasmidFolder == null) {
                firstTimeImport = true;
                plasmidFolder = featureFolder.createChildFolder("Geneious Plasmid Features");
            }
            plasmidFolder.setAllowChangingFolderProperties(false);
            PlasmidFeatureImporter.importPlasmidFeatures(plasmidFolder, firstTimeImport);
            // A fresh import is marked upgraded without running upgradeStatistics. An existing
            // subfolder without the flag is upgraded once, then flagged.
            if (firstTimeImport) {
                markUpgraded();
            } else if (!hasUpgradedFlag()) {
                upgradeStatistics(plasmidFolder);
                markUpgraded();
            }
        } catch(DatabaseServiceException e) {
            if(!localDb.hasShutdownOrStartedShuttingDown()) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Upgrades every retrieved document. Only the first failure is logged, and the loop still goes
     * on to the remaining documents.
     */
    private static void upgradeStatistics(WritableDatabaseService plasmidFolder) throws DatabaseServiceException {
        Logs.info("Upgrading reference features with new statistics fields");
        List<AnnotatedPluginDocument> docs = (List) plasmidFolder.retrieve("");
        boolean warnedAlready = false;
        for (AnnotatedPluginDocument doc : docs) {
            try {
                ((AnnotatedDocumentImplementation)doc).upgradeForStatistics();
            } catch (DocumentOperationException e) {
                if (!warnedAlready) {
                    Logs.warning("Failed to upgrade feature for statistics: " + e.getMessage());
                }
                warnedAlready = true;
            }
        }
        Logs.info("Done upgrading reference features with new statistics fields");
    }

    private static boolean hasCreatedFlag() {
        return hasFlag(createdFlagFile);
    }

    private static void markCreated() {
        setFlag(createdFlagFile);
    }

    private static boolean hasUpgradedFlag() {
        return hasFlag(upgradedFlagFile);
    }

    private static void markUpgraded() {
        setFlag(upgradedFlagFile);
    }

    private static boolean hasFlag(String flagFileName) {
        return com.nordedex.geneious.publicapi.utilities.FileUtilities.exists(flagFile(flagFileName));
    }

    /**
     * The content "1" does not matter, since hasFlag checks only that the file exists. An
     * IOException is rethrown unchecked.
     */
    private static void setFlag(String flagFileName) {
        try {
            com.nordedex.geneious.publicapi.utilities.FileUtilities.writeTextToFile(flagFile(flagFileName), "1");
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static File flagFile(String flagFileName) {
        return DataLocation.getFile(".localDatabase/" + flagFileName);
    }

    /**
     * Polls every 10 ms with no timeout. It blocks forever if the service stays UNAVAILABLE.
     */
    private static void waitForService(WritableDatabaseService service) {
        while(service.getStatus(false) == GeneiousService.ServiceStatus.UNAVAILABLE) {
            com.nordedex.geneious.publicapi.utilities.ThreadUtilities.sleep(10);
        }
    }

}
