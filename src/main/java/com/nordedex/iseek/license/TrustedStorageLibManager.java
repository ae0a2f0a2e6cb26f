package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.File;

/**
 * Looks after the FlexNet trusted storage libraries that the installation ships for each platform (in a folder
 * of the installation named for the platform): activations in trusted storage can only be read with them.
 */
final class TrustedStorageLibManager {
    private final File libraryFolder;

    private TrustedStorageLibManager(File libraryFolder) {
        this.libraryFolder = libraryFolder;
    }

    /**
     * @param installationFolder the program's folder
     * @param platformFolder     the name of the folder for this platform
     */
    static TrustedStorageLibManager getCopier(String installationFolder, String platformFolder) {
        return new TrustedStorageLibManager(new File(installationFolder, platformFolder));
    }

    /**
     * Checks that this platform's libraries are in place; logs if they are not, as activations in trusted storage
     * can't be read then.
     *
     * @return true if the libraries are in place
     */
    boolean manageTrustedStorageLibs() {
        String[] libraries = libraryFolder.list();
        if (libraries == null || libraries.length == 0) {
            Logs.warning("The FlexNet trusted storage libraries are missing from " + libraryFolder + "; locally activated licenses can't be read.");
            return false;
        }
        return true;
    }
}
