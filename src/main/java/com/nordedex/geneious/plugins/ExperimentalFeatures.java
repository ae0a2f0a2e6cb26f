package com.nordedex.geneious.plugins;

import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.Preferences;

/**
 * Features that are still being tried out. Each is off until the user switches it on under Experimental Features in
 * the preferences; the choice is kept in the user's preferences.
 */
public final class ExperimentalFeatures {

    /** Each feature's identifier and the label the user sees, in the order shown. */
    private static final Map<String, String> FEATURES;

    static {
        Map<String, String> features = new LinkedHashMap<>();
        features.put("GlobalSearch.SearchWithinDocuments", "Search within documents from the search box");
        features.put("Share Button", "Share button above the document viewer");
        FEATURES = Collections.unmodifiableMap(features);
    }

    private ExperimentalFeatures() {
    }

    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(ExperimentalFeatures.class).node("experimentalFeatures");
    }

    /**
     * @param featureId the feature's identifier, e.g. "GlobalSearch.SearchWithinDocuments"; an unknown feature is off
     * @return true if the user has switched the feature on
     */
    public static boolean isEnabled(String featureId) {
        return FEATURES.containsKey(featureId) && getPreferences().getBoolean(featureId, false);
    }

    /**
     * @return a check box for each feature, set as the user last chose; give them back to {@link #applyOptions(Options)}
     */
    public static Options getOptions() {
        Options options = new Options(ExperimentalFeatures.class);
        options.addLabel("These features are still being tried out and may change or be removed.");
        for (Map.Entry<String, String> feature : FEATURES.entrySet()) {
            Options.BooleanOption option = options.addBooleanOption(feature.getKey(), feature.getValue(), false);
            option.setValue(isEnabled(feature.getKey()));
        }
        return options;
    }

    /**
     * Keeps the choices made in options from {@link #getOptions()}.
     */
    public static void applyOptions(Options options) {
        Preferences preferences = getPreferences();
        for (String featureId : FEATURES.keySet()) {
            Object value = options.getValue(featureId);
            if (value instanceof Boolean) {
                preferences.putBoolean(featureId, (Boolean) value);
            }
        }
    }
}
