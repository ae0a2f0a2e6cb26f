/*
 * Builds a form in which a user defines one command line option, and turns the form back into a
 * CommandLineOption. Fields sit in properties, layout, availability and dependents child groups.
 * The selected option type decides, through its flags, which fields are visible, and buildOption
 * reads only the visible ones. The two-argument constructor lays out the form and wires its
 * listeners; the three-argument one runs it first and then copies an existing option's switch,
 * texts, settings, defaults and dependencies into the fields. Dependencies are edited as repeated
 * DependentOptions rows and end up in the built option's settings as a map from option name to
 * required value, with a marker prefix meaning "must not be".
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Allows a user to define a single command line option through the GUI
 *
 */
public class OptionCreationOptions extends Options{

    /**
     * Also the name of the repeated rows inside the Dependents group, which is why value paths
     * built in the three-argument constructor repeat it twice before the row index.
     */
    public static final String DEPENDENTS_KEY = "dependents";
    /**
     * Raw switch text as typed; getCommandLineSwitch trims it, strips its prefix and adds any
     * alphabet prefix before it is used or compared.
     */
    private final StringOption commandLineSwitch;
    /**
     * Null unless the form was built with availableForBothAlphabets, so every use checks for null
     * first.
     */
    private final ComboBoxOption<AlphabetOptionValue> alphabets;
    private final ComboBoxOption<PlatformOptionValue> platforms;
    private final StringOption label;
    private final ComboBoxOption<OptionTypeOptionValue> optionType;
    private final MultipleLineStringOption description;
    private final MultipleLineStringOption help;
    /**
     * Editable list of choices for the dropdown and radio types; a listener copies its contents
     * into defaultCombo.
     */
    final PossibleValueOption possibleValues;

    /**
     * Shown only for the integer type; verifyOptionsAreValid checks defaultInteger against these
     * bounds.
     */
    final IntegerOption intMin;
    final IntegerOption intMax;

    /**
     * Shown only for the decimal type; the lower bound uses -Double.MAX_VALUE because
     * Double.MIN_VALUE is the smallest positive double, not the most negative one.
     */
    final DoubleOption doubleMin;
    final DoubleOption doubleMax;

    /**
     * Default value editors, one per kind of value; showOnlyOption keeps only the current type's
     * editor visible, and the dropdown and radio types share defaultCombo.
     */
    final StringOption defaultString;
    final MultipleLineStringOption defaultMultiLineString;
    final IntegerOption defaultInteger;
    final DoubleOption defaultDouble;
    final ComboBoxOption<OptionValue> defaultCombo;
    /**
     * Layout choice for radio buttons, turned into an Alignment by toAlignment; shown only for the
     * radio type.
     */
    final ComboBoxOption<OptionValue> radioAlignment;
    final BooleanOption defaultBoolean;
    /**
     * Flags are passed in the order possible values, int range, double range, separator,
     * alignment, boolean, then a supplier of the default editor. The suppliers are lambdas because
     * these initializers run before the constructor body assigns defaultString and the other
     * editors, which are still null at this point.
     */
    private final OptionTypeOptionValue TEXT_TYPE = new TextOptionType(this, "text", "Text", false, false, false, true, false, false, () -> OptionCreationOptions.this.defaultString);
    private final OptionTypeOptionValue TEXT_FILE_TYPE = new TextInFileOptionType(this, "textInFile", "Text written to file", false, false, false, true, false, false, () -> OptionCreationOptions.this.defaultMultiLineString);
    /**
     * The password type has no default editor, so its supplier yields null and showOnlyOption
     * hides every default editor.
     */
    private final OptionTypeOptionValue PASSWORD_TYPE = new OptionTypeOptionValue("password", "Password", false, false, false, true, false, false, () -> null) {
        @Override
        CommandLineOption createOption(String commandLineSwitch, String label, String description, String help, CommandLineOption.OptionSettings settings) {
            return new CommandLineOption.PasswordField(commandLineSwitch, label, description, help, "", settings);
        }
    };
    /**
     * The label type shows no switch and no separator; the LabelField it creates is named with
     * this value's own name rather than the switch text.
     */
    private final OptionTypeOptionValue LABEL_TYPE = new OptionTypeOptionValue("label", "Label", false, false, false, false, false, false, () -> null) {
        @Override
        CommandLineOption createOption(String commandLineSwitch, String label, String description, String help, CommandLineOption.OptionSettings settings) {
            return new CommandLineOption.LabelField(getName(), label, settings);
        }

        // Returning false makes updateVisibility hide the switch field, which in turn skips the
        // switch checks in verifyOptionsAreValid.
        @Override
        boolean hasCommandLineSwitch() {
            return false;
        }
    };

