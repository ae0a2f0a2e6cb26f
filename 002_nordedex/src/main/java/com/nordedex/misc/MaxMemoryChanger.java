/*
 * Reads and writes the JVM max-heap setting through the VM options file, and records each
 * successful write in a preferences node. It also checks that a proposed heap size would let Java
 * start at all. testMemorySettings rejects an -Xms above the requested size, builds the option
 * list with the -Xmx replaced by withMaxMemory, and finds a java launcher beside the running JVM.
 * runJavaVersionTest then launches that Java with -version under a 3-second watchdog and turns the
 * result into exceptions. Callers see memory-test failures as MemoryTestFailedBaseException
 * subclasses.
 */
package com.nordedex.misc;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.Execution;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileException;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.misc.java.InsufficientMemoryException;
import com.nordedex.misc.java.JavaLaunchFailureException;
import com.nordedex.misc.java.JavaLaunchOutputParser;
import com.nordedex.misc.java.UnknownLaunchFailureException;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;

import jebl.util.Cancelable;

/**
 * Allows getting and setting the maximum memory available to Geneious
 */
public class MaxMemoryChanger {
    public static final int DEFAULT_MAX_MEMORY_MB = 1000;
    public static final int MIN_HEAP_MB = 256;

    /**
     * Key under which setMaxMemory stores the new value, as a decimal string, in the
     * memorySettings preferences node.
     */
    public static final String MAX_MEMORY_PREF_KEY = "maxMemory64";

    /**
     * Returns the current -Xmx value in MB from the VM options file. Malformed-file,
     * malformed-option and I/O errors are rethrown as MaxMemoryReadException with the original as
     * cause.
     */
    public static int readMaxMemory() throws MaxMemoryReadException  {
        Integer maxHeap;
        try {
            if (!VmOptionsUtils.isMaxHeapSet())
                throw new MaxMemoryReadException("Cannot read max memory, as we are not currently loading VM options from file.");

            maxHeap = VmOptionsUtils.readOptionValue(VmOptionsUtils.maxHeapOption);
        } catch (VmOptionsFileWasMalformedException e) {
            throw new MaxMemoryReadException("VM options file was malformed so could not read max memory.", e);
        } catch (VmOptionsUtils.VmOptionWasMalformedException e) {
            throw new MaxMemoryReadException("Max memory option malformed so could not read it.", e);
        } catch (IOException e) {
            throw new MaxMemoryReadException("Error whilst reading memory file", e);
        }

        // A null Integer returned as int would fail with a NullPointerException on unboxing, so an
        // absent value becomes a checked exception instead.
        if(maxHeap == null) {
            throw new MaxMemoryReadException("No max memory is currently specified.");
        }

        return maxHeap;
    }

    /**
     * Single checked type for every way readMaxMemory can fail, so callers handle one exception.
     */
    public static class MaxMemoryReadException extends Exception {
        public MaxMemoryReadException(String message) {
            super(message);
        }

        public MaxMemoryReadException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Sets the maximum memory that Geneious will use.
     *
     * @param maxMemoryMB The value in mega bytes
     * @return the error message or null if successful
     */
    public static String setMaxMemory(int maxMemoryMB) {
        
		// A non-null line describes a max heap fixed outside this class; it is returned as the
		// start of the error message and nothing is written.
		String maxHeapLine = VmOptionsUtils.getMaxHeapLine();

		if (maxHeapLine != null)
			return maxHeapLine + ", so we can't change max memory.";

        try {
            VmOptionsUtils.setOptionValue(VmOptionsUtils.maxHeapOption, maxMemoryMB);

            // The soft max comes from recommendedMaxMemory: half the max, held between 2000 and
            // 64000, then capped at the max. So 8000 gives 4000, 3000 gives 2000, and 1500 gives
            // 1500.
            if (SystemUtilities.isMac()) {
                // on mac, also set the soft max heap
                VmOptionsUtils.setOptionValue(VmOptionsUtils.softMaxHeapOption, VmMemoryOptions.recommendedMaxMemory(maxMemoryMB));
            }
        } catch (VmOptionsFileException ex) {
            // On failure the error report's message is returned and the preference below is never
            // written, so it only records values that reached the file.
            return VmOptionsUtils.createErrorReport(ex, "change Max Memory").message;
        }

        getMemoryPreferences().put(
                MAX_MEMORY_PREF_KEY,
                maxMemoryMB + "");

        return null;

    }

    public static Preferences getMemoryPreferences() {
        // Preferences come from the factory's original user node for this package, under the child
        // node memorySettings.
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(MaxMemoryChanger.class).node("memorySettings");
    }

    /**
     * Tests the given heap together with the application's default VM options.
     */
    public static void testMaxMemory(int newMaxMemoryMB) throws MemoryTestFailedBaseException {
        testMemorySettings(newMaxMemoryMB, Utils.getDefaultVmOptions());
    }

