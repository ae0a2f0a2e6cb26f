/*
 * Records which versions have run on this machine as keys of a "versionsRun" preferences node, and
 * compares the newest recorded one with the running version. markVersionRun adds the current
 * version, and getLastVersionRun picks the highest key by VersionUtilities.compare. isUpgradeRun
 * and shouldContinueOldVersion build on that result; once the current version is marked,
 * isUpgradeRun can no longer report an upgrade for it.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.VersionUtilities;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class VersionsRunManager {
    private static Preferences versionsPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(VersionsRunManager.class).node("versionsRun");
    }

    /**
     * Returns the name of the last version that this machine ran, to check for upgrades or the user wanting to run older versions
     *
     * @return Version "3.2.1", "3.60.0"
     */
    public static String getLastVersionRun() {
        String result = null;

        Preferences versionsPreferences = versionsPreferences();
        try {
            // Only the key names carry information, since the stored boolean is never read; with
            // no keys, the loop leaves result null.
            String[] version = versionsPreferences.keys();
            for (String s : version) {
                if (result == null || VersionUtilities.compare(s, result) > 0) {
                    result = s;
                }
            }
        } catch (BackingStoreException e) {
            // A preferences store failure is rethrown unchecked, so callers such as isUpgradeRun
            // see a RuntimeException.
            throw new RuntimeException(e);
        }
        return result;
    }

    public static boolean isUpgradeRun() {
        String lastVersionRun = getLastVersionRun();
        // Having no recorded version counts as an upgrade run.
        return lastVersionRun == null || VersionUtilities.compare(lastVersionRun, Geneious.getVersion()) < 0;
    }

    public static void markVersionRun() {
        versionsPreferences().putBoolean(Geneious.getVersion(), true);
    }

    /**
     * Warns the user when starting a version older than the last version run on this machine.
     * @return true if the user was warned and chose not to continue
     */
    public static boolean shouldContinueOldVersion() {
        if(Geneious.isHeadless()) {
            return false;
        }
        if (TestGeneious.isRunningTest()) {
            return false;
        }
        String lastVersionRun = getLastVersionRun();
        // The dialog is shown only when the newest recorded version ranks above the running one;
        // an equal or lower version returns false.
        if (lastVersionRun == null || VersionUtilities.compare(lastVersionRun, Geneious.getVersion()) <= 0) {
            return false;
        }

        
        String message = "<html><b>You are starting " + ProductName.getNameAndVersion() + " but previously you have been using " + lastVersionRun + ".</b><br><br>";

        // The extra data-sharing warning is added only when the versions still differ after minor
        // numbers are ignored.
        if(VersionUtilities.compareIgnoringMinorVersionNumbers(lastVersionRun, Geneious.getVersion()) > 0){
            message += "<b>WARNING:</b> Data cannot be shared between versions. " +
                    "This will use your "+ Geneious.getVersion() + " database, if available, and " +
                    "will not include changes you have made in "+ lastVersionRun +".<br><br>";
        }


        message += "Are you sure you want to start Geneious " + Geneious.getVersion() + "?</html>";




        String continueOldVersionAnswer = "Continue";
        Object response = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{continueOldVersionAnswer, "Cancel"}, "Starting Old Version of " + Geneious.getName(), null, Dialogs.DialogIcon.INFORMATION), message, "VersionsOfGeneiousRunManager", "Don't show again");
        // True only for a non-null response other than the Continue value, such as the Cancel
        // choice.
        return response != continueOldVersionAnswer && response != null;
    }

}
