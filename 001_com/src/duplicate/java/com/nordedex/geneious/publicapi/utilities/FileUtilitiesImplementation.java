/*
 * Serves as the FileUtilities implementation by passing file choosers, the temp folder lookup and
 * error reports straight to FileUtils, DataLocation and TalkbackClient. Only the save dialog
 * method adds logic: it builds a one-entry extension filter and turns the dialog result into a
 * single file.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;

public class FileUtilitiesImplementation implements FileUtilities.Implementation {

    /**
     * Installs a new instance so that FileUtilities routes its calls here.
     */
    public static void setImplementation() {
        FileUtilities.setImplementation(new FileUtilitiesImplementation());
    }

    public File getUserSelectedFile(String title, FilenameFilter filter, int fileSelectionType) {
        return FileUtils.getUserSelectedFile(title, filter, fileSelectionType);

    }

    public File getGeneiousUserDataDirectoryTempFolder() {
        return DataLocation.getTempFolder();
    }

    public File getUserSelectedSaveFile(String approveButtonText, final String title, String defaultFileName, final String defaultFilterExtension) {
        FileUtils.ExtensionFilter[] filters = new FileUtils.ExtensionFilter[] {new FileUtils.ExtensionFilter() {
            public String getDefaultExtension() {
                return defaultFilterExtension;
            }

            public String getDescription() {
                // A leading dot is dropped from the label, so ".fasta" gives "fasta files" and
                // "txt" gives "txt files".
                if(defaultFilterExtension.startsWith(".")) {
                    return defaultFilterExtension.substring(1) + " files";
                }
                return defaultFilterExtension + " files";
            }

            public boolean accept(File dir, String name) {
                // Only the file name is lowercased; the extension is compared as given.
                return name.toLowerCase().endsWith(defaultFilterExtension);
            }
        }};
        // A null or empty extension gets an empty filter list, so the filter above, whose methods
        // would fail on null, is passed on only when an extension exists.
        FileUtils.SaveDialogResult fileDialog = FileUtils.showSaveDialog(defaultFilterExtension == null || defaultFilterExtension.isEmpty() ? Collections.<FileUtils.ExtensionFilter>emptyList() : Arrays.asList(filters), defaultFilterExtension, approveButtonText, title, defaultFileName, "");
        // A null result or an empty selection gives null; otherwise the first selected file is
        // returned.
        if (fileDialog != null && fileDialog.getSelectedFiles().length > 0) {
            return fileDialog.getSelectedFiles()[0];
        }
        return null;
    }

    public void addMaskedError(String error) {
        TalkbackClient.reportError(error);
    }
}