    /**
     * Starts a new VM with the given max memory and additional options, which only prints its version and exits.
     * Throws an exception if that VM fails to launch.
     */
    public static void testMemorySettings(int maxMemoryMB, List<String> additionalVmOptions) throws XmsLargerThanXmxException, TestVmDidNotSucceedException, ExceptionWhilstTestingMemoryException {

        // Runs before any process is spawned, so an -Xms above the new -Xmx fails quickly with a
        // message instead of a failed launch.
        checkXmsNotLargerThanXmx(maxMemoryMB, additionalVmOptions);
        final List list = withMaxMemory(maxMemoryMB, additionalVmOptions);

		
        Properties properties = System.getProperties();
        // The running JVM's native-library directory, used to locate the java launcher that
        // belongs to this same runtime.
        String geneiousDir = properties.getProperty("sun.boot.library.path");
		
        try {
            String path;
            // Three layouts are handled. A directory ending in bin holds java.exe directly. One
            // ending in Libraries uses ../Commands/java. Otherwise the path is cut just after the
            // first /jre/ and bin/java is appended, e.g. /opt/app/jre/lib/amd64 becomes
            // /opt/app/jre/bin/java.
            if (geneiousDir.endsWith("bin")) {
                path = new File(geneiousDir, "java.exe").getCanonicalPath();
            } else if (geneiousDir.endsWith("Libraries")) { //on mac...
                path = new File(geneiousDir + File.separator +
                        ".." + File.separator + "Commands", "java").getCanonicalPath();
            }
            else { //otherwise look for the java binary next to the jre directory
                String jrePiece = File.separator + "jre" + File.separator;
                path = geneiousDir.substring(0, geneiousDir.indexOf(jrePiece)  + jrePiece.length()) +"bin" + File.separator + "java";
            }
            try {
                runJavaVersionTest(path, list);
            } catch (JavaLaunchFailureException e) {
                // Only InsufficientMemoryException means the heap size itself is the problem; any
                // other launch failure is wrapped as an error during testing.
                if(e instanceof InsufficientMemoryException) {
                    throw new TestVmDidNotSucceedException();
                }
                else{
                    throw new ExceptionWhilstTestingMemoryException(e);
                }

            } catch (InterruptedException e) {
                throw new ExceptionWhilstTestingMemoryException(e);
            }

        } catch (IOException e) {
            //fall back to the java command on the path
            try {
                // Reached when resolving the path or running the located binary throws
                // IOException; the launcher found on PATH is tried once, with no further fallback.
                String path = "java";
                runJavaVersionTest(path, list);
            } catch (JavaLaunchFailureException e1) {
                if(e1 instanceof InsufficientMemoryException) {
                    throw new TestVmDidNotSucceedException();
                }
                else{
                    throw new ExceptionWhilstTestingMemoryException(e1);
                }
            } catch (InterruptedException e1) {
                throw new ExceptionWhilstTestingMemoryException(e1);
            } catch (IOException e1) {
                throw new ExceptionWhilstTestingMemoryException(e1);
            }
        }
    }

    /**
     * With no -Xms there is nothing to compare; equal values are accepted.
     */
    private static void checkXmsNotLargerThanXmx(int maxMemoryMB, List<String> additionalVmOptions) throws XmsLargerThanXmxException {
        Integer minMemory = VmMemoryOptions.findMinMemoryMB(additionalVmOptions);
        if(minMemory == null) {
            return;
        }
        if (minMemory > maxMemoryMB) {
            throw new XmsLargerThanXmxException(minMemory, maxMemoryMB);
        }
    }

    /**
     * Common base so callers can catch every memory-test failure at once. The message constructor
     * rejects an empty message, and a null one fails at isEmpty with a NullPointerException.
     */
    public static abstract class MemoryTestFailedBaseException extends Exception {

        public MemoryTestFailedBaseException(Throwable cause) {
            super(cause);
        }

        public MemoryTestFailedBaseException(String message) {
            super(message);
            if (message.isEmpty())
                throw new IllegalArgumentException("Cannot throw this exception without a message!");
        }

    }

    public static class TestVmDidNotSucceedException extends MemoryTestFailedBaseException {

        public TestVmDidNotSucceedException() {
            super("Could not validate memory setting; Geneious would not be able start up with these settings.");
        }

    }
    public static class ExceptionWhilstTestingMemoryException extends MemoryTestFailedBaseException {
        public ExceptionWhilstTestingMemoryException(Throwable cause) {
            super(cause);
        }

    }

    public static class InvalidParametersException extends MemoryTestFailedBaseException {
        public InvalidParametersException(String message) {
            super(message);
        }
    }

    /**
     * For example, xmsMB 2048 and xmxMB 1024 give "Min memory setting (2048M) larger than max
     * memory (1024M)...".
     */
    public static class XmsLargerThanXmxException extends InvalidParametersException {
        static final String XMS_LARGER_THAN_XMX = "Min memory setting (%dM) larger than max memory (%dM). The jvm cannot start with these settings.";

