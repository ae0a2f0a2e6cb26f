/*
 * Starts the desktop application's main class in a child JVM and passes back its exit code,
 * retrying with a smaller heap when the launch reports insufficient memory. buildLaunchInfo
 * assembles the environment: the launcher's own variables minus JAVA_TOOL_OPTIONS, then overridden
 * and extended by two optional properties files. It also assembles the VM options, and packs both
 * with this JVM's java executable and class path into a GeneiousLaunchInfo. launch calls
 * runProcess in a loop and changes only the VM options between attempts. runProcess writes every
 * argument to an argument file, opens a platform-specific message channel to the child, pumps its
 * output through a crash parser and turns quick non-zero exits into exceptions, which end in
 * showError.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.apple.MacOsListener;
import com.nordedex.apple.MacOsUtilities;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.runtime.config.RuntimeConfigurationAccessor;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.cli.geneiousCLI.CliLauncherWrapper;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.misc.VmMemoryOptions;
import com.nordedex.misc.java.CouldNotFindMainClassException;
import com.nordedex.misc.java.InsufficientMemoryException;
import com.nordedex.misc.java.JavaLaunchFailureException;
import com.nordedex.misc.java.JvmCrashException;
import com.nordedex.misc.java.JavaLaunchOutputParser;
import com.nordedex.utilities.Utils;
import com.nordedex.windows.WindowsPipeServer;
import com.exe4j.Controller;
import com.google.common.base.Function;
import com.google.common.collect.EvictingQueue;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jebl.util.ProgressListener;

/**
 * This class is responsible for launching Geneious in its own JVM, with the correct
 * class path and application name, and for re-launching it with less memory
 * if it fails to start due to insufficient memory.
 */
public class LaunchISeekMainWithEnvironment {


    /**
     * Added after the main message only when showError is called with includeContact set to true.
     */
    private static final String SUPPORT_CONTACT_MESSAGE = "Please contact support@vendor.example";

    /**
     * Outcome of one child run. exitCode is the child's exit status; when runProcess builds it,
     * stdout and stderr hold only each pump's tail, at most 10000 characters, with ignored lines
     * excluded.
     */
    public static class GeneiousRunResult {
        public final int exitCode;
        public final StringBuilder stdout;
        public final StringBuilder stderr;

        public GeneiousRunResult(int exitCode, StringBuilder stdout, StringBuilder stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }
    }


    /**
     * Exits with whatever launch returns, normally the child's exit code. Any exception while
     * preparing or running is reported once, with the support contact and stack trace, and the JVM
     * exits with 1 without retrying.
     */
    public static void main(String[] args) {
        try {
            int returnCode = new LaunchISeekMainWithEnvironment().launch(args);
            System.exit(returnCode);
        } catch (Exception e) {
            System.err.println("Runtime exception trying to launch " + Geneious.getName() + ", but not attempting to re-launch it: " + e);
            showError("There was an error preparing to launch " + Geneious.getName() + ".", e, true, true, null);
            e.printStackTrace(System.err);
            System.exit(1);
        }
    }

