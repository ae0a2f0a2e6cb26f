package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousCheckBoxPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousComboBoxPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousDependentPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousRadioButtonPreference;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousStringPreference;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.Logs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import org.virion.jam.util.SimpleListener;

/**
 * A <code>PreferencePage</code> implementation that allows you to use the preferences API
 * included in Geneious.  Manages editing, validation and saving of all the different
 * types GeneiousPreferences.
 * <br>
 * Use a {@link com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousDependentPreference}
 * for making some preferences enabled if a preference has a particular possible value.
 * <br><br>
 * <b>Currently not supported:</b> GeneiousPreferences of child type
 * {@link com.nordedex.geneious.publicapi.plugin.GeneiousPreferences.GeneiousStringPreference} have no support for a
 * "Browse..." button.
 * <br><br>
 * <i>Warning: </i> Stored values are keyed by the preference <i>code</i>. If you change any
 * values of a <code>GeneiousPreference</code> then you should also change the preference <i>code</i>.
 * If you do not change the preference <i>code</i> then the original stored value of the
 * <code>GeneiousPreference</code> may remain and cause errors such as still using a removed value.
 * @see com.nordedex.geneious.publicapi.plugin.GeneiousPreferences
 */
public class PreferencesPanel implements PreferencePage {
    private Icons icons;
    private GeneiousPreferences preferenceSet;
    Map<GeneiousStringPreference, JTextField> textFields = new HashMap<GeneiousStringPreference, JTextField>();
    Map<GeneiousCheckBoxPreference, JCheckBox> checkBoxes = new HashMap<GeneiousCheckBoxPreference, JCheckBox>();
    Map<GeneiousRadioButtonPreference, ButtonGroup> radioGroups = new HashMap<GeneiousRadioButtonPreference, ButtonGroup>();
    Map<GeneiousComboBoxPreference, JComboBox> comboBoxes = new HashMap<GeneiousComboBoxPreference, JComboBox>();
    private OptionsPanel optionsPanel = new OptionsPanel(true, false);
    private String title;
    private String keyPrefix;
    private GeneiousPreference [] preferenceItems;
    private static Preferences userPreferences() {
        return Preferences.userNodeForPackage(PreferencesPanel.class);
    }

    /**
     * Creates a panel for editing <code>preferenceSet</code>.
     *
     * @param title  the title of the panel
     * @param prefKeyPrefix  a prefix for keys used to store this panel's preferences to allow
     *                       storing more than one PreferencesPanel using the same perferences.
     *                       If in doubt enter a brief - almost certainly abbreviated - version 
     *                       of the Geneious Plugin's name. 
     * @param preferenceSet  the preferenceSet to edit
     * @param icons the icons to be associated with this panel
     */
    public PreferencesPanel(String title, String prefKeyPrefix, GeneiousPreferences preferenceSet, Icons icons) {
        this.title = title;
        this.keyPrefix = prefKeyPrefix;
        this.icons = icons == null ? new Icons((Icon)null) : icons;
        this.preferenceSet = preferenceSet;
        preferenceItems = preferenceSet.getPreferences();
        for (GeneiousPreference pref : preferenceItems) {
            if(pref instanceof GeneiousDependentPreference) {
                GeneiousDependentPreference dep = (GeneiousDependentPreference)pref;
                listenTo(dep.controlPreference);
                //we don't normally allow nested dependency, but that's not our business here
                for(GeneiousPreference dep2 : dep.dependentPreferences) listenTo(dep2);
            }
            else listenTo(pref);
        }
    }

