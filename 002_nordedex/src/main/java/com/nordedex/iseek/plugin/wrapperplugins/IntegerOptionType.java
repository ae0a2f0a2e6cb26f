/*
 * Turns the integer settings of one OptionCreationOptions instance into an IntegerField option.
 * The default, lower bound and upper bound are read from the shared instance only inside
 * createOption. The object can therefore be built early and still pick up any later edits to those
 * settings.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import java.util.function.Supplier;

class IntegerOptionType extends OptionCreationOptions.OptionTypeOptionValue {
    final OptionCreationOptions creationOptions;

    IntegerOptionType(OptionCreationOptions creationOptions, String name, String label, boolean showPossibleValues,
            boolean showIntMinAndMax, boolean showDoubleMinAndMax, boolean showSeparator, boolean showAlignment, boolean isBoolean,
            Supplier defaultOptionToShow) {
        // A qualified super call is required because the superclass is an inner class; it ties
        // this object to the creationOptions passed in.
        creationOptions.super(name, label, showPossibleValues, showIntMinAndMax, showDoubleMinAndMax, showSeparator, showAlignment, isBoolean, defaultOptionToShow);
        this.creationOptions = creationOptions;
    }

    @Override
    CommandLineOption createOption(String name, String label, String description, String help,
                                   CommandLineOption.OptionSettings settings) {
        return new CommandLineOption.IntegerField(name, label, description, help,
                creationOptions.defaultInteger.getValue(), creationOptions.intMin.getValue(), creationOptions.intMax.getValue(),
                settings);
    }

    @Override
    String getValueFieldName() {
        // Fixed name for this type; the decimal type returns valueDouble instead.
        return "valueInt";
    }
}
