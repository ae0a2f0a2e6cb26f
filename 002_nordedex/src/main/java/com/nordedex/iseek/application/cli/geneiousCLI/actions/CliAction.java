/*
 * Defines the contract for one command-line action, where the runner asks matches() whether the
 * action applies and then calls doAction() to carry it out.
 */
package com.nordedex.iseek.application.cli.geneiousCLI.actions;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.obfuscation.DontObfuscateClassName;
import com.nordedex.obfuscation.DontObfuscateMethodNames;
import com.nordedex.utilities.TaskProgress;

public interface CliAction extends DontObfuscateClassName, DontObfuscateMethodNames {

    /**
     * Returns true when this action should handle the given parsed command-line options.
     */
    boolean matches(CliOptions parameters);

    void doAction(CliOptions parameters, TaskProgress progress) throws DocumentOperationException;
}
