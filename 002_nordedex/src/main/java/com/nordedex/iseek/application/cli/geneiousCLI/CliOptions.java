/*
 * Holds the CLI switches that JCommander fills from the parsed arguments, and checks them with
 * validate before any action runs. Unset fields stay null or keep their defaults. Relative paths
 * are resolved against workingDirectory. Helper queries split inputs into database-prefixed
 * entries and file entries. Most of these helpers dereference inputs, so they rely on validate
 * having rejected a null or empty input list.
 */
package com.nordedex.iseek.application.cli.geneiousCLI;

import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;
import com.beust.jcommander.Parameters;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.iseek.application.cli.CliRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@Parameters()
public class CliOptions {

    public static final String NAME_VALUE_SEPARATOR = "=";
    /**
     * Marks parameters as advanced through descriptionKey; the --import-mode declaration spells
     * this same value as a literal.
     */
    public static final String ADVANCED_KEY = "advanced";

    /**
     * Every field with help = true is also read by hasHelpOption, and setting any of them turns
     * off all the checks in validate.
     */
    @Parameter(names = {"--help", "-h"}, description = "Display help", help = true, hidden = true)
    public boolean help;

    @Parameter(names = {"--examples"}, description = "Display Examples", help = true, hidden = true)
    public boolean examples;

    /**
     * Stays null when -i is absent; validate then fails unless a help option is set.
     */
    @Parameter(names = { "-i", "--input" }, order = 1, variableArity = true, description = "The file(s) to be used " +
            "as an input in any format supported by Geneious. Each file should be separated by a space. Files can be " +
            "prepended with a database name to load input documents from a databases for example 'LOCAL:results/sequence1' will " +
            "load the 'sequence1' document from the 'results' folder in your local database.")
    public List<String> inputs;

    @Parameter(names = { "-l", "--list" }, order = 2, description = "List available operation ids. Use --filter <text> to only show operations related to <text>", help = true)
    public boolean list;

    @Parameter(names = { "-p", "--operation" }, order = 3, description = "The name of the operation to run, use -l or --list to get a list of these. This can be either the " +
            "operation's name or its unique id. Please be aware that an operation's name may " +
            "change in future versions of Geneious but that its unique id will never change")
    public String operation;

    @Parameter(names = { "-o", "--output" }, order = 4, description = "A single output file in any format supported by Geneious. " +
            "All result documents of the operation/workflow should be exportable in the output file format. This behaviour can be modified using the advanced --multi-file flag. " +
            "Output can be prepended with a database name eg 'LOCAL:' to output to a database instead of a file, see --examples for an example.")
    public String output = "output.geneious";

    @Parameter(names = { "-m", "--multi-file" }, order = 5, descriptionKey = ADVANCED_KEY, description = "If this flag is present, then operations which produce multiple result documents will have each result exported as a separate file. " +
            "The format of each file will be the same as the format specified in --output, and any incompatible results will be exported as .geneious. " +
            "This flag can also be used to append the result document name to your output file.")
    public boolean multiFile = false;

    @Parameter(names = { "-w", "--workflow" }, order = 6, description = "A .geneiousWorkflow file to run (These can be created "
            + "by exporting a workflow from Geneious). Any standard workflows bundled with Geneious will also show "
            +"up as document operations in --list")
    public String workflow;

    @Parameter(names = { "-v", "--version" }, order = 7, descriptionKey = ADVANCED_KEY, description = "Display the version", help = true)
    public boolean version;

    @Parameter(names = { "-iid", "--installationId" }, order = 7, descriptionKey = ADVANCED_KEY, description = "Display the installation id", help = true)
    public boolean installationId;

    @Parameter(names = { "-t", "--options" }, order = 8, descriptionKey = ADVANCED_KEY, variableArity = true, description = "Set specific options during an *operation* or *workflow* " +
            "in the form of <name>=<value>. Separate multiple options with a space")
    public List<String> options;

    @Parameter(names = { "-it", "--import-options" }, order = 9, descriptionKey = ADVANCED_KEY, variableArity = true, description = "Set specific options during *import* " +
            "in the form of <name>=<value>. Separate multiple options with a space")
    public List<String> importOptions;

    @Parameter(names = { "-et", "--export-options" }, order = 10, descriptionKey = ADVANCED_KEY, variableArity = true, description = "Set specific options during *export* " +
            "in the form of <name>=<value>. Separate multiple options with a space")
    public List<String> exportOptions;

    @Parameter(names = { "-tf", "--options-for" }, order = 11, descriptionKey = ADVANCED_KEY, description = "List the *operation* or *workflow file* options. Use " +
            "--filter <text> to only show options related to <text> and use --advanced to include advanced options", help = true)
    public String optionsFor;

