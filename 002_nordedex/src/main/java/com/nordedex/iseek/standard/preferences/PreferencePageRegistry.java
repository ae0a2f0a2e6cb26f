/*
 * Keeps three groups of preference pages and merges them on demand. The built-in pages are added
 * once when the class loads, and only when not headless. Plugins can add pages keyed by bundle id,
 * and PluginPreferences objects are wrapped in pages keyed by the object itself. Additions are
 * scheduled through ThreadUtilities.invokeNowOrLater, while removals change the maps at once on
 * the caller's thread. getPages builds a new list each time: the built-in pages in their fixed
 * order, then the bundle pages, then the PluginPreferences pages. The last two follow HashMap
 * iteration order, not insertion order.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.standard.preferences.shortcuts.KeyboardShortcutPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The register maintains the list of preference pages to be shown
 *
 * This also allows plugins to add their own preference panes to the list
 */

public class PreferencePageRegistry {

    private static final List<PreferencePage> registeredPages = new ArrayList<PreferencePage>();

    static{

        // Because the additions go through invokeNowOrLater, getPages called straight after class
        // loading may not yet see the built-in pages. In headless mode they are never added.
        ThreadUtilities.invokeNowOrLater(new Runnable(){
            public void run() {
                if (!Geneious.isHeadless()) {

                    registeredPages.add(new GeneralPreferencePane());
                    registeredPages.add(new PluginsAndFeaturesPane());
                    registeredPages.add(new AdditionalPreferencePane());
                    registeredPages.add(new KeyboardShortcutPage());
                }
            }
        });

    }

    /**
     * A list of the pages added explicitly by plugins
     */
    private static Map<String, PreferencePage> pluginPages = new HashMap<String, PreferencePage>();

    /**
     * A list of the pages added by plugins using the Geneious Preferences API
     */
    private static Map<PluginPreferences, PreferencePage> pluginPreferencePages = new HashMap<PluginPreferences, PreferencePage>();


    public static void addPluginPage(String title, String bundleId, GeneiousPreferences preferences, Icons icon) {
        // A bundle id that is already present is ignored, so the first registered page stays; a
        // null preferences object also adds nothing.
        if(pluginPages.get(bundleId) != null) {
            return;
        } else if(preferences != null) {
            // Copies the parameters into final locals so the anonymous Runnable can capture them.
            final GeneiousPreferences finalPrefs = preferences;
            final Icons finalIcon = icon;
            final String finalBundleId = bundleId;
            final String finalDisplayName = title;
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    PreferencesPanel prefPane = new PreferencesPanel(finalDisplayName, finalBundleId, finalPrefs, finalIcon);
                    pluginPages.put(finalBundleId, prefPane);
                }
            });
        }
    }

    public static void removePluginPage(String title, String bundleId, GeneiousPreferences preferences, Icons icon) {
        // Only the bundle id is used; the title, preferences and icon arguments have no effect.
        pluginPages.remove(bundleId);
    }

    public static List<PreferencePage> getPages() {
        List<PreferencePage> list = new ArrayList<PreferencePage>();
        for (PreferencePage PreferencePage : registeredPages) {
            list.add(PreferencePage);
        }
        // Each call returns a new list, so callers can change it without touching the registry.
        list.addAll(pluginPages.values());
        list.addAll(pluginPreferencePages.values());
        return list;
    }

    public static void addPluginPreferences(final PluginPreferences preferences) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                // Adding the same PluginPreferences object again replaces its page with a newly
                // built one.
                PluginPreferencesPage page = new PluginPreferencesPage(preferences);
                pluginPreferencePages.put(preferences, page);
            }
        });
    }
    
    public static void removePluginPreferences(PluginPreferences plugin){
        // The page is removed at once, unlike the deferred add.
        pluginPreferencePages.remove(plugin);
    }
    
}
