/*
 * Handles the version flag by printing the branch name obtained from CliRunner; no other option is
 * read.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.printActions;

import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.ExtendedCliAction;
import com.nordedex.utilities.TaskProgress;

public class PrintVersion implements CliAction, ExtendedCliAction {
    @Override
    public boolean matches(CliOptions cliOptions) {
        return cliOptions.version;
    }

    @Override
    public void doAction(CliOptions cliOptions, TaskProgress taskProgress) throws DocumentOperationException {
        String branchName = CliRunner.getBranchName();
        // A null branch name prints nothing at all, so the flag can produce no output.
        if (branchName != null) {
            StatusLogger.printLine("Branch Name: " + branchName);
        }
    }
}
