/*
 * Turns the decimal settings of one OptionCreationOptions instance into a DoubleField option. The
 * default, minimum and maximum are read from that shared instance only when createOption runs, so
 * any changes made to them before then are what the field receives.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import java.util.function.Supplier;

class DecimalOptionType extends OptionCreationOptions.OptionTypeOptionValue {
    final OptionCreationOptions creationOptions;

    DecimalOptionType(OptionCreationOptions creationOptions, String name, String label, boolean showPossibleValues,
            boolean showIntMinAndMax, boolean showDoubleMinAndMax, boolean showSeparator, boolean showAlignment, boolean isBoolean,
            Supplier defaultOptionToShow) {
        // The superclass is an inner class of OptionCreationOptions, so this qualified super call
        // binds it to the same enclosing instance that createOption later reads.
        creationOptions.super(name, label, showPossibleValues, showIntMinAndMax, showDoubleMinAndMax, showSeparator, showAlignment, isBoolean, defaultOptionToShow);
        this.creationOptions = creationOptions;
    }

    @Override
    CommandLineOption createOption(String name, String label, String description, String help,
                                   CommandLineOption.OptionSettings settings) {
        return new CommandLineOption.DoubleField(name, label, description, help,
                creationOptions.defaultDouble.getValue(), creationOptions.doubleMin.getValue(), creationOptions.doubleMax.getValue(),
                settings);
    }

    @Override
    String getValueFieldName() {
        // Fixed name for this type; the integer type returns valueInt instead.
        return "valueDouble";
    }
}
