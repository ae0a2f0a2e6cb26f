/*
 * Connects the public file-utilities API to the application's own file chooser, data-location and
 * error-reporting helpers. setImplementation must run before the public API can delegate here.
 * Most methods pass straight through. The save dialog is the exception: it builds an extension
 * filter on the fly and reduces the dialog's result to a single file.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.common.talkback.client.TalkbackReporter;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;

/**
 * @see FileUtilities
 */
public class FileUtilitiesImplementation implements FileUtilities.Implementation {
    /**
     * Associates this implementation with the public API.
     */
    public static void setImplementation() {
        FileUtilities.setImplementation(new FileUtilitiesImplementation());
    }

    public File getUserSelectedFile(String title, FilenameFilter filter, int fileSelectionType) {
        return FileUtils.chooseFile(title, filter, fileSelectionType);
    }

    public File getGeneiousUserDataDirectoryTempFolder() {
        return DataLocation.getTempFolder();
    }

    public File getUserSelectedSaveFile(String approveButtonText, String title, String defaultFileName, final String defaultFilterExtension) {
        // The filter's description drops one leading dot, so ".fasta" becomes "fasta files" and
        // "fasta" also becomes "fasta files"; accept lower-cases the candidate name before the
        // suffix test.
        FileUtils.ExtensionFileFilter filter = new FileUtils.ExtensionFileFilter() {
            public String getDefaultExtension() {
                return defaultFilterExtension;
            }

            @Override
            public String getDescription() {
                if(defaultFilterExtension.startsWith(".")) {
                    return defaultFilterExtension.substring(1) + " files";
                }
                return defaultFilterExtension + " files";
            }

            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(defaultFilterExtension);
            }
        };
        // A null or empty extension passes an empty filter list, so the dialog offers no filter;
        // otherwise the single filter built above is offered.
        FileUtils.FileSelectionResult result = FileUtils.chooseSaveFile(
                defaultFilterExtension == null || defaultFilterExtension.isEmpty() ? Collections.<FileUtils.ExtensionFileFilter>emptyList() : Arrays.asList(filter),
                defaultFilterExtension,
                approveButtonText,
                title,
                defaultFileName,
                ""
                );
        // Returns null when the dialog yields no result (for example, when it is dismissed) or no
        // files; with several files, only the first is returned.
        if(result != null && result.getFiles().length > 0) {
            return result.getFiles()[0];
        }
        return null;
    }

    public void addMaskedError(String error) {
        TalkbackReporter.reportMaskedError(error);
    }

}