    /**
     * Only the insufficient-memory case loops, each time with VM options lowered by
     * reduceMaxMemory; every other outcome returns a code. The same launchInfo is reused across
     * attempts, so everything except the VM options stays as buildLaunchInfo set it.
     */
    int launch(String[] args) throws IOException, InterruptedException {
        GeneiousLaunchInfo launchInfo = buildLaunchInfo(args);
        List<String> vmArgs = launchInfo.getVmArgs();
        GeneiousRunResult runResult = null;
        while (true) {
            try {
                Logs.info("Attempting to launch with max memory " + VmMemoryOptions.findMaxMemoryMB(vmArgs) + "M\n and parameters " + launchInfo);
                // Must come before runProcess, because buildProcess reads the VM options from
                // launchInfo when it writes the argument file.
                launchInfo.setVmArgs(vmArgs);
                runResult = launchInfo.runProcess();
                // The pumps have already echoed these tails to System.out and System.err. Outside
                // command-line mode they are also logged, stdout as info and stderr as a warning.
                if (runResult.stdout.length() > 0 && !Geneious.isCommandLine()) {
                    Logs.info(runResult.stdout.toString());
                }
                if (runResult.stderr.length() > 0 && !Geneious.isCommandLine()) {
                    Logs.warning(runResult.stderr.toString());
                }
                return runResult.exitCode;
            } catch (JvmCrashException jvmCrash) {
                // A crash file was found in the child's output. Out-of-memory crashes get advice
                // about closing applications and lowering the memory preference, without the
                // contact line. Other crashes point to the crash file and include the contact
                // line.
                if (jvmCrash.isOutOfMemoryError()) {
                    showError(Geneious.getName() + " failed due to insufficient free memory. Try closing other applications or reducing the maximum memory that " + Geneious.getName() + " may use via preferences within " + Geneious.getName() + ".", jvmCrash,
                            false, false, jvmCrash.getResult());
                } else {
                    showError(Geneious.getName() + " failed due a Java VM crash. Details are in this file:\n" + jvmCrash.getJvmErrorFile(), jvmCrash, false, true, jvmCrash.getResult());
                }
                // No relaunch follows a VM crash, even an out-of-memory one; only
                // InsufficientMemoryException leads to another attempt.
                return jvmCrash.getReturnCode();
            } catch (InsufficientMemoryException e) {
                Logs.warning("Geneious launch due to issue with memory: " + e);
                List<String> oldVmArgs = vmArgs;
                // A null result means the maximum heap cannot be lowered any further; that null is
                // what ends the retry loop.
                vmArgs = VmMemoryOptions.reduceMaxMemory(vmArgs);
                if (vmArgs != null) {
                    Logs.info("Launching geneious again.");
                    continue;
                } else {
                    // Read from the last options tried, because vmArgs is null at this point.
                    Integer fixed = VmMemoryOptions.findMaxMemoryMB(oldVmArgs);
                    Logs.warning("Looks like we failed to adjust memory downwards. Aborting Geneious now. Params were " + oldVmArgs);
                    String errorMessage = "Failed to launch Geneious. You may have insufficient free memory - Geneious needs at least 300MB, and the process failed with " + fixed + "MB.";
                    showError(errorMessage, e, true, false, null);
                }
                return e.getErrorCode();
            } catch (JavaLaunchFailureException jlfe) {
                String mainMessage;
                boolean addException = true;
                // A missing main class keeps the exception, so its stack trace appears in the
                // dialog. Every other failure shows only the message and error code, plus the
                // child's output tails when the failure carries a run result.
                if (jlfe instanceof CouldNotFindMainClassException) {
                    mainMessage = "Geneious failed to find its main class. This is a strong sign that your VM options file may be corrupt.";
                } else {
                    mainMessage = "There appears to have been an error running " + Geneious.getName() + ". " + jlfe.getMessage() + " (error code " + jlfe.getErrorCode() + ")";
                    if (jlfe instanceof GeneiousFailedToRunException) {
                        // Takes the output tails from the quick-failure exception so that
                        // showError can append them to the message.
                        runResult = ((GeneiousFailedToRunException)jlfe).runResult;
                    }
                    addException = false;
                }

                Logs.warning("Error running Geneious, but not attempting to re-launch it: " + jlfe);
                showError(mainMessage, (addException ? jlfe : null), true, true, runResult);
                return jlfe.getErrorCode();
            }
        }
    }

