package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

/**
 * Saves a licence state as it is refreshed, so that what the next start reads is recent: the stored licence with
 * the last date seen (for noticing a clock set back across runs), whether the licence had expired, and whether it
 * was unavailable only because it doesn't cover this version.
 */
final class LicenseStatePersister {

    /** The licence is saved at least this often while the program runs, and whenever its expiry changes. */
    private static final long SAVE_INTERVAL_MILLIS = 5 * 60 * 1000;

    private static final String EXPIRED_KEY = "licenseExpired";

    private long lastSaved = 0;

    private static Preferences getPreferences() {
        return LicenseStatus.getPreferences();
    }

    /**
     * Called by {@link LicenseState#updateState()} each time the state has been brought up to date.
     *
     * @param expiryChanged true if the licence has just expired (or stopped being expired)
     * @param state         the state
     */
    void onStateUpdated(boolean expiryChanged, LicenseState state) {
        Preferences preferences = getPreferences();
        if (expiryChanged) {
            preferences.putBoolean(EXPIRED_KEY, state.isExpired());
        }
        boolean unlicensedUltraVersion = state.isLicenseAvailable();
        if (preferences.getBoolean(LicenseStatus.UNLICENSED_ULTRA_VERSION_KEY, false) != unlicensedUltraVersion) {
            preferences.putBoolean(LicenseStatus.UNLICENSED_ULTRA_VERSION_KEY, unlicensedUltraVersion);
        }
        long now = System.currentTimeMillis();
        boolean save;
        synchronized (this) {
            save = expiryChanged || now - lastSaved >= SAVE_INTERVAL_MILLIS;
            if (save) {
                lastSaved = now;
            }
        }
        if (save) {
            state.persistLicense();
        }
    }

    /**
     * @param defaultValue returned when nothing has been saved yet
     * @return whether the licence had expired when it was last checked
     */
    static Boolean readFlag(Boolean defaultValue) {
        String value = getPreferences().get(EXPIRED_KEY, null);
        return value == null ? defaultValue : Boolean.valueOf(value);
    }

    // like LicenseStatusCalculator: a persister holds no state that makes two licence states differ
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof LicenseStatePersister;
    }
}