    private final OptionTypeOptionValue INTEGER_TYPE = new IntegerOptionType(this, "integer", "Integer", false, true, false, true, false, false, () -> OptionCreationOptions.this.defaultInteger);
    private final OptionTypeOptionValue DOUBLE_TYPE = new DecimalOptionType(this, "double", "Decimal", false, false, true, true, false, false, () -> OptionCreationOptions.this.defaultDouble);
    private final OptionTypeOptionValue DROPDOWN_TYPE = new DropdownOptionType(this, "comboBox", "Dropdown list", true, false, false, true, false, false, () -> OptionCreationOptions.this.defaultCombo);
    private final OptionTypeOptionValue RADIO_TYPE = new RadioButtonOptionType(this, "radioButton", "Radio button", true, false, false, true, true, false, () -> OptionCreationOptions.this.defaultCombo);

    /**
     * The only type with the boolean flag, which shows the exclude and unchecked-command-line
     * fields in place of the separator.
     */
    private final OptionTypeOptionValue CHECKBOX_TYPE = new CheckboxOptionType(this, "boolean", "Checkbox", false, false, false, false, false, true, () -> OptionCreationOptions.this.defaultBoolean);
    /**
     * This order is the order in the type combo, and the first entry, text, is its initial
     * selection; showOnlyOption also walks this list.
     */
    private final List<OptionTypeOptionValue> OPTION_TYPES = Arrays.asList(
            TEXT_TYPE,
            TEXT_FILE_TYPE,
            PASSWORD_TYPE,
            INTEGER_TYPE,
            DOUBLE_TYPE,
            DROPDOWN_TYPE,
            RADIO_TYPE,
            CHECKBOX_TYPE,
            LABEL_TYPE
    );
    /**
     * Reserved switch prefix: verifyOptionsAreValid rejects it, and the type listener clears a
     * switch carrying it once the type is no longer label.
     */
    private static final String LABEL_PREFIX = "label_";

    /**
     * Switches used by other options, held by reference; used for the duplicate check and as the
     * names a dependency row can point to.
     */
    private final Set<String> existingSwitches;
    private ComboBoxOption<OptionValue> nameValueSeparator;
    private BooleanOption advancedOption;
    private MultipleOptions dependents;
    private StringOption sectionName;
    private StringOption rowId;
    private Option<String, ? extends JComponent> defaultValueLabel;
    private BooleanOption excludeBooleanOption;
    private final StringOption uncheckedCommandLine;
    private BooleanOption fillHorizontalSpace;

