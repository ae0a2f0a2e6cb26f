package com.nordedex.utilities;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import jebl.evolution.sequences.SequenceType;
import jebl.util.Cancelable;
import jebl.util.ProgressListener;
import org.jdom.Element;

/**
 * Static helpers of the program's core: the Swing thread, the platform and its memory, the build being run,
 * the user's email, small text, file, process, download and clipboard helpers.
 */
public final class Utils {

    /** The operating systems the program runs on. The names are stored in wrapper plugin definitions. */
    public enum Platform {
        Windows, MacOS, Linux,
        /** any other operating system */
        Other
    }

    /** The total memory of the machine could not be determined. */
    public static class CantGetSystemMemoryException extends Exception {
        public CantGetSystemMemoryException(String message) {
            super(message);
        }
    }

    /** An external command ended with a non-zero exit code. */
    public static class CommandLineNonZeroExitCodeException extends RuntimeException {
        private final int exitCode;
        private final String output;

        public CommandLineNonZeroExitCodeException(List<String> command, int exitCode, String output) {
            super("Command " + command + " exited with code " + exitCode + (output.isEmpty() ? "" : ": " + output.trim()));
            this.exitCode = exitCode;
            this.output = output;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutput() {
            return output;
        }
    }

    /** An external command did not finish in the time allowed; it has been stopped. */
    public static class CommandLineTimeoutException extends Exception {
        public CommandLineTimeoutException(List<String> command, long timeoutMillis) {
            super("Command " + command + " did not finish within " + timeoutMillis + " ms");
        }
    }

    /** The build's information, the same file that {@link ProductName} reads. */
    private static final String BUILD_PROPERTIES_RESOURCE = "/com/nordedex/geneious/common/product.properties";
    private static final String APPLICATION_FOLDER_NAME = "iSeek";
    private static final String USER_EMAIL_KEY = "userEmail";

    private static final Object initializationLock = new Object();
    private static volatile Properties buildProperties;

    private static volatile boolean storeDocumentHistory = true;
    private static volatile boolean createActiveLinks = true;

    private Utils() {
    }

    /**
     * Loads, once, the build information that {@link #getBuildLabel()} and {@link #getLicensingOverride()}
     * answer from. Called before work that depends on what kind of build is running;
     * later calls return at once.
     */
    public static void ensureInitialized() {
        if (buildProperties != null) {
            return;
        }
        synchronized (initializationLock) {
            if (buildProperties == null) {
                Properties properties = new Properties();
                try (InputStream in = Utils.class.getResourceAsStream(BUILD_PROPERTIES_RESOURCE)) {
                    if (in != null) {
                        properties.load(in);
                    }
                } catch (IOException e) {
                    Logs.warning("Could not read the build information: " + e.getMessage());
                }
                buildProperties = properties;
            }
        }
    }

    private static String getBuildProperty(String key) {
        ensureInitialized();
        return buildProperties.getProperty(key, "").trim();
    }

    // ---------------------------------------------------------------- the Swing event thread

    /**
     * Checks (when assertions are enabled) that this is the Swing event dispatch thread.
     */
    public static void assertEventDispatchThread() {
        assert EventQueue.isDispatchThread() : "Must be called on the Swing event dispatch thread, not " + Thread.currentThread().getName();
    }

    /**
     * Checks (when assertions are enabled) that this is not the Swing event dispatch thread, e.g. before blocking work.
     */
    public static void assertNotEventDispatchThread() {
        assert !EventQueue.isDispatchThread() : "Must not be called on the Swing event dispatch thread";
    }

    /**
     * Runs the task on the Swing event thread later, even when called on that thread.
     */
    public static void invokeLater(Runnable runnable) {
        ThreadUtilities.invokeLater(runnable);
    }

    /**
     * Runs the task on the Swing event thread: now if this is that thread, else later without waiting.
     */
    public static void runInSwingThread(Runnable runnable) {
        ThreadUtilities.invokeNowOrLater(runnable);
    }

    /**
     * Runs the task on the Swing event thread: now if this is that thread, else waits until it has run there.
     */
    public static void runOnEventThreadAndWait(Runnable runnable) {
        ThreadUtilities.invokeNowOrWait(runnable);
    }

    /**
     * Makes Swing report work done off the event thread: repaints and revalidations of components that are
     * already showing, requested from another thread, are logged with the calling stack.
     */
    public static void installSwingErrorChecking() {
        runOnEventThreadAndWait(() -> RepaintManager.setCurrentManager(new ThreadCheckingRepaintManager()));
    }