    /**
     * In command-line mode only mainMessage is logged. Otherwise the full text is built: message,
     * optional contact line, stack trace if any, then the stdout and stderr tails if runResult is
     * given. That text is logged and, when a display exists, shown in a scrollable modal dialog.
     * launching picks the title word; true gives "Error Launching" followed by the application
     * name.
     */
    private static void showError(final String mainMessage, @Nullable Throwable jlfe, final boolean launching, final boolean includeContact, @Nullable final GeneiousRunResult runResult) {
        if (Geneious.isCommandLine()) {
            Logs.warning(mainMessage);

            return;
        }
        final StringWriter exceptionText = new StringWriter();
        PrintWriter tempWriter = new PrintWriter(exceptionText);
        // With a null throwable the writer stays empty, so the stack-trace section of the message
        // is empty.
        if(jlfe != null) {
            jlfe.printStackTrace(tempWriter);
        }
        // PrintWriter does not throw on write errors; checkError is the only way to detect one.
        if (tempWriter.checkError()) {
            Logs.info("Failed to write exception stack trace.");
        }
        final String exceptionString = exceptionText.toString();

        StringBuilder message = new StringBuilder(mainMessage);
        if (includeContact) {
            message.append("\n\n").append(SUPPORT_CONTACT_MESSAGE);
        }
        message.append("\n\n").append(exceptionString);
        if (runResult != null) {
            message.append("Standard out:").append("\n").append(runResult.stdout).append("\n").append("Standard err:").append("\n").append(runResult.stderr);
        }
        final String text = message.toString();
        Logs.warning(text);
        if (!GraphicsEnvironment.isHeadless()) {
            try {
                // Swing components must be built on the event dispatch thread. invokeAndWait also
                // blocks this thread until the modal dialog is closed, so main exits only after
                // the user has dismissed it.
                ThreadUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        JTextArea exceptionTextArea = new JTextArea(text);
                        JScrollPane textScrollPane = new JScrollPane(exceptionTextArea);
                        exceptionTextArea.setLineWrap(true);
                        exceptionTextArea.setWrapStyleWord(true);
                        textScrollPane.setPreferredSize(new Dimension(500, 500));
                        JOptionPane.showMessageDialog(null, textScrollPane, "Error " + (launching ? "Launching" : "Running") + " " + Geneious.getName(), JOptionPane.ERROR_MESSAGE);
                    }
                });
            } catch (InterruptedException exception1) {
                exception1.printStackTrace();
            } catch (InvocationTargetException exception1) {
                exception1.printStackTrace();
            }
        }
    }

    /**
     * Builds the environment first, then the VM options, then the class path and program
     * arguments. A missing environment file is tolerated; any other read error propagates as
     * IOException through launch to main.
     */
    GeneiousLaunchInfo buildLaunchInfo(String[] args) throws IOException {
        HashMap<String, String> envVarsHashMap = new HashMap<String, String>(System.getenv());
        envVarsHashMap.remove("JAVA_TOOL_OPTIONS");

        Properties envVarsToSetProperties = new Properties();
        Properties envVarsToAppendProperties = new Properties();

        try
        {
            // Both files are read only when a persistency location is configured. Each entry here
            // replaces the variable's value outright. On Windows the existing spelling is reused,
            // so setting "path" replaces "Path" instead of adding a second variable.
            if (RuntimeConfigurationAccessor.getPersistency() != null) {
                FileInputStream in = new FileInputStream(RuntimeConfigurationAccessor.getEnvVarsToSetFile());
                envVarsToSetProperties.load(in);
                in.close();
                Set<Map.Entry<Object, Object>> envVarsToSet = envVarsToSetProperties.entrySet();
                for (Map.Entry<Object, Object> envVarToSet : envVarsToSet) {
                    String key = (String)envVarToSet.getKey();
                    String newValue = (String)envVarToSet.getValue();

                    String envName = findEnvironmentKey(key, envVarsHashMap);
                    if (envName == null) { //if we can't find it, add it as a new key
                        envName = key;
                    }
                    envVarsHashMap.put(envName, newValue);
                }
            }
        } catch(FileNotFoundException e) {
            //nothing to do. There just isn't any file
        }

        try
        {
            if (RuntimeConfigurationAccessor.getPersistency() != null) {
                // Runs after the set file, so an appended value builds on any value that the set
                // file just assigned.
                FileInputStream in = new FileInputStream(RuntimeConfigurationAccessor.getEnvVarsToAppendFile());
                envVarsToAppendProperties.load(in);
                in.close();
                Set<Map.Entry<Object, Object>> envVarsToAppend = envVarsToAppendProperties.entrySet();
                for (Map.Entry<Object, Object> envVarToAppend : envVarsToAppend) {
                    String key = (String)envVarToAppend.getKey();
                    String newValue = (String)envVarToAppend.getValue();

                    String envName = findEnvironmentKey(key, envVarsHashMap);
                    if (envName == null) { //if we can't find it, add us as a new non-existent key
                        envName = key;
                        envVarsHashMap.put(envName, newValue);
                    } else { //otherwise append to the existing value
                        String existing = envVarsHashMap.get(envName);
                        // Joins with the platform path separator. For example, existing PATH
                        // "/usr/bin" plus "/opt/tool/bin" gives "/usr/bin:/opt/tool/bin" on Linux
                        // or Mac, and uses ';' on Windows. A variable that is not present yet gets
                        // the new value without a separator.
                        envVarsHashMap.put(envName, existing + File.pathSeparator + newValue);
                    }
                }
            }
        } catch(FileNotFoundException e) {
            //nothing to do. There just isn't any file
        }

        // The child runs on the same Java installation as this launcher, found through java.home.
        String javaExecutablePath = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String mainClass = "com.nordedex.iseek.application.ISeekMain";


        List<String> t_vmArgs = new ArrayList<String>();

        // Option pipeline: defaults, plus command-line extras, get substitutions from
        // VmOptionsUtils.getAllOptions. Then come the file-encoding rule, the Mac dock icon,
        // memory adjustment, a derived soft heap limit and one extra argument. The two local steps
        // work on copies of the list.
        t_vmArgs.addAll(Utils.getDefaultVmOptions());

        if(Geneious.isCommandLine()) {
            t_vmArgs.addAll(CliLauncherWrapper.defaultJvmOptions());
        }

        List<String> vmArgs = applyFileEncoding(VmOptionsUtils.applySubstitutions(t_vmArgs, defaultVmOptions()));

        //now set the icon
        String macIconPath = getMacIconPath();
        if (macIconPath != null)
            vmArgs.add("-Xdock:icon=" + macIconPath);


        // No memory test is requested, because isMemoryTestEnabled returns false.
        List<String> vmArgsAfterMemtest = VmMemoryOptions.adjustMaxMemoryArgs(vmArgs, isMemoryTestEnabled());
        Logs.info("Args after memtest: " + vmArgsAfterMemtest);
        List<String> vmArgsAfterAddSoft = addSoftMaxHeapSize(vmArgsAfterMemtest);
        Logs.info("Args after addSoft: " + vmArgsAfterAddSoft);
        vmArgsAfterAddSoft.add(GeneiousUtilities.getExtraVmArgument());
        //let the launched process show in the dock
        vmArgsAfterAddSoft.remove("-Dapple.awt.UIElement=true");

        // The child is given the launcher's own class path.
        String classPath = System.getProperty("java.class.path");
        LaunchArguments launchArguments = LaunchArguments.parse(Arrays.asList(args));
        return new GeneiousLaunchInfo(javaExecutablePath, mainClass, launchArguments, classPath, vmArgsAfterAddSoft, envVarsHashMap);
    }

    /**
     * Matched as a prefix, so any "-Dfile.encoding=..." value counts as an explicit encoding.
     */
    public static String FILE_ENCODING_OPTION = "-Dfile.encoding";
    // marker option asking for the default file encoding instead of an explicit -Dfile.encoding
    public static String DEFAULT_FILE_ENCODING_OPTION = "-Dgeneious.default.file.encoding";

    /**
     * Works on a copy of vmArgs. If the marker is present, the marker and the first explicit
     * encoding option are removed, leaving the JVM default: ["-Dfile.encoding=Cp1252", marker]
     * becomes []. Without the marker, an explicit option is kept; if none exists,
     * "-Dfile.encoding=UTF8" is appended: ["-Xmx2g"] becomes ["-Xmx2g", "-Dfile.encoding=UTF8"].
     */
    private static List<String> applyFileEncoding(List<String> vmArgs) {
        List<String> ret = new ArrayList<String>(vmArgs);
        Function<String, Boolean> p = new Function<String, Boolean>() {
            public Boolean isFileEncodingOption(String string) {
                return string.startsWith(FILE_ENCODING_OPTION);
            }

            @Override
            public Boolean apply(String input) {
                return isFileEncodingOption(input);
            }
        };

        // Null when no option starts with -Dfile.encoding; otherwise it is the iterator through
        // which the match is removed below.
        ListIterator<String> fileEncodingOption = ListSearch.findFirst(ret, p);

        //if the default file encoding marker is present, remove the file encoding option and the marker itself
        if (ret.contains(DEFAULT_FILE_ENCODING_OPTION)) {
            if (fileEncodingOption != null) {
                fileEncodingOption.remove();
            }
            ret.remove(DEFAULT_FILE_ENCODING_OPTION);
        } else {
            if (fileEncodingOption == null) {
                //fall back on default encoding of UTF8
                ret.add(FILE_ENCODING_OPTION + "=UTF8");
            }
        }
        return ret;
    }

    /**
     * Leaves a copy of the options unchanged when any -XX:SoftMaxHeapSize= entry is already
     * present. Otherwise, if a maximum heap is listed, it appends a soft limit of
     * recommendedMaxMemory(max) megabytes; with no maximum listed, nothing is added.
     */
    private static List<String> addSoftMaxHeapSize(List<String> vmArgs) {
        List<String> ret = new ArrayList<String>(vmArgs);
        String parName = "-XX:SoftMaxHeapSize=";


        // If SoftMaxHeapSize is already given, leave the arguments as they are
        boolean argsIncludesSoftMaxHeapSize = false;
        for(String currentParValue : ret) {
            if(currentParValue.startsWith(parName)) {
                argsIncludesSoftMaxHeapSize = true;
                break;
            }
        }

        if(argsIncludesSoftMaxHeapSize) {
            return ret;
        }
        //Else derive SoftMaxHeapSize from the max heap size
        Integer maxMemoryMB = VmMemoryOptions.findMaxMemoryMB(ret);
        Logs.info("maxMemoryMBIfListed=" + maxMemoryMB);
        if(maxMemoryMB != null) {
            String softHeapParMaxString = parName + VmMemoryOptions.recommendedMaxMemory(maxMemoryMB.intValue()) + "M";
            ret.add(softHeapParMaxString);
        }
        return ret;
    }

    private static List<String> defaultVmOptions() {
        return VmOptionsUtils.getAllOptions();
    }

    /**
     * Passed to adjustMaxMemoryArgs and always false here. It is package-private and non-static,
     * so a subclass in this package can return something else.
     */
    boolean isMemoryTestEnabled() {
        return false;
    }

    /**
     * Find the name to use for a given environment variable key.
     *
     * @param key             the name of the environment variable
     * @param envVarsHashMap  the existing map of keys
     * @return the name of the existing key similar to the key parameter
     */
    private static String findEnvironmentKey(String key, HashMap<String, String> envVarsHashMap) {
        // On Windows, names compare case-insensitively; if several keys differ only in case, the
        // last match in map order wins. Elsewhere only an exact key counts, so "path" and "PATH"
        // stay separate. Null means no match, and the callers then add the key as written.
        String ret = null;
        if (System.getProperty("os.name").startsWith("Windows")) {
            //we want to use the case of existing environment variables
            for (String existingKey : envVarsHashMap.keySet()) {
                if (key.equalsIgnoreCase(existingKey)) {
                    ret = existingKey;
                }
            }
        } else {
            if (envVarsHashMap.containsKey(key)) {
                ret = key;
            }
        }
        return ret;
    }

    /**
     * Returns the path of the Mac application icon, used for setting the dock icon.
     *
     * @return a String containing a file path pointing at the application's icns file, or null if not on a Mac or the file is missing
     */
    static String getMacIconPath() {
        // Resolved against the working directory, which buildProcess also sets as the child's
        // directory.
        File iconFile = new File(System.getProperty("user.dir"), "resources/images/geneious_mac.icns");
        if (!SystemUtilities.isMac() || !iconFile.isFile())
            return null;
        return iconFile.getAbsolutePath();
    }

    /**
     * Generates a filesystem path that for the moment corresponds to non-existent file.
     *
     * @return a unique, unused filename which can be used to create a bona-fide file
     */
    private static File createUniqueTempPath() throws IOException {
        // Only checks that a name is free and creates nothing, so the caller must create the file,
        // as createFifo does. Throws IOException if all 100 random UUID names in java.io.tmpdir
        // already exist.
        File baseFile = new File(System.getProperty("java.io.tmpdir"));

        final int maxAttempts = 100;
        for (int i = 0; i < maxAttempts; i++) {
            File returnFile = new File(baseFile, UUID.randomUUID().toString());
            if (!FileUtilities.exists(returnFile)) {
                return returnFile;
            }
        }

        throw new IOException("After " + maxAttempts + " attempts, still could not generate a unique random filename. Oh jeez.");
    }

    /**
     * Creates a FIFO at the given path by calling the system command "mkfifo".
     */
    static void createFifo(File fifo) throws IOException, InterruptedException {
        // Each listener call overwrites the stored text, so only the last chunk of each stream is
        // kept for the error message.
        final AtomicReference<String> stdout = new AtomicReference<String>();
        final AtomicReference<String> stderr = new AtomicReference<String>();
        Execution.OutputListener listener = new Execution.OutputListener() {
            public void stdoutWritten(String output) {
                stdout.set(output);
            }

            public void stderrWritten(String output) {
                stderr.set(output);
            }
        };

        final File realFifoFile = fifo;
        String[] command = new String[]{"mkfifo", realFifoFile.getCanonicalPath()};
        Execution execution = new Execution(command, ProgressListener.EMPTY, listener, "", false);
        int returnCode = execution.execute();

        // On a non-zero exit the message prefers stderr and falls back to stdout, which is null if
        // mkfifo printed nothing.
        if (returnCode != 0) {
            String result;
            if (stderr.get() != null) {
                result = stderr.get();
            } else {
                result = stdout.get();
            }
            throw new IOException("Failed to invoke mkfifo, reason: " + result);
        }
    }

    /**
     * Starts a listener thread on the local mac machine, which relays messages from Apple into a given file.
     *
     * @param file the file to write the messages to.
     */
    private static void startMacOsFileListener(final File file) {
        // Opening a FIFO for writing blocks until some process opens it for reading, so the stream
        // is opened on its own thread. The OS listener is therefore added only after a reader
        // appears. Each event is written as one line of compact XML. If the open fails, this
        // thread ends with a RuntimeException and no listener is added.
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    final PrintStream ps = new PrintStream(new FileOutputStream(file));

                    MacOsUtilities.addMacOsListener(new MacOsListener() {
                        public void openFiles(List<File> files) {
                            // Files whose canonical path cannot be resolved are left out of the
                            // message instead of aborting it.
                            List<String> filePaths = new ArrayList<String>();
                            for (File file : files)
                                try {
                                    filePaths.add(file.getCanonicalPath());
                                } catch (IOException e) {
                                    //ignore
                                }
                            try {
                                ps.println(new MacOsOpenfilesMessage(filePaths).toXmlString());
                            } catch (IOException e) {
                                //ignore
                            }
                        }

                        public void showAbout() {
                            Logs.info("showAbout called ON THE WRONG THING!");
                            try {
                                ps.println(new ShowAboutMessage().toXmlString());
                            } catch (IOException e) {
                                //ignore
                            }
                        }

                        public void showPreferences() {
                            try {
                                ps.println(new ShowPreferencesMessage().toXmlString());
                            } catch (IOException e) {
                                //ignore
                            }

                        }
                    });
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        t.start();

    }

    /**
     * Thrown by runProcess for a quick non-zero exit that the parser could not classify. It
     * carries the run result so that launch can show the child's output.
     */
    static class GeneiousFailedToRunException extends JavaLaunchFailureException {
        private GeneiousRunResult runResult;

        GeneiousFailedToRunException(GeneiousRunResult result) {
            // Uses the child's exit code as the error code, with an empty message.
            super(result.exitCode, "");
            runResult = result;
        }
    }

    /**
     * Encapsulates the calculation of the arguments, environment variables and properties necessary to start the process.
     * It also actually does start the process, and knows an awful lot about that too.
     */
    static class GeneiousLaunchInfo {
        private String javaExecutablePath;
        private String mainClass;
        /**
         * A mutable copy, because setupIpc appends the pipe argument here before buildProcess
         * writes the list.
         */
        private List<String> programArguments;
        /**
         * Files from the launch arguments, sent as open-file messages once the channel to the
         * child connects.
         */
        private List<String> pendingMessages;
        private String classPath;
        /**
         * Replaced by launch before every attempt.
         */
        private List<String> vmArgs;
        private Map<String, String> environment;

        public List<String> getVmArgs() {
            return vmArgs;
        }

        public void setVmArgs(List<String> vmArgs) {
            this.vmArgs = vmArgs;
        }

        /**
         * Calculates the process details required for the launch, then starts the process and waits for it.
         *
         * @return the exit code and output tail of the launched Geneious process.
         */
        public GeneiousRunResult runProcess() throws JavaLaunchFailureException, IOException, InterruptedException, JvmCrashException {
            Logs.info("Creating Geneious process...");
            ProcessStartInfo startInfo = buildProcess();
            long startTime = System.currentTimeMillis();
            Process geneiousProcess = startInfo.processBuilder.start();

            JavaLaunchOutputParser jvmOutputCollector = new JavaLaunchOutputParser();
            // Both pumps feed one parser and echo the child's output to this launcher's streams.
            // As daemon threads, they cannot keep the launcher alive.
            OutputPumpThread stdOutPump = new OutputPumpThread(geneiousProcess.getInputStream(), jvmOutputCollector, System.out);
            stdOutPump.setDaemon(true);
            stdOutPump.start();
            OutputPumpThread stdErrPump = new OutputPumpThread(geneiousProcess.getErrorStream(), jvmOutputCollector, System.err);
            stdErrPump.setDaemon(true);
            stdErrPump.start();

            int result = geneiousProcess.waitFor();
            // Waits at most 5 seconds for each pump after the child exits. The tails and parser
            // still see trailing output, with no endless wait if a stream stays open.
            stdOutPump.join(5000);
            stdErrPump.join(5000);
            long runtime = System.currentTimeMillis() - startTime;

            Logs.info("Geneious was running for " + runtime + "ms, and exited with code of " + result);

            // Deletes the file that buildProcess stored in ProcessStartInfo, which is the FIFO
            // returned by setupIpc; on Windows that is null and nothing is deleted.
            if (startInfo.tempArgFile != null) {
                boolean deleteResult = startInfo.tempArgFile.delete();
                Logs.info("deleted result: " + deleteResult);
            }

            // We do not take return code 0 to mean that the process failed to launch, even if it happens quickly
            // If we're running the command line, then we might expect a zero return code to come within QUICK_FAILURE_MS
            boolean quickFailure = result != 0 && runtime < QUICK_FAILURE_MS && !Geneious.isCommandLine();
            GeneiousRunResult runResult = new GeneiousRunResult(result, stdOutPump.getTail(), stdErrPump.getTail());
            // A crash file in the output is checked first, whatever the run time. A quick failure
            // is a non-zero exit within 15000 ms outside command-line mode. For example, exit 1
            // after 3000 ms throws, while the same exit after 20000 ms, or exit 0 after 1000 ms,
            // returns normally.
            if (result != 0 && jvmOutputCollector.getJvmErrorFile() != null) {
                throw new JvmCrashException(result, jvmOutputCollector.getJvmErrorFile(), jvmOutputCollector.isOutOfMemoryError(), runResult);
            } else if (quickFailure) {
                Logs.info("Geneious most likely failed to run.");
                // Prefers the parser's own exception for this exit code, whose subtype decides
                // which catch in launch handles it. If the parser has none,
                // GeneiousFailedToRunException is thrown.
                JavaLaunchFailureException failureException = jvmOutputCollector.getException(result);
                if (failureException != null) {
                    Logs.info("Encountered error line:" + jvmOutputCollector.getFailureLine());
                    throw failureException;
                } else {
                    throw new GeneiousFailedToRunException(runResult);
                }
            }
            return runResult;
        }

        /**
         * Builds a two-element command: the java executable, then "@" plus the argument file's
         * path. The file holds the VM options, -cp, class path, main class and program arguments,
         * one per line in that order. setupIpc must run before the program arguments are written,
         * because it appends the pipe argument to them.
         */
        public ProcessStartInfo buildProcess() throws IOException, InterruptedException {
            List<String> command = new ArrayList<String>();
            Logs.info("Setting up commands and arguments...");
            command.add(javaExecutablePath);
            File argFile = null;
            argFile = File.createTempFile("geneiousArgFile", ".txt");
            argFile.createNewFile();
            argFile.deleteOnExit(); // Just to be super-safe
            FileWriter writer = new FileWriter(argFile);
            // Iterates over a copy of the option list.
            for (String arg : new ArrayList<String>(vmArgs)) {
                writeArgLine(writer, arg);
            }
            writeArgLine(writer, "-cp");
            writeArgLine(writer, classPath);
            writeArgLine(writer, mainClass);
            Logs.info("Preparing communications method with main process...");
            File fifo = setupIpc();
            for (String arg : programArguments) {
                writeArgLine(writer, arg);
            }
            writer.close();

            // The java launcher expands @file into the arguments it contains, so the command stays
            // two entries long however many options there are.
            command.add("@" + argFile.getAbsolutePath());

            ProcessBuilder processBuilder = new ProcessBuilder(command);

            // ProcessBuilder's environment starts as this process's own, and entries here add to
            // it or overwrite it. Null values are skipped because that map rejects nulls.
            for (Map.Entry<String, String> entry : environment.entrySet()) {
                if (entry.getValue() == null) {
                    Logs.warning("~warning: tried to map null value to environment variable \"" + entry.getKey() + "\"");
                } else {
                    processBuilder.environment().put(entry.getKey(), entry.getValue());
                }
            }
            File userDir = new File(System.getProperty("user.dir"));
            processBuilder.directory(userDir); // Ensure we're starting in the correct directory
            return new ProcessStartInfo(processBuilder, fifo);
        }

        /**
         * Each argument is quoted on its own line. Inside quotes the argument file treats a
         * backslash as an escape, so each one is doubled; C:\Temp is written as C:\\Temp.
         */
        private void writeArgLine(FileWriter writer, String argument) throws IOException {
            // escape backslashes for the argument file
            String escaped = argument.replaceAll("\\\\", "\\\\\\\\");
            writer.append('"').append(escaped).append('"').append('\n');
        }

        /**
         * Sets up the channel for passing messages to the main Geneious process and adds its name to the
         * program arguments.
         *
         * @return the FIFO created for the channel on Linux or Mac, otherwise null
         */
        @Nullable
        private File setupIpc() throws IOException, InterruptedException {
            File ret = null;
            MessageSender messageSender = null;

            // Windows gets a named-pipe sender; if it cannot be constructed, no pipe argument is
            // added. Linux gets a new FIFO with a FileMessageSender. Mac gets a FIFO fed by the OS
            // event thread and no MessageSender, so pending files are not sent there. Other
            // platforms get no channel and null.
            if (SystemUtilities.isWindows()) {
                Logs.info("Configuring windows-based IPC; starting Windows startup listener...");
                try {
                    messageSender = new PipeMessageSender();
                    Logs.info("Windows pipe server construction complete, beginning the await-connection thread");
                    messageSender.connectInBackground();
                } catch (WindowsPipeServer.CouldNotCreatePipeException e) {
                    e.printStackTrace();
                } catch (WindowsPipeServer.CouldNotAcceptConnectionToPipeException e) {
                    e.printStackTrace();
                }

                if (messageSender != null) {
                    registerStartupListener(messageSender);
                    programArguments.add("-windowsNamedPipe=" + ((PipeMessageSender)messageSender).getPipeName());
                }
            } else if (SystemUtilities.isLinux()) {
                ret = createUniqueTempPath();
                createFifo(ret);

                messageSender = new FileMessageSender(ret);
                messageSender.connectInBackground();
                registerStartupListener(messageSender);
                programArguments.add("-linuxNamedPipe=" + ((FileMessageSender)messageSender).getPath());
            } else if (SystemUtilities.isMac()) {
                ret = createUniqueTempPath();
                createFifo(ret);

                //format: -macosNamedPipe=<path of the FIFO>
                programArguments.add("-macosNamedPipe=" + ret);

                startMacOsFileListener(ret);
            }

            // Pending files are sent only once the sender reports a connection, in list order, one
            // open-file message each.
            if (messageSender != null) {
                final MessageSender finalMessageSenderRef = messageSender;
                messageSender.runAfterConnection(new Runnable() {
                    public void run() {
                        for (String pendingMessage : pendingMessages)
                            finalMessageSenderRef.sendOpenFile(pendingMessage);
                    }
                });
            }
            return ret;
        }

        /**
         * Registers the given message sender as an install4j startup listener on a separate thread.
         *
         * @param messageSender the message sender that relays startup events to the main process.
         */
        private static void registerStartupListener(final MessageSender messageSender) {
            // Registration runs on its own named thread, so setupIpc does not wait for it.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    Controller.registerStartupListener(messageSender);
                }
            }, "Register install4j startup listener");
            t.start();
        }

        /**
         * Pairs the configured builder with a file that runProcess deletes after the child exits;
         * null means there is nothing to delete.
         */
        public static class ProcessStartInfo {
            public final ProcessBuilder processBuilder;
            @Nullable
            public final File tempArgFile;

            ProcessStartInfo(ProcessBuilder processBuilder, @Nullable File tempArgFile) {
                this.processBuilder = processBuilder;
                this.tempArgFile = tempArgFile;
            }
        }

        /**
         * Copies output from a given input stream to a given output stream, at the same time passing the given
         * text to the given JavaLaunchOutputParser.
         */
        private static class OutputPumpThread extends Thread {
            /**
             * Caps the kept tail at 10000 characters, line separators included.
             */
            private static final int MAX_TAIL_CHARS = 10000;
            /**
             * Lines starting with any of these prefixes are dropped entirely: not echoed, not
             * parsed and not kept in the tail.
             */
            private static final String[] IGNORED_LINE_PREFIXES = new String[]{
                    "WARNING: An illegal reflective access operation has occurred",
                    "WARNING: Illegal reflective access by",
                    "WARNING: Please consider reporting this to the maintainers",
                    "WARNING: Use --illegal-access=warn to enable warnings",
                    "WARNING: All illegal access operations will be denied in",
                    "OpenJDK 64-Bit Server VM warning: Option UseConcMarkSweepGC",
                    "SLF4J:",
                    "CompileCommand:"
            };
            private final InputStream inputStream;
            private JavaLaunchOutputParser outputCollector;
            private final PrintStream out;
            /**
             * Filled only on this pump's thread and read through getTail after the join. Once
             * 10000 characters are held, the oldest are evicted.
             */
            private EvictingQueue<Character> tailChars = EvictingQueue.create(MAX_TAIL_CHARS);

            private OutputPumpThread(InputStream prefixedErrorStream, JavaLaunchOutputParser outputCollector, PrintStream out) {
                this.inputStream = prefixedErrorStream;
                this.outputCollector = outputCollector;
                this.out = out;
            }

            public void run() {
                try {
                    // Decodes with the platform default charset. Reading ends when the child
                    // closes its end of the stream.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (isIgnoredLine(line)) {
                            continue;
                        }
                        out.println(line);
                        // Both pumps share one parser, so each line is handed to it while holding
                        // that parser's lock.
                        synchronized (outputCollector) {
                            outputCollector.processLine(line);
                        }
                        appendToQueue(tailChars, line);
                    }
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            private boolean isIgnoredLine(String line) {
                for (String string : IGNORED_LINE_PREFIXES) {
                    if (line.startsWith(string)) {
                        return true;
                    }
                }
                return false;
            }

            /**
             * Returns a new builder on each call. If 12000 characters were added, only the last
             * 10000 appear.
             */
            public StringBuilder getTail() {
                StringBuilder s = new StringBuilder(MAX_TAIL_CHARS);
                for (Character tailChar : tailChars) {
                    s.append(tailChar);
                }
                return s;
            }

            /**
             * Adds the line and then a platform line separator, one character at a time, so one
             * long line can push out earlier lines.
             */
            private static void appendToQueue(EvictingQueue<Character> queue, CharSequence chars) {
                for (char c : chars.toString().toCharArray()) {
                    queue.add(c);
                }
                for (char c : System.lineSeparator().toCharArray()) {
                    queue.add(c);
                }
            }
        }

        /**
         * Values are unquoted on the way in. programArguments is copied into a new list because
         * setupIpc appends to it.
         */
        GeneiousLaunchInfo(String javaExecutablePath, String mainClass, LaunchArguments launchArguments, String classPath, List<String> vmArgs, Map<String, String> environment) {
            this.javaExecutablePath = VmOptionsUtils.unquote(javaExecutablePath);
            this.mainClass = VmOptionsUtils.unquote(mainClass);
            this.programArguments = new ArrayList<String>(VmOptionsUtils.unquoteListValues(launchArguments.arguments));
            this.pendingMessages = launchArguments.files;
            this.classPath = VmOptionsUtils.unquote(classPath);
            this.vmArgs = VmOptionsUtils.unquoteListValues(vmArgs);
            this.environment = VmOptionsUtils.unquoteMapValues(environment);
        }

        /**
         * Leaves out the pending files; used in the log line before each launch attempt.
         */
        @Override
        public String toString() {
            //noinspection StringBufferReplaceableByString
            StringBuilder sb = new StringBuilder();
            sb.append("GeneiousLaunchInfo");
            sb.append("{javaExecutablePath='").append(javaExecutablePath).append('\'');
            sb.append(", mainClass='").append(mainClass).append('\'');
            sb.append(", programArguments=").append(programArguments);
            sb.append(", classPath='").append(classPath).append('\'');
            sb.append(", vmArgs=").append(vmArgs);
            sb.append(", environment=").append(environment);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * 15 seconds. A non-zero exit within this time, outside command-line mode, counts as a failure
     * to start.
     */
    private static final long QUICK_FAILURE_MS = 15000;
}
