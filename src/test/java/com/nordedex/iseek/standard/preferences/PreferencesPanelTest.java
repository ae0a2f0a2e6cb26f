package com.nordedex.iseek.standard.preferences;

import static org.junit.Assert.assertEquals;

import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;

import org.junit.Test;

public class PreferencesPanelTest {

    @Test
    public void restoringDefaultsBringsBackTheInitialValue() {
        GeneiousPreferences.GeneiousStringPreference name = new GeneiousPreferences.GeneiousStringPreference("name", "Name", "initial", false);
        GeneiousPreferences preferences = new GeneiousPreferences() {
            public GeneiousPreference[] getPreferences() {
                return new GeneiousPreference[]{name};
            }

            public String setValue(String code, String value) {
                return null;
            }
        };
        PreferencesPanel panel = new PreferencesPanel("Test", "restoreTest", preferences, null);
        name.setCurrentValue("changed");
        panel.restoreDefaults();
        panel.loadSettings();
        panel.isValid();
        assertEquals("initial", name.getCurrentValue());
    }
}
