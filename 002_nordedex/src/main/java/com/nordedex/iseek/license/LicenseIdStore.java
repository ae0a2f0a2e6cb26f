/*
 * Keeps a set of license IDs as one comma-joined string in a file-backed preferences node.
 * Additions and removals reload the stored string into a sorted set, apply the change and write
 * the whole set back. As a result the stored order is alphabetical and duplicates collapse. Both
 * public mutators are synchronized on the class so their read-modify-write steps cannot
 * interleave.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.prefs.Preferences;

/**
 * Reads from and writes to file preferences.
 *
 */
public final class LicenseIdStore {

    private static final String LIST_SEPARATOR = ",";

    private LicenseIdStore() {
    }

    public static List<String> getStoredLicenseIds() {
        // A blank stored value gives an empty list. Otherwise the raw split is returned, so "A,B"
        // yields [A, B] as a fixed-size list.
        String licenseIdsPref = getPreferences().load("");

        if(licenseIdsPref.trim().isEmpty()) {
            return Collections.emptyList();
        } else {
            return Arrays.asList(licenseIdsPref.split(LIST_SEPARATOR));
        }
    }

    /**
     * Adds a new license ID to the list already saved in preferences (if any)
     *
     * @param newLicenseIdToAdd The new license to add
     */
    public static synchronized void addLicenseId(String newLicenseIdToAdd) {
        Set<String> licenseIds = new TreeSet<String>();
        // The new ID goes into the set before the stored ones are loaded. A duplicate is absorbed
        // by the set, so adding an ID that is already stored rewrites the same string.
        licenseIds.add(newLicenseIdToAdd);
        loadLicenseIdsInto(licenseIds);
        saveLicenseIds(licenseIds);
    }

    public static synchronized void removeLicenseIds(List<String> licenseIdsToRemove) {
        Set<String> licenseIds = new TreeSet<String>();
        loadLicenseIdsInto(licenseIds);
        licenseIds.removeAll(licenseIdsToRemove);
        saveLicenseIds(licenseIds);
    }

    private static synchronized void saveLicenseIds(Set<String> licenseIds) {
        String concatenatedString = String.join(LIST_SEPARATOR, licenseIds);
        getPreferences().store(concatenatedString);
    }

    private static void loadLicenseIdsInto(Set<String> licenseIds) {
        String licenseIdsPref = getPreferences().load("");
        try {
            if (!licenseIdsPref.trim().isEmpty()) {
                // A runtime failure while reading is logged and leaves the set holding only what
                // it had before, and the caller's save still proceeds with that set.
                licenseIds.addAll(Arrays.asList(licenseIdsPref.split(LIST_SEPARATOR)));
            }
        }
        catch (RuntimeException e) {
            Logs.warning("Error saving license information");
        }
    }

    private static synchronized PreferenceEntry getPreferences() {
        String legacyKey = "niyhrrmf";
        int legacyKeyHash = 50207;

        // Every call builds a fresh entry on the same node. The key name and its hash are passed
        // straight to PreferenceEntry.
        Preferences prefs = FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().node("com/nordedex/find/flxnt/lic");
        PreferenceEntry result = new PreferenceEntry(prefs, true, legacyKey, legacyKeyHash);

        return result;
    }

    /**
     * Unlike FlexnetLicenseInformation.isTrial, this throws NullPointerException on a null ID.
     */
    public static boolean isTrialId(String licenseId) {
        return licenseId.startsWith("TRIAL-");
    }
}