    /**
     * Starts from the blank form and fills it from singleOption. The settings name carries the
     * separator for most types and, for checkboxes, either the exclude marker or the unchecked
     * command line text, so it feeds three fields here.
     */
    OptionCreationOptions(CommandLineOption singleOption, boolean availableForBothAlphabets, Set<String> existingCommandLineSwitches) {
        this(availableForBothAlphabets, existingCommandLineSwitches);
        commandLineSwitch.setValue(singleOption.getStrippedName());
        label.setValue(singleOption.getLabel());
        String description = singleOption.getDescription();
        this.description.setValue(description == null ? "" : description);
        String help = singleOption.getHelp();
        this.help.setValue(help == null ? "" : help);
        // An unknown or null name falls back to the first separator, Space.
        nameValueSeparator.setValue(findSeparator(singleOption.settings.name));
        // The exclude box is set only when the stored name is the IgnoreEntirely marker.
        excludeBooleanOption.setValue(IGNORE_ENTIRELY_VALUE.equals(findSeparator(singleOption.settings.name)));
        // For a checkbox stored with name "--off", the box stays clear and this field gets
        // "--off"; with the IgnoreEntirely marker it is left empty. For other types the separator
        // text lands here too, but the field stays hidden.
        uncheckedCommandLine.setValue(!excludeBooleanOption.getValue() && singleOption.settings.name != null ? singleOption.settings.name : "");
        sectionName.setValue(singleOption.settings.parentOptionName);
        rowId.setValue(singleOption.settings.valueKey);

        advancedOption.setValue(singleOption.settings.advanced);
        fillHorizontalSpace.setValue(singleOption.settings.fillHorizontalSpace);

        // Each branch selects the matching type and copies the default and, where the type has
        // them, its range or choices; password and label carry no default.
        if (singleOption instanceof CommandLineOption.StringField) {
            optionType.setValue(TEXT_TYPE);
            defaultString.setValue((String)singleOption.getDefaultValue2());
        }
        else if(singleOption instanceof CommandLineOption.MultilineField) {
            optionType.setValue(TEXT_FILE_TYPE);
            this.defaultMultiLineString.setValue((String)singleOption.getDefaultValue2());
        }
        else if(singleOption instanceof CommandLineOption.PasswordField) {
            optionType.setValue(PASSWORD_TYPE);
        }
        else if(singleOption instanceof CommandLineOption.LabelField) {
            optionType.setValue(LABEL_TYPE);
        }
        else if (singleOption instanceof CommandLineOption.IntegerField) {
            optionType.setValue(INTEGER_TYPE);
            CommandLineOption.IntegerField integerOption = (CommandLineOption.IntegerField)singleOption;
            defaultInteger.setValue((Integer)integerOption.getDefaultValue2());
            intMin.setValue(integerOption.getMinimum());
            intMax.setValue(integerOption.getMaximum());
        }
        else if (singleOption instanceof CommandLineOption.DoubleField) {
            optionType.setValue(DOUBLE_TYPE);
            CommandLineOption.DoubleField doubleOption = (CommandLineOption.DoubleField)singleOption;
            defaultDouble.setValue((Double)doubleOption.getDefaultValue2());
            doubleMin.setValue(doubleOption.getMinimum());
            doubleMax.setValue(doubleOption.getMaximum());
        }
        else if (singleOption instanceof CommandLineOption.BooleanOption) {
            optionType.setValue(CHECKBOX_TYPE);
            defaultBoolean.setValue((Boolean)singleOption.getDefaultValue2());
        }
        else {
            // Any other subclass is treated as a choice option: a dropdown maps to the dropdown
            // type and every other choice to radio.
            assert singleOption instanceof CommandLineOption.ChoiceOption;
            CommandLineOption.ChoiceOption choice = (CommandLineOption.ChoiceOption)singleOption;
            optionType.setValue(choice instanceof CommandLineOption.DropdownOption ? DROPDOWN_TYPE : RADIO_TYPE);
            possibleValues.setOptionValues(choice.getPossibleValues());

            if(choice instanceof CommandLineOption.RadioField) {
                CommandLineOption.RadioField radio = (CommandLineOption.RadioField)choice;
                // Any alignment other than vertical is shown as horizontal.
                radioAlignment.setValue(radio.getAlignment() == Alignment.VERTICAL_ALIGN ? VERTICAL_VALUE : HORIZONTAL_VALUE);
            }
        }
        // Skipped when the form has no alphabet selector.
        if(alphabets != null) {
            alphabets.setValue(AlphabetOptionValue.forAlphabets(singleOption.getAlphabets()));
        }
        platforms.setValue(PlatformOptionValue.forPlatforms(singleOption.getPlatforms()));

        // Each dependency becomes row i of the Dependents group, in the map's iteration order. The
        // stored value goes into all four value fields, because only the field visible for the
        // current type is read back. For example, k mapped to DEPENDENT_IS_NOT_PREFIX + "5" gives
        // row 0 with mustBe "not be" and value "5".
        int i=0;
        for (Map.Entry<String, String> entry : singleOption.settings.getDependencies().entrySet()) {
            String prefix = DEPENDENTS_KEY + "." + DEPENDENTS_KEY + "." + i + ".";
            i++;
            setStringValue(prefix + DependentOptions.DEPENDENT_KEY, entry.getKey());
            for (String valueKey : DependentOptions.VALUE_KEYS) {
                String value = entry.getValue();
                boolean isNegated = value.startsWith(DEPENDENT_IS_NOT_PREFIX);
                setValue(prefix + DependentOptions.MUST_BE_KEY, isNegated ? DependentOptions.NOT_BE_VALUE : DependentOptions.BE_VALUE);
                if(isNegated) {
                    value = value.substring(DEPENDENT_IS_NOT_PREFIX.length());
                }
                setStringValue(prefix + valueKey, value);
            }
        }
    }

    /**
     * Their names are stored as the separator in the built option's settings; the IgnoreEntirely
     * name is also what the checked exclude box writes.
     */
    public static final OptionValue IGNORE_VALUE = new OptionValue("Ignore", "Ignore the command line switch", "Just use the value on the command line");
    public static final OptionValue IGNORE_ENTIRELY_VALUE = new OptionValue("IgnoreEntirely", "Exclude this option entirely from command line", "This option is only used for enabling/disabling other options");
    /**
     * Choices for the name-value separator, matched by name in findSeparator; the first, a space,
     * is both the form default and the fallback.
     */
    private static List<OptionValue> SEPARATORS = Arrays.asList (
            new OptionValue(" ", "Space"),
            new OptionValue("=", "="),
            new OptionValue(":", ":"),
            new OptionValue("-", "-"),
            new OptionValue("", "No Separator"),
            IGNORE_VALUE,
            IGNORE_ENTIRELY_VALUE
    );

    /**
     * Linear search by name that returns Space when nothing matches, including when name is null.
     */
    private static OptionValue findSeparator(String name) {
        for (OptionValue separator : SEPARATORS) {
            if (separator.getName().equals(name)) {
                return separator;
            }
        }
        return SEPARATORS.get(0);
    }

    private static final OptionValue HORIZONTAL_VALUE = new OptionValue("Horizontal", "Horizontal", "Show all options on the same horizontal row");
    private static final OptionValue VERTICAL_VALUE = new OptionValue("Vertical", "Vertical", "Show the options stacked vertically");
    private static final String DEPENDENTS_NAME = "dependents";
    /**
     * Put before a dependency value to mean the dependent option must not have that value;
     * buildOption adds it and the three-argument constructor strips it.
     */
    static final String DEPENDENT_IS_NOT_PREFIX = "***dependentIsNot***";

