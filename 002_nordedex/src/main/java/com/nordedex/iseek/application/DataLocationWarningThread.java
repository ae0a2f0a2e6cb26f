/*
 * Checks a data-location path off the Swing thread and decides whether a warning applies. The path
 * is tested as a network location first; only if it is not is it tested for a sync folder type.
 * The text fragment and warning it builds go to a DataLocationWarningUpdater, which applies them
 * to the label. Both strings stay null when neither test matches, which the updater treats as
 * "hide the warning".
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.utilities.FileUtils;

import java.io.File;

import javax.swing.JLabel;

/**
 * Each instance checks one path once; a new thread is started for every path change rather than
 * reusing one.
 */
class DataLocationWarningThread extends Thread {

    final String path;
    final JLabel label;

    DataLocationWarningThread(String name, String path, JLabel label) {
        super(name);
        this.path = path;
        this.label = label;
    }

    @Override
    public void run() {
        String networkDriveString = null;
        String text = null;

        File path = new File(this.path);
        if (FileUtils.isNetworkLocation(path)) {
            // A null folder type is passed for network drives, while the sync-folder branch passes
            // the detected type, so the warning wording can differ between the two cases.
            networkDriveString = GeneralPreferencePane.getSyncWarning(null, true);
            text = "on a network drive";
        } else {
            String folderWarning = FileUtils.getSyncFolderType(path);
            if (folderWarning != null) {
                networkDriveString = GeneralPreferencePane.getSyncWarning(folderWarning, true);
                text = "in a " + folderWarning + " folder";
            }

        }

        // The file checks above may be slow, so they run here; only the label update is handed to
        // the updater.
        ThreadUtilities.invokeNowOrLater(new DataLocationWarningUpdater(this, text, networkDriveString));

    }
}
