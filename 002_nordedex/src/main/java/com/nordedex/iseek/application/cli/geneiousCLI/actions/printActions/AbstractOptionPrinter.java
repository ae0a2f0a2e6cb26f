package com.nordedex.iseek.application.cli.geneiousCLI.actions.printActions;

import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;

import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractOptionPrinter implements CliAction {

    /**
     * Prints all available options given to the console
     *
     * @param options   the options to print
     * @param cliOptions the CLI options which includes the configuration on how to print each option
     */
    protected void printOptionsFor(Options options, com.nordedex.iseek.application.cli.geneiousCLI.CliOptions cliOptions) {
        String filter = cliOptions.filter;
        boolean showAdvanced = cliOptions.advanced || filter != null;
        int numOptions = printOptionsForRecursive(options, "", filter, showAdvanced);
        printWarningMessagesIfNeeded(options, numOptions, cliOptions);
    }

    /**
     * Prints all options described by a set of options.<br>
     * This method will recursively step into nested sets of options and print those also
     *
     * @param options          the set of Options
     * @param parentFieldNames the name of the parent field which created this set of options
     * @param filter           Will only display options which contain this filter
     * @return The number of options printed
     */
    private int printOptionsForRecursive(Options options, String parentFieldNames, String filter, boolean showAdvancedOptions) {
        int numberOfOptions = 0;
        if (options == null) {
            return numberOfOptions;
        }
        for (Options.Option option : (List<Options.Option>) (List) options.getOptions()) {
            String optionName = option.getName();
            String optionLabel = option.getLabel();
            String optionDefaultValue = option.getDefaultValue().toString();
            String optionPossibleValues = option.getPossibleValues();
            String optionDescription = option.getDescription();
            if (isIrrelevantOption(option)) {
                continue;
            }
            if (!showAdvancedOptions && option.isAdvanced()) {
                continue;
            }
            if (!anyFieldsContainFilterIgnoreCase(filter, optionName, option.getLabel(), optionPossibleValues, parentFieldNames)) {
                continue;
            }
            printOptionTitle(parentFieldNames + optionName);
            printLabel(optionLabel);
            printDefaultValue(optionDefaultValue);
            printAvailableOptionsFor(optionPossibleValues);
            printDescription(optionDescription);
            numberOfOptions++;
        }

        for (Map.Entry nestedOptions : (Set<Map.Entry>) (Set) options.getChildOptions().entrySet()) {
            numberOfOptions += printOptionsForRecursive((Options) nestedOptions.getValue(), parentFieldNames +
                    (String) nestedOptions.getKey() + ".", filter, showAdvancedOptions);
        }
        return numberOfOptions;
    }

    /**
     * Only prints some useful messages (if relevant) to allow easier navigation
     */
    private void printWarningMessagesIfNeeded(Options options, int numberOfOptions,
                                       com.nordedex.iseek.application.cli.geneiousCLI.CliOptions cliOptions) {
        StatusLogger.newLine();
        if (numberOfOptions == 0) {
            StatusLogger.printLine("No options found, options which depend on input sequence cannot be shown ");
            return;
        }

        boolean usingFilter = cliOptions.filter != null;
        if (options != null && !cliOptions.advanced && options.hasAdvancedOptions() && !usingFilter) {
            StatusLogger.printLine("Advanced Options have not been shown. Use \"--advanced\" to show advanced options");
        }
        String endMessage = "Listed " + numberOfOptions + " options";
        if (!usingFilter && numberOfOptions > 5) {
            endMessage += ". Use \"--filter <text>\" to only show options related to <text>";
        }
        StatusLogger.printSummary(endMessage, 0, false);
    }
    
    /**
     * Verifies if any of the fields passed in contains the String filter given ignoring the case.
     * If the filter given is null or an empty the method will return <code>true</code> directly.
     *
     * @param filter A string used to filter. It is case-insensitive.
     * @param fields The fields to check for the filter. <code>null</code> fields are skipped
     * @return <code>true</code> if any of the fields contains the filter or if the filter is not set or empty.
     *         Returns <code>false</code> if none match
     */
    private boolean anyFieldsContainFilterIgnoreCase(String filter, String... fields) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        String searchFilter = filter.toLowerCase();
        for (String field : fields) {
            if (field == null) {
                continue;
            }
            String lowerField = field.toLowerCase();
            if (lowerField.contains(searchFilter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if an option given is the results of a divider or label which we should not show
     *
     * @param option the option to check
     * @return <code>true</code> if the option should not be shown, <code>false</code> otherwise.
     */
    private boolean isIrrelevantOption(Options.Option<?, ?> option) {
        String optionDefaultValue = option.getDefaultValue().toString();
        // the dividers appear like this
        return (Object) option instanceof Options.LabelOption ||
                !option.isVisible() ||
                optionDefaultValue.isEmpty() &&
                        (option.getName().contains("customComponent") || option.getName().contains("divider_"));
    }

    /**
     * Prints the option name
     */
    private void printOptionTitle(String optionName) {
        StatusLogger.printIndented(optionName, 1);
    }

    private void printLabel(String optionLabel) {
        if (optionLabel == null || optionLabel.isEmpty()) {
            return;
        }
        optionLabel = optionLabel.replaceAll("\\R", " ");
        StatusLogger.printIndented("[Label: " + optionLabel + "]", 2);
    }

    private void printDefaultValue(String optionDefaultValue) {
        if (optionDefaultValue.isEmpty()) {
            return;
        }
        StatusLogger.printIndented("[Default: " + optionDefaultValue + "]", 2);
    }

    private void printDescription(String optionDescription) {
        if (optionDescription == null || optionDescription.isEmpty()) {
            return;
        }
        optionDescription = optionDescription.replaceAll("\\R", " ");
        StatusLogger.printIndented("[Description: " + optionDescription + "]", 2);
    }

    /**
     * Displays information about the possible values an option takes
     */
    private void printAvailableOptionsFor(String optionPossibleValues) {
        if (optionPossibleValues == null) {
            optionPossibleValues = "Text";
        }
        // each possible value is on its own line
        String[] lines = optionPossibleValues.split("\\R");
        if (lines.length > 1) {
            StatusLogger.printIndented("[Accepts: ", 2);
            for (String line : lines) {
                line = line.trim();
                if (!line.isEmpty()) {
                    StatusLogger.printIndented(line, 3);
                }
            }
            StatusLogger.printIndented("]", 2);
        } else {
            StatusLogger.printIndented("[Accepts: " + lines[0] + "]", 2);
        }
    }
}
