/*
 * Implements PluginLicenseStore by writing each value into several preference nodes through
 * SeededPreferenceNode, which encodes keys and values with SubstitutionCipher using a per-node
 * seed. Two user nodes are always used, and two system nodes are added when the system root is
 * writable. Reads take the value from the first node that has the key, then copy it back to every
 * node, so a value removed from some nodes is restored from the others. The notified flag is the
 * exception: it is a plain boolean kept in the user node for PluginTrialManager's package.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.utilities.FilePreferencesFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

final class PreferencesPluginLicenseStore implements PluginLicenseStore {

    /**
     * Joins the four fields of a saved tampering record.
     */
    private static final String SEPARATOR = ":";

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(PluginTrialManager.class);
    }

    /**
     * A new list is built on each call; its order sets read precedence: dialogStates, then
     * apps/launchID, then the system nodes.
     */
    private List<SeededPreferenceNode> getStores() {
        List<SeededPreferenceNode> stores = new ArrayList<SeededPreferenceNode>();
        
        stores.add(new SeededPreferenceNode(Preferences.userNodeForPackage(Dialogs.class).node("dialogStates"), 3231));
        stores.add(new SeededPreferenceNode(FilePreferencesFactory.ORIGINAL_PREFERENCES_FACTORY.userRoot().node("apps/launchID"), 63627));


        // if possible attempt to store global records of the trial start dates
        if (PreferencesUtils.isWritable(Preferences.systemRoot())) {
            stores.add(new SeededPreferenceNode(Preferences.systemRoot().node("security/webservices/tokens"), 69));
        }
        if (PreferencesUtils.isWritable(Preferences.systemRoot())) {
            stores.add(new SeededPreferenceNode(Preferences.systemRoot().node("applet/caches"), 866));
        }
        return stores;
    }

    @Override
    public void setTrialStart(License.PluginLicense pluginLicense, long time) {
        for (SeededPreferenceNode store : getStores()) {
            // "_s" holds the start time and "_v" the trial version; both are written together, so
            // starting a trial also records which version was tried.
            store.putLong(pluginLicense.getKey() + "_s", time);
            store.putInt(pluginLicense.getKey() + "_v", pluginLicense.getTrialVersion());
        }
    }

    @Override
    public long getTrialStart(License.PluginLicense pluginLicense) {
        long time = 0;
        for (SeededPreferenceNode store : getStores()) {
            // A stored 0 counts as unset, so the loop moves on to the next node.
            time = store.getLong(pluginLicense.getKey() + "_s", 0);
            if (time != 0) {
                break;
            }
        }
        if (time != 0) {
            for (SeededPreferenceNode store : getStores()) {
                store.putLong(pluginLicense.getKey() + "_s", time);
            }
        }
        return time;
    }

    @Override
    public int getTrialVersion(License.PluginLicense pluginLicense) {
        // Integer.MIN_VALUE marks "no version stored" and is what is returned when no node has the
        // key; presence is tested with containsKey rather than by value.
        int trialVersion = Integer.MIN_VALUE;
        for (SeededPreferenceNode store : getStores()) {
            if (store.containsKey(pluginLicense.getKey() + "_v")) {
                trialVersion = store.getInt(pluginLicense.getKey() + "_v", Integer.MIN_VALUE);
                break;
            }
        }
        if (trialVersion != Integer.MIN_VALUE) {
            for (SeededPreferenceNode store : getStores()) {
                store.putInt(pluginLicense.getKey() + "_v", trialVersion);
            }
        }
        return trialVersion;
    }

    /**
     * Node.clear removes every key in each node, not only this plugin's. A BackingStoreException
     * stops the remaining clears and is rethrown unchecked.
     */
    public void clear() {
        try {
            for (SeededPreferenceNode store : getStores()) {
                store.clear();
            }
            getPreferences().clear();
        } catch (BackingStoreException e) {
            throw new RuntimeException("clear failed", e);
        }
    }

    @Override
    public void setDateTamperingManager(License.PluginLicense pluginLicense, DateTamperingManager dateTamperingManager) {
        StringBuilder sb = new StringBuilder();
        // Record layout: permanently disabled, reversal count, latest-ever time and last-seen
        // time, for example "false:2:5000:4000".
        sb.append(dateTamperingManager.isPermanentlyDisabled()).append(SEPARATOR);
        sb.append(dateTamperingManager.getNumReversals()).append(SEPARATOR);
        sb.append(dateTamperingManager.getLatestEverDate().getTime()).append(SEPARATOR);
        sb.append(dateTamperingManager.getLastSeenDate().getTime());

        for (SeededPreferenceNode store : getStores()) {
            store.putString(pluginLicense.getKey() + "_DTM", sb.toString());
        }
    }

    @Override
    public DateTamperingManager getDateTamperingManager(License.PluginLicense pluginLicense) {
        String dateTamperingManagerInfo = null;
        for (SeededPreferenceNode store : getStores()) {
            if (store.containsKey(pluginLicense.getKey() + "_DTM")) {
                dateTamperingManagerInfo = store.getString(pluginLicense.getKey() + "_DTM", null);
                break;
            }
        }
        if (dateTamperingManagerInfo != null) {
            for (SeededPreferenceNode store : getStores()) {
                store.putString(pluginLicense.getKey() + "_DTM", dateTamperingManagerInfo);
            }
            String[] parts = dateTamperingManagerInfo.split(SEPARATOR);
            // A record without exactly four parts falls through to a fresh manager that overwrites
            // every node; a non-numeric field throws NumberFormatException here instead.
            if (parts.length == 4) {
                boolean isPermanentlyDisabled = Boolean.parseBoolean(parts[0]);
                int numReversals = Integer.parseInt(parts[1]);
                long latestEverDateTime = Long.parseLong(parts[2]);
                long lastDateTime = Long.parseLong(parts[3]);

                // Only two statuses are restored, DISABLED_PERMANENTLY or ENABLED; the latest-ever
                // date is set separately afterwards.
                DateTamperingManager tamperingManager = new DateTamperingManager(
                        isPermanentlyDisabled ? DateTamperingManager.EnabledStatus.DISABLED_PERMANENTLY : DateTamperingManager.EnabledStatus.ENABLED,
                        new Date(lastDateTime),
                        numReversals);
                tamperingManager.setLatestEverDate(new Date(latestEverDateTime));
                return tamperingManager;
            }
        }
        DateTamperingManager tamperingManager = new DateTamperingManager();
        setDateTamperingManager(pluginLicense, tamperingManager);
        return tamperingManager;
    }

    @Override
    public void setNotified(License.PluginLicense pluginLicense, boolean notified) {
        getPreferences().putBoolean(pluginLicense.getKey()+"_notified", notified);
    }
 
    @Override
    public boolean isNotified(License.PluginLicense pluginLicense) {
        // Defaults to true when unset, so an unknown plugin counts as already notified.
        // PluginTrialManager then neither shows the dialog nor auto-renews the trial until
        // setNotified(false) is called, as startTrial does.
        return getPreferences().getBoolean(pluginLicense.getKey()+"_notified", true);
    }

    /**
     * Wraps one preference node; every key and value is encoded with this node's seed on write and
     * decoded with the same seed on read.
     */
    static final class SeededPreferenceNode {
        private static final String PREFIX = "c7s2";
        private static final String SUFFIX = "486v8wnt";
        private final Preferences node;
        private final int seed;

        private SeededPreferenceNode(Preferences node, int seed) {
            this.node = node;
            this.seed = seed;
        }

        void putInt(String key, int value) {
            // Ints are wrapped in PREFIX and SUFFIX before encoding, and getInt strips them by
            // length; longs are not wrapped, so getInt and getLong cannot read each other's keys.
            node.put(SubstitutionCipher.encode(key, seed), SubstitutionCipher.encode(PREFIX + value + SUFFIX, seed));
        }

        int getInt(String key, int dflt) {
            String val = node.get(SubstitutionCipher.encode(key, seed), null);
            if(val == null) {
                return dflt;
            }
            String decodedInt = SubstitutionCipher.decode(val, seed);
            return Integer.parseInt(decodedInt.substring(PREFIX.length(), decodedInt.length() - SUFFIX.length()));
        }

        void putLong(String key, long value) {
            node.put(SubstitutionCipher.encode(key, seed), SubstitutionCipher.encode(value + "", seed));
        }

        long getLong(String key, long dflt) {
            String val = node.get(SubstitutionCipher.encode(key, seed), null);
            if(val == null) {
                return dflt;
            }
            return Long.parseLong(SubstitutionCipher.decode(val, seed));
        }

        void putString(String key, String value) {
            node.put(SubstitutionCipher.encode(key, seed), SubstitutionCipher.encode(value, seed));
        }

        String getString(String key, String dflt) {
            String val = node.get(SubstitutionCipher.encode(key, seed), null);
            if(val == null) {
                return dflt;
            }
            return SubstitutionCipher.decode(val, seed);
        }

        boolean containsKey(String key) {
            // True whenever any value exists under the encoded key, whatever its content.
            return node.get(SubstitutionCipher.encode(key, seed), null) != null;
        }

        void clear() throws BackingStoreException {
            node.clear();
        }
    }
}
