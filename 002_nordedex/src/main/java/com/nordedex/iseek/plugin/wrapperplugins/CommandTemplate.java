/*
 * Turns a stored command-line template into the argument array used to launch a wrapped program.
 * buildArgs first chooses the executable, which is the Java runtime when the template starts with
 * "java " and the given path otherwise. It then fills in the CPU count, splits the rest on
 * whitespace and expands each token. [option.NAME] tokens emit just that option, [otherOptions]
 * emits every option not placed elsewhere plus the extra arguments, and any other token gets file,
 * folder and plugin-path substitution. Option arguments come from recursive walks over the Options
 * tree, and addOptionArgument turns each value into flags according to that option's entry in
 * optionMap.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PasswordOption;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class CommandTemplate {
    /**
     * Placeholder tokens are matched as literal text inside the template.
     */
    public static final String INPUT_FILE_NAMES = "[inputFileNames]";

    public static final String NUMBER_OF_CPUS = "[numberOfCpus]";

    public static final String INPUT_REF_SEQ_FILE_NAME = "[inputRefSeqFileName]";

    public static final String INPUT_FOLDER_NAME = "[inputFolderName]";

    public static final String OTHER_OPTIONS = "[otherOptions]";

    /**
     * Per-option placeholders have the form [option.NAME]; OPTION_PLACEHOLDER shows that pattern
     * with the literal word optionName in place of a real name.
     */
    private static final String OPTION_PREFIX = "[option.";
    private static final String OPTION_NAME = "optionName";

    public static final String OPTION_PLACEHOLDER = OPTION_PREFIX + OPTION_NAME + "]";

    private final String commandLine;

    private final String description;

    CommandTemplate(String commandLine, String description) {
        this.commandLine = commandLine;
        this.description = description;
    }

    public String getCommandLine() {
        return commandLine;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the text between the prefix and the closing bracket, so "[option.-k]" gives "-k", or
     * null for any token of another shape. The whole whitespace-separated token has to match, so
     * "x[option.-k]" is not recognised.
     */
    private static String optionNameFromPlaceholder(String placeholder) {
        if(!placeholder.startsWith(OPTION_PREFIX) || !placeholder.endsWith("]")) {
            return null;
        }
        return placeholder.substring(OPTION_PREFIX.length(), placeholder.length() - 1);
    }

    String[] buildArgs(String executablePath, String inputRefSeqFileName, List<String> inputFileNames,
                       Options wrapperParams, List<String> otherOptions, Map<String, String> optionMap, File inputFolderFile, File pluginDirectory) throws DocumentOperationException {
        String commandLine = this.commandLine.trim();

        List<String> args = new ArrayList<String>();

        // JAVA_PREFIX ends in a space, so "java -jar tool.jar" matches, but a template that is
        // just "java" after trimming does not.
        if (commandLine.startsWith(JAVA_PREFIX)) {
            commandLine = commandLine.substring(JAVA_PREFIX.length()).trim();
            args.add(SystemUtilities.getJavaExecutable());
        }
        else {
            args.add(executablePath);
        }

        // Replaced in the whole string before splitting, so the CPU count also works when it is
        // embedded inside a larger token.
        commandLine = commandLine.replace(NUMBER_OF_CPUS, "" + Runtime.getRuntime().availableProcessors());

        // File, folder and plugin paths are only substituted after this split, so spaces inside
        // those paths do not break them into several arguments.
        List<String> argPlaceholders = Utils.split(Pattern.compile("\\s+"), commandLine);

        List<String> specifiedOptions = new ArrayList<String>();
        // First pass gathers every explicitly placed option name, so [otherOptions] can leave
        // those options out even when it comes before their placeholders.
        for (String placeholder : argPlaceholders) {
            String optionName = optionNameFromPlaceholder(placeholder);
            if(optionName == null) {
                continue;
            }
            specifiedOptions.add(optionName);
        }

        for (String placeholder : argPlaceholders) {
            String optionName = optionNameFromPlaceholder(placeholder);
            if(optionName != null) {
                // An empty exclusion list combined with onlyInclude limits the walk to options
                // with exactly that name, searched through every child group.
                args.addAll(collectOptionArgs(wrapperParams, optionMap, Collections.<String>emptyList(), optionName));
            }
            else if (placeholder.equals(OTHER_OPTIONS)) {
                // All options not placed explicitly come first, followed by otherOptions in the
                // order given.
                args.addAll(collectOptionArgs(wrapperParams, optionMap, specifiedOptions, null));
                args.addAll(otherOptions);
            } else {
                if(placeholder.contains("[pluginPath]")) {
                    try {
                        // Canonicalising the plugin directory can fail with IOException, which is
                        // rethrown wrapped in DocumentOperationException.
                        placeholder = placeholder.replace("[pluginPath]", pluginDirectory.getCanonicalPath());
                    } catch (IOException e) {
                        throw new DocumentOperationException(e);
                    }
                }
                if(placeholder.contains(INPUT_REF_SEQ_FILE_NAME)) {
                    placeholder = placeholder.replace(INPUT_REF_SEQ_FILE_NAME, inputRefSeqFileName);
                }
                if(placeholder.contains(INPUT_FOLDER_NAME)) {
                    placeholder = placeholder.replace(INPUT_FOLDER_NAME, inputFolderFile.toString());
                }
                // A stand-alone [inputFileNames] token becomes one argument per file, and no
                // argument at all for an empty list.
                if (placeholder.equals(INPUT_FILE_NAMES)) {
                    for (String inputFileName : inputFileNames) {
                        args.add(inputFileName);
                    }
                } else {
                    // When the placeholder is embedded in a longer token it must stand for exactly
                    // one file, so "--in=[inputFileNames]" with files a and b throws.
                    if (placeholder.contains(INPUT_FILE_NAMES) && inputFileNames.size() != 1) {
                        throw new DocumentOperationException("With multiple input files the '" + INPUT_FILE_NAMES + "' variable should be a stand-alone argument");
                    }
                    args.add(placeholder.replace(INPUT_FILE_NAMES, inputFileNames.get(0)));
                }
            }
        }

        return args.toArray(new String[args.size()]);
    }

    /**
     * @param wrapperParams Where the options come from
     * @param excludedOptions A list of names of options to NOT include in the returned options list
     * @param onlyInclude In case you want ONLY to specify a single option in the command line array
     */
    private List<String> collectOptionArgs(Options wrapperParams, Map<String, String> optionMap, List<String> excludedOptions, String onlyInclude) throws DocumentOperationException {
        ArrayList<String> toReturn = new ArrayList<String>();
        collectOptionArgsInto(toReturn, wrapperParams, optionMap, excludedOptions, onlyInclude);
        return toReturn;
    }

    /**
     * Depth-first walk: a group's own options are emitted in order before descending into each
     * child group, and the exclusion and onlyInclude filters apply at every level.
     */
    private void collectOptionArgsInto(List<String> toReturn, Options wrapperParams, Map<String, String> optionMap,
                                              List<String> excludedOptions, String onlyInclude) throws DocumentOperationException {
        for (Options.Option option : wrapperParams.getOptions()) {
            if((excludedOptions.contains(option.getName())) ||
                    (onlyInclude != null && !onlyInclude.equals(option.getName()))) {
                continue;
            }
            addOptionArgument(optionMap, toReturn, option);
        }
        for (Options childOptions : wrapperParams.getChildOptions().values()) {
            collectOptionArgsInto(toReturn, childOptions, optionMap, excludedOptions, onlyInclude);
        }
    }

    private void addOptionArgument(Map<String, String> optionMap, List<String> toReturn, Options.Option option) throws DocumentOperationException {
        // Hidden, disabled and label options produce no arguments.
        if (!option.isVisible() || option instanceof Options.LabelOption || !option.isEnabled()) {
            return;
        }
        // The emitted flag is the option name without any alphabet prefix, while optionMap is
        // looked up with the full name.
        String name = CommandLineOption.stripOptionPrefix(option.getName());
        String command = optionMap.get(option.getName());
        // A mapping equal to the IGNORE_ENTIRELY_VALUE name drops the option whatever its value
        // is.
        if (OptionCreationOptions.IGNORE_ENTIRELY_VALUE.getName().equals(command)) {
            return;
        }

        // A true boolean emits only its flag. A false one emits the mapped text as a single
        // argument, for example "--no-x", and emits nothing when there is no mapping or it is
        // empty.
        if (option instanceof Options.BooleanOption) {
            if((Boolean)((Options.BooleanOption)option).getValue()) {
                toReturn.add(name);
            }
            else if(command != null && !command.isEmpty()) {
                toReturn.add(command);
            }
        }
        else {
            boolean splitOnSpaces = true;
            Object value = option.getValue();
            // value must not be null, since toString is called on it directly.
            String valueAsString = value.toString();

            if ("".equals(valueAsString)) {
                return;// Ignore empty Strings
            }

            // Multi-line text is trimmed and written to a temporary file whose path replaces the
            // value and is kept as a single argument; text that is blank after trimming emits
            // nothing.
            if (option instanceof Options.MultipleLineStringOption) {
                try {
                    String newValue = valueAsString.trim();
                    if (newValue.isEmpty()) {
                        return;
                    }
                    File tempFile = FileUtilities.createTempFile("tempFile", ".txt", false);
                    FileUtilities.writeTextToFile(tempFile, newValue);

                    valueAsString = tempFile.getPath();
                } catch (IOException e) {
                    throw new DocumentOperationException(e);
                }
                splitOnSpaces = false;
            }

            // The password text replaces the value string and is never split on spaces.
            if(option instanceof PasswordOption) {
                valueAsString = ((PasswordOption) option).getPassword();
                splitOnSpaces = false;
            }

            // A mapping equal to the IGNORE_VALUE name emits only the value, with no flag.
            if (OptionCreationOptions.IGNORE_VALUE.getName().equals(command)) {
                if (splitOnSpaces) {
                    toReturn.addAll(splitArguments(valueAsString));
                } else {
                    toReturn.add(valueAsString);
                }
            } else if (command == null || " ".equals(command)) {// With space
                if (option instanceof Options.StringOption) {
                    splitOnSpaces = false;
                }
                toReturn.add(name);
                if (splitOnSpaces) {
                    toReturn.addAll(splitArguments(valueAsString));
                } else {
                    toReturn.add(valueAsString);
                }
            }
            else {//without space
                toReturn.add(name + command + valueAsString);
            }
        }
    }

    /**
     * String.split on one space turns consecutive spaces into empty arguments and drops trailing
     * empty strings.
     */
    private List<String> splitArguments(String valueAsString) {
        // Split the argument on single spaces
        return Arrays.asList(valueAsString.split(" "));
    }

    /**
     * Uses the same trimmed-prefix test as buildArgs, so the two agree on which templates run
     * under Java.
     */
    public boolean isJavaCommand() {
        return commandLine != null && commandLine.trim().startsWith(JAVA_PREFIX);
    }

    public static final String JAVA_PREFIX = "java ";
}