    @Parameter(names = { "-itf", "--import-options-for" }, order = 12, descriptionKey = ADVANCED_KEY, variableArity = true, description = "List the *import* options for importing a file or a group of similar files. Must provide at least 1 file after this " +
            "command and all files specified must exist", help = true)
    public List<String> importOptionsFor;

    @Parameter(names = { "-etf", "--export-options-for" }, order = 13, descriptionKey = ADVANCED_KEY, description = "List the *export* options for when exporting results into a provided file. Must provide a file after " +
            "this command eg \"output.fastq\" (the file does not need to exist)", help = true)
    public String exportOptionsFor;

    @Parameter(names = "--load-plasmid-database", descriptionKey = ADVANCED_KEY, order = 13, description = "If this flag is present, then the operation will load the default plasmid database. This is needed for running the " +
            "Annotate_From_Database operation or any workflows which rely on it.")
    public boolean loadPlasmidDatabase;

    @Parameter(names = "--data-independent-defaults", descriptionKey = ADVANCED_KEY, order = 14, description = "Some operations adjust default option values depending on " +
            "the input data provided. For example a blast operation will automatically set the default database to search based on " +
            "whether the input sequence is a nucleotide or protein. This option forces all default option values to be the ones shown by --options-for, " +
            "regardless of the input data")
    public boolean dataIndependentDefaults;

    @Parameter(names = { "-x", "--options-file"}, order = 15, descriptionKey = ADVANCED_KEY, description = "A .optionprofile file containing an operation and all it's options. This can be obtained by exporting " +
            "an options profile found in Geneious. This is the recommended way to run operations with complicated options.")
    public String optionsFile;

    public static final String ADVANCED_FLAG = "--advanced";
    @Parameter(names = ADVANCED_FLAG, hidden = true, description = "Can be added to display advanced options")
    public boolean advanced = false;

    @Parameter(names = "--filter", hidden = true)
    public String filter = null;

    public static final String WORKING_DIRECTORY_FLAG = "--workingDirectory";
    @Parameter(names = WORKING_DIRECTORY_FLAG, hidden = true, descriptionKey = ADVANCED_KEY, description = "The working directory which this operation should be run in, the "
            + "default is for operations to be run in the terminal's current working directory. File paths should be absolute. Not supported on MacOS")
    public String workingDirectory = System.getProperty("user.dir");

    @Parameter(names = "--log-level", hidden = true, description = "A string specifying what level of logging should be printed. "
            + "Used values are [FINE, INFO, WARNING, SEVERE, OFF].")
    public String logLevel = "WARNING";


    @Parameter(names = "--include-id", order = 15, descriptionKey = ADVANCED_KEY, description = "If present then the unique id of each operation will be included when --list is used")
    public boolean includeId;

    /**
     * The unnamed main parameter collects every positional argument; any non-empty list fails
     * validation as an unrecognised command.
     */
    @Parameter(hidden = true)
    public List<String> commands;

    /**
     * ImportModeValidator checks the value during parsing, before validate runs.
     */
    @Parameter(
            names = "--import-mode",
            descriptionKey = "advanced",
            description = "Controls how multiple files and sequences will be imported "
                    + "which may effect how the operation behaves. "
                    + "Accepted values: "
                    + "one-sequence-list (import all sequences and files "
                    + "into one combined sequence list) "
                    + "sequence-list-per-file (import each file specified on the command line "
                    + "to a separate sequence list) "
                    + "separate-sequences (import all sequences as separate "
                    + "sequence documents). "
                    + "Note that this will be overridden in some situations such as when there "
                    + "are too many sequences to store separately or the format has special "
                    + "handling for multiple files (e.g. SAM/BAM format). Default: one-sequence-list",
            validateValueWith = ImportModeValidator.class
    )
    public String importMode;

