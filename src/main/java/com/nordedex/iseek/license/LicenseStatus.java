package com.nordedex.iseek.license;

import com.nordedex.utilities.FilePreferencesFactory;

import java.util.prefs.Preferences;

/**
 * The state of the licence in use, as {@link LicenseStatusCalculator} works it out. Only {@link #Active} turns on
 * the licensed features; the others leave the program in its restricted mode.
 */
public enum LicenseStatus {
    /** A valid licence: licensed features are on. */
    Active,
    /** The user has turned the licensed features off for a while ("Temporarily Restrict Features"). */
    UserDeactivated,
    /** The features have been turned off because the system clock was set back. */
    ForcedDeactivated,
    /** The licence has expired, or doesn't cover this version. */
    Expired,
    /** There is no licence. */
    NoLicense;

    /** The preference (under this package) that {@link LicenseStatePersister} keeps for {@link #unlicensedUltraVersion}. */
    static final String UNLICENSED_ULTRA_VERSION_KEY = "licenseForOlderVersion";

    static Preferences getPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(LicenseStatus.class);
    }

    /**
     * Whether, when the licence was last checked, it was valid except that it doesn't cover this version. Read at
     * start-up, before the licence is loaded, so that data is not upgraded for a version the licence doesn't cover.
     */
    public static final boolean unlicensedUltraVersion = getPreferences().getBoolean(UNLICENSED_ULTRA_VERSION_KEY, false);

    /**
     * @return true if the licence is there and valid, whether or not the user has turned its features off
     */
    public boolean activeLicense() {
        return this == Active || this == UserDeactivated;
    }
}
