package com.nordedex.geneious.privateApi.preferences;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.prefs.BackingStoreException;

/**
 * Keeps one string value under a key of a {@link JavaPreferencesStorer}.
 */
public class SingleValueStorer {
    private final String key;
    private final JavaPreferencesStorer storer;

    /**
     * @param key    the key the value is kept under
     * @param storer where the value is kept
     */
    public SingleValueStorer(String key, JavaPreferencesStorer storer) {
        this.key = key;
        this.storer = storer;
    }

    /**
     * @return the value kept, or null if none has been stored
     */
    public String get() {
        return storer.getNode().get(key, null);
    }

    /**
     * Stores the value and writes it out at once, so that it survives the program ending abruptly.
     *
     * @param value the value to keep; null removes the value
     */
    public void put(String value) {
        if (value == null) {
            storer.getNode().remove(key);
        } else {
            storer.getNode().put(key, value);
        }
        try {
            storer.getNode().flush();
        } catch (BackingStoreException e) {
            Logs.warning("Could not save the preference " + key + ": " + e.getMessage());
        }
    }
}
