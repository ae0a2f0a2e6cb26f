/*
 * Describes one configurable option of a wrapped command-line program, independent of any
 * particular dialog. An abstract generic base holds the name, label, description, help, default
 * value and a shared OptionSettings, and each nested subclass rebuilds one kind of Options.Option.
 * create copies an existing Options.Option into the matching subclass. Later, addToOptions adds a
 * fresh option to an Options group, and applySettings copies description, help and layout flags
 * onto it. applyDependencies then links that option to the targets named in its settings, so it
 * has to run after those targets exist in the same container or one level of its child options.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.Utils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class CommandLineOption<T> {
    /**
     * Default platform list used when OptionSettings is given null platforms; Arrays.asList
     * returns a fixed-size view, so it cannot be added to.
     */
    public static final List<Utils.Platform> PLATFORMS = Arrays.asList(Utils.Platform.Windows, Utils.Platform.MacOS, Utils.Platform.Linux);
    /**
     * Default alphabet list used when OptionSettings is given null alphabets: nucleotide and
     * protein.
     */
    public static final List<SequenceDocument.Alphabet> ALPHABETS =
            Arrays.asList(SequenceDocument.Alphabet.NUCLEOTIDE, SequenceDocument.Alphabet.PROTEIN);
    /**
     * Not final because LabelField replaces it with the name the Options group generates for the
     * label it adds.
     */
    String name;
    final String label;
    private final String description;
    private final String help;
    private final T defaultValue;
    /**
     * Filtering, layout, parent and dependency data; equals and hashCode include it, dependency
     * map and all.
     */
    public final OptionSettings settings;

    /**
     * Each dependency entry maps a target option name to a value string of this option. A value
     * that starts with the inverse marker makes the target depend on this option not having the
     * rest of the string, so an entry ("threads", "***dependentIsNot***false") calls
     * addDependentIfNot with the value this option parses from "false". Targets that cannot be
     * found are skipped without notice. A dependency the options API rejects with
     * IllegalArgumentException is shown in a dialog and ignored, so the loop carries on with the
     * remaining entries.
     */
    public void applyDependencies(Options.Option option, Options optionsContainingOption) {
        for(Map.Entry<String, String> entry : settings.getDependencies().entrySet()) {
            Options.Option target = findOption(optionsContainingOption, entry.getKey());
            String desiredValue = entry.getValue();
            boolean inverse = desiredValue.startsWith("***dependentIsNot***");
            if(inverse) {
                desiredValue = desiredValue.substring("***dependentIsNot***".length());
            }

            // Parsed by this option rather than the target, because the dependency is on this
            // option's own value; the parse happens even when no target was found.
            Object value = option.getValueFromString(desiredValue);
            if (target != null) {
                try {
                    if (inverse) {
                        option.addDependentIfNot(target, value);
                    } else {
                        option.addDependent(target, value);
                    }
                } catch (IllegalArgumentException e) {
                    Dialogs.showMessageDialog("Ignoring one of the specified option dependencies: " + e.getMessage());
                }
            }
        }

        // A labelled boolean that sits directly in this container also controls the child Options
        // group whose key equals its label. If that label is empty or the option belongs to a
        // nested group, no child group is linked.
        if (option instanceof Options.BooleanOption && option.getParentOptions() == optionsContainingOption && !option.getLabel().isEmpty()) {
            Options.BooleanOption optionWithChildren = (Options.BooleanOption) option;
            for(Map.Entry<String, Options> entry : optionsContainingOption.getChildOptions().entrySet()) {
                if(!entry.getKey().equals(optionWithChildren.getLabel())) {
                    continue;
                }
                optionWithChildren.addChildOptionsDependent(entry.getValue(), true, true);
            }
        }
    }

    /**
     * Returns null when neither level has the key; groups nested deeper than one level are not
     * searched.
     */
    private static Options.Option findOption(Options options, String key) {
        // Looks at the top level first, then one level down in the child options
        Options.Option option = options.getOption(key);
        if(option != null) {
            return option;
        }
        for (Options childOptions : options.getChildOptions().values()) {
            option = childOptions.getOption(key);
            if(option != null) {
                return option;
            }
        }
        return option;
    }

    /**
     * Per-option metadata that the Options API object does not hold: which alphabets and platforms
     * the option applies to, the advanced and fill flags, a parent option name, a value key and
     * the dependency map keyed by target option name.
     */
    public static class OptionSettings {
        public final String name;
        public final List<SequenceDocument.Alphabet> alphabets;
        public final List<Utils.Platform> platforms;
        public final boolean advanced;
        public final boolean fillHorizontalSpace;

        public final String parentOptionName;

        public final String valueKey;

        /**
         * Insertion-ordered, so applyDependencies walks entries in the order they were added;
         * setDependencies replaces it with the caller's map by reference.
         */
        private Map<String, String> dependencies = new LinkedHashMap<>();

        public OptionSettings(List<SequenceDocument.Alphabet> alphabets, List<Utils.Platform> platforms, String name, boolean advanced,
                              boolean fillHorizontalSpace, String parentName, String valueKey) {
            // Null lists fall back to the shared defaults, so the alphabets and platforms fields
            // are never null.
            this.alphabets = alphabets == null ? ALPHABETS : alphabets;
            this.platforms = platforms == null ? PLATFORMS : platforms;
            this.name = name;
            this.advanced = advanced;
            this.fillHorizontalSpace = fillHorizontalSpace;
            this.parentOptionName = parentName;
            this.valueKey = valueKey;
        }

        /**
         * Compares every field, including the mutable dependency map, so calling setDependencies
         * changes both equality and the hash value.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            OptionSettings that = (OptionSettings) o;
            return advanced == that.advanced &&
                    fillHorizontalSpace == that.fillHorizontalSpace &&
                    Objects.equals(name, that.name) &&
                    Objects.equals(alphabets, that.alphabets) &&
                    Objects.equals(platforms, that.platforms) &&
                    Objects.equals(parentOptionName, that.parentOptionName) &&
                    Objects.equals(valueKey, that.valueKey) &&
                    Objects.equals(dependencies, that.dependencies);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, alphabets, platforms, advanced, fillHorizontalSpace, parentOptionName, valueKey, dependencies);
        }

        public void setDependencies(Map<String, String> dependentOptions) {
            this.dependencies = dependentOptions;
        }

        public Map<String, String> getDependencies() {
            return dependencies;
        }
    }


    /**
     * Package-private; instances are built by create or by the nested subclasses.
     */
    CommandLineOption(String name, String label, String description, String help, T defaultValue, OptionSettings settings) {
        this.name = name;
        this.label = label;
        this.description = description;
        this.help = help;
        this.defaultValue = defaultValue;
        this.settings = settings;
    }

    @Override
    public String toString() {
        // Produces a display label: formatting is stripped and the label trimmed to a length of
        // 80. The name without its alphabet prefix is then appended in parentheses unless the name
        // starts with label_, and the parent option name is put in front when one is set. For
        // example, label "Gap penalty", name "protein_only_option_-gap" and parent "Scoring" give
        // "Scoring: Gap penalty (-gap)".
        String strippedLabel = StringUtilities.trimToLength(Utils.stripFormatting(label), 80, true);
        String realOptionLabel = name.startsWith("label_") ? strippedLabel : strippedLabel + " (" + getStrippedName() + ')';
        // parentOptionName must not be null here; an empty string means there is no parent.
        if(settings.parentOptionName.length() > 0) {
            realOptionLabel = settings.parentOptionName + ": " + realOptionLabel;
        }
        return realOptionLabel;
    }

    public static final String NUCLEOTIDE_OPTION_PREFIX = "nucleotide_only_option_";
    public static final String PROTEIN_OPTION_PREFIX = "protein_only_option_";

    /**
     * Removes at most one alphabet prefix, testing the nucleotide prefix first. For example,
     * "nucleotide_only_option_-k" becomes "-k", and a name with neither prefix is returned
     * unchanged.
     */
    public static String stripOptionPrefix(String name) {
        if (name.startsWith(NUCLEOTIDE_OPTION_PREFIX)) {
            return name.substring(NUCLEOTIDE_OPTION_PREFIX.length());
        } else if (name.startsWith(PROTEIN_OPTION_PREFIX)) {
            return name.substring(PROTEIN_OPTION_PREFIX.length());
        } else {
            return name;
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Used as the flag text in toString, matching how CommandTemplate strips names before placing
     * them on the command line.
     */
    public String getStrippedName() {
        return stripOptionPrefix(name);
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    public String getHelp() {
        return help;
    }

    /**
     * Returns the default captured at construction; each subclass's addToOptions passes it to the
     * matching Options add method.
     */
    public T getDefaultValue2() {
        return defaultValue;
    }

    /**
     * Every subclass's addToOptions sends its newly created option through here. Description,
     * help, the advanced flag and the fill flag are therefore set from this object after the
     * option is added, and the same option is returned so the call can be chained.
     */
    Options.Option applySettings(Options.Option option) {
        option.setDescription(getDescription());
        option.setHelp(getHelp());
        option.setAdvanced(settings.advanced);
        option.setFillHorizontalSpace(settings.fillHorizontalSpace);
        return option;
    }

    public String getParentOptionName() {
        return settings.parentOptionName;
    }

    /**
     * Adds a new option of the subclass's kind to the given group and returns that option with
     * applySettings already applied.
     */
    abstract Options.Option addToOptions(Options optionsGroup);

    /**
     * Picks the subclass by testing the option's runtime type in a fixed order. Anything that
     * matches none of the earlier tests is treated as a RadioOption. The assert only runs when
     * assertions are enabled; without it, a different type fails at the cast with
     * ClassCastException.
     */
    public static CommandLineOption create(Options.Option option, OptionSettings settings) {
        String name = option.getName();
        String label = option.getLabel();
        String description = option.getDescription();
        String help = option.getHelp();
        if (option instanceof Options.StringOption) {
            return new StringField(name, label, description, help, (String)((Options.StringOption) option).getDefaultValue(), settings);
        } else if (option instanceof Options.MultipleLineStringOption) {
            return new MultilineField(name, label, description, help, (String)((Options.MultipleLineStringOption) option).getDefaultValue(), settings);
        } else if(option instanceof PasswordOption) {
            return new PasswordField(name, label, description, help, (String)((PasswordOption) option).getDefaultValue(), settings);
        } else if (option instanceof Options.LabelOption) {
            // A label's text comes from getValue rather than getLabel, and the label keeps empty
            // description, help and default.
            return new LabelField(name, ((Options.LabelOption) option).getValue(), settings);
        } else if (option instanceof Options.IntegerOption) {
            Options.IntegerOption intOption = (Options.IntegerOption) option;
            // The bounds are cast to Integer and then unboxed into the int constructor parameters,
            // so a null minimum or maximum would throw NullPointerException.
            return new IntegerField(name, label, description, help, (Integer)intOption.getDefaultValue(), (Integer)intOption.getMinimum(),
                    (Integer)intOption.getMaximum(), settings);
        } else if (option instanceof Options.DoubleOption) {
            Options.DoubleOption doubleOption = (Options.DoubleOption) option;
            // Same unboxing applies to the double bounds.
            return new DoubleField(name, label, description, help, (Double)doubleOption.getDefaultValue(), (Double)doubleOption.getMinimum(),
                    (Double)doubleOption.getMaximum(), settings);
        } else if (option instanceof Options.ComboBoxOption) {
            Options.ComboBoxOption comboBox = (Options.ComboBoxOption) option;
            return new DropdownOption(name, label, description, help, (OptionValue)comboBox.getDefaultValue(), comboBox.getPossibleOptionValues(), settings);
        } else if (option instanceof Options.BooleanOption) {
            return new BooleanOption(name, label, description, help, (Boolean)((Options.BooleanOption) option).getDefaultValue(), settings);
        } else {
            assert option instanceof Options.RadioOption;
            Options.RadioOption radioOption = (Options.RadioOption) option;
            return new RadioField(name, label, description, help, (OptionValue)radioOption.getDefaultValue(), radioOption.getPossibleOptionValues(), settings,
                    radioOption.getAlignment());
        }
    }

    public List<SequenceDocument.Alphabet> getAlphabets() {
        return settings.alphabets;
    }

    public List<Utils.Platform> getPlatforms() {
        return settings.platforms;
    }

    /**
     * Returns the settings name, which is separate from the parent option name used by toString
     * and getParentOptionName.
     */
    public String getParentName() {
        return settings.name;
    }

    /**
     * Builds a key from valueKey plus fixed marker suffixes. One marker is added when the option
     * is advanced, and another, followed by the parent option name, when a parent is set. For
     * example, valueKey "k", not advanced, with parent "P" gives "k", then the child marker, then
     * "P". An empty valueKey gives "" whatever the other settings are.
     */
    public String getDependencyKey() {
        if(settings.valueKey.isEmpty()) {
            return "";
        }
        String parentOption = settings.valueKey;
        if(settings.advanced) {
            parentOption += "***SpecialAdvancedSuffix3$%DFG)FG***";
        }
        if(!settings.parentOptionName.isEmpty()) {
            parentOption += "***SpecialChildOptionSuffix435lkdsfg***" + settings.parentOptionName;
        }
        return parentOption;
    }

    /**
     * Single-line text option; the default string is handed straight to addStringOption.
     */
    public static class StringField extends CommandLineOption<String> {
        StringField(String name, String label, String description, String help, String defaultValue, OptionSettings settings) {
            super(name, label, description, help, defaultValue, settings);
        }

        @Override
        Options.Option addToOptions(Options optionsGroup) {
            return applySettings(optionsGroup.addStringOption(getName(), getLabel(), getDefaultValue2()));
        }
    }

    public static class MultilineField extends CommandLineOption<String> {
        MultilineField(String name, String label, String description, String help, String defaultValue, OptionSettings settings) {
            super(name, label, description, help, defaultValue, settings);
        }

        @Override
        Options.Option addToOptions(Options optionsGroup) {
            // Added with 5 and false as the extra arguments of addMultipleLineStringOption, and
            // set to fill horizontal space before applySettings runs.
            Options.MultipleLineStringOption option = optionsGroup.addMultipleLineStringOption(getName(), getLabel(), getDefaultValue2(), 5, false);
            option.setFillHorizontalSpace(true);
            return applySettings(option);
        }
    }

    public static class PasswordField extends CommandLineOption<String> {
        PasswordField(String name, String label, String description, String help, String defaultValue, OptionSettings settings) {
            super(name, label, description, help, defaultValue, settings);
        }

        @Override
        Options.Option addToOptions(Options optionsGroup) {
            // The option is built here and attached with addCustomOption, because the group is
            // given a ready-made PasswordOption rather than creating one itself.
            PasswordOption passwordOption = new PasswordOption(getName(), getLabel(), true);
            optionsGroup.addCustomOption(passwordOption);
            return applySettings(passwordOption);
        }
    }

    public static class LabelField extends CommandLineOption<String> {
        LabelField(String name, String label, OptionSettings settings) {
            super(name, label, "", "", "", settings);
        }

        @Override
        Options.Option addToOptions(Options optionsGroup) {
            // The group assigns the label's name, and it is copied back into name so getName,
            // equals and hashCode reflect the option that was actually added.
            Options.Option option = optionsGroup.addLabel(getLabel());
            option.setFillHorizontalSpace(true);
            option.setSpanningComponent(true);
            this.name = option.getName();
            return applySettings(option);
        }
    }

    /**
     * Integer option carrying inclusive bounds that are passed unchanged to addIntegerOption.
     */
    static class IntegerField extends CommandLineOption<Integer> {
        private final int minimum;
        private final int maximum;

        IntegerField(String name, String label, String description, String help, Integer defaultValue, int minimum, int maximum, OptionSettings settings) {
            super(name, label, description, help, defaultValue, settings);
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public int getMinimum() {
            return minimum;
        }

        public int getMaximum() {
            return maximum;
        }

        @Override
        Options.Option addToOptions(Options optionsGroup) {
            return applySettings(optionsGroup.addIntegerOption(getName(), getLabel(), getDefaultValue2(), getMinimum(), getMaximum()));
        }
    }

    /**
     * Double-valued counterpart of IntegerField, with bounds passed to addDoubleOption.
     */
    static class DoubleField extends CommandLineOption<Double> {
        private final double minimum;
        private final double maximum;

        DoubleField(String name, String label, String description, String help, Double defaultValue, double minimum, double maximum, OptionSettings settings) {
            super(name, label, description, help, defaultValue, settings);
            this.minimum = minimum;
            this.maximum = maximum;
        }

        public double getMinimum() {
            return minimum;
        }

        public double getMaximum() {
            return maximum;
        }

        @Override
        Options.Option addToOptions(Options optionsGroup) {
            return applySettings(optionsGroup.addDoubleOption(getName(), getLabel(), getDefaultValue2(), getMinimum(), getMaximum()));
        }
    }

    /**
     * Holds a Boolean default that is unboxed by addBooleanOption, so a null default would fail
     * there.
     */
    static class BooleanOption extends CommandLineOption<Boolean> {
        BooleanOption(String name, String label, String description, String help, Boolean defaultValue, OptionSettings settings) {
            super(name, label, description, help, defaultValue, settings);
        }

        @Override
        Options.Option addToOptions(Options optionsGroup) {
            return applySettings(optionsGroup.addBooleanOption(getName(), getLabel(), getDefaultValue2()));
        }
    }

    /**
     * Shared base for the dropdown and radio choices; the list of possible values is kept by
     * reference, exactly as passed to the constructor.
     */
    static abstract class ChoiceOption extends CommandLineOption<OptionValue> {
        private List<OptionValue> possibleValues;

        ChoiceOption(String name, String label, String description, String help, OptionValue defaultValue, List<OptionValue> possibleValues, OptionSettings settings) {
            super(name, label, description, help, defaultValue, settings);
            this.possibleValues = possibleValues;
        }

        public List<OptionValue> getPossibleValues(){
            return possibleValues;
        }
    }

    static class DropdownOption extends ChoiceOption {

        DropdownOption(String name, String label, String description, String help, OptionValue defaultValue,
                       List<OptionValue> possibleValues, OptionSettings settings) {
            super(name, label, description, help, defaultValue, possibleValues, settings);
        }

        @Override
        Options.Option addToOptions(Options optionsGroup) {
            return applySettings(optionsGroup.addComboBoxOption(getName(), getLabel(), getPossibleValues(), getDefaultValue2()));
        }
    }

    /**
     * Radio choice that also keeps the layout alignment read from the source RadioOption, so the
     * rebuilt option is laid out the same way.
     */
    static class RadioField extends ChoiceOption {
        private Options.Alignment alignment;

        RadioField(String name, String label, String description, String help, OptionValue defaultOptionValue,
                   List<OptionValue> possibleValues, OptionSettings settings, Options.Alignment alignment) {
            super(name, label, description, help, defaultOptionValue, possibleValues, settings);
            this.alignment = alignment;
        }

        @Override
        Options.Option addToOptions(Options optionsGroup) {
            return applySettings(optionsGroup.addRadioOption(getName(), getLabel(), getPossibleValues(), getDefaultValue2(), alignment));
        }

        public Options.Alignment getAlignment() {
            return alignment;
        }
    }

    /**
     * Null-safe comparison of settings, name, default, description, help and label. Subclass-only
     * fields such as the numeric bounds, the choice lists and the radio alignment are not
     * compared, and because the check uses instanceof, objects of different subclasses can compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommandLineOption)) return false;

        CommandLineOption other = (CommandLineOption) o;

        if (settings != null ? !settings.equals(other.settings) : other.settings != null) return false;
        //noinspection SimplifiableIfStatement
        if (name != null ? !name.equals(other.name) : other.name != null) return false;
        if (defaultValue != null ? !defaultValue.equals(other.defaultValue) : other.defaultValue != null) {
            return false;
        }
        if (description != null ? !description.equals(other.description) : other.description != null) return false;
        if (help != null ? !help.equals(other.help) : other.help != null) return false;
        if (label != null ? !label.equals(other.label) : other.label != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same six fields that equals compares, with the usual multiplier of 31, so
        // equal objects produce equal hashes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (help != null ? help.hashCode() : 0);
        result = 31 * result + (defaultValue != null ? defaultValue.hashCode() : 0);
        result = 31 * result + (settings != null ? settings.hashCode() : 0);
        return result;
    }
}
