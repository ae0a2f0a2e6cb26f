package com.nordedex.iseek.application.versioncheck;

import java.util.prefs.Preferences;

/**
 * The preferences of the checks for new versions of the program. They are kept in this package's preferences
 * node, the same node as {@link InstallerUpdateCheck}'s.
 */
public class UpdatePreferences {
    static final String LAST_COMPLETED_CHECK_KEY = "lastCompletedUpdateCheck";
    static final String LAST_CHECK_INCLUDED_BETAS_KEY = "lastCompletedUpdateCheckIncludedBetas";

    private UpdatePreferences() {
    }

    /**
     * Records that a check for new versions completed without finding a version to offer.
     *
     * @param includedBetas whether the check also looked at beta releases
     */
    public static void recordCheck(boolean includedBetas) {
        Preferences preferences = Preferences.userNodeForPackage(UpdatePreferences.class);
        preferences.putLong(LAST_COMPLETED_CHECK_KEY, System.currentTimeMillis());
        preferences.putBoolean(LAST_CHECK_INCLUDED_BETAS_KEY, includedBetas);
    }
}