    /**
     * The checks run in order, and the first one that fails throws. The input check comes before
     * the checks that stream inputs, so getFileInputs never sees null there. Example: "-i a.fa -w
     * f.geneiousWorkflow -p x" passes the input check and then fails on the single-operation rule.
     */
    public void validate() throws ParameterException {
        if (hasHelpOption()) {
            return; // skip validation if any help option is used
        }
        check(
                "Unrecognised command" + (commands != null ? (commands.size() > 1 ? "s: " : ": ") + Arrays.toString(commands.toArray()) : "") + " please use --help to see a list of available commands",
                commands != null && !commands.isEmpty()
        );
        check(
                "No input files were detected. Please provide at least 1 input file using -i or --input",
                inputs == null || inputs.isEmpty()
        );
        check(
                "Geneious Cli currently only supports running a single workflow, operation or options file. Each command can contain at max one of \"--workflow\", \"--operation\" or \"--options-file\"",
                workflow != null && (operation != null || optionsFile != null) || (operation != null && optionsFile != null)
        );
        check(
                "The workflow file: [" + workflow + "] does not exist, please check that you have spelled the file name correctly and included the file extension",
                workflow != null && !resolveFile(workflow).exists()
        );
        {
            // Only inputs without a database prefix are checked on disk, each resolved against
            // workingDirectory.
            String[] missing = getFileInputs().filter(
                    fileName -> !resolveFile(fileName).exists()
            ).toArray(String[]::new);
            check(
                    "The following input files do not exist: " + Arrays.toString(missing) + ", please check that you have spelled the file names correctly and included the file extensions",
                    missing.length > 0
            );
        }
        {
            String[] directories = getFileInputs().filter(
                    fileName -> resolveFile(fileName).isDirectory()
            ).toArray(String[]::new);
            check(
                    "Geneious Cli does not currently support importing directories: " + Arrays.toString(directories),
                    directories.length > 0
            );
        }
        check(
                "The --options-file specified does not exist: " + optionsFile + ", please check that you have spelled the file name correctly and included the file extension",
                optionsFile != null && !resolveFile(optionsFile).exists()
        );
        // Example: "-o results" resolves to <workingDirectory>/results, which has no extension, so
        // it fails. "-o out.fasta" passes, and a database-prefixed value skips the test.
        check(
                "You must specify either a database, or a file extension if -o or --output is provided (use \"geneious --examples\" to see examples). If -o or --output is not provided, then the results will be output as \"output.geneious\"",
                output != null
                        && !CliRunner.hasDatabasePrefix(output)
                        && FileUtilities.getFileNameExtension(
                        resolveFile(output)
                ).isEmpty()
        );
    }

    /**
     * The boolean states the failure condition rather than the success condition: true throws
     * ParameterException with the message.
     */
    private void check(String errorMsg, boolean shouldFailTest) throws ParameterException {
        if (shouldFailTest) {
            throw new ParameterException(errorMsg);
        }
    }

    /**
     * Reads each public field annotated with help = true through reflection. A field counts as
     * active when it is true, a non-blank String, or a non-empty List, so "--options-for" followed
     * by blanks counts as inactive.
     */
    private boolean hasHelpOption() {
        for (Field field : CliOptions.class.getFields()) {
            Parameter p = field.getAnnotation(Parameter.class);
            if (p != null && p.help()) {
                try {
                    Object value = field.get(this);
                    boolean b = value instanceof Boolean && (boolean) value;
                    boolean s = value instanceof String && !((String) value).trim().isEmpty();
                    boolean l = value instanceof List && !((List<?>) value).isEmpty();
                    if (b || s || l) return true; // Found an active help option
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return false;
    }

    public File resolveFile(String pathToFile) {
        // Follows Path.resolve: with workingDirectory "/data", "a.fa" becomes "/data/a.fa", and an
        // absolute "/tmp/b.fa" stays "/tmp/b.fa".
        return Paths.get(workingDirectory).resolve(Paths.get(pathToFile)).toFile();
    }

    public List<String> getDatabaseInputs() {
        // Returns an unmodifiable list and keeps input order.
        return inputs.stream().filter(CliRunner::hasDatabasePrefix).collect(Collectors.toUnmodifiableList());
    }
    public Stream<String> getFileInputs() {
        // Builds a new lazy stream on each call, so validate can filter it twice.
        return inputs.stream().filter(filePath -> !CliRunner.hasDatabasePrefix(filePath));
    }

    public boolean hasDatabaseInput(){
        // Grouped as (inputs non-empty and any non-blank input is prefixed) OR output is prefixed,
        // so writing to a database alone makes this true.
        return inputs.size() > 0 && inputs.stream().anyMatch(
                filePath -> !filePath.trim().isEmpty() && CliRunner.hasDatabasePrefix(filePath)
        ) || CliRunner.hasDatabasePrefix(output);
    }

    public boolean allInputsAreFiles(){
        // False for an empty list or when any entry is blank.
        return inputs.size() > 0 && inputs.stream().allMatch(
                filePath -> !filePath.trim().isEmpty() && !CliRunner.hasDatabasePrefix(filePath)
        );
    }

    public boolean allInputsAreDatabase(){
        // Unlike allInputsAreFiles, this tolerates null inputs and does not reject blank entries.
        return inputs != null && inputs.size() > 0 && inputs.stream().allMatch(
                CliRunner::hasDatabasePrefix
        );
    }
    public boolean hasNoOperation(){
        // An options file counts as an operation, and a blank operation name counts as none.
        return (operation == null || operation.isBlank()) && optionsFile == null;
    }

    public boolean hasNoWorkflow(){
        return workflow == null || workflow.isBlank();
    }

    public boolean firstInputIsDatabase(){
        return inputs != null && !inputs.isEmpty() && CliRunner.hasDatabasePrefix(inputs.get(0));
    }
}
