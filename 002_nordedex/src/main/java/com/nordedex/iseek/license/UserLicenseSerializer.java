/*
 * A singleton serializer that keeps the whole license state in one string, copied into three
 * preference entries. The string holds the serializer state, an "A" or "B" marker with the
 * serialized license information, and then the past-license entries. writeLicense always writes,
 * while saveLicense skips FlexnetLicenseInformation and free licenses at Standard level.
 * readLicense returns the first entry that parses in full.
 */
package com.nordedex.iseek.license;

import java.util.Collections;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

final class UserLicenseSerializer extends LicenseSerializer {
    /**
     * A fresh array is built on each call; its order is the order readFirst tries the entries.
     */
    private PreferenceEntry[] getPreferenceNodes() {
        return createPreferenceEntries(
                "classid",
                "history",
                "preferences");
    }

    private static final UserLicenseSerializer INSTANCE = new UserLicenseSerializer();

    static LicenseSerializer getInstance() {
        return INSTANCE;
    }

    private UserLicenseSerializer() {
    }

    @Override
    void writeLicense(LicenseState licenseManager) {
        writeLicenseData(licenseManager);
    }

    @Override
    public void saveLicense(LicenseState licenseManager) {
        final LicenseInformation info = licenseManager.getLicenseInformation();
        if (info instanceof FlexnetLicenseInformation || // don't save floating licences
                (info.getLicenseType() instanceof FreeLicenseType && info.getLicenseType().getLevel() == Level.Standard)) // don't save unlicensed info.
            return;
        writeLicenseData(licenseManager);
    }

    private void writeLicenseData(LicenseState licenseManager) {
        String s;
        synchronized (this) {
            StringBuffer buffer = new StringBuffer(serializeState(licenseManager));
            // Free license types get the "A" marker and all other types get "B".
            if (licenseManager.getLicenseInformation().getLicenseType() instanceof FreeLicenseType) {
                buffer.append("A").append(":");
            }
            else {
                buffer.append("B").append(":");
            }
            buffer.append(serializeLicense(licenseManager.getLicenseInformation()));
            buffer.append(serializeEntries(licenseManager.getSerializationData()));
            s = buffer.toString();
        }
        for(PreferenceEntry entry: getPreferenceNodes()) {
            entry.store(s);
        }
    }

    @Override
    LicenseState readLicense(boolean force) throws LicenseSerializer.LicenseLoadException {
        // stores a fixed authorisation string
        final Preferences userPrefs = Preferences.userNodeForPackage(LicenseState.class);
        // This is written on every readLicense call, before any entry is read.
        userPrefs.put("license_authorisation", "LICENSE_AUTHORISATION_PLACEHOLDER");

        boolean failedToRead = false;
        try {
            LicenseState primary = new EntryReader<LicenseState>() {
                @Override
                protected LicenseState read(boolean ignored, String state) {
                    // parseLicense catches every exception and returns null, so a damaged entry
                    // never raises InvalidLicenseException from this method.
                    return parseLicense(state);
                }
            }.readFirst(getPreferenceNodes());

            if (primary != null) {
                return primary;
            }
        } catch (InvalidLicenseException e) {
            failedToRead = true;
        }

        // Only a forced read reports failure; otherwise null means no entry could be loaded.
        if (force && failedToRead) {
            throw new LicenseSerializer.LicenseLoadException();
        }
        return null;
    }

    static List<String> getSupportedVersions() {
        return Collections.singletonList("1.0");
    }

    /**
     * Splits on the first two separators: state before the first, license information between
     * them, past licenses after the second. Any exception, including index errors on a malformed
     * string, yields null.
     */
    private LicenseState parseLicense(String state) {
        try {
            int firstPos = indexOfFirstSeparator(state);
            int secondPos = indexOfSecondSeparator(state);
            SerializerState serializerState = readSerializerState(state.substring(0, firstPos));
            LicenseInformation licenseInfo = readLicenseInformation(state.substring(firstPos + 1, secondPos));
            List<String> pastLicenses = parseEntries(state.substring(secondPos + 1));
            return new LicenseState(serializerState.enabled, serializerState.dateTamperingManager, licenseInfo, pastLicenses);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Removes the entries from all preference nodes
     *
     * @throws BackingStoreException if there was a problem accessing the preferences nodes
     */
    @Override
    public void clearAll() throws BackingStoreException {
        PreferenceEntry[] entries = getPreferenceNodes();
        for (PreferenceEntry pref : entries) {
            pref.clear();
        }
    }
}
