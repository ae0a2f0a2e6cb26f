package com.nordedex.geneious.publicapi.plugin;

import java.util.prefs.Preferences;

/**
 * Advanced settings kept as name/value pairs that the user can edit by hand (in the preferences editor).
 * Reading a setting that isn't there yet stores its default, so every setting the program reads shows up in the
 * editor with its current value.
 */
public class UserEditablePreferences {
    private static final String NODE_NAME = "userEditable";

    private UserEditablePreferences() {
    }

    /**
     * @return the preferences node holding the user-editable settings
     */
    public static Preferences getUserEditablePreferences() {
        return Preferences.userNodeForPackage(UserEditablePreferences.class).node(NODE_NAME);
    }

    /**
     * @return the stored value, or (after storing it) defaultValue if there is none
     */
    public static String getStringSettingIfNotPresent(String key, String defaultValue) {
        Preferences preferences = getUserEditablePreferences();
        String stored = preferences.get(key, null);
        if (stored == null) {
            preferences.put(key, defaultValue);
            return defaultValue;
        }
        return stored;
    }

    /**
     * @return the stored value; if none is stored, defaultValue after storing it; if the stored text isn't
     * "true" or "false", defaultValue
     */
    public static boolean getBooleanSettingIfNotPresent(String key, boolean defaultValue) {
        String stored = getStringSettingIfNotPresent(key, Boolean.toString(defaultValue)).trim();
        if (stored.equalsIgnoreCase("true")) {
            return true;
        }
        if (stored.equalsIgnoreCase("false")) {
            return false;
        }
        return defaultValue;
    }

    /**
     * @return the stored value; if none is stored, defaultValue after storing it; if the stored text isn't a
     * whole number, defaultValue
     */
    public static int getIntSettingIfNotPresent(String key, int defaultValue) {
        String stored = getStringSettingIfNotPresent(key, Integer.toString(defaultValue));
        try {
            return Integer.parseInt(stored.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
