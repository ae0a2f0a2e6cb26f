/*
 * Turns the single-line text setting of one OptionCreationOptions instance into a StringField
 * option. The field's default comes from defaultString, read at createOption time.
 * getValueFieldName is inherited unchanged.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import java.util.function.Supplier;

class TextOptionType extends OptionCreationOptions.OptionTypeOptionValue {
    final OptionCreationOptions creationOptions;

    TextOptionType(OptionCreationOptions creationOptions, String name, String label, boolean showPossibleValues,
            boolean showIntMinAndMax, boolean showDoubleMinAndMax, boolean showSeparator, boolean showAlignment, boolean isBoolean,
            Supplier defaultOptionToShow) {
        // The qualified super call binds the inner superclass to the given creationOptions.
        creationOptions.super(name, label, showPossibleValues, showIntMinAndMax, showDoubleMinAndMax, showSeparator, showAlignment, isBoolean, defaultOptionToShow);
        this.creationOptions = creationOptions;
    }

    @Override
    CommandLineOption createOption(String name, String label, String description, String help,
                                   CommandLineOption.OptionSettings settings) {
        // The default is read now rather than in the constructor, so it reflects the current
        // setting.
        return new CommandLineOption.StringField(name, label, description, help, creationOptions.defaultString.getValue(), settings);
    }
}
