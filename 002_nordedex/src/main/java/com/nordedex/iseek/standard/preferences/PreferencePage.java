package com.nordedex.iseek.standard.preferences;

import java.awt.Component;

import javax.swing.Icon;

/**
 * A pane in the preferences dialog
 */

public interface PreferencePage {
    /**
     *
     * @return The title of the page. This appears in the tab at the top of the page
     */
    String getTitle();

    /**
     *
     * @return The component containing the preferences. This can be a JPanel or any other Component. It will be placed in a tab
     * in the Preferences dialog.
     */
    Component getComponent();

    /**
     *
     * @return The icon to appear in the tab
     */
    Icon getIcon();


    /**
     * Loads the settings.
     */
    void loadSettings();

    /**
     * @return false if the settings are invalid, which stops the preferences from being saved.
     */
    boolean isValid();

    /**
     * @return true if changes to preferences on this pane require Geneious to restart.
     */
    default boolean requiresRestart() {
        return false;
    }
}
