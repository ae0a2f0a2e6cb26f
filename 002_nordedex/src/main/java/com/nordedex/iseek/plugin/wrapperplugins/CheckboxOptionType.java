package com.nordedex.iseek.plugin.wrapperplugins;

import java.util.function.Supplier;

/**
 * Makes check-box options as boolean options that start at the default boolean of the creation
 * options.
 */
class CheckboxOptionType extends OptionCreationOptions.OptionTypeOptionValue {
    final OptionCreationOptions creationOptions;

    CheckboxOptionType(OptionCreationOptions creationOptions, String name, String label, boolean showPossibleValues,
            boolean showIntMinAndMax, boolean showDoubleMinAndMax, boolean showSeparator, boolean showAlignment, boolean isBoolean,
            Supplier defaultOptionToShow) {
        // The superclass is an inner class of OptionCreationOptions, so this qualified call binds
        // it to the same instance that later supplies the default.
        creationOptions.super(name, label, showPossibleValues, showIntMinAndMax, showDoubleMinAndMax, showSeparator, showAlignment, isBoolean, defaultOptionToShow);
        this.creationOptions = creationOptions;
    }

    @Override
    CommandLineOption createOption(String name, String label, String description, String help,
                                   CommandLineOption.OptionSettings settings) {
        return new CommandLineOption.BooleanOption(name, label, description, help,
                creationOptions.defaultBoolean.getValue(), settings);
    }

    @Override
    String getValueFieldName() {
        return "valueCheckbox";
    }
}