    private static class ThreadCheckingRepaintManager extends RepaintManager {
        @Override
        public synchronized void addInvalidComponent(JComponent component) {
            check(component);
            super.addInvalidComponent(component);
        }

        @Override
        public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
            check(component);
            super.addDirtyRegion(component, x, y, w, h);
        }

        private static void check(Component component) {
            if (!EventQueue.isDispatchThread() && component.isShowing()) {
                Logs.warning("Swing component " + component.getClass().getName() + " changed off the event thread (" +
                        Thread.currentThread().getName() + ")\n" + stackOf(new Throwable()));
            }
        }

        private static String stackOf(Throwable throwable) {
            StringBuilder builder = new StringBuilder();
            for (StackTraceElement element : throwable.getStackTrace()) {
                builder.append("\tat ").append(element).append('\n');
            }
            return builder.toString();
        }
    }

    // ---------------------------------------------------------------- platform, memory, run mode

    /**
     * @return the operating system this runs on; an unknown system counts as Linux (a Unix)
     */
    public static Platform getPlatform() {
        if (SystemUtilities.isWindows()) {
            return Platform.Windows;
        }
        if (SystemUtilities.isMac()) {
            return Platform.MacOS;
        }
        return SystemUtilities.isLinux() ? Platform.Linux : Platform.Other;
    }

    /**
     * @return the name of the operating system for reports: on Linux the distribution's name when
     * /etc/os-release gives one, else the JVM's os.name
     */
    public static String getOsName() {
        String osName = System.getProperty("os.name", "");
        if (SystemUtilities.isLinux()) {
            File osRelease = new File("/etc/os-release");
            if (osRelease.canRead()) {
                try (InputStream in = Files.newInputStream(osRelease.toPath())) {
                    Properties release = new Properties();
                    release.load(in);
                    String prettyName = release.getProperty("PRETTY_NAME", "").replace("\"", "").trim();
                    if (!prettyName.isEmpty()) {
                        return osName + " (" + prettyName + ")";
                    }
                } catch (IOException e) {
                    Logs.fine("Could not read " + osRelease + ": " + e.getMessage());
                }
            }
        }
        return osName;
    }

    /**
     * @return the total physical memory of the machine, in bytes
     * @throws CantGetSystemMemoryException if the JVM can't tell
     */
    public static long getSystemMemory() throws CantGetSystemMemoryException {
        OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();
        if (bean instanceof com.sun.management.OperatingSystemMXBean) {
            long total = ((com.sun.management.OperatingSystemMXBean) bean).getTotalMemorySize();
            if (total > 0) {
                return total;
            }
        }
        throw new CantGetSystemMemoryException("The total physical memory is not available from " + bean.getClass().getName());
    }

    /**
     * @return facts about this installation for the usage log (operating system, Java, processors and memory),
     * nothing that identifies the user or their data
     */
    public static Element collectUsageData() {
        Element usageData = new Element("usageData");
        addChildElement(usageData, "osName", getOsName());
        addChildElement(usageData, "osVersion", System.getProperty("os.version"));
        addChildElement(usageData, "osArch", System.getProperty("os.arch"));
        addChildElement(usageData, "javaVersion", System.getProperty("java.version"));
        addChildElement(usageData, "processors", Integer.toString(Runtime.getRuntime().availableProcessors()));
        addChildElement(usageData, "maxMemory", Long.toString(Runtime.getRuntime().maxMemory()));
        try {
            addChildElement(usageData, "systemMemory", Long.toString(getSystemMemory()));
        } catch (CantGetSystemMemoryException e) {
            addChildElement(usageData, "systemMemory", "unknown");
        }
        return usageData;
    }

    /**
     * @return the options of the JVM this program runs in (which carry the installation's defaults)
     */
    public static List<String> getDefaultVmOptions() {
        return new ArrayList<>(ManagementFactory.getRuntimeMXBean().getInputArguments());
    }

