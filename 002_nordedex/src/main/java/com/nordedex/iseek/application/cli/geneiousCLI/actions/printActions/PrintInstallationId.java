/*
 * Prints the machine id from MachineIdSources when the installation-id flag is set; that single
 * line is the only output, and no other option is read.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions.printActions;

import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliActionBase;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.ExtendedCliAction;
import com.nordedex.iseek.application.b.MachineIdSources;
import com.nordedex.utilities.TaskProgress;

public class PrintInstallationId implements CliAction, ExtendedCliAction, CliActionBase {
    @Override
    public boolean matches(CliOptions cliOptions) {
        return cliOptions.installationId;
    }

    @Override
    public void doAction(CliOptions cliOptions, TaskProgress taskProgress) throws DocumentOperationException {
        // The id is concatenated as returned, so a null id prints as "null".
        StatusLogger.printLine("Installation id: " + MachineIdSources.getMachineId());
    }
}
