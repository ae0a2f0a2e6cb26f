package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GraphicsDevice;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Facts about the system the program runs on: operating system, Java version, memory, time.
 */
public final class SystemUtilities {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);

    /**
     * The default locale as it was before the program changed it at start-up.
     * Start-up reads {@link #getDefaultLocale()} before it sets its own default.
     */
    private static final Locale ORIGINAL_DEFAULT_LOCALE = Locale.getDefault();

    private static final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> shuttingDown.set(true), "SystemUtilities.shutdownFlag"));
    }

    private SystemUtilities() {
    }

    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }

    /**
     * @return true on macOS 11 (Big Sur) or later, which older Java versions report as 10.16.
     */
    public static boolean isMacBigSurOrLater() {
        if (!isMac()) {
            return false;
        }
        String[] parts = System.getProperty("os.version", "0").split("\\.");
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            return major > 10 || (major == 10 && minor >= 16);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return true if this Java virtual machine is a 64 bit one
     */
    public static boolean is64BitVM() {
        String dataModel = System.getProperty("sun.arch.data.model");
        if (dataModel != null) {
            return dataModel.equals("64");
        }
        return System.getProperty("os.arch", "").contains("64");
    }

    /**
     * @return true if the operating system is a 64 bit one, even when this Java virtual machine is a 32 bit one
     */
    public static boolean is64BitOS() {
        if (is64BitVM()) {
            return true;
        }
        if (isWindows()) {
            // a 32 bit process on 64 bit Windows sees the real architecture in PROCESSOR_ARCHITEW6432
            String wow64Architecture = System.getenv("PROCESSOR_ARCHITEW6432");
            String architecture = System.getenv("PROCESSOR_ARCHITECTURE");
            return (wow64Architecture != null && wow64Architecture.endsWith("64"))
                    || (architecture != null && architecture.endsWith("64"));
        }
        return System.getProperty("os.arch", "").contains("64");
    }

    public static boolean isJava11OrLater() {
        return Runtime.version().feature() >= 11;
    }

    public static boolean isJava17OrLater() {
        return Runtime.version().feature() >= 17;
    }

    public static boolean isJava21OrLater() {
        return Runtime.version().feature() >= 21;
    }

    /**
     * @return the path of the java executable of the running Java installation
     */
    public static String getJavaExecutable() {
        File bin = new File(System.getProperty("java.home"), "bin");
        File executable = new File(bin, isWindows() ? "java.exe" : "java");
        return executable.getAbsolutePath();
    }

    /**
     * @return how many device pixels the screen uses for one user-space pixel: 2 on a Retina (high DPI) display, 1 on an
     * ordinary one
     */
    public static double getHighDPIScale(GraphicsDevice device) {
        return device.getDefaultConfiguration().getDefaultTransform().getScaleX();
    }

    /**
     * A monotonic clock in milliseconds, for measuring durations (not the time of day).
     */
    public static long milliTime() {
        return System.nanoTime() / 1000000L;
    }

    /**
     * The time of day in milliseconds since 1970, as {@link System#currentTimeMillis()}.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * @return the default locale of the system, which the program may have replaced with its own since
     */
    public static Locale getDefaultLocale() {
        return ORIGINAL_DEFAULT_LOCALE;
    }

    /**
     * @return bytes of memory in use by the heap now
     */
    public static long getUsedMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * @return bytes of heap memory still available: the maximum heap size less what is in use
     */
    public static long getAvailableMemory() {
        return Runtime.getRuntime().maxMemory() - getUsedMemory();
    }

    /**
     * @param megabytes an amount of memory in megabytes
     * @return true if less than that is available, even after a garbage collection
     */
    public static boolean isAvailableMemoryLessThan(int megabytes) {
        long required = megabytes * 1024L * 1024L;
        if (getAvailableMemory() >= required) {
            return false;
        }
        System.gc();
        return getAvailableMemory() < required;
    }

    /**
     * @param fileName the name of a file in a directory
     * @return true if the file is one that the operating system puts into directories by itself
     * (Finder and Explorer metadata), so that a directory holding only such files counts as empty
     */
    public static boolean isSystemFileWhichShouldBeIgnored(String fileName) {
        return fileName.equals(".DS_Store")
                || fileName.startsWith("._")
                || fileName.equals(".localized")
                || fileName.equals(".Trashes")
                || fileName.equals(".Spotlight-V100")
                || fileName.equals(".fseventsd")
                || fileName.equalsIgnoreCase("Thumbs.db")
                || fileName.equalsIgnoreCase("desktop.ini");
    }

    /**
     * @return true once the Java virtual machine has begun to shut down
     */
    public static boolean isSystemShuttingDown() {
        return shuttingDown.get();
    }

    /**
     * Opens a web page in the system's browser, telling the user if it can't.
     */
    public static void openUrl(URL url) {
        openUrl(url, null);
    }

    /**
     * Opens a web page in the system's browser.
     *
     * @param url    the page to open
     * @param parent the component over which to tell the user if the browser can't be started; may be null
     */
    public static void openUrl(URL url, Component parent) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(url.toURI());
                return;
            }
            String[] command;
            if (isMac()) {
                command = new String[]{"open", url.toString()};
            } else if (isWindows()) {
                command = new String[]{"rundll32", "url.dll,FileProtocolHandler", url.toString()};
            } else {
                command = new String[]{"xdg-open", url.toString()};
            }
            new ProcessBuilder(command).start();
        } catch (IOException | URISyntaxException | UnsupportedOperationException e) {
            Logs.warning("Failed to open " + url + ": " + e.getMessage());
            Dialogs.showMessageDialog("Unable to open your web browser. Please go to:\n" + url, "Unable to Open Web Browser",
                    parent, Dialogs.DialogIcon.WARNING);
        }
    }

    /**
     * Tells whether memory is running low, checking at most a few times a second so that it can be called
     * often (e.g. while documents stream in).
     */
    public static class LowMemoryChecker {
        private static final long CHECK_INTERVAL_MILLIS = 250;
        /** The fraction of the maximum heap below which available memory counts as low. */
        private static final double LOW_FRACTION = 0.05;

        private long lastCheckTime = Long.MIN_VALUE;
        private boolean lastResult = false;

        public synchronized boolean isLowOnMemory() {
            long now = milliTime();
            if (lastCheckTime != Long.MIN_VALUE && now - lastCheckTime < CHECK_INTERVAL_MILLIS) {
                return lastResult;
            }
            lastCheckTime = now;
            long threshold = (long) (Runtime.getRuntime().maxMemory() * LOW_FRACTION);
            lastResult = getAvailableMemory() < threshold;
            if (lastResult) {
                // garbage may simply not have been collected yet
                System.gc();
                lastResult = getAvailableMemory() < threshold;
            }
            return lastResult;
        }
    }
}
