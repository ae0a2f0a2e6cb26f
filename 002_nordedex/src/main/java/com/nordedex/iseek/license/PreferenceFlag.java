/*
 * A boolean flag backed by Java user preferences for the owner class's package. The value is read
 * once at construction, falling back to the default, and setValue writes it through only when it
 * actually changes. Later reads come from the cached field, so changes made elsewhere to the
 * stored preference are not seen.
 */
package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

class PreferenceFlag {
    private boolean value;
    private final String key;
    private final Class owner;

    PreferenceFlag(Class owner, String key, boolean defaultValue) {
        this.owner = owner;
        value = getPreferences().getBoolean(key, defaultValue);
        this.key = key;
    }

    private Preferences getPreferences() {
        return Preferences.userNodeForPackage(owner);
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        if (value != this.value) {
            this.value = value;
            final Preferences prefs = getPreferences();
            prefs.putBoolean(key, value);
        }
    }
}