        public XmsLargerThanXmxException(int xmsMB, int xmxMB) {
            super(String.format(XMS_LARGER_THAN_XMX, xmsMB, xmxMB));
        }
    }

    /**
     * runs an instance of java with the specified options followed by -version
     *
     * @param pathToJava        path to java.exe or just java if the "java" command is on the user path
     * @param additionalOptions options to pass to java before -version
     */
    static void runJavaVersionTest(final String pathToJava, List<String> additionalOptions) throws JavaLaunchFailureException, IOException, InterruptedException {

        // The command is the launcher path, then every given option in order, then -version, so
        // the child only reports its version and exits.
        final List<String> args = new ArrayList<String>();

        args.add(pathToJava);

        args.addAll(additionalOptions);

        args.add("-version");

        // Shared with the watchdog thread; the Cancelable handed to Execution reads it, which is
        // how a launch still running after 3 seconds gets cancelled.
        final AtomicBoolean canceled = new AtomicBoolean();
        Cancelable cancelable = new Cancelable() {
            public boolean isCanceled() {
                return canceled.get();
            }
        };

        JavaLaunchOutputParser parser = new JavaLaunchOutputParser();

        // Logs the -Xmx found in the full argument list, plus the whole command, to standard
        // output.
        System.out.println("memtestargs: max memory=" + VmMemoryOptions.findMaxMemoryMB(args) + "M overall parameters="+ StringUtilities.join(" ", args));

		// Run new java launch test
        Execution exe = new Execution(args.toArray(new String[args.size()]), cancelable, parser, (String) null, false);

        // If it hasn't succeeded or failed within 3 seconds, we're going to declare failure by cancelling it.
        new Thread() {
            public void run() {
                ThreadUtilities.sleep(3000);
                canceled.set(true);
            }
        }.start();

        // Blocks until the child exits or is cancelled, and returns its exit code.
        int returnCode = exe.execute();

        // A failure the parser recognises in the output is thrown before the exit code is
        // considered, so InsufficientMemoryException can reach testMemorySettings.
        JavaLaunchFailureException exception = parser.getException(returnCode);

        if(exception != null) {
            throw exception;
        }

        // Exit code zero with no recognised failure means the settings work.
        if(returnCode == 0) {
            return;
        }
        
        // Geneious won't start; maybe user has _JAVA_OPTIONS environment variable set.
        Map<String, String> env = new HashMap<String, String>(System.getenv());
        String envName = "_JAVA_OPTIONS";
        // The environment is copied into a HashMap first because System.getenv returns an
        // unmodifiable map; only the child's environment loses the variable.
        if (env.containsKey(envName)) {
            env.remove(envName);
            // During tests no dialog appears and no retry happens; otherwise the retry runs only
            // if the user clicks OK.
            if(!TestGeneious.isRunningTest() && Dialogs.showOkCancelDialog("The " + envName + " environment variable appears to be set. This is known to interfere with Geneious. Click OK to retry Geneious without it.", "Java Failed to Launch", null)) {
                    // Run Java version test process again with the environment variable removed
                    canceled.set(false);
                    // The first watchdog may already have set the flag, so it is cleared and a
                    // fresh 3-second watchdog starts for the second run.
                    new Thread() {
                        public void run() {
                            ThreadUtilities.sleep(3000);
                            canceled.set(true);
                        }
                    }.start();
                    // Only this run's exit code is checked below; the parser is not asked again
                    // for a recognised failure.
                    returnCode = exe.execute(env);
            }

        }

        // A non-zero exit, from the first run or the retry, with no recognised cause ends as
        // UnknownLaunchFailureException.
        if(returnCode != 0) {
            throw new UnknownLaunchFailureException(returnCode,
                    "Java failed to launch, although the error messages do not contain a cause that we're aware of.");
        }
    }


    /**
     * Returns a copy with the first -Xmx replaced in place, or appended if none exists; other
     * entries, including later -Xmx ones, are kept. For example, [-Xms512M, -Xmx1G, -ea] with 4000
     * becomes [-Xms512M, -Xmx4000M, -ea].
     */
    public static List<String> withMaxMemory(int maxMemoryMB, List<String> existingOptions) {
        List<String> newOptions = new ArrayList<String>(existingOptions);
        ListIterator<String> listIterator = VmMemoryOptions.findMaxMemoryIterator(newOptions);
        String maxMemString = VmMemoryOptions.maxMemoryArg(maxMemoryMB);
        if (listIterator != null) {
                // remove deletes the -Xmx element the iterator has just returned, and add puts the
                // new argument at the same position.
                listIterator.remove();
                listIterator.add(maxMemString);
        } else {
                newOptions.add(maxMemString);
        }
        return newOptions;
    }
}
