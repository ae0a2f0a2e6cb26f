package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.iseek.application.cli.CliRunner;

import java.util.Arrays;

/**
 * Utilities and constants for using Operations in Linux shell scripts and other headless apps.
 */
public class HeadlessOperationUtilities {

    public static final String CLI_PREFIX = "cli";

    private HeadlessOperationUtilities() {}

    /**
     * Sets the state of Geneious's headless mode for the given command line arguments.
     * If the arguments request headless mode, java.awt.headless has the value true, or Geneious is in
     * command line mode, then Geneious will run in headless mode.
     *
     * @param arguments the command-line arguments to the JVM
     */
    public static void setStateOfHeadlessModeForGeneious(String[] arguments) {
        setHeadless(CliRunner.containsHeadlessFlag(arguments) ||
                String.valueOf(Boolean.TRUE).equals(System.getProperty("java.awt.headless")) ||
                Geneious.isCommandLine());
    }

    public static void setHeadless(boolean headless) {
        Geneious.setHeadlessMode(headless);
    }

    /**
     * Sets the state of Geneious's command line mode based on whether the JVM has been launched in CLI mode
     *
     * @param arguments the command-line arguments to the JVM
     */
    public static void setStateOfCommandLineModeForGeneious(String[] arguments) {
        arguments = cleanArgs(arguments, false);
        boolean commandLineMode = arguments.length > 0 && arguments[0].equals(CLI_PREFIX);
        Geneious.setCommandLineMode(commandLineMode);
    }

    /**
     * Cleans arguments coming in from the JVM.
     * @param arguments the command-line arguments to the JVM
     * @param removeCliFlag Whether to remove 'cli' from args
     * @return the cleaned arguments
     */
    public static String[] cleanArgs(String[] arguments, boolean removeCliFlag) {
        if (arguments.length > 0) {
            if ("-distributionVersion".equals(arguments[0])) {
                arguments = Arrays.copyOfRange(arguments, 1, arguments.length);
            }
        }

        if (removeCliFlag && arguments.length > 0) {
            if (CLI_PREFIX.equals(arguments[0])) {
                arguments = Arrays.copyOfRange(arguments, 1, arguments.length);
            }
        }

        // Drop any named pipe arguments
        return Arrays.stream(arguments).filter(arg -> !arg.contains("NamedPipe")).toArray(String[]::new);
    }
}
