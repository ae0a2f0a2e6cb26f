/*
 * Binds one key in a Preferences node to a fixed SubstitutionCipher seed, so values are stored
 * encoded and read back decoded.
 */
package com.nordedex.iseek.license;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

final class PreferenceEntry {

    private final Preferences preferences;
    private final boolean systemScope;
    private final String key;
    private final int encodingSeed;


    PreferenceEntry(Preferences preferences, boolean systemScope, String key, int encodingSeed) {
        this.preferences = preferences;
        this.systemScope = systemScope;
        this.key = key;
        this.encodingSeed = encodingSeed;
    }


    void store(String s) {
        preferences.put(key, SubstitutionCipher.encode(s, encodingSeed));
    }


    String load(String s) {
        // The fallback is encoded before lookup so that decode always receives encoded text. For
        // an absent key the result is decode(encode(s)).
        return SubstitutionCipher.decode(preferences.get(key, SubstitutionCipher.encode(s, encodingSeed)), encodingSeed);
    }


    boolean isSystemScope() {
        return systemScope;
    }

    /**
     * This clears every key in the node, not just this entry's key, and then flushes the change to
     * the backing store.
     */
    public void clear() throws SecurityException, BackingStoreException {
        preferences.clear();
        preferences.flush();
    }


    @Override
    public String toString() {
        return preferences + ": " + systemScope + ": " + key;
    }
}
