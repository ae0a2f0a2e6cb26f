package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;

import java.awt.Component;

import javax.swing.Icon;

/**
 * The page of the preferences window that shows the settings of a {@link PluginPreferences}.
 */
public class PluginPreferencesPage implements PreferencePage {

    private final PluginPreferences preferences;

    public PluginPreferencesPage(PluginPreferences preferences) {
        this.preferences = preferences;
    }

    public String getTitle() {
        return preferences.getTitle();
    }

    public Component getComponent() {
        return preferences.getOptions().getPanel();
    }

    public Icon getIcon() {
        Icons icons = preferences.getOptions().getIcons();
        return icons == null ? null : icons.getIcon16();
    }

    /**
     * Shows the values last saved, dropping changes that weren't saved.
     */
    public void loadSettings() {
        preferences.getOptions().restorePreferences();
    }

    /**
     * Saves the values shown if they are valid, else says what is wrong.
     */
    public boolean isValid() {
        Options options = preferences.getOptions();
        String problem = options.verifyOptionsAreValid();
        if (problem != null) {
            Dialogs.showMessageDialog(problem, "Invalid " + getTitle() + " Preferences", options.getPanel(), Dialogs.DialogIcon.INFORMATION);
            return false;
        }
        options.savePreferences();
        return true;
    }
}