    /**
     * Maps a radioAlignment choice to an Alignment; any other value throws
     * IllegalArgumentException.
     */
    static Alignment toAlignment(OptionValue value) {
        if (value.equals(HORIZONTAL_VALUE)) {
            return Alignment.HORIZONTAL_ALIGN;
        } else if (value.equals(VERTICAL_VALUE)) {
            return Alignment.VERTICAL_ALIGN;
        }
        throw new IllegalArgumentException("invalid: " + value);
    }

    /**
     * @param availableForBothAlphabets whether the user can add an option that only applies to a specific type of sequence
     * @param existingCommandLineSwitches the command line switches already in use by other options
     */
    OptionCreationOptions(boolean availableForBothAlphabets, Set<String> existingCommandLineSwitches) {
        super();

        // Kept as the caller's set itself, so later changes to it show up in the duplicate check.
        this.existingSwitches = existingCommandLineSwitches;

        // Properties group: switch, label, type, texts, choices, ranges and default editors.
        Options commonOptions = this.addChildOptions("properties", "Properties", "");

        this.commandLineSwitch = commonOptions.addStringOption("commandLine", "Command Line Switch:", "", "command line switch");
        this.commandLineSwitch.setDescription("<html>This is the value specified on the command line followed by the value of the option.<br>" +
                "For checkbox options this is the value specified when the checkbox is on. When a checkbox is off, no value is used<html>");
        this.label = commonOptions.addStringOption("label", "Option label:", "", "label for this option");
        this.label.setDescription("The label displayed next to this option inside Geneious.");

        this.optionType = commonOptions.addComboBoxOption("type", "Option type:", OPTION_TYPES, OPTION_TYPES.get(0));

        description = commonOptions.addMultipleLineStringOption("description", "Option description:", "", 5, true);
        description.setDescription("The description for this option, which can be html if it starts with an <html> tag. " +
                "The description appears as a tooltip on the option like this");
        description.setFillHorizontalSpace(true);
        description.setFixedWidthFont(false);
        help = commonOptions.addMultipleLineStringOption("help", "Option help:", "", 5, true);
        help.setHelp("The help for this option, which can be html if it starts with an &lt;html&gt; tag. Help appears as " +
                "a little ? button next to the option like this");
        help.setFillHorizontalSpace(true);
        help.setFixedWidthFont(false);

        fillHorizontalSpace = commonOptions.addBooleanOption("fillHorizontalSpace", "Expand input component to fill horizontal space", false);
        fillHorizontalSpace.setDescription("<html><p width=500>Causes this option to expand horizontally to fill available space for the input component. To make it further expand to fill all possible space by removing space to the left of the label, assign this option a value for 'Row ID'<p></html>");

        // Starts with no choices; the three-argument constructor fills them for choice types.
        List<PossibleValue> list = new ArrayList<>();
        possibleValues = commonOptions.addCustomOption(new PossibleValueOption("possibleValues", "Possible Values:", list));

        // Minimum and maximum share one row and each accepts any int, so only
        // verifyOptionsAreValid relates them to the default.
        beginAlignHorizontally("", false);
        intMin = commonOptions.addIntegerOption("intMin", "Minimum value:", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        intMax = commonOptions.addIntegerOption("intMax", "Maximum value", 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        endAlignHorizontally();

        beginAlignHorizontally("", false);
        doubleMin = commonOptions.addDoubleOption("doubleMin", "Minimum value:", 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
        doubleMax = commonOptions.addDoubleOption("doubleMax", "Maximum value", 0.0, -Double.MAX_VALUE, Double.MAX_VALUE);
        endAlignHorizontally();

        defaultString = commonOptions.addStringOption("defaultString", "Default value:", "");
        defaultMultiLineString = commonOptions.addMultipleLineStringOption("defaultMultipleLineStringOption", "Default value:", "", 5, false);
        defaultInteger = commonOptions.addIntegerOption("defaultInteger", "Default value:", 0);
        // defaultCombo starts with only the EMPTY_VALUE placeholder; the possible-values listener
        // replaces it once choices exist.
        defaultDouble = commonOptions.addDoubleOption("defaultDouble", "Default value:", 0.0);         defaultCombo = commonOptions.addComboBoxOption("defaultCombo", "Default value:", Collections.singletonList(EMPTY_VALUE), EMPTY_VALUE);

        // The boolean default has an empty label, so a separate label is placed beside it;
        // updateVisibility shows that label only together with the checkbox.
        commonOptions.beginAlignHorizontally();
        this.defaultValueLabel = commonOptions.addLabel("Default Value:");
        defaultBoolean = commonOptions.addBooleanOption("defaultBoolean", "", false);
        commonOptions.endAlignHorizontally();

        // Keeps defaultCombo in step with the possible values, falling back to the placeholder and
        // disabling the combo when the list is empty or hidden.
        SimpleListener possibleValuesListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                List possibleValues = OptionCreationOptions.this.possibleValues.getOptionValues();
                defaultCombo.setPossibleValues(possibleValues.isEmpty() ? Collections.singletonList(EMPTY_VALUE) : possibleValues);
                defaultCombo.setEnabled(OptionCreationOptions.this.possibleValues.isVisible() && !possibleValues.isEmpty());
            }
        };
        this.possibleValues.addChangeListener(possibleValuesListener);

        ((EditableObjectOrderingPanel)this.possibleValues.getComponent()).addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                possibleValuesListener.objectChanged();
            }
        });
        // Run once so defaultCombo starts from the current, empty list.
        possibleValuesListener.objectChanged();

        // On a type change, shows and hides fields for the new type, then refreshes which value
        // field each dependency row shows.
        SimpleListener optionTypeListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                // Switching away from the label type clears a switch that still has the label prefix
                if(OptionCreationOptions.this.optionType.getValue() != LABEL_TYPE && OptionCreationOptions.this.commandLineSwitch.getValue().startsWith(LABEL_PREFIX)) {
                    OptionCreationOptions.this.commandLineSwitch.setValue("");
                }
                ((OptionTypeOptionValue)optionType.getValue()).updateVisibility();
                updateDependents();
            }
        };
        this.optionType.addChangeListener(optionTypeListener);

        // The default, Space, matches findSeparator's fallback.
        nameValueSeparator = commonOptions.addComboBoxOption("nameValueSeparator", "Name-Value Separator", SEPARATORS, SEPARATORS.get(0));
        
        excludeBooleanOption = commonOptions.addBooleanOption("excludeBooleanOptionFromCommandLine", IGNORE_ENTIRELY_VALUE.getLabel(), false);
        excludeBooleanOption.setDescription(IGNORE_ENTIRELY_VALUE.getDescription());
        uncheckedCommandLine = commonOptions.addStringOption("booleanOptionUncheckedCommandLine", "Command line option when unchecked (optional):", "");
        // Makes the unchecked command line text depend on the exclude box being false.
        excludeBooleanOption.addDependent(uncheckedCommandLine, false);
        uncheckedCommandLine.setDescription("Normally a checkbox option won't provide any command line flag when unchecked. Specify a value here to provide one when the option is unchecked.");

        // Layout group: radio alignment, boxed section name, row ID and the advanced flag.
        Options layoutOptions = addChildOptions("layout", "Layout", "");
        radioAlignment = layoutOptions.addComboBoxOption("radioAlignment", "Radio Options Layout:", Arrays.asList(VERTICAL_VALUE, HORIZONTAL_VALUE), VERTICAL_VALUE);
        sectionName = layoutOptions.addStringOption("sectionName", "Boxed Section Name:", "");
        sectionName.setDescription("<html><p width=600>This option will be grouped together with other options with " +
                "the same section name in a box with this heading. " +
                "If a checkbox option label matches a section name of some other options (but isn't in that section itself), " +
                "the checkbox will appear as part of the section heading.</p></html>");
        rowId = layoutOptions.addStringOption("rowId", "Row ID (group options with same ID in same horizontal row):", "");
        rowId.setDescription("<html><p width=600>All options with the same ID will appear in the same horizontal row. " +
                "The ID is not displayed to the user. Putting just a single option in its own horizontal row will cause it to " +
                "horizontally centre within the row.</p></html>");
        advancedOption = layoutOptions.addBooleanOption("advancedOption", "Advanced (make this option appear in the 'more options' section)", false);


        Options availabilityOptions = addChildOptions("availability", "Availability", "");
        // Built only when both alphabets are allowed; otherwise alphabets stays null and the built
        // option gets null alphabets.
        alphabets = availableForBothAlphabets ? AlphabetOptionValue.addSequenceTypeOption("Available on sequence type: ", availabilityOptions, AlphabetOptionValue.NUCLEOTIDE_OR_AMINO_ACID) : null;
        if(alphabets != null) {
            alphabets.setDescription("Optionally limit this option to only showing up on specific types on input sequences");
        }
         platforms = PlatformOptionValue.addPlatformOption(availabilityOptions, PlatformOptionValue.ALL_PLATFORMS);
        platforms.setDescription("Optionally limit this option to only showing up on specific platforms");

        // Repeated dependency rows; the template row offers the existing switches as the options
        // to depend on.
        MultipleOptions dependentsWrapper = addChildOptions(DEPENDENTS_NAME, "Dependents", "").addMultipleOptions("dependents", new DependentOptions(new ArrayList<String>(existingCommandLineSwitches)), false);
        this.dependents = dependentsWrapper;

        // The first visibility pass runs only here, after every field it touches, including
        // nameValueSeparator, radioAlignment and dependents, has been assigned; running it earlier
        // would hit null fields.
        optionTypeListener.objectChanged();
        // Rows added or removed later also get the value field for the current type.
        this.dependents.addChangeListener(this::updateDependents);
        setVerticallyCompact(true);
    }

    /**
     * Updates every existing row and the master options too, so each row shows the value editor
     * that matches the current type.
     */
    private void updateDependents() {
        for (Options dependent : dependents.getValues()) {
            ((DependentOptions)dependent).updateVisibleValues((OptionTypeOptionValue) optionType.getValue());
        }
        ((DependentOptions)dependents.getMasterOptions()).updateVisibleValues((OptionTypeOptionValue) optionType.getValue());
    }


    /**
     * One dependency row, laid out as "This option value must be or not be a value for option X to
     * be enabled". It holds four value editors; updateVisibleValues leaves one visible and the
     * others keep whatever they hold.
     */
    static class DependentOptions extends Options {

        private static final String DEPENDENT_KEY = "dependent";
        private static final String VALUE_STRING_KEY = "valueString";
        private static final String VALUE_INT_KEY = "valueInt";
        private static final String VALUE_CHECKBOX_KEY = "valueCheckbox";
        private static final String VALUE_DOUBLE_KEY = "valueDouble";
        private static final String MUST_BE_KEY = "mustBe";
        private static final OptionValue BE_VALUE = new OptionValue("be", "be");
        private static final OptionValue NOT_BE_VALUE = new OptionValue("not_be", "not be");

        /**
         * Checked in this order by getActiveValue; updateVisibleValues shows only the key named by
         * the option type.
         */
        private static final List<String> VALUE_KEYS = Arrays.asList(VALUE_STRING_KEY, VALUE_INT_KEY, VALUE_CHECKBOX_KEY, VALUE_DOUBLE_KEY);

        /**
         * Builds the row and offers dependentNames as the options to depend on.
         */
        public DependentOptions(List<String> dependentNames) {
            this();
            setDependentNames(dependentNames);
        }

        /**
         * The dependent combo starts with one blank choice until setDependentNames replaces it.
         */
        public DependentOptions() {
            beginAlignHorizontally();
            addLabel("This option value must");
            addComboBoxOption(MUST_BE_KEY, "", Arrays.asList(BE_VALUE, NOT_BE_VALUE), BE_VALUE);
            addStringOption(VALUE_STRING_KEY, "", "");
            addIntegerOption(VALUE_INT_KEY, "", 0);
            addBooleanOption(VALUE_CHECKBOX_KEY, "", false);
            addDoubleOption(VALUE_DOUBLE_KEY, "", 0.0);
            final List<OptionValue> list = Collections.singletonList(new OptionValue("", ""));
            addComboBoxOption(DEPENDENT_KEY, "for option", list, list.get(0));
            addLabel("to be enabled");
            endAlignHorizontally();
        }


        /**
         * Returns the text of the first visible value editor and throws IllegalStateException if
         * none is visible.
         */
        public String getActiveValue() {
           for (String valueKey : VALUE_KEYS) {
                Option option = getOption(valueKey);
                if(option.isVisible()) {
                    return option.getValueAsString();
                }
            }
           throw new IllegalStateException("Can't find visible option type");
        }

        /**
         * False when "not be" is chosen, which makes buildOption add DEPENDENT_IS_NOT_PREFIX.
         */
        public boolean isMustBeSelected() {
            return BE_VALUE.equals(getValue(MUST_BE_KEY));
        }

        // Sets the options this option can depend on, always offering an empty choice first
        public void setDependentNames(List<String> dependentNames) {
            // Works on a copy so the caller's list isn't changed when the blank name is inserted.
            List<String> names = new ArrayList<>(dependentNames);
            if(!names.contains("")) {
                names.add(0, "");
            }
            //noinspection unchecked
            final List<OptionValue> optionValues = (List<OptionValue>) names.stream().map(dependentName -> {
                // The blank name gets a single space as its label; buildOption treats a selected
                // blank name as no dependency.
                return new OptionValue(dependentName, dependentName.equals("") ? " " : dependentName);
            }).collect(Collectors.toList());

            getDependentOption().setPossibleValues(optionValues);
        }

        private ComboBoxOption<OptionValue> getDependentOption() {
            //noinspection unchecked
            return (ComboBoxOption<OptionValue>)getOption(DEPENDENT_KEY);
        }

        /**
         * Read back from the combo, so the list includes the blank choice.
         */
        private List<String> getDependentNames() {
            return getDependentOption().getPossibleOptionValues().stream().map(OptionValue::getName).collect(Collectors.toList());
        }

        /**
         * Saves the offered names as well, so the XML constructor can restore the same choices.
         */
        @Override
        public org.jdom.Element toXML() {
            Element element = super.toXML();
            element.addContent(XMLSerializer.stringListToXml("dependentNames", getDependentNames()));
            return element;
        }

        /**
         * Restores values from XML, then the saved names; the blank name is already in the saved
         * list, so it isn't added twice.
         */
        public DependentOptions(Element element) throws XMLSerializationException {
            super(element);
            setDependentNames(XMLSerializer.stringListFromXml(element.getChild("dependentNames")));
        }

        /**
         * Shows only the value editor named by the type; with the base getValueFieldName that is
         * the string editor.
         */
        public void updateVisibleValues(OptionTypeOptionValue value) {
            String fieldName = value.getValueFieldName();
            for (String valueKey : VALUE_KEYS) {
                getOption(valueKey).setVisible(valueKey.equals(fieldName));
            }
        }
    }


    /**
     * Hides every default editor except option; types whose supplier gives null are skipped.
     * Passing null, as the password and label types do, hides them all. Dropdown and radio share
     * defaultCombo, so it is set twice with the same result.
     */
    void showOnlyOption(Option option) {
        for (Option oneOption : Lists.transform(OPTION_TYPES, new Function<OptionTypeOptionValue, Option>() {
            public Option apply(OptionTypeOptionValue o) {
                return o.getDefaultOption();
            }
        })) {
            if(oneOption != null) {
                oneOption.setVisible(oneOption == option);
            }
        }
    }

    /**
     * Placeholder choice for defaultCombo while there are no possible values.
     */
    private static final OptionValue EMPTY_VALUE = new OptionValue("empty", "(Empty)");

    /**
     * Effective switch name used by buildOption and the duplicate check. With only PROTEIN
     * selected the stripped name gets "protein_only_option_" in front, with only NUCLEOTIDE
     * "nucleotide_only_option_"; with both, or with no alphabet selector, no prefix is added. A
     * list without NUCLEOTIDE gets the protein prefix even if PROTEIN is missing too.
     */
    private String getCommandLineSwitch() {
        String switchName = CommandLineOption.stripOptionPrefix(commandLineSwitch.getValue().trim());
        List<SequenceDocument.Alphabet> alphabets = this.alphabets == null ? null : this.alphabets.getValue().getAlphabets();
        if(alphabets != null) {
            if(!alphabets.contains(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                switchName = "protein_only_option_" + switchName;
            } else if(!alphabets.contains(SequenceDocument.Alphabet.PROTEIN)) {
                switchName = "nucleotide_only_option_" + switchName;
            }
        }
        return switchName;
    }

    /**
     * Reads the fields visible for the current type and passes them to that type's createOption;
     * an empty description or help becomes null.
     */
    public CommandLineOption buildOption() {
        String description = this.description.getValue();
        String help = this.help.getValue();
        Map<String, String> dependencies = new LinkedHashMap<>();

        // Rows with the blank dependent name are skipped. The LinkedHashMap keeps row order, and
        // if two rows name the same option the later row's value replaces the earlier one.
        for (Options dependent : dependents.getValues()) {
            DependentOptions dependentOptions = (DependentOptions) dependent;
            String dependentOptionName = dependentOptions.getDependentOption().getValueAsString();
            if(dependentOptionName.length() > 0) {
                // For example, a "not be" row with value 3 for option k stores k mapped to
                // DEPENDENT_IS_NOT_PREFIX + "3".
                dependencies.put(dependentOptionName, (dependentOptions.isMustBeSelected() ? "" : DEPENDENT_IS_NOT_PREFIX) + dependentOptions.getActiveValue());
            }
        }

        // The separator slot holds the chosen separator for types that show it, either
        // IgnoreEntirely or the unchecked text for checkboxes, and an empty string for the label
        // type, which shows neither.
        String separator = "";
        if (nameValueSeparator.isVisible()) {
            separator = nameValueSeparator.getValue().getName();
        }
        else if(excludeBooleanOption.isVisible()) {
            if(excludeBooleanOption.getValue()) {
                separator = IGNORE_ENTIRELY_VALUE.getName();
            }
            else {
                separator = uncheckedCommandLine.getValue();
            }
        }

        // Alphabets are null when the form has no alphabet selector.
        CommandLineOption.OptionSettings settings = new CommandLineOption.OptionSettings(
                alphabets == null ? null : alphabets.getValue().getAlphabets(),
                platforms.getValue().getPlatforms(),
                separator,
                advancedOption.getValue(), fillHorizontalSpace.getValue(),
                sectionName.getValue(), rowId.getValue());
        settings.setDependencies(dependencies);
        return optionType.getValue().createOption(
                getCommandLineSwitch(),
                label.getValue(),
                "".equals(description) ? null : description,
                "".equals(help) ? null : help,
                settings);
    }

    void setCommandLineSwitch(String commandLine) {
        commandLineSwitch.setValue(commandLine);
    }

    /**
     * Requires the form to have been built with availableForBothAlphabets, since alphabets is null
     * otherwise.
     */
    void setAlphabets(List<SequenceDocument.Alphabet> alphabets) {
        this.alphabets.setValue(AlphabetOptionValue.forAlphabets(alphabets));
    }

    /**
     * Sets the current type's default editor; the password and label types supply no editor, so
     * another type must be selected first.
     */
    void setDefaultValue(Object value) {
        //noinspection unchecked
        optionType.getValue().defaultOptionSupplier.get().setValue(value);
   }

    void setDescriptionText(String description) {
        this.description.setValue(description);
    }

    void setHelp(String help) {
        this.help.setValue(help);
    }

    void setOptionLabel(String label) {
        this.label.setValue(label);
    }

    void setPlatforms(List<Utils.Platform> platforms) {
        this.platforms.setValue(PlatformOptionValue.forPlatforms(platforms));
    }

    /**
     * Inner class, so each type reads and toggles the outer form's fields directly. Its flags fix
     * which fields it shows; subclasses supply createOption and may override the switch and
     * value-field hooks.
     */
    abstract class OptionTypeOptionValue extends OptionValue {
        private final boolean showPossibleValues;
        private final boolean showIntRange;
        private final boolean showDoubleRange;
        private final boolean showSeparator;
        private boolean isBooleanType;
        private final Supplier<Option> defaultOptionSupplier;
        private boolean showAlignment;

        OptionTypeOptionValue(String name, String label, boolean showPossibleValues, boolean showIntMinAndMax, boolean showDoubleMinAndMax, boolean showSeparator, boolean showAlignment, boolean isBoolean, Supplier<Option> defaultOptionToShow) {
            super(name, label);
            this.showPossibleValues = showPossibleValues;
            this.showIntRange = showIntMinAndMax;
            this.showDoubleRange = showDoubleMinAndMax;
            this.showSeparator = showSeparator;
            this.isBooleanType = isBoolean;
            defaultOptionSupplier = defaultOptionToShow;
            this.showAlignment = showAlignment;
        }

        /**
         * Order matters at the end: defaultValueLabel copies defaultBoolean's visibility, so it
         * must follow showOnlyOption.
         */
        void updateVisibility() {
            possibleValues.setVisible(showPossibleValues);
            intMin.setVisible(showIntRange);
            intMax.setVisible(showIntRange);
            doubleMin.setVisible(showDoubleRange);
            doubleMax.setVisible(showDoubleRange);
            nameValueSeparator.setVisible(showSeparator);
            excludeBooleanOption.setVisible(isBooleanType);
            uncheckedCommandLine.setVisible(isBooleanType);
            showOnlyOption(defaultOptionSupplier.get());
            commandLineSwitch.setVisible(hasCommandLineSwitch());
            radioAlignment.setVisible(showAlignment);
            defaultValueLabel.setVisible(defaultBoolean.isVisible());
        }

        abstract CommandLineOption createOption(String commandLineSwitch, String label, String description, String help, CommandLineOption.OptionSettings settings);

        /**
         * Names the DependentOptions value editor used for this type; the base choice is the
         * string editor.
         */
        String getValueFieldName() {
            return DependentOptions.VALUE_STRING_KEY;
        }

        public Option getDefaultOption() {
            return defaultOptionSupplier.get();
        }

        /**
         * The label type overrides this to false, which hides its switch field.
         */
        boolean hasCommandLineSwitch() {
            return true;
        }
    }

    /**
     * Returns null when the form is valid, otherwise a message for the first problem found.
     */
    @Override
    public String verifyOptionsAreValid() {
        // Checks on the raw switch apply only while the switch field is shown, so the label type
        // skips them.
        if(commandLineSwitch.isVisible()) {
            final String switchValue = commandLineSwitch.getValue().trim();
            if("".equals(switchValue)) {
                return "Command line switch cannot be empty as this is used to uniquely identify the option. Use the '" + IGNORE_VALUE.getLabel() + "' or '" + IGNORE_ENTIRELY_VALUE.getLabel() + "' Name-Value separator to exclude the switch from the command line.";
            }
            if(switchValue.startsWith(LABEL_PREFIX)) {
                return "command line switches cannot start with \"" + LABEL_PREFIX + "\"";
            }
        }
        // Compares the effective name, after prefix stripping and with any alphabet prefix, so the
        // same switch under a different alphabet limit counts as distinct.
        if(existingSwitches.contains(getCommandLineSwitch())) {
            return "This command line switch is in use by another option";
        }
        // Applies only to the dropdown and radio types.
        if(possibleValues.isVisible() && possibleValues.getValue().isEmpty()) {
            return "Possible values cannot be empty";
        }
        // Applies only to the integer type. For example, default 0 with minimum 1 and maximum 10
        // fails here, while default 5 passes.
        if(intMin.isVisible() && (defaultInteger.getValue() < intMin.getValue() || defaultInteger.getValue() > intMax.getValue())) {
            return "Default integer value must be within the range specified by the minimum and maximum values. " +
                    "Default value=" + defaultInteger.getValue() + " Minimum=" + intMin.getValue() + " Maximum=" +intMax.getValue();
        }

        return null;
    }
}
