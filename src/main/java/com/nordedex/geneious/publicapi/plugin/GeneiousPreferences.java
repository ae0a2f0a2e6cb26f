package com.nordedex.geneious.publicapi.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * A set of simple preferences that a plugin or service offers on a page of the preferences window. The page
 * stores the values and hands each new one to {@link #setValue(String, String)}.
 */
public abstract class GeneiousPreferences {

    /**
     * @return the preferences, in the order they are shown
     */
    public abstract GeneiousPreference[] getPreferences();

    /**
     * Applies a new value of a text, radio button or combo box preference.
     *
     * @param code  the preference's code
     * @param value the new value
     * @return null if the value was applied, else a message saying why it is not valid
     */
    public abstract String setValue(String code, String value);

    /**
     * Applies a new value of a check box preference; the value is passed on to {@link #setValue(String, String)}
     * as "true" or "false".
     *
     * @return null if the value was applied, else a message saying why it is not valid
     */
    public String setValue(String code, boolean value) {
        return setValue(code, Boolean.toString(value));
    }

    /**
     * One preference: a code that its stored value is kept under, the name shown beside it, and whether it
     * needs an active licence.
     */
    public abstract static class GeneiousPreference {
        private final String code;
        private final String name;
        private final boolean proOnly;
        private final SimpleListenerManager changeListeners = new SimpleListenerManager();

        protected GeneiousPreference(String code, String name, boolean proOnly) {
            this.code = code;
            this.name = name;
            this.proOnly = proOnly;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public boolean isProOnly() {
            return proOnly;
        }

        /**
         * @param listener told whenever the current value changes
         */
        public void addChangelistener(SimpleListener listener) {
            changeListeners.add(listener);
        }

        protected void fireChanged() {
            changeListeners.fire();
        }
    }

    /**
     * A preference edited in a text field.
     */
    public static class GeneiousStringPreference extends GeneiousPreference {
        private final String defaultValue;
        private String currentValue;

        public GeneiousStringPreference(String code, String name, String defaultValue, boolean proOnly) {
            super(code, name, proOnly);
            this.defaultValue = defaultValue;
            this.currentValue = defaultValue;
        }

        /**
         * @return the value the preference starts with, which it takes again when the stored values are cleared
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        public String getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(String value) {
            this.currentValue = value;
            fireChanged();
        }
    }

    /**
     * A preference edited with a check box.
     */
    public static class GeneiousCheckBoxPreference extends GeneiousPreference {
        private final boolean defaultValue;
        private boolean currentValue;

        public GeneiousCheckBoxPreference(String code, String name, boolean defaultValue, boolean proOnly) {
            super(code, name, proOnly);
            this.defaultValue = defaultValue;
            this.currentValue = defaultValue;
        }

        /**
         * @return the value the preference starts with, which it takes again when the stored values are cleared
         */
        public boolean getDefaultValue() {
            return defaultValue;
        }

        public boolean getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(boolean value) {
            this.currentValue = value;
            fireChanged();
        }
    }

    /**
     * A preference chosen with radio buttons, one per value.
     */
    public static class GeneiousRadioButtonPreference extends GeneiousPreference {
        public final List<String> values;
        private final String defaultValue;
        private String currentValue;

        public GeneiousRadioButtonPreference(String code, String name, List<String> values, String defaultValue, boolean proOnly) {
            super(code, name, proOnly);
            this.values = Collections.unmodifiableList(new ArrayList<>(values));
            this.defaultValue = defaultValue;
            this.currentValue = defaultValue;
        }

        /**
         * @return the value the preference starts with, which it takes again when the stored values are cleared
         */
        public String getDefaultValue() {
            return defaultValue;
        }

        public String getCurrentValue() {
            return currentValue;
        }

        public void setCurrentValue(String value) {
            this.currentValue = value;
            fireChanged();
        }
    }

    /**
     * A preference chosen from a drop-down list. Values are compared and stored by their text.
     */
    public static class GeneiousComboBoxPreference extends GeneiousPreference {
        public final List<Object> values;
        private final Object defaultValue;
        private Object currentValue;

        public GeneiousComboBoxPreference(String code, String name, List<?> values, Object defaultValue, boolean proOnly) {
            super(code, name, proOnly);
            this.values = Collections.unmodifiableList(new ArrayList<Object>(values));
            this.defaultValue = defaultValue;
            this.currentValue = defaultValue;
        }

        /**
         * @return the value the preference starts with, which it takes again when the stored values are cleared
         */
        public Object getDefaultValue() {
            return defaultValue;
        }

        public Object getCurrentValue() {
            return currentValue;
        }

        /**
         * @param value the text of the chosen value; the matching value of the list becomes current
         */
        public void setCurrentValue(String value) {
            Object match = value;
            for (Object candidate : values) {
                if (candidate.toString().equals(value)) {
                    match = candidate;
                    break;
                }
            }
            this.currentValue = match;
            fireChanged();
        }
    }

    /**
     * Preferences that are enabled only while a control preference has one of some values (as text: "true" or
     * "false" for a check box).
     */
    public static class GeneiousDependentPreference extends GeneiousPreference {
        public final GeneiousPreference controlPreference;
        public final List<GeneiousPreference> dependentPreferences;
        public final List<String> enableValues;

        public GeneiousDependentPreference(GeneiousPreference controlPreference, List<? extends GeneiousPreference> dependentPreferences, List<String> enableValues) {
            super(controlPreference.getCode(), controlPreference.getName(), controlPreference.isProOnly());
            this.controlPreference = controlPreference;
            this.dependentPreferences = Collections.unmodifiableList(new ArrayList<GeneiousPreference>(dependentPreferences));
            this.enableValues = Collections.unmodifiableList(new ArrayList<>(enableValues));
        }
    }
}