    private void listenTo(final GeneiousPreference pref) {
        pref.addChangelistener(new SimpleListener() {
            public void objectChanged() {
                savePreference(pref);
            }
        });
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Component getComponent() {
        return optionsPanel;
    }

    @Override
    public Icon getIcon() {
        return icons.getIcon16();
    }

    /**
     * Builds all the components according to the preferences' initial values
     */
    @Override
    public void loadSettings() {
        optionsPanel.removeAll();
        textFields.clear();
        checkBoxes.clear();
        comboBoxes.clear();
        radioGroups.clear();
        if (preferenceItems == null) throw new NullPointerException("GeneiousPreferences.getPreferences() cannot return null");
        for (GeneiousPreference pref : preferenceItems) buildComponent(pref);
    }

    /**
     * Builds the correct type of component according to the <code>pref</code>'s type,
     * adds any listeners etc necessary.  This recursive method is called when the
     * components are rebuilt.
     * @param pref  the <code>GeneiousPreference</code> object
     * @return  a <code>Component</code>, or <code>List</code>, of <code>Component</code>s
     */
    private Object buildComponent(GeneiousPreference pref) {
        Preferences userPrefs = userPreferences();
        if(pref instanceof GeneiousDependentPreference) {
            GeneiousDependentPreference dep = (GeneiousDependentPreference)pref;
            if(dep.controlPreference instanceof GeneiousDependentPreference)
                throw new IllegalArgumentException("control preference for GeneiousDependentPreference cannot be another GeneiousDependentPreference");
            Object control = buildComponent(dep.controlPreference);
            boolean isEnabled = false;
            for(Object enabler : dep.enableValues) {
                if(getComponentValue(control).toString().equals(enabler)) {
                    isEnabled = true;
                    break;
                }
            }
            List<Object> comps = new ArrayList<Object>();
            for(GeneiousPreference pref2 : dep.dependentPreferences) {
                Object comp = buildComponent(pref2);
                setComponentEnabled(comp, isEnabled);
                comps.add(comp);
            }
            bindDependentListener(control, comps, dep.enableValues);
            return comps;
        }
        else if(pref instanceof GeneiousStringPreference) {
            GeneiousStringPreference strPref = (GeneiousStringPreference)pref;
            String str = userPrefs.get(prefixedKey(pref.getCode()), strPref.getDefaultValue());
            final GTextField field = new GTextField(str, 2);
            optionsPanel.addComponentWithLabel(pref.getName(), wrapForLicense(field, strPref), true);
            textFields.put(strPref, field);
            return field;
        }
        else if(pref instanceof GeneiousCheckBoxPreference) {
            GeneiousCheckBoxPreference boolPref = (GeneiousCheckBoxPreference)pref;
            boolean selected = userPrefs.getBoolean(prefixedKey(pref.getCode()), boolPref.getDefaultValue());
            JCheckBox check = new JCheckBox(pref.getName(), selected);
            check.setOpaque(false);
            optionsPanel.addComponent(wrapForLicense(check, boolPref), false);
            checkBoxes.put(boolPref, check);
            return check;
        }
        else if(pref instanceof GeneiousRadioButtonPreference) {
            GeneiousRadioButtonPreference buttonPref = (GeneiousRadioButtonPreference)pref;
            String currval = userPrefs.get(prefixedKey(pref.getCode()), buttonPref.getDefaultValue());
            ButtonGroup group = new ButtonGroup();
            optionsPanel.setVerticalSpacing(2, 0);   //no vertical spacing
            for(String value : buttonPref.values) {
                JRadioButton button = new JRadioButton(value, value.equals(currval));
                button.setOpaque(false);
                if(value.equals(buttonPref.values.get(0))) {
                    optionsPanel.addComponentWithLabel(pref.getName(), wrapForLicense(button, buttonPref), false);
                } else
                    optionsPanel.addComponent(wrapForLicense(button, buttonPref), false);
                group.add(button);
            }
            optionsPanel.setVerticalSpacing(2, 2);   //restore vertical spacing
            radioGroups.put(buttonPref, group);
            return group;
        }
        else if(pref instanceof GeneiousComboBoxPreference) {
            GeneiousComboBoxPreference comboPref = (GeneiousComboBoxPreference)pref;
            String str = userPrefs.get(prefixedKey(pref.getCode()), comboPref.getDefaultValue().toString());
            JComboBox combo = new GComboBox(comboPref.values.toArray());
            combo.setOpaque(false);
            combo.setSelectedItem(str);
            optionsPanel.addComponentWithLabel(pref.getName(), wrapForLicense(combo, comboPref), false);
            comboBoxes.put(comboPref, combo);
            return combo;
        }
        else throw new IllegalArgumentException("GeneiousPreferences should only contain default GeneiousPreference classes.\n"+
                "GeneiousStringPreference, GeneiousCheckBoxPreference, GeneiousComboBoxPreference,\n" +
                "GeneiousRadioButtonPreference and GeneiousDependentPreference");
    }

    private JComponent wrapForLicense(JComponent comp, GeneiousPreference pref) {
        boolean greyOut = pref.isProOnly() && !License.isProVersion();
        comp.setEnabled(!greyOut);
        if (greyOut) {
            GPanel p = new GPanel(new BorderLayout(5,0));
            p.add(comp, BorderLayout.CENTER);
            GLabel regName = new GLabel(License.proOnlyName("").trim(), false);
            regName.setEnabled(false);
            p.add(regName, BorderLayout.EAST);
            return p;
        }
        return comp;
    }

    private void bindDependentListener(Object button, final List dependents, final List enableValues) {
        if(button instanceof JCheckBox) {
            final JCheckBox check = (JCheckBox)button;
            check.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setComponentEnabled(dependents, enableValues.contains(""+check.isSelected()));
                }
            });
        }
        else if(button instanceof JRadioButton) {
            final JRadioButton radio = (JRadioButton)button;
            radio.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(radio.isSelected()) setComponentEnabled(dependents, enableValues.contains(radio.getText()));
                }
            });
        }
        else if(button instanceof ButtonGroup) {
            Enumeration radios = ((ButtonGroup)button).getElements();
            while(radios.hasMoreElements()) bindDependentListener(radios.nextElement(), dependents, enableValues);
        }
        else if(button instanceof JComboBox) {
            ((JComboBox)button).addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    if(e.getStateChange() == ItemEvent.SELECTED) setComponentEnabled(dependents, enableValues.contains(e.getItem()));
                }
            });
        }
        else if(button instanceof JTextField) {
            final JTextField field = (JTextField)button;
            field.addCaretListener(new CaretListener() {
                public void caretUpdate(CaretEvent e) {
                    setComponentEnabled(dependents, enableValues.contains(field.getText()));
                }
            });
        }
    }

    /**
     * Returns the value of the object according to the relevant type.  If the type cannot be inferred an
     * IllegalArgumentException is thrown.
     * @param button  an object to return the value of
     * @return  the currently selected ComboBox item, if <code>button</code> is a ComboBox;
     *          a <code>Boolean</code> representing whether <code>button</code> is selected if it is a
     *          toggle button;
     *          the text of the selected button if <code>button</code> is a ButtonGroup;
     *          the text if <code>button</code> is a text field
     */
    private Object getComponentValue(Object button) {
        if(button instanceof JToggleButton) {
            return ((JToggleButton)button).isSelected();
        }
        else if(button instanceof ButtonGroup) {
            Enumeration radios = ((ButtonGroup)button).getElements();
            while(radios.hasMoreElements()) {
                JRadioButton b = (JRadioButton)radios.nextElement();
                if(b.isSelected()) return b.getText();
            }
            throw new IllegalArgumentException("radio button group doesn't have a selected button");
        }
        else if(button instanceof JComboBox) {
            return ((JComboBox)button).getSelectedItem();
        }
        else if(button instanceof JTextField) {
            return ((JTextField)button).getText();
        }
        else throw new IllegalArgumentException("unsupported preference component, cannot get value");
    }

    /**
     * Enables or disables the component for user editing.  Aggregates, such as
     * ButtonGroup, will have all their elements set enabled or disabled accordingly.
     * @param component the object to enable or disable
     * @param enabled  <code>true</code> enables the component, otherwise it is disabled
     */
    private void setComponentEnabled(Object component, boolean enabled) {
        if(component instanceof JComponent) ((JComponent)component).setEnabled(enabled);
        else if(component instanceof ButtonGroup) {
            Enumeration enum2 = ((ButtonGroup)component).getElements();
            while(enum2.hasMoreElements()) setComponentEnabled(enum2.nextElement(), enabled);
        }
        else if(component instanceof List) {
            for(Object comp : (List)component) setComponentEnabled(comp, enabled);
        }
    }

    private void showError(String message) {
        if (message != null) {
            Dialogs.showMessageDialog(message, "Invalid Preference Value", optionsPanel, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * For each preference in this panel, get the value of the relevant field and save it into the currently used <code>GeneiousPreferences</code>.
     *
     * @return true iff the preferences were all valid and could be successfully saved
     */
    @Override
    public boolean isValid() {
        boolean success;

        success = true;
        for (Map.Entry<GeneiousStringPreference, JTextField> entry : textFields.entrySet()) {
            if (entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = entry.getKey().getCode();
            String value = entry.getValue().getText();
            String errorMessage = preferenceSet.setValue(code, value);
            if (errorMessage != null) {
                showError(errorMessage);
                success = false;
            }
            else entry.getKey().setCurrentValue(value);
        }

        for (Map.Entry<GeneiousCheckBoxPreference, JCheckBox> entry : checkBoxes.entrySet()) {
            if (entry.getKey().isProOnly() && !License.isProVersion()) {
               continue;
            }
            String code = entry.getKey().getCode();
            boolean selected = entry.getValue().isSelected();
            String errorMessage = preferenceSet.setValue(code, selected);
            if (errorMessage != null) {
                showError(errorMessage);
                success = false;
            }
            else entry.getKey().setCurrentValue(selected);
        }

        for (Map.Entry<GeneiousRadioButtonPreference, ButtonGroup> entry : radioGroups.entrySet()) {
            if (entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = entry.getKey().getCode();
            String value = getComponentValue(entry.getValue()).toString();
            String errorMessage = preferenceSet.setValue(code, value);
            if (errorMessage != null) {
                showError(errorMessage);
                success = false;
            }
            else entry.getKey().setCurrentValue(value);
        }

        for (Map.Entry<GeneiousComboBoxPreference, JComboBox> entry : comboBoxes.entrySet()) {
            if (entry.getKey().isProOnly() && !License.isProVersion()) {
                continue;
            }
            String code = entry.getKey().getCode();
            String value = getComponentValue(entry.getValue()).toString();
            String errorMessage = preferenceSet.setValue(code, value);
            if (errorMessage != null) {
                showError(errorMessage);
                success = false;
            }
            else entry.getKey().setCurrentValue(value);
        }
        return success;
    }
    
    private String prefixedKey(String code) {
        return keyPrefix+"."+code;
    }
    
    private static String qualifiedKey(String keyPrefix, GeneiousPreference pref) {
        return keyPrefix+"."+pref.getCode();
    }

    /**
     * Updates the current preference values with the stored ones.
     */
    public void reload() {
        loadPreferences(preferenceSet, keyPrefix);
        preferenceItems = preferenceSet.getPreferences();
        for (final GeneiousPreference pref : preferenceItems) {
            pref.addChangelistener(new SimpleListener() {
                public void objectChanged() {
                    savePreference(pref);
                }
            });
        }
    }

    /**
     * Loads the stored user preferences into the given preference set.
     * @param preferenceSet the preferences to load the stored values into
     * @param keyPrefix the prefix of the stored keys
     */
    public static void loadPreferences(GeneiousPreferences preferenceSet, String keyPrefix) {
        if(preferenceSet == null) return;
        Preferences userPrefs = userPreferences();
        for (GeneiousPreference pref : preferenceSet.getPreferences()) {
            if (!pref.isProOnly() || License.isProVersion()) {
                loadPreference(preferenceSet, pref, userPrefs, keyPrefix);
            }
        }
    }
    
    private static void loadPreference(GeneiousPreferences preferenceSet, GeneiousPreference pref, Preferences userPrefs, String keyPrefix) {
        if(pref instanceof GeneiousStringPreference) {
            GeneiousStringPreference strPref = (GeneiousStringPreference)pref;
            String str = userPrefs.get(qualifiedKey(keyPrefix, pref), strPref.getDefaultValue());
            preferenceSet.setValue(pref.getCode(), str);
        }
        else if(pref instanceof GeneiousCheckBoxPreference) {
            GeneiousCheckBoxPreference boolPref = (GeneiousCheckBoxPreference)pref;
            boolean selected = userPrefs.getBoolean(qualifiedKey(keyPrefix, pref), boolPref.getDefaultValue());
            preferenceSet.setValue(pref.getCode(), selected);
        }
        else if(pref instanceof GeneiousRadioButtonPreference) {
            GeneiousRadioButtonPreference buttonPref = (GeneiousRadioButtonPreference)pref;
            String currval = userPrefs.get(qualifiedKey(keyPrefix, pref), buttonPref.getDefaultValue());
            preferenceSet.setValue(pref.getCode(), currval);
        }
        else if(pref instanceof GeneiousComboBoxPreference) {
            GeneiousComboBoxPreference comboPref = (GeneiousComboBoxPreference)pref;
            String str = userPrefs.get(qualifiedKey(keyPrefix, pref), comboPref.getDefaultValue().toString());
            preferenceSet.setValue(pref.getCode(), str);
        }
        else if(pref instanceof GeneiousDependentPreference) {
            GeneiousDependentPreference dep = (GeneiousDependentPreference)pref;
            loadPreference(preferenceSet, dep.controlPreference, userPrefs, keyPrefix);
            for(GeneiousPreference pref2 : dep.dependentPreferences) loadPreference(preferenceSet, pref2, userPrefs, keyPrefix);
        }
    }

    /**
     * Forgets the values stored for the preferences of every panel (the panels share one store), so they take
     * their initial values when they are next loaded.
     */
    public void restoreDefaults() {
        try {
            userPreferences().clear();
        } catch (BackingStoreException e) {
            Logs.warning("Could not restore the default plugin preferences: " + e.getMessage());
        }
    }

    private void savePreference(GeneiousPreference pref) {
        Preferences userPrefs = userPreferences();
        if(pref instanceof GeneiousStringPreference) {
            GeneiousStringPreference strPref = (GeneiousStringPreference)pref;
            userPrefs.put(prefixedKey(pref.getCode()), strPref.getCurrentValue());
        }
        else if(pref instanceof GeneiousCheckBoxPreference) {
            GeneiousCheckBoxPreference boolPref = (GeneiousCheckBoxPreference)pref;
            userPrefs.putBoolean(prefixedKey(pref.getCode()), boolPref.getCurrentValue());
        }
        else if(pref instanceof GeneiousRadioButtonPreference) {
            GeneiousRadioButtonPreference buttonPref = (GeneiousRadioButtonPreference)pref;
            userPrefs.put(prefixedKey(pref.getCode()), buttonPref.getCurrentValue());
        }
        else if(pref instanceof GeneiousComboBoxPreference) {
            GeneiousComboBoxPreference comboPref = (GeneiousComboBoxPreference)pref;
            userPrefs.put(prefixedKey(pref.getCode()), comboPref.getCurrentValue().toString());
        }
    }
}
