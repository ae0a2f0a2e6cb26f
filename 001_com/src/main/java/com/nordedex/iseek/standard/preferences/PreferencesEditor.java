/*
 * Shows the user-editable preferences node as a name-sorted list of name/value pairs in an
 * OK/Cancel dialog, and writes the edits back. The constructor loads the pairs and keeps a
 * snapshot of them. showPreferencesEditorDialog shows the panel and calls save only when OK is
 * chosen. save compares the edited list with the snapshot: it writes every current pair and
 * deletes keys that are gone. It also sets a restart flag, which callers read through
 * requiresRestart on the returned editor.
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
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JPanel;

public class PreferencesEditor extends JPanel {

    /**
     * Working list handed to the editor panel; save treats its contents as the edited state.
     */
    private final List<NameValuePair> values = new ArrayList<NameValuePair>();
    /**
     * Separate list copied right after loading, so save still knows which keys existed before
     * editing even if the working list is changed.
     */
    private final List<NameValuePair> initialValues;
    private final Preferences prefs = UserEditablePreferences.getUserEditablePreferences();
    /**
     * Stays false unless save sees the override-environment value change, so a cancelled dialog
     * always leaves it false.
     */
    private boolean requiresRestart;

    private PreferencesEditor() {
        super(new BorderLayout());
        try {
            populateValues(values, prefs);
        } catch (BackingStoreException e) {
            // A failing backing store aborts construction, so no dialog is shown at all.
            throw new RuntimeException(e);
        }
        initialValues = new ArrayList<NameValuePair>(values);
        JPanel editor = new NameValuePairEditorPanel(values, 10, false);
        add(new GLabel(
                "<html>This window allows editing of advanced preferences consisting of name/value pairs.<br>" +
                "<br>You should only edit these values if you know what you are doing. In other words, don't<br>" +
                "change these unless Geneious support staff have recommended you do so in order to work<br>" +
                "around a problem or limitation in Geneious.<br><br><b>Warning: Increasing numeric options could " +
                "cause Geneious to hang or crash</b>.<br>" +
                "<br></html>"), BorderLayout.NORTH);
        add(editor, BorderLayout.CENTER);
        // Adds 50 pixels to the panel's own preferred width and fixes the height at 400, so a
        // width of 300 gives 350x400; the dialog is further capped at 800x600.
        editor.setPreferredSize(new Dimension(editor.getPreferredSize().width + 50, 400));
    }

    public static PreferencesEditor showPreferencesEditorDialog() {
        PreferencesEditor editor = new PreferencesEditor();
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Edit Preferences", null, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setMaxWidth(800);
        dialogOptions.setMaxHeight(600);
        Object response = Dialogs.showDialog(dialogOptions, editor);
        if (response == Dialogs.OK) {
            editor.save();
        }
        // Returned whether OK or Cancel was chosen, so the caller can always ask requiresRestart.
        return editor;
    }

    private void save() {
        // The empty string stands for an absent key, so adding the key with a non-empty value, or
        // removing it, counts as a change.
        String oldOverrideEnvironment = "";
        String newOverrideEnvironment = "";
        Set<String> keys = new HashSet<String>();
        for (NameValuePair pair : initialValues) {
            keys.add(pair.getName());
            if(pair.getName().equalsIgnoreCase("UserLicensing.overrideEnvironment")){
                oldOverrideEnvironment = pair.getValue();
            }
        }
        NameValuePair pair;
        for (Iterator<NameValuePair> iterator = values.iterator(); iterator.hasNext(); ) {
            pair = iterator.next();
            prefs.put(pair.getName(), pair.getValue());
            // Keys left in the set after this loop existed before but are no longer listed, and
            // the next loop deletes them from the store; matching is exact-case, so renaming "Foo"
            // to "foo" writes "foo" and deletes "Foo".
            keys.remove(pair.getName());
            if(pair.getName().equalsIgnoreCase("UserLicensing.overrideEnvironment")){
                newOverrideEnvironment = pair.getValue();
            }
        }
        for (String key : keys) {
            prefs.remove(key);
        }

        // A changed "UserLicensing.overrideEnvironment" pref requires a restart
        if(!newOverrideEnvironment.equalsIgnoreCase(oldOverrideEnvironment)){
            // The comparison ignores case, so changing "abc" to "ABC" does not set the flag, while
            // going from "" to "x" does.
            setRequiresRestart(true);
        }
    }

    /**
     * Adds all preferences of the node into the set of values that can be edited by this
     * Window, sorted by name.
     *
     * @param values values to add name-value pairs to
     * @param node   node whose keys are added
     * @throws java.util.prefs.BackingStoreException
     */
    private void populateValues(List<NameValuePair> values, Preferences node) throws BackingStoreException {
        if (node == null) {
            // a null node means there are no editable preferences
            return;
        }
        for (String key : node.keys()) {
            // Preferences.get falls back to the empty-string default when no value can be read for
            // the key.
            values.add(new NameValuePair(key, node.get(key, "")));
        }
        // sort values by name
        Collections.sort(values, new Comparator<NameValuePair>() {
            public int compare(NameValuePair nameValuePair, NameValuePair nameValuePair1) {
                // Case-insensitive order puts "alpha" before "Beta"; the sort covers the whole
                // list, including any pairs it held before this call.
                return nameValuePair.getName().compareToIgnoreCase(nameValuePair1.getName());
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
