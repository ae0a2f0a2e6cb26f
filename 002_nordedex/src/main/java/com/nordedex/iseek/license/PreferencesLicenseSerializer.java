/*
 * Stores the license in Java preferences. writeLicense copies the serialized license information,
 * prefixed with "B:", into primary entries under the original and current user and system roots.
 * saveLicense writes the serializer state and past-license entries into secondary entries.
 * readLicense takes the first readable primary entry, pairs it with the first readable secondary
 * entry or with defaults, and may write the license back to the primary entries. clearAll wipes
 * both sets.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.VersionUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

final class PreferencesLicenseSerializer extends LicenseSerializer {

    /**
     * When true, each usable node contributes only its first entry, typeid or policy, and skips
     * classid and preferences.
     */
    private final boolean legacyMode;

    private static class LoadedLicense {
        private final LicenseInformation information;
        private final boolean systemScope;

        private LoadedLicense(LicenseInformation information, boolean systemScope) {
            this.information = information;
            this.systemScope = systemScope;
        }
    }

    private static boolean isLegacyWindows() {
        return SystemUtilities.isWindows() && VersionUtilities.compare(
                "6",
                System.getProperty("os.version"))
                < 0 && !SystemUtilities.is64BitVM();
    }

    /**
     * The array order is the order readLicense scans: the original factory's user root, then the
     * current user root, then the two system roots. User roots pass allowUserRoot as true and
     * system roots as false.
     */
    private PreferenceEntry[] getPreferenceNodes() {
        List<PreferenceEntry> preferenceEntries = new ArrayList<PreferenceEntry>();

        addPreferenceNodes(preferenceEntries, FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot(), true);
        addPreferenceNodes(preferenceEntries, Preferences.userRoot(), true);
        addPreferenceNodes(preferenceEntries, FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.systemRoot(), false);
        addPreferenceNodes(preferenceEntries, Preferences.systemRoot(), false);
        return preferenceEntries.toArray(new PreferenceEntry[preferenceEntries.size()]);
    }

    private void addPreferenceNodes(List<PreferenceEntry> preferenceEntries, Preferences root, boolean allowUserRoot) {
        // A root contributes entries only for nodes that PreferencesUtils reports as usable; other
        // roots add nothing.
        if(PreferencesUtils.isNodeUsable(root, "system")) {
            preferenceEntries.add(new PreferenceEntry(root.node("system"), allowUserRoot, "typeid", 41));
            if (!legacyMode) {
                preferenceEntries.add(new PreferenceEntry(root.node("system"), allowUserRoot, "classid", 23));
            }
        }
        if(PreferencesUtils.isNodeUsable(root, "games/strategy/framework")) {
            preferenceEntries.add(new PreferenceEntry(root.node("games/strategy/framework"), allowUserRoot, "policy", 43));
            if (!legacyMode) {
                preferenceEntries.add(new PreferenceEntry(root.node("games/strategy/framework"), allowUserRoot, "preferences", 31337));
            }
        }
    }

    protected final PreferenceEntry[] getSecondaryNodes() {
        return createPreferenceEntries(
                "systemid",
                "config",
                "profile");
    }

    private PreferencesLicenseSerializer(boolean legacyMode) {
        this.legacyMode = legacyMode;
    }

    static LicenseSerializer create(boolean legacyMode) {
        return new PreferencesLicenseSerializer(legacyMode);
    }

    @Override
    void writeLicense(LicenseState licenseManager) {
        writeInformation(licenseManager.getLicenseInformation());
    }

    private void writeInformation(LicenseInformation info) {
        // Read once before the loop, so every entry in one write is judged against the same
        // registration status.
        boolean registeredOnThisSystem = LicenseState.isRegisteredOnSystem();
        for (PreferenceEntry entry : getPreferenceNodes()) {
            // only write user-based licenses under system-scope if the application is registered on the system.  If the only
            // licenses we have are user-based then we do not want to put any system-scoped licenses, even if they can be written
            if (entry.isSystemScope() || registeredOnThisSystem) {
                entry.store("B:" + serializeLicense(info));
            }
        }
        InstallationId.getInstanceId(info.isLicensedToAComputerNotAUser());
    }

    @Override
    void saveLicense(LicenseState licenseManager) {
        String s;
        // The string is built under the lock, but stored to the secondary entries outside it.
        synchronized (this) {
            StringBuffer buffer = new StringBuffer(serializeState(licenseManager));
            // Secondary layout: serializer state, then "C:", then past-license entries; the reader
            // uses only the first and last parts.
            buffer.append("C").append(":");
            buffer.append(serializeEntries(licenseManager.getSerializationData()));
            s = buffer.toString();
        }

        for(PreferenceEntry secondaryNode: getSecondaryNodes()) {
            secondaryNode.store(s);
        }
    }

    @Override
    LicenseState readLicense(boolean force) throws LicenseLoadException {
        boolean failedToRead = false;
        try {
            PreferenceEntry[] nodes = getPreferenceNodes();
            // A primary entry whose license information fails to parse yields null instead of an
            // exception.
            LoadedLicense primary = new EntryReader<LoadedLicense>() {
                @Override
                protected LoadedLicense read(boolean systemScope, String state) throws InvalidLicenseException {
                    final LicenseInformation info;
                    try {
                        info = readLicenseInformation(state);
                    } catch (InvalidLicenseException e) {
                        return null;
                    }
                    // The flag is stored negated, so LoadedLicense.systemScope is true when the
                    // reader passed false.
                    return new LoadedLicense(info, !systemScope);
                }
            }.readFirst(nodes);

            if (primary != null) {
                // don't support licenses that are user-based under system-scope
                assert primary.information.isLicensedToAComputerNotAUser();

                // find secondary info
                LoadedState lState = new EntryReader<LoadedState>() {
                    @Override
                    protected LoadedState read(boolean ignored, String state) throws InvalidLicenseException {
                        // Only the text before the first separator (state) and after the second
                        // (entries) is parsed; the middle field is skipped.
                        int firstPos = indexOfFirstSeparator(state);
                        int secondPos = indexOfSecondSeparator(state);
                        SerializerState serializerState = readSerializerState(state.substring(0, firstPos));
                        List<String> entries = parseEntries(state.substring(secondPos + 1));
                        return new LoadedState(serializerState, entries);
                    }
                }.readFirst(getSecondaryNodes());

                // if there was no secondary state then assume we are starting from scratch
                SerializerState serializerState;
                List<String> pastLicenses;
                if (lState == null) {
                    // With no secondary entry, the license starts enabled with a fresh tampering
                    // manager and a single "-" past-license entry.
                    serializerState = new SerializerState(true, new DateTamperingManager(), false);
                    pastLicenses = Collections.singletonList("-");
                } else {
                    serializerState = lState.state;
                    pastLicenses = lState.entries;
                }

                LicenseState manager = new LicenseState(serializerState.enabled, serializerState.dateTamperingManager, primary.information, pastLicenses);

                // if the primary license was user-based and this is non-legacy windows then don't write to any system-scoped preference entries
                // not doing this would break the assumption that a user-based license can be considered as a system-scoped license
                if (!(primary.systemScope && !isLegacyWindows()) && LicenseState.isRegisteredOnSystem()) {
                    writeLicense(manager);
                }
                return manager;
            }

        } catch (InvalidLicenseException e) {
            failedToRead = true;
        }

        // Only a forced read reports failure. failedToRead is set only when an
        // InvalidLicenseException escapes readFirst, and otherwise null simply means nothing was
        // loaded.
        if (force && failedToRead) {
            throw new LicenseLoadException();
        }
        return null;
    }

    private static class LoadedState {
        private final SerializerState state;
        private final List<String> entries;
        LoadedState(SerializerState state, List<String> entries) {
            this.state = state;
            this.entries = entries;
        }
    }

    /**
     * Removes the entries from all preference nodes
     *
     * @throws SecurityException if the caller doesn't have permission to remove all the entries
     * @throws BackingStoreException if there was a problem accessing the preferences nodes
     */
    @Override
    public void clearAll() throws SecurityException, BackingStoreException {
        // Primary entries are cleared first, then secondary ones; an exception from any entry
        // stops the remaining clears.
        PreferenceEntry[] entries = getPreferenceNodes();
        for (PreferenceEntry pref : entries) {
            pref.clear();
        }
        entries = getSecondaryNodes();
        for (PreferenceEntry pref : entries) {
            pref.clear();
        }
    }
}
