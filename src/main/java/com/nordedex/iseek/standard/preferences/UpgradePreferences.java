package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.common.ProductName;

import java.util.prefs.Preferences;

/**
 * Whether the program looks for new versions of itself when it starts, and whether it also offers beta versions.
 * A beta build always looks for new versions, betas included.
 */
public class UpgradePreferences {
    private static final String CHECK_FOR_NEW_VERSIONS_KEY = "checkForNewVersions";
    private static final String CHECK_FOR_BETA_VERSIONS_KEY = "checkForBetaVersions";

    private static final UpgradePreferences instance = new UpgradePreferences();

    private UpgradePreferences() {
    }

    public static UpgradePreferences getInstance() {
        return instance;
    }

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(UpgradePreferences.class);
    }

    public boolean isCheckForNewVersions() {
        return ProductName.isBeta() || preferences().getBoolean(CHECK_FOR_NEW_VERSIONS_KEY, true);
    }

    public void setCheckForNewVersions(boolean check) {
        preferences().putBoolean(CHECK_FOR_NEW_VERSIONS_KEY, check);
    }

    /**
     * @return true if beta versions are offered too
     */
    public boolean isCheckForBetaVersions() {
        return ProductName.isBeta() || preferences().getBoolean(CHECK_FOR_BETA_VERSIONS_KEY, false);
    }

    public void setCheckForBetaVersions(boolean check) {
        preferences().putBoolean(CHECK_FOR_BETA_VERSIONS_KEY, check);
    }
}
