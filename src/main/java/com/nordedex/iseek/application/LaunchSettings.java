package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.security.CustomTrustManager;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;

import java.io.IOException;

/**
 * Settings of this launch of the program, read by {@link ISeekMain} while it starts.
 */
class LaunchSettings {
    /**
     * System property that starts the program only to release the lock on its data directory (e.g. for an
     * installer that has to be sure the data isn't in use): the program locks the directory, releases it and quits.
     */
    static final String UNLOCK_ONLY_PROPERTY = "unlockOnly";

    private LaunchSettings() {
    }

    /**
     * @return true if this run should only release the lock on the data directory and then quit
     */
    static boolean isUnlockOnly() {
        return Boolean.getBoolean(UNLOCK_ONLY_PROPERTY);
    }

    /**
     * @return true if the maximum memory chosen in the preferences decides the memory of the program: only when
     * the program runs with a vm options file it can write the memory to, and the user's own vm options don't
     * set the maximum memory themselves
     */
    static boolean useMaxMemoryPreference() {
        if (!VmOptionsUtils.isMaxHeapInFile()) {
            return false;
        }
        try {
            return VmOptionsUtils.getMaxMemoryOverride() == null;
        } catch (IOException | VmOptionsFileWasMalformedException | VmOptionsUtils.VmOptionWasMalformedException e) {
            Logs.warning("Couldn't read the custom vm options, so the max memory preference is not applied: " + e.getMessage());
            return false;
        }
    }

    /**
     * Applies the settings that must be in effect before the program starts its services and makes its first
     * connections, once the preferences in the data directory can be read: the certificates trusted for secure
     * connections (the operating system's, unless the preferences switch them off, and the user's own).
     */
    static void apply() {
        CustomTrustManager.install();
    }
}
