/*
 * Turns CLI arguments into exactly one action run. The constructor parses the arguments into
 * CliOptions, applies the log level, validates the options and instantiates every concrete
 * CliAction subtype found by a Reflections scan. run may be called once: it takes the first action
 * that matches the options and runs it against a progress context. It applies a license check to
 * actions that are not CliActionBase.
 */
package com.nordedex.iseek.application.cli.geneiousCLI;

import com.beust.jcommander.JCommander;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.LogsAccessor;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliActionBase;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.ExtendedCliAction;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.utilities.TaskProgress;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.reflections.Reflections;

/**
 * Runs the CLI action that matches the parsed options.
 */
public class CliRunner {
    private final CliOptions options;
    private final TaskProgress context;
    /**
     * One-shot guard flipped atomically by markRunStarted.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final List<CliAction> actions;

    public CliRunner(String... args) {
        args = HeadlessOperationUtilities.cleanArgs(args, true);
        // Replaces the default uncaught-exception handler for every thread in the JVM, not only
        // for this runner.
        Thread.setDefaultUncaughtExceptionHandler(com.nordedex.iseek.application.cli.CliRunner.createUncaughtExceptionHandler((File) null));
        this.options = new CliOptions();
        JCommander commander = JCommander.newBuilder().addObject(options).build();
        commander.parse(args);

        // Set before validate, so the requested logging level is already in effect when validate
        // runs.
        LogsAccessor.setPrintLogsToStandardOutLevel(Level.parse(this.options.logLevel));
        options.validate();
        this.context = new TaskProgress();
        // Copied into an ArrayList because keepLicensedActions removes entries in place, and
        // Collectors.toList makes no promise that its list can be changed.
        actions = new ArrayList<>(loadActions());
    }

    public void keepLicensedActions() {
        actions.removeIf(action -> !(action instanceof ExtendedCliAction));
    }

    /**
     * Run the CLI.
     * @throws DocumentOperationException If the action fails.
     * @throws NoCommandsFoundException If no supported command was found.
     */
    public void run() throws DocumentOperationException, NoCommandsFoundException {
        markRunStarted();
        CliAction action = findAction();
        try {
            if (action == null) {
                throw new NoCommandsFoundException(
                        "No supported commands were found, please make sure your spelling is correct and that you have activated a license at least once in the GUI or in your geneious.properties file. Use --examples to see examples of some commands to run."
                );
            }
            action.doAction(options, context);
        } finally {
            // Runs even when no action was found or the action threw.
            context.finish();
        }
    }

    private List<CliAction> loadActions() {
        // Abstract types are skipped. The order of the list follows the scan result, and
        // findAction takes the first match from it.
        return new Reflections(CliAction.class)
                .getSubTypesOf(CliAction.class)
                .stream()
                .filter((clazz) -> !Modifier.isAbstract(clazz.getModifiers()))
                .map(this::instantiateAction)
                .collect(Collectors.toList());
    }

    private CliAction instantiateAction(Class<? extends CliAction> clazz) {
        try {
            // Needs a no-argument constructor that is accessible here; otherwise
            // IllegalStateException is thrown with the cause attached.
            return clazz.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalStateException(
                "Could not instantiate CLI action: "+ clazz.getName() +
                    ", this may be because it does not have a default, empty constructor",
                e
            );
        }
    }

    // Ensure this runner has not been run previously
    private void markRunStarted() {
        // getAndSet makes a second call fail even when it comes from another thread.
        if (started.getAndSet(true)) {
            throw new IllegalStateException("Cannot run the same CLI object multiple times");
        }
    }

    @Nullable
    private CliAction findAction() {
        // Only the first matching action is considered. If it fails the license test below, null
        // is returned rather than trying a later match.
        CliAction action = actions.stream().filter((a) -> a.matches(options)).findFirst().orElse(null);
        if (action == null) { //no matching action found
            return null;
        }
        if (action instanceof CliActionBase) { //this action is always available
            return action;
        }

        //other actions are only available with a license
        boolean luckyCaseTest = License.hasLicenseBeenSet() && License.isProVersion();
        return luckyCaseTest ? action : null;
    }
}
