package com.nordedex.utilities;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

/**
 * The JVM's preferences factory for this program (installed at start-up through the system property
 * {@code java.util.prefs.PreferencesFactory}): the user's preferences are a {@link FilePreferences} tree kept
 * in {@code user_preferences.xml} in the data directory, read and written only once the data directory
 * is locked (see {@link #setAllowPreferenceReading}, {@link #setAllowPreferenceWriting}).
 * <p>
 * Settings that must not move with the data directory (its location, memory settings, licences) use
 * {@link #ORIGINAL_PREFERENCES_FACTORY}: file preferences kept in the application's own folder for the user
 * ({@link Utils#getDataDirectory(boolean)}) and for the machine.
 */
public class FilePreferencesFactory implements PreferencesFactory {

    /** Name of the user's preferences file in the data directory. */
    static final String USER_PREFERENCES_FILE_NAME = "user_preferences.xml";
    private static final String MACHINE_PREFERENCES_FILE_NAME = "preferences.xml";
    private static final long FLUSH_INTERVAL_MILLIS = 10000;

    /** Preferences that stay with the user or the machine rather than with the data directory. */
    public static final PreferencesFactory ORIGINAL_PREFERENCES_FACTORY = new MachinePreferencesFactory();

    private static final Object lock = new Object();
    private static FilePreferences.Store userStore;
    private static Preferences userRoot;
    private static Timer flushingTimer;

    /**
     * Made by {@link Preferences} from the system property.
     */
    public FilePreferencesFactory() {
    }

    @Override
    public Preferences userRoot() {
        return getUserRoot();
    }

    /**
     * The machine-wide preferences are not kept in the data directory.
     */
    @Override
    public Preferences systemRoot() {
        return ORIGINAL_PREFERENCES_FACTORY.systemRoot();
    }

    static Preferences getUserRoot() {
        synchronized (lock) {
            if (userRoot == null) {
                userRoot = FilePreferences.createRoot(getUserStore());
            }
            return userRoot;
        }
    }

    static FilePreferences.Store getUserStore() {
        synchronized (lock) {
            if (userStore == null) {
                userStore = new FilePreferences.Store("user", userPreferencesFile(DataLocation.getDataDirectory()), false);
            }
            return userStore;
        }
    }

    static File userPreferencesFile(File dataDirectory) {
        return new File(dataDirectory, USER_PREFERENCES_FILE_NAME);
    }

    /**
     * Keeps the user's preferences in another data directory from now on.
     *
     * @param reload true to read that directory's preferences, false to carry the current ones over to it
     */
    static void setDataDirectory(File dataDirectory, boolean reload) {
        getUserStore().setFile(userPreferencesFile(dataDirectory), reload);
    }

    static String nodePathForPackage(Class<?> c) {
        String packageName = c.getPackageName();
        return packageName.isEmpty() ? "/<unnamed>" : "/" + packageName.replace('.', '/');
    }

    /**
     * @return the node for the package of c among the preferences that don't move with the data directory
     */
    public static Preferences originalPreferencesFactoryUserNodeForPackage(Class<?> c) {
        return ORIGINAL_PREFERENCES_FACTORY.userRoot().node(nodePathForPackage(c));
    }

    public static boolean isAllowPreferenceReading() {
        return getUserStore().isReadingAllowed();
    }

    /**
     * Allows or stops reading the preferences file of the data directory; allowing it reads the file (values
     * set before are kept over it).
     */
    public static void setAllowPreferenceReading(boolean allow) {
        getUserStore().setReadingAllowed(allow);
    }

    /**
     * Allows or stops writing the preferences file of the data directory; while stopped, changes stay in memory.
     */
    public static void setAllowPreferenceWriting(boolean allow) {
        getUserStore().setWritingAllowed(allow);
    }

    /**
     * @return true if the user's preferences were read from an existing preferences file of the data directory
     */
    public static boolean isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile() {
        return getUserStore().isLoadedFromExistingFile();
    }

    /**
     * Writes changed preferences (of the data directory and the original ones) every few seconds until
     * {@link #shutdown()}. Does nothing if already running.
     */
    public static void startFlushingTimer() {
        synchronized (lock) {
            if (flushingTimer != null) {
                return;
            }
            flushingTimer = new Timer("Preferences flushing", true);
            flushingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    flushAll();
                }
            }, FLUSH_INTERVAL_MILLIS, FLUSH_INTERVAL_MILLIS);
        }
    }

    /**
     * Stops the flushing timer and writes what changed.
     */
    public static void shutdown() {
        synchronized (lock) {
            if (flushingTimer != null) {
                flushingTimer.cancel();
                flushingTimer = null;
            }
        }
        flushAll();
    }

    private static void flushAll() {
        try {
            getUserStore().flush();
        } catch (BackingStoreException e) {
            Logs.fine("User preferences not written: " + e.getMessage());
        }
        try {
            ORIGINAL_PREFERENCES_FACTORY.userRoot().flush();
        } catch (BackingStoreException e) {
            Logs.warning("Preferences not written: " + e.getMessage());
        }
    }

    /**
     * Preferences kept in the application's own folders: the user's ({@link Utils#getDataDirectory(boolean)}
     * with false) and the machine's (with true), which may be read-only.
     */
    private static class MachinePreferencesFactory implements PreferencesFactory {
        private volatile Preferences user;
        private volatile Preferences system;

        MachinePreferencesFactory() {
            // like the JVM's own preferences, changes not yet written are written when the JVM exits
            Runtime.getRuntime().addShutdownHook(new Thread(this::flushOnExit, "Preferences flushing at exit"));
        }

        private void flushOnExit() {
            for (Preferences root : new Preferences[]{user, system}) {
                if (root != null) {
                    try {
                        root.flush();
                    } catch (BackingStoreException e) {
                        System.err.println("Preferences not written: " + e.getMessage());
                    }
                }
            }
        }

        @Override
        public synchronized Preferences userRoot() {
            if (user == null) {
                user = FilePreferences.createRoot(new FilePreferences.Store("user",
                        new File(Utils.getDataDirectory(false), MACHINE_PREFERENCES_FILE_NAME), true));
            }
            return user;
        }

        @Override
        public synchronized Preferences systemRoot() {
            if (system == null) {
                system = FilePreferences.createRoot(new FilePreferences.Store("system",
                        new File(Utils.getDataDirectory(true), MACHINE_PREFERENCES_FILE_NAME), true));
            }
            return system;
        }
    }
}
