/*
 * Loads every key in the user-editable preferences node into a list of name/value pairs, sorted by
 * name ignoring case, and lets the user edit that list in a panel inside an OK/Cancel dialog. The
 * constructor fills the list and takes a snapshot of it before it builds the editor panel. On OK,
 * save() compares the edited list with that snapshot. It writes each pair, removes keys the user
 * dropped, and flags a restart if any restart-requiring property was added, removed or changed.
 * Callers then read requiresRestart().
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.components.NameValuePair;
import com.nordedex.components.NameValuePairEditorPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

/**
 * Allows the user to edit general application-wide preferences.
 */
public class PreferencesEditor extends JPanel {
    /**
     * Passed to the editor panel, and the list that save() reads back as the user's final set of
     * pairs.
     */
    private final List<NameValuePair> values = new ArrayList<NameValuePair>();
    /**
     * A separate list from values, so rows added to or removed from values do not change it.
     * save() uses it to find deleted keys and earlier restart-requiring values.
     */
    private final List<NameValuePair> initialValues;
    private final Preferences prefs;
    private boolean requiresRestart;
    /**
     * Exact names only; any name ending in " (restart required)" also counts, see
     * isPropertyWhichRequiresRestartWhenChanged.
     */
    private static final List<String> propertiesWhichRequireRestart = List.of("UserLicensing.overrideEnvironment", "UserLicensing.showConsole");

    private PreferencesEditor() {
        super(new BorderLayout());
        prefs = UserEditablePreferences.getUserEditablePreferences();
        try {
            populateValues(values, prefs);
        } catch (BackingStoreException e) {
            // The checked exception is wrapped, so a storage failure aborts construction and no
            // dialog is shown.
            throw new RuntimeException(e);
        }
        // Must be taken after populateValues and before the panel can edit values.
        initialValues = new ArrayList<NameValuePair>(values);
        final NameValuePairEditorPanel editor = new NameValuePairEditorPanel(values, 10, false);
        GLabel topText = new GLabel(
            "<html>This window allows editing of advanced preferences consisting of name/value pairs.<br><br>" +
            "You should only edit these values if you know what you are doing. In other words, don't<br>" +
            "change these unless Geneious support staff have recommended you do so in order to work<br>" +
            "around a problem or limitation in Geneious.<br><br>" +
            "<b>Warning: Increasing numeric options could cause Geneious to hang or crash</b>." +
            "<br><br></html>"
        );
        add(topText, BorderLayout.NORTH);
        add(editor, BorderLayout.CENTER);
        // Keeps the panel's natural width plus 50 pixels but fixes its height at 400.
        editor.setPreferredSize(new Dimension(editor.getPreferredSize().width + 50, 400));

    }

    /**
     * The editor is returned even on Cancel; save() is then skipped, so requiresRestart() stays
     * false.
     */
    public static PreferencesEditor showPreferencesEditorDialog() {
        PreferencesEditor editor = new PreferencesEditor();
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Edit Preferences", null, Dialogs.DialogIcon.NO_ICON);
        options.setMaxWidth(800);
        options.setMaxHeight(600);
        if(Dialogs.showDialog(options, editor) == Dialogs.OK) {
            editor.save();
        }
        return editor;
    }

    /**
     * Every initial name starts in toRemove and is struck off when the edited list still has it,
     * so leftovers are keys the user deleted. Restart-requiring names are collected with their
     * values before and after. If "UserLicensing.showConsole" goes from "false" to "true", the two
     * maps differ.
     */
    private void save() {
        Map<String, String> initialValuesWhichRequireRestartWhenChanged = new HashMap<String, String>();
        Map<String, String> finalValuesWhichRequireRestartWhenChanged = new HashMap<String, String>();
        Set<String> toRemove = new HashSet<String>();
        for(NameValuePair initialPair : initialValues) {
            toRemove.add(initialPair.getName());
            if(isPropertyWhichRequiresRestartWhenChanged(initialPair.getName())) {
                initialValuesWhichRequireRestartWhenChanged.put(initialPair.getName(), initialPair.getValue());
            }
        }
        for(NameValuePair pair : values) {
            // If a name appears twice, the later pair's value overwrites the earlier one here and
            // in the map.
            prefs.put(pair.getName(), pair.getValue());
            toRemove.remove(pair.getName());
            if(isPropertyWhichRequiresRestartWhenChanged(pair.getName())) {
                finalValuesWhichRequireRestartWhenChanged.put(pair.getName(), pair.getValue());
            }
        }
        // Runs after all puts, so only names absent from the edited list are removed.
        for (String key : toRemove) {
            prefs.remove(key);
        }
        // Map equality also catches a restart-requiring key that was added or deleted, not just a
        // changed value.
        if(!initialValuesWhichRequireRestartWhenChanged.equals(finalValuesWhichRequireRestartWhenChanged)) {
            setRequiresRestart(true);
        }
    }

    private static boolean isPropertyWhichRequiresRestartWhenChanged(String name) {
        return propertiesWhichRequireRestart.contains(name) || name.endsWith(" (restart required)");
    }

    /**
     * A null node leaves the list unchanged. The "" default covers a key removed between keys()
     * and get().
     */
    private void populateValues(final List<NameValuePair> values, final Preferences node) throws BackingStoreException {
        if(node == null) {
            return;
        }
        for(String key : node.keys()) {
            values.add(new NameValuePair(key, node.get(key, "")));
        }
        // Raw Comparator that casts to NameValuePair and orders names ignoring case, so "alpha"
        // sorts before "Beta".
        Collections.sort(values, new Comparator() {
            public int compareByName(final NameValuePair p1, final NameValuePair p2) {
                return p1.getName().compareToIgnoreCase(p2.getName());
            }

            public int compare(final Object o1, final Object o2) {
                return compareByName((NameValuePair)o1, (NameValuePair)o2);
            }
        });
    }

    public boolean requiresRestart() {
        return requiresRestart;
    }

    private void setRequiresRestart(boolean requiresRestart) {
        this.requiresRestart = requiresRestart;
    }
}
