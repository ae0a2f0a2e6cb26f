/*
 * Turns one OptionCreationOptions instance into a RadioField option. It uses the same default
 * (defaultCombo) and choice list (possibleValues) as the dropdown type. It also passes a layout
 * value that it derives from radioAlignment.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import java.util.function.Supplier;

class RadioButtonOptionType extends OptionCreationOptions.OptionTypeOptionValue {
    final OptionCreationOptions creationOptions;

    RadioButtonOptionType(OptionCreationOptions creationOptions, String name, String label, boolean showPossibleValues,
            boolean showIntMinAndMax, boolean showDoubleMinAndMax, boolean showSeparator, boolean showAlignment, boolean isBoolean,
            Supplier defaultOptionToShow) {
        // The superclass is inner to OptionCreationOptions, so this qualified super call supplies
        // its enclosing instance.
        creationOptions.super(name, label, showPossibleValues, showIntMinAndMax, showDoubleMinAndMax, showSeparator, showAlignment, isBoolean, defaultOptionToShow);
        this.creationOptions = creationOptions;
    }

    @Override
    CommandLineOption createOption(String name, String label, String description, String help,
                                   CommandLineOption.OptionSettings settings) {
        // The raw radioAlignment value is passed through the static
        // OptionCreationOptions.toAlignment before reaching the field; every value is read when
        // this method runs.
        return new CommandLineOption.RadioField(name, label, description, help,
                creationOptions.defaultCombo.getValue(), creationOptions.possibleValues.getOptionValues(), settings,
                OptionCreationOptions.toAlignment(creationOptions.radioAlignment.getValue()));
    }
}