    /**
     * @return true if a debugger agent (JDWP) is attached to this JVM
     */
    public static boolean isDebugging() {
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.startsWith("-agentlib:jdwp") || argument.startsWith("-Xrunjdwp")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when running inside a test rather than the application
     */
    public static boolean isTestMode() {
        return TestGeneious.isRunningTest();
    }

    /**
     * @return true if nobody can be shown a window: the program runs headless or there is no display
     */
    public static boolean isHeadless() {
        return Geneious.isHeadless() || GraphicsEnvironment.isHeadless();
    }

    /**
     * Checks whether there is memory for a task; if not, tells the user (or the log when nobody can be shown).
     *
     * @param bytes  about how much heap memory the task needs
     * @param action what the task does, completing "There isn't enough memory to ..."
     * @return true if there isn't enough memory (even after garbage collection)
     */
    public static boolean isInsufficientMemory(long bytes, String action) {
        int megabytes = (int) Math.min(Integer.MAX_VALUE, (bytes + (1 << 20) - 1) >> 20);
        if (!SystemUtilities.isAvailableMemoryLessThan(megabytes)) {
            return false;
        }
        String message = "There isn't enough memory to " + action + ". It needs about " + StringUtilities.bytesToString(bytes) +
                " but only " + StringUtilities.bytesToString(SystemUtilities.getAvailableMemory()) + " is available.";
        if (isHeadless()) {
            Logs.warning(message);
        } else {
            Dialogs.showMessageDialog(message, "Not Enough Memory", null, Dialogs.DialogIcon.WARNING);
        }
        return true;
    }

    /**
     * @return true when running without a licence (the restricted mode): licensed-only work such as resuming
     * operations is not done
     */
    public static boolean isRestrictedMode() {
        return !License.isProVersion();
    }

    /**
     * @return true for presentations and recordings (setting {@code demo-mode}): the main window is left where it is put
     */
    public static boolean isDemoMode() {
        return OverrideProperties.getBoolean("demo-mode");
    }

    /**
     * @return true if the program was started from the command line to do a task and exit
     */
    public static boolean isCommandLineMode() {
        return Geneious.isCommandLine();
    }

    // ---------------------------------------------------------------- the build being run

    /**
     * @return the label of a distribution that is not a plain release (e.g. "testing-..."); empty otherwise
     */
    public static String getBuildLabel() {
        return getBuildProperty("build.label");
    }

    /**
     * @return the licensing environment a distribution was built to use instead of production; empty normally
     */
    public static String getLicensingOverride() {
        return getBuildProperty("licensing.override");
    }

    /**
     * @return whether the licence implementation may skip its periodic checks. Licence checking stays on in every
     * build and every kind of run: no setting or start turns it off.
     */
    public static boolean isLicenseCheckingDisabled() {
        return false;
    }

    /**
     * @return true if this is a release distribution (its build information says so)
     */
    public static boolean isReleaseBuild() {
        return ProductName.isReleaseBuild();
    }

    /**
     * @return the git branch of the source checkout this runs from (the working directory), the commit id when
     * no branch is checked out, or an empty string when it isn't a git checkout
     */
    public static String readGitBranchName() {
        File head = new File(new File(System.getProperty("user.dir"), ".git"), "HEAD");
        if (!head.isFile()) {
            return "";
        }
        try {
            String content = new String(Files.readAllBytes(head.toPath()), StandardCharsets.UTF_8).trim();
            String refPrefix = "ref: refs/heads/";
            if (content.startsWith(refPrefix)) {
                return content.substring(refPrefix.length());
            }
            return content.length() > 8 ? content.substring(0, 8) : content;
        } catch (IOException e) {
            Logs.fine("Could not read " + head + ": " + e.getMessage());
            return "";
        }
    }

    /** The session token of the online (ISUL) activation made during this run, if any. */
    private static volatile String isulSessionToken;

    /**
     * Remembers the session token of an online activation just made. Kept for this run only: the online licensing
     * library keeps its own copy with the activation.
     */
    public static void setSessionToken(String token) {
        isulSessionToken = token;
    }

    // ---------------------------------------------------------------- user settings

    private static Preferences preferences() {
        return Preferences.userNodeForPackage(Utils.class);
    }

    /**
     * @return the email address the user gave, or an empty string
     */
    public static String getUserEmail() {
        return preferences().get(USER_EMAIL_KEY, "");
    }

    public static void setEmail(String email) {
        preferences().put(USER_EMAIL_KEY, email == null ? "" : email.trim());
    }

    /**
     * @return true if the user may be asked for an email address: someone is there to answer
     */
    public static boolean shouldAskForEmail() {
        return !isHeadless();
    }

    /**
     * Whether documents keep a history of their versions (a view preference).
     */
    public static void setStoreDocumentHistory(boolean store) {
        storeDocumentHistory = store;
    }

    public static boolean isStoreDocumentHistory() {
        return storeDocumentHistory;
    }

    /**
     * Whether results of operations are linked to the documents they came from, so they can be regenerated
     * when those change (a view preference).
     */
    public static void setShouldTryCreateActiveLinks(boolean createLinks) {
        createActiveLinks = createLinks;
    }

    /**
     * @return true if parent/descendant links (with the options that made the descendants) are recorded
     */
    public static boolean isParentDescendantTrackingEnabled() {
        return createActiveLinks;
    }

    /**
     * @return the application's own folder: the one shared by all users of the machine when admin is true,
     * else the current user's
     */
    public static File getDataDirectory(boolean admin) {
        String home = System.getProperty("user.home");
        switch (getPlatform()) {
            case Windows: {
                String base = System.getenv(admin ? "ProgramData" : "APPDATA");
                if (base == null) {
                    base = admin ? "C:\\ProgramData" : home + "\\AppData\\Roaming";
                }
                return new File(base, APPLICATION_FOLDER_NAME);
            }
            case MacOS:
                return new File(admin ? "/Library/Application Support" : home + "/Library/Application Support", APPLICATION_FOLDER_NAME);
            default:
                return admin ? new File("/usr/local/share", APPLICATION_FOLDER_NAME.toLowerCase()) :
                        new File(home, "." + APPLICATION_FOLDER_NAME.toLowerCase());
        }
    }

    /**
     * @return the folder of plugins the current user installed; not the default plugins folder ({@code plugins}
     * beside it), which plugins are loaded from as well
     */
    public static File getUserPluginsDirectory() {
        return new File(getDataDirectory(false), "userPlugins");
    }

    // ---------------------------------------------------------------- text

    /**
     * Adds a child element with the given text to parent.
     *
     * @return the new child
     */
    public static Element addChildElement(Element parent, String name, String text) {
        Element child = new Element(name);
        if (text != null) {
            child.setText(text);
        }
        parent.addContent(child);
        return child;
    }

    /**
     * @return the pieces of text between matches of separator, without empty pieces
     */
    public static List<String> split(Pattern separator, String text) {
        List<String> pieces = new ArrayList<>();
        for (String piece : separator.split(text)) {
            if (!piece.isEmpty()) {
                pieces.add(piece);
            }
        }
        return pieces;
    }

    private static final Pattern HTML_TAG = Pattern.compile("<[^>]*>");

    /**
     * @return text without its HTML tags, with the common character entities decoded
     */
    public static String stripFormatting(String text) {
        String stripped = HTML_TAG.matcher(text).replaceAll("");
        return stripped.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").trim();
    }

    /**
     * @return the first index in text at which any of the strings occurs, or -1
     */
    public static int indexOfAny(String text, String[] strings) {
        int first = -1;
        for (String string : strings) {
            int index = text.indexOf(string);
            if (index >= 0 && (first == -1 || index < first)) {
                first = index;
            }
        }
        return first;
    }

    private static final int[] TIME_FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final long[] TIME_FIELD_MILLIS = {TimeUnit.DAYS.toMillis(365), TimeUnit.DAYS.toMillis(30), TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(1), TimeUnit.SECONDS.toMillis(1)};
    private static final String[] TIME_FIELD_NAMES = {"year", "month", "day", "hour", "minute", "second"};

    /**
     * Describes the time from now until a date, e.g. "2 hours 5 minutes".
     *
     * @param date          the time to describe
     * @param smallestField the smallest {@link Calendar} field to show (e.g. {@link Calendar#SECOND})
     * @param maximumUnits  how many units to show at most, starting at the largest
     */
    public static String formatTimeUntil(Date date, int smallestField, int maximumUnits) {
        long remaining = Math.max(0, date.getTime() - System.currentTimeMillis());
        List<String> parts = new ArrayList<>();
        for (int i = 0; i < TIME_FIELDS.length && parts.size() < maximumUnits; i++) {
            long count = remaining / TIME_FIELD_MILLIS[i];
            if (count > 0) {
                parts.add(count + " " + TIME_FIELD_NAMES[i] + (count == 1 ? "" : "s"));
                remaining -= count * TIME_FIELD_MILLIS[i];
            }
            if (TIME_FIELDS[i] == smallestField) {
                break;
            }
        }
        if (parts.isEmpty()) {
            int smallest = 0;
            while (smallest < TIME_FIELDS.length - 1 && TIME_FIELDS[smallest] != smallestField) {
                smallest++;
            }
            return "less than 1 " + TIME_FIELD_NAMES[smallest];
        }
        return String.join(" ", parts);
    }

    /**
     * @return why the text is not a valid network port, or null if it is one
     */
    public static String validatePort(String port) {
        try {
            int value = Integer.parseInt(port.trim());
            if (value < 0 || value > 65535) {
                return "The port must be between 0 and 65535";
            }
            return null;
        } catch (NumberFormatException e) {
            return "The port must be a number";
        }
    }

    /**
     * @return whether the text looks like nucleotides or amino acids, or null if it is neither
     */
    public static SequenceType guessSequenceType(String text) {
        return jebl.evolution.sequences.Utils.guessSequenceType(text);
    }

    // ---------------------------------------------------------------- files

    /**
     * Lists the files under a folder and all its subfolders whose names the filter accepts.
     *
     * @param includeDirectories whether accepted folders are listed too (their contents are searched either way)
     */
    public static List<File> listFiles(File directory, boolean includeDirectories, FilenameFilter filter) throws IOException {
        List<File> files = new ArrayList<>();
        addFiles(directory, includeDirectories, filter, files);
        return files;
    }

    private static void addFiles(File directory, boolean includeDirectories, FilenameFilter filter, List<File> files) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("Could not list the contents of " + directory);
        }
        for (File child : children) {
            boolean isDirectory = child.isDirectory();
            if ((!isDirectory || includeDirectories) && filter.accept(directory, child.getName())) {
                files.add(child);
            }
            if (isDirectory) {
                addFiles(child, includeDirectories, filter, files);
            }
        }
    }

    /**
     * @return the names (paths inside the archive) of the entries of a jar or zip file
     */
    public static List<String> listJarEntries(File jarFile) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(jarFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                names.add(entries.nextElement().getName());
            }
        }
        return names;
    }

    // ---------------------------------------------------------------- external commands

    /**
     * Runs a command and waits for it, however long it takes.
     *
     * @return what it printed (standard output and error together)
     * @throws CommandLineNonZeroExitCodeException if it ends with a non-zero exit code
     */
    public static String runCommand(String[] command) {
        try {
            return run(0, command);
        } catch (CommandLineTimeoutException e) {
            throw new IllegalStateException("A command without a time limit timed out", e);
        }
    }

    /**
     * Runs a command, stopping it if it takes longer than timeoutMillis.
     *
     * @return what it printed (standard output and error together)
     * @throws CommandLineTimeoutException         if it took too long
     * @throws CommandLineNonZeroExitCodeException if it ends with a non-zero exit code
     */
    public static String runCommandLine(long timeoutMillis, String... command) throws CommandLineTimeoutException {
        return run(timeoutMillis, command);
    }

    private static String run(long timeoutMillis, String[] command) throws CommandLineTimeoutException {
        List<String> commandList = new ArrayList<>();
        Collections.addAll(commandList, command);
        Process process;
        try {
            process = new ProcessBuilder(commandList).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new RuntimeException("Could not run " + commandList + ": " + e.getMessage(), e);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            try (InputStream in = process.getInputStream()) {
                in.transferTo(output);
            } catch (IOException e) {
                Logs.fine("Stopped reading the output of " + commandList + ": " + e.getMessage());
            }
        }, "output of " + commandList.get(0));
        reader.setDaemon(true);
        reader.start();
        try {
            if (timeoutMillis > 0) {
                if (!process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                    throw new CommandLineTimeoutException(commandList, timeoutMillis);
                }
            } else {
                process.waitFor();
            }
            reader.join(TimeUnit.SECONDS.toMillis(5));
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while running " + commandList, e);
        }
        String text;
        synchronized (output) {
            text = output.toString(Charset.defaultCharset());
        }
        if (process.exitValue() != 0) {
            throw new CommandLineNonZeroExitCodeException(commandList, process.exitValue(), text);
        }
        return text;
    }

    // ---------------------------------------------------------------- downloads

    /**
     * @return a progress listener that reports nowhere and is canceled as soon as the cancelable is
     */
    public static ProgressListener progressListenerFor(Cancelable cancelable) {
        return new ProgressListener.Wrapper(ProgressListener.EMPTY) {
            @Override
            public boolean isCanceled() {
                return cancelable.isCanceled();
            }
        };
    }

    /**
     * Splits a progress listener into parts, one a share of the work, which may report in any order (or at the same
     * time): the parent shows the sum of the parts' progress, each weighted by its share. Messages and
     * indeterminate progress pass through to the parent; a part is canceled when the parent is.
     *
     * @param weights the parts' relative shares of the work, not negative; if they are all 0 the parts share equally
     * @return a listener for each weight, in the same order
     */
    public static List<ProgressListener> createSplitProgress(ProgressListener parent, double... weights) {
        double total = 0;
        for (double weight : weights) {
            if (weight < 0 || Double.isNaN(weight)) {
                throw new IllegalArgumentException("Negative progress weight " + weight);
            }
            total += weight;
        }
        double[] shares = new double[weights.length];
        for (int i = 0; i < weights.length; i++) {
            shares[i] = total > 0 ? weights[i] / total : 1.0 / weights.length;
        }
        double[] fractions = new double[weights.length];
        List<ProgressListener> parts = new ArrayList<>(weights.length);
        for (int i = 0; i < weights.length; i++) {
            final int part = i;
            parts.add(new ProgressListener.Wrapper(parent) {
                @Override
                protected void _setProgress(double fractionCompleted) {
                    double progress = 0;
                    synchronized (fractions) {
                        fractions[part] = fractionCompleted;
                        for (int j = 0; j < fractions.length; j++) {
                            progress += fractions[j] * shares[j];
                        }
                    }
                    parent.setProgress(Math.min(1.0, progress));
                }
            });
        }
        return parts;
    }

    /**
     * Copies what a connection delivers into a file, reporting progress (when the length is known) and stopping
     * when the listener is canceled; a canceled download leaves no file behind.
     *
     * @param message shown on the progress listener while downloading
     */
    public static void downloadToFile(ProgressListener progress, File file, URLConnection connection, String message) throws IOException {
        progress.setMessage(message);
        long length = connection.getContentLengthLong();
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            long done = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                if (length > 0) {
                    progress.setProgress(done, length);
                } else {
                    progress.setIndeterminateProgress();
                }
                if (progress.isCanceled()) {
                    return;
                }
            }
            complete = true;
        } finally {
            if (!complete && file.exists() && !file.delete()) {
                Logs.warning("Could not delete the incomplete download " + file);
            }
        }
    }

    // ---------------------------------------------------------------- clipboard

    private static Clipboard systemClipboard() {
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    /**
     * Puts text on the system clipboard.
     */
    public static void copyToClipboard(String text) {
        StringSelection selection = new StringSelection(text);
        systemClipboard().setContents(selection, selection);
    }

    /**
     * Puts contents on the system clipboard unless there isn't enough memory for them (the user is told).
     *
     * @param totalBytes  about how much memory the contents take
     * @param description what is copied, e.g. "document content", for the message
     */
    public static void copyToClipboard(Transferable contents, long totalBytes, String description) {
        if (isInsufficientMemory(totalBytes, "copy " + (description.isEmpty() ? "this" : description))) {
            return;
        }
        systemClipboard().setContents(contents, null);
    }

    /**
     * @return the sequence copied as text (raw or FASTA) on the clipboard, or null if the clipboard holds no
     * nucleotide or amino acid sequence
     */
    public static SequenceDocument getSequenceFromClipboard() {
        String text = getClipboardText();
        if (text == null) {
            return null;
        }
        String name = "Clipboard sequence";
        StringBuilder residues = new StringBuilder();
        for (String line : text.split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith(">")) {
                if (residues.length() > 0) {
                    break;
                }
                if (trimmed.length() > 1) {
                    name = trimmed.substring(1).trim();
                }
            } else {
                residues.append(trimmed.replaceAll("[\\s\\d]", ""));
            }
        }
        if (residues.length() == 0) {
            return null;
        }
        SequenceType type = guessSequenceType(residues.toString());
        if (type == SequenceType.NUCLEOTIDE) {
            return new DefaultNucleotideSequence(name, residues);
        }
        if (type == SequenceType.AMINO_ACID) {
            return new DefaultAminoAcidSequence(name, residues);
        }
        return null;
    }

    /**
     * @return the text on the system clipboard, or null if it holds no text
     */
    public static String getClipboardText() {
        try {
            Transferable contents = systemClipboard().getContents(null);
            if (contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                return (String) contents.getTransferData(DataFlavor.stringFlavor);
            }
        } catch (UnsupportedFlavorException | IOException | IllegalStateException e) {
            Logs.fine("Could not read text from the clipboard: " + e.getMessage());
        }
        return null;
    }
}
