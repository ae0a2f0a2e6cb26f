package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import org.virion.jam.framework.AbstractFrame;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Closing, restarting and updating the running program, and what the launcher tells the program it starts.
 * <p>
 * The launcher starts the program in a Java virtual machine of its own, passing {@link #getExtraVmArgument()}: the
 * launcher's process id. A restart starts the launcher again, which reads the current VM options (memory, appearance)
 * afresh; a program started without the launcher (from the source tree) is not restarted.
 */
public final class GeneiousUtilities {

    /** System property holding the process id of the launcher that started this program. */
    private static final String LAUNCHER_PID_PROPERTY = "geneious.launcherPid";

    /** What to run once this Java virtual machine exits: a new launcher, or an installer; null for nothing. */
    private static final AtomicReference<List<String>> commandOnExit = new AtomicReference<>();
    private static final AtomicBoolean exitHookInstalled = new AtomicBoolean(false);

    private GeneiousUtilities() {
    }

    // ---------------------------------------------------------------- launcher

    /**
     * @return the option the launcher adds to those of the program it starts: its own process id
     */
    public static String getExtraVmArgument() {
        return "-D" + LAUNCHER_PID_PROPERTY + "=" + ProcessHandle.current().pid();
    }

    /**
     * @return the launcher that started this program, if it still runs
     */
    private static Optional<ProcessHandle> getLauncher() {
        String pid = System.getProperty(LAUNCHER_PID_PROPERTY);
        if (pid == null) {
            return Optional.empty();
        }
        try {
            return ProcessHandle.of(Long.parseLong(pid.trim()));
        } catch (NumberFormatException e) {
            Logs.warning("The launcher's process id " + pid + " is not a number");
            return Optional.empty();
        }
    }

    /**
     * @return true if the maximum memory can be left for the launcher to choose when it starts the program, which a
     * program started by the launcher can
     */
    public static boolean supportsAutomaticMaxMemory() {
        return System.getProperty(LAUNCHER_PID_PROPERTY) != null;
    }

    // ---------------------------------------------------------------- shutting down and restarting

    /**
     * @return true if the program can close itself now: its main window is there to be closed
     */
    public static boolean prepareForShutdown() {
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        return mainFrame != null && mainFrame.isDisplayable();
    }

    /**
     * Closes the program the way its main window's close button does (the main window's own checks and confirmations
     * decide); without a main window the program exits at once.
     */
    public static void shutdown() {
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        if (mainFrame == null) {
            Logs.info("No main window to close: exiting");
            System.exit(0);
        }
        ThreadUtilities.invokeNowOrLater(mainFrame::requestClose);
    }

    /**
     * Closes the program and starts it again, through the launcher.
     */
    public static void restart() {
        scheduleRestart();
        shutdown();
    }

    /**
     * Arranges for the program to be started again, through the launcher, once this Java virtual machine exits. Only
     * an installed distribution is restarted; a program run from the source tree must be started again by hand.
     */
    public static void scheduleRestart() {
        if (!ProductName.isRunningFromDistribution()) {
            Logs.info("Not restarting automatically: not running from an installed distribution");
            return;
        }
        Optional<ProcessHandle> launcher = getLauncher();
        List<String> command = commandLineOf(launcher.orElse(ProcessHandle.current()));
        if (command == null) {
            Logs.warning("Can't tell how " + ProductName.getName() + " was started, so it won't restart by itself");
            return;
        }
        runOnExit(command);
    }

    /**
     * @return the command line that started the process, or null if the system doesn't tell
     */
    private static List<String> commandLineOf(ProcessHandle process) {
        ProcessHandle.Info info = process.info();
        Optional<String> command = info.command();
        Optional<String[]> arguments = info.arguments();
        if (!command.isPresent() || !arguments.isPresent()) {
            return null;
        }
        List<String> commandLine = new ArrayList<>();
        commandLine.add(command.get());
        commandLine.addAll(Arrays.asList(arguments.get()));
        return commandLine;
    }

    // ---------------------------------------------------------------- updating

    /**
     * Closes the program and runs the installer of a new version once it has exited.
     *
     * @param installerPath the downloaded installer (.exe, .msi, .dmg or .sh)
     * @return true if the installer will run, false (after telling the user) if it isn't there
     */
    public static boolean installUpdate(String installerPath) {
        File installer = installerPath == null ? null : new File(installerPath);
        if (installer == null || !installer.isFile()) {
            Dialogs.showMessageDialog("The installer of the update was not found" + (installerPath == null ? "." : ":\n" + installerPath)
                    + "\n\nPlease download the update again.", "Install Update", null, Dialogs.DialogIcon.WARNING);
            return false;
        }
        String path = installer.getAbsolutePath();
        String name = installer.getName().toLowerCase(Locale.ROOT);
        List<String> command;
        if (SystemUtilities.isWindows()) {
            command = name.endsWith(".msi") ? Arrays.asList("msiexec", "/i", path) : Arrays.asList(path);
        } else if (SystemUtilities.isMac()) {
            command = Arrays.asList("open", path);
        } else {
            command = Arrays.asList("sh", path);
        }
        runOnExit(command);
        shutdown();
        return true;
    }

    /**
     * Runs the command once this Java virtual machine exits; a later command takes the place of an earlier one.
     */
    private static void runOnExit(List<String> command) {
        commandOnExit.set(new ArrayList<>(command));
        Logs.info("Will run on exit: " + command);
        if (exitHookInstalled.compareAndSet(false, true)) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                List<String> toRun = commandOnExit.get();
                if (toRun == null) {
                    return;
                }
                try {
                    new ProcessBuilder(toRun)
                            .directory(new File(System.getProperty("user.dir")))
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .redirectError(ProcessBuilder.Redirect.DISCARD)
                            .start();
                } catch (IOException e) {
                    System.err.println("Could not run " + toRun + ": " + e.getMessage());
                }
            }, "Run on exit"));
        }
    }
}
