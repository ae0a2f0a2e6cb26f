/*
 * Entry point that decides whether the command line runs as a one-shot CLI action or starts the
 * main application. run and processArgs both normalize the arguments first: they strip them, put
 * "cli" in front, and append --help when nothing meaningful is left. Both then hand the result to
 * CliRunner. When no action matches, run launches the main program with a --workingDirectory
 * argument, while processArgs returns the prepared arguments to its caller. StatusLogger must be
 * initialized before any of this work logs.
 */
package com.nordedex.iseek.application.cli.geneiousCLI;

import com.beust.jcommander.ParameterException;
import com.nordedex.geneious.common.NativeWindowsMethods;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.launcherwrapper.LaunchISeekMainWithEnvironment;
import com.nordedex.utilities.parsing.JavaVersion;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CliLauncherWrapper {

    public static void main(String[] args) {
        if(SystemUtilities.isWindows()) {
            // Hide the console cursor while the CLI runs
            Boolean cursorVisible = NativeWindowsMethods.setConsoleCursorVisibility(false);
            // The Boolean may be null, so the restore hook is registered only when the call
            // returns TRUE.
            if(cursorVisible != null && cursorVisible) {
                // Make the cursor visible again on exit
                Runtime.getRuntime().addShutdownHook(new Thread(() -> NativeWindowsMethods.setConsoleCursorVisibility(true)));
            }
        }
        // The process exit code comes from run: 0 after a CLI action or a fallback launch, and 1
        // on a parameter error.
        System.exit(new CliLauncherWrapper().run(args));
    }

    /**
     * Compares the cleaned list but returns the original args when no help is needed. Example:
     * ["--advanced"] has size 1 and equals ADVANCED_FLAG, so the result is the cleaned list plus
     * "--help". ["--workingDirectory", "/d"] has size 2 and contains the flag, so it also gets
     * "--help". ["-i", "a.fa"] is returned unchanged.
     */
    public static String[] addHelpIfNoArgs(String[] args) {
        String[] cleaned = HeadlessOperationUtilities.cleanArgs(args, true);
        List<String> argsList = new ArrayList<>(Arrays.asList(cleaned));

        boolean shouldAddHelp = argsList.size() == 0;
        shouldAddHelp = shouldAddHelp || (argsList.size() == 1 && argsList.get(0).equals(CliOptions.ADVANCED_FLAG));
        shouldAddHelp = shouldAddHelp || (argsList.size() == 2 && argsList.contains(CliOptions.WORKING_DIRECTORY_FLAG));
        shouldAddHelp = shouldAddHelp || (argsList.size() == 3
                && argsList.contains(CliOptions.WORKING_DIRECTORY_FLAG)
                && argsList.contains(CliOptions.ADVANCED_FLAG));

        if(!shouldAddHelp) {
            return args;
        }
        argsList.add("--help");
        return argsList.toArray(new String[0]);
    }

    public static List<String> defaultJvmOptions() {
        // CMS collector options are returned only for Java 11 or earlier; later versions get an
        // empty list.
        if (JavaVersion.majorVersion <= 11) {
            return List.of("-XX:+UseConcMarkSweepGC");
        }
        return Collections.emptyList();
    }

    /**
     * A DocumentOperationException from the action is logged inside tryRunCommands and reported as
     * false. This path then falls through to launching the main program and still returns 0.
     */
    int run(String[] args) {
        StatusLogger.initialize();
        String[] prepared = normalizeArgs(args);
        // Records command-line mode using the prepared args before CliRunner parses them.
        HeadlessOperationUtilities.setStateOfCommandLineModeForGeneious(prepared);
        try {
            if (!tryRunCommands(prepared)) {
                LaunchISeekMainWithEnvironment.main(withWorkingDirectory(prepared));
            }
            return 0;
        } catch (ParameterException e) {
            StatusLogger.error(e.getMessage());
            return 1;
        }
    }

    /**
     * Unlike run, this path ends the JVM itself on a successful action (0) or a parameter error
     * (1). Otherwise it returns the normalized args for the caller to use.
     */
    public String[] processArgs(String[] args) {
        StatusLogger.initialize();
        // drop a trailing --cliForMac flag before normalizing the arguments
        String[] prepared = normalizeArgs(withoutCliForMacFlag(args));
        try{
            if(tryRunCommands(prepared)) {
                // Only exit the program if it is a successful CLI command.
                System.exit(0);
            }
        } catch (ParameterException e){
            StatusLogger.error(e.getMessage());
            System.exit(1);
        }
        return prepared;
    }

    private String[] normalizeArgs(String[] args) {
        return addHelpIfNoArgs(
                withCliPrefix(
                        HeadlessOperationUtilities.cleanArgs(args, false)));
    }

    /**
     * ParameterException can come from the CliRunner constructor, which parses and validates the
     * args. NoCommandsFoundException subclasses DocumentOperationException, so it has to be caught
     * first; otherwise Java rejects the later catch as unreachable.
     */
    private boolean tryRunCommands(String[] args) throws ParameterException {
        args = HeadlessOperationUtilities.cleanArgs(args, true);
        CliRunner runner = new CliRunner(args);
        // Removes every action that is not an ExtendedCliAction before anything is matched.
        runner.keepLicensedActions();
        try {
            runner.run();
        } catch (NoCommandsFoundException e) {
            return false;
        } catch (DocumentOperationException e) {
            StatusLogger.error("ERROR: " + e.getMessage());
            return false;
        }
        return true;
    }

    private String[] withWorkingDirectory(String[] args) {
        // Captured before the macOS override below, so the appended --workingDirectory is always
        // the directory the user launched from.
        String userDir = System.getProperty("user.dir");

        if(ProductName.isMacOS()){
            // user.dir is replaced before launching; the original directory is still passed on as --workingDirectory
            try {
                System.setProperty("user.dir", com.nordedex.iseek.application.cli.CliRunner.getInstallDirectory().getPath());
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }

        List<String> argsList = new ArrayList<>(Arrays.asList(args));
        // An explicit --workingDirectory from the user is kept, and no second one is added.
        if (!argsList.contains(CliOptions.WORKING_DIRECTORY_FLAG)) {
            argsList.add(CliOptions.WORKING_DIRECTORY_FLAG);
            argsList.add(userDir);
        }
        return argsList.toArray(new String[0]);
    }

    // Prepend "cli" unless the arguments already start with it
    private String[] withCliPrefix(String[] args) {
        // Example: ["-i", "a.fa"] becomes ["cli", "-i", "a.fa"], and an empty array becomes
        // ["cli"].
        if (args.length == 0 || !args[0].equals("cli")) {
            String[] newArgs = new String[args.length + 1];
            newArgs[0] = "cli";
            System.arraycopy(args, 0, newArgs, 1, args.length);
            return newArgs;
        }
        return Arrays.copyOf(args, args.length);
    }

    private String[] withoutCliForMacFlag(String[] args) {
        // Only the last argument is checked, so a --cliForMac anywhere else stays in the list.
        if (args.length > 0 && args[args.length - 1].equals("--cliForMac")) {
            return Arrays.copyOf(args, args.length - 1);
        }
        return Arrays.copyOf(args, args.length);
    }
}
