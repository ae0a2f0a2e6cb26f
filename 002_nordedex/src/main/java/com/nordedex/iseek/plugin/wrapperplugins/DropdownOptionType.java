/*
 * Turns the shared settings of one OptionCreationOptions instance into a DropdownOption. The
 * default and the list of choices are both read at createOption time. This type does not override
 * getValueFieldName, so it keeps the inherited behaviour.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import java.util.function.Supplier;

class DropdownOptionType extends OptionCreationOptions.OptionTypeOptionValue {
    final OptionCreationOptions creationOptions;

    DropdownOptionType(OptionCreationOptions creationOptions, String name, String label, boolean showPossibleValues,
            boolean showIntMinAndMax, boolean showDoubleMinAndMax, boolean showSeparator, boolean showAlignment, boolean isBoolean,
            Supplier defaultOptionToShow) {
        // The inner superclass needs an enclosing instance, supplied here by the qualified super
        // call.
        creationOptions.super(name, label, showPossibleValues, showIntMinAndMax, showDoubleMinAndMax, showSeparator, showAlignment, isBoolean, defaultOptionToShow);
        this.creationOptions = creationOptions;
    }

    @Override
    CommandLineOption createOption(String name, String label, String description, String help,
                                   CommandLineOption.OptionSettings settings) {
        // The default comes from defaultCombo and the choices from possibleValues; nothing here
        // checks that the default is one of those choices.
        return new CommandLineOption.DropdownOption(name, label, description, help,
                creationOptions.defaultCombo.getValue(), creationOptions.possibleValues.getOptionValues(), settings);
    }
}
