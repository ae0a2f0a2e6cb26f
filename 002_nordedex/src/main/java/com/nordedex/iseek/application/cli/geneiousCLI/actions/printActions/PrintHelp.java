/*
 * Prints the command-line usage text that JCommander builds from the CliOptions fields, hiding
 * parameters whose description key is "advanced" unless the advanced flag is set. It then adds
 * hints for the advanced and examples flags.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.printActions;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterDescription;
import com.beust.jcommander.Parameterized;
import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.ExtendedCliAction;
import com.nordedex.utilities.TaskProgress;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PrintHelp implements CliAction, ExtendedCliAction {
    @Override
    public boolean matches(CliOptions cliOptions) {
        return cliOptions.help;
    }

    @Override
    public void doAction(CliOptions cliOptions, TaskProgress taskProgress) throws DocumentOperationException {
        // A fresh JCommander is built around the already-parsed options and given an empty parse
        // before its program name is set to geneious for the usage heading.
        JCommander commander = JCommander.newBuilder().addObject(cliOptions).build();
        commander.parse("");
        commander.setProgramName("geneious");
        printUsageForJCommander(commander, cliOptions.advanced);
    }

    /**
     * Displays all the commands available when running the CLI
     *
     * @param commander      the JCommander used to parse user's input
     * @param showAdvanced   set <code>true</code> to show all available fields, <code>false</code> otherwise
     */
    private void printUsageForJCommander(JCommander commander, boolean showAdvanced) {
        Set<Map.Entry<Parameterized, ParameterDescription>> fields = commander.getFields().entrySet();
        // Entries to hide are collected here and removed only after the loop, rather than while
        // iterating the same set.
        Set<Map.Entry<Parameterized, ParameterDescription>> entriesToRemove = new HashSet<>();
        for (Map.Entry<Parameterized, ParameterDescription> entry : fields) {
            Parameterized key = entry.getKey();

            String descriptionKey = key.getParameter().descriptionKey();
            if (!showAdvanced && descriptionKey.equals("advanced")) {
                entriesToRemove.add(entry);
            }
        }

        // Removing from the entry set removes the advanced parameters from the fields map that
        // usage() reads; after printing, they are put back through getFields() so the parameters
        // stay registered.
        fields.removeAll(entriesToRemove);
        commander.usage();
        for (Map.Entry<Parameterized, ParameterDescription> entry : entriesToRemove) {
            commander.getFields().put(entry.getKey(), entry.getValue());
        }

        if (!showAdvanced) {
            StatusLogger.printLine("Use [--advanced] to see all available commands including how to set options");
        }

        StatusLogger.printLine("Use [--examples] to see examples");
        StatusLogger.newLine();
    }
}
