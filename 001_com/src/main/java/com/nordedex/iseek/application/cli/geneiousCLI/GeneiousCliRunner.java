/*
 * Parses command-line arguments into CliOptions, discovers every concrete CliAction subtype by
 * reflection, and runs the first one whose matches accepts the options. The constructor does all
 * the setup: argument cleaning, parsing, log-level configuration, validation and action loading.
 * run then picks an action and hands it the shared options and TaskProgress. An optional
 * removeNonDocumentActions call between the two narrows the candidates to ExtendedCliAction
 * instances. Each runner can run once, and its TaskProgress is finished after the action whether
 * it succeeds or throws.
 */
package com.nordedex.iseek.application.cli.geneiousCLI;

import com.beust.jcommander.JCommander;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.LogsAccessor;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliAction;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.ExtendedCliAction;
import com.nordedex.iseek.application.cli.geneiousCLI.actions.CliActionBase;
import com.nordedex.utilities.TaskProgress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.reflections.Reflections;

public class GeneiousCliRunner {

    /**
     * A null action covers both no match and a licensed action without a pro license, and both
     * surface as the same NoCommandsFoundException. finish still runs through the finally block,
     * but a second call fails in ensureNotRunTwice before the try and so leaves resources
     * untouched.
     */
    public void run() throws DocumentOperationException, NoCommandsFoundException {
        ensureNotRunTwice();
        CliAction matchingAction = findMatchingAction();
        try {
            if (matchingAction == null) {
                throw new NoCommandsFoundException("No supported commands were found, please make sure your spelling is correct and that you have " +
                        "activated a license at least once in the GUI or in your geneious.properties file. Use --examples to see examples of " +
                        "some commands to run.");
            } else {
                matchingAction.doAction(parameters, resources);
            }
        } finally {
            resources.finish();
        }
    }

    /**
     * Abstract subtypes are skipped because they cannot be constructed. Each remaining class must
     * offer a no-argument constructor, or loading fails with IllegalStateException during
     * construction.
     */
    private List<CliAction> loadActions() {
        Reflections reflections = new Reflections(CliAction.class);
        Set<Class<? extends CliAction>> allClasses =
                reflections.getSubTypesOf(CliAction.class);
        return allClasses.stream()
                .filter(clazz -> !Modifier.isAbstract(clazz.getModifiers()))
                .map(this::instantiateAction).collect(Collectors.toList());
    }

    private CliAction instantiateAction(Class<? extends CliAction> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new IllegalStateException("Could not instantiate CLI action: " + clazz.getName() +
                    ", this may be because it does not have a default, empty constructor", e);
        }
    }

    private final CliOptions parameters;
    private final TaskProgress resources;
    /**
     * Set to true by the first run call; being atomic, it lets only one of several concurrent
     * calls through.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * A mutable copy, so removeNonDocumentActions can prune it in place.
     */
    private final List<CliAction> actions;

    public GeneiousCliRunner(String... args) {
        String[] cleanArgs = HeadlessOperationUtilities.cleanArgs(args, true);

        Thread.setDefaultUncaughtExceptionHandler(CliRunner.createUncaughtExceptionHandler(null));

        parameters = new CliOptions();
        JCommander jc = JCommander.newBuilder()
                .addObject(parameters)
                .build();
        jc.parse(cleanArgs);

        // Level.parse throws IllegalArgumentException for an unrecognised name, so a bad log level
        // aborts construction before validate runs.
        LogsAccessor.setPrintLogsToStandardOutLevel(Level.parse(parameters.logLevel));

        parameters.validate();
        resources = new TaskProgress();
        actions = new ArrayList<>(loadActions());
    }

    public void removeNonDocumentActions() {
        // Takes effect only if called before run, since run reads this list when choosing an
        // action.
        actions.removeIf(action -> !(action instanceof ExtendedCliAction));
    }


    private void ensureNotRunTwice() {
        if (started.getAndSet(true)) {
            throw new IllegalStateException("Cannot run the same CLI object multiple times");
        }
    }

    @Nullable
    private CliAction findMatchingAction() {
        // Only the first matching action counts, in list order, which follows the iteration order
        // of the reflected class set.
        CliAction matching = actions.stream()
                .filter(action -> action.matches(parameters))
                .findFirst()
                .orElse(null);
        if (matching == null) {
            return null;
        }
        // If we will execute a free function then we don't need a license.
        if (matching instanceof CliActionBase) {
            return matching;
        }

        // Every action not derived from CliActionBase needs a license that has been set and is a
        // pro version; otherwise it is treated the same as no match.
        if (!License.hasLicenseBeenSet() || !License.isProVersion()) {
            return null;
        }
        return matching;
    }
}
