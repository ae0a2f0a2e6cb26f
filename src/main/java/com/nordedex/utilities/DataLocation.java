package com.nordedex.utilities;

import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import jebl.util.ProgressListener;

/**
 * The data directory: where the user's documents, the local database and the user's preferences
 * ({@link FilePreferences}) are kept. Its location is remembered outside it (in
 * {@link FilePreferencesFactory#ORIGINAL_PREFERENCES_FACTORY}); a development run may set it with the system
 * property {@code dataLocation}; a command-line run may use a temporary one.
 * {@link com.nordedex.iseek.application.DataDirectoryLock} locks it before its preferences are read or written.
 */
public final class DataLocation {

    private static final String DATA_FOLDER_NAME = "iSeek Data";
    private static final String LOCATION_PROPERTY = "dataLocation";
    private static final String LOCATION_KEY = "dataDirectory";
    private static final String DATA_MARKER_FILE_NAME = ".iSeekData";
    private static final String TEMPORARY_FOLDER_NAME = "temp";
    private static final String DATA_VERSION_KEY = "dataVersion";
    private static final String CREATED_BY_VERSION_KEY = "dataCreatedByVersion";

    private static File dataDirectory = findPersistentDataDirectory();
    private static final boolean firstStartup = !isDataDirectory(dataDirectory);
    private static File temporaryDirectory;

    private DataLocation() {
    }

    private static Preferences locationPreferences() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(DataLocation.class);
    }

    private static File findPersistentDataDirectory() {
        String property = System.getProperty(LOCATION_PROPERTY);
        if (property != null) {
            return new File(property).getAbsoluteFile();
        }
        String stored = locationPreferences().get(LOCATION_KEY, null);
        if (stored != null) {
            return new File(stored);
        }
        File defaultDirectory = getDefaultDataDirectory();
        if (!defaultDirectory.isDirectory() && !defaultDirectory.mkdirs()) {
            Logs.warning("Could not create the data directory " + defaultDirectory);
        }
        return defaultDirectory;
    }

    private static File getDefaultDataDirectory() {
        File home = new File(System.getProperty("user.home"));
        switch (Utils.getPlatform()) {
            case Windows:
                return new File(new File(home, "Documents"), getDataFolderName(false));
            case MacOS:
                return new File(home, getDataFolderName(false));
            default:
                return new File(home, getDataFolderName(true));
        }
    }

    /**
     * @param hidden true for the name of a hidden folder (as used on Linux)
     * @return the name of a data folder made by default
     */
    public static String getDataFolderName(boolean hidden) {
        return hidden ? "." + DATA_FOLDER_NAME.replace(' ', '_') : DATA_FOLDER_NAME;
    }

    public static synchronized File getDataDirectory() {
        return dataDirectory;
    }

    /**
     * Uses another data directory, reading its preferences (once reading is allowed), and remembers it for the
     * next start unless it is temporary or set by the system property.
     */
    public static void setDataDirectory(File directory) {
        changeDataDirectory(directory, true);
    }

    /**
     * The data has moved (or a new data directory replaces it): uses the new directory from now on, writing the
     * current preferences there, and remembers it for the next start.
     */
    public static void setMovedDataDirectory(File directory) {
        changeDataDirectory(directory, false);
    }

    private static void changeDataDirectory(File directory, boolean readItsPreferences) {
        File absolute = directory.getAbsoluteFile();
        synchronized (DataLocation.class) {
            dataDirectory = absolute;
        }
        FilePreferencesFactory.setDataDirectory(absolute, readItsPreferences);
        if (!isTemporary() && System.getProperty(LOCATION_PROPERTY) == null) {
            Preferences preferences = locationPreferences();
            preferences.put(LOCATION_KEY, absolute.getPath());
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                Logs.warning("Could not remember the data location " + absolute + ": " + e.getMessage());
            }
        }
    }

    /**
     * @return a file or folder (which may not exist) in the data directory
     */
    public static File getFile(String name) {
        return new File(getDataDirectory(), name);
    }

    /**
     * @return the folder for temporary files in the data directory (on the same drive as the data), created
     * if needed
     */
    public static File getTempFolder() {
        File folder = getFile(TEMPORARY_FOLDER_NAME);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logs.warning("Could not create the temporary folder " + folder);
        }
        return folder;
    }

    /**
     * Deletes what is in the temporary folder of the data directory.
     */
    public static void deleteTemporaryFiles(ProgressListener progress) {
        File folder = getFile(TEMPORARY_FOLDER_NAME);
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length && !progress.isCanceled(); i++) {
            progress.setProgress(i, files.length);
            deleteRecursively(files[i]);
        }
        progress.setProgress(1.0);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!file.delete() && file.exists()) {
            Logs.fine("Could not delete " + file);
        }
    }

    /**
     * @return the file whose presence marks a folder as a data directory
     */
    public static File getDataMarkerFile(File directory) {
        return new File(directory, DATA_MARKER_FILE_NAME);
    }

    /**
     * @return true if the folder is (or was made as) a data directory
     */
    public static boolean isDataDirectory(File directory) {
        return getDataMarkerFile(directory).isFile() || FilePreferencesFactory.userPreferencesFile(directory).isFile();
    }

    /**
     * @return true if the folder exists and is a data directory (it hasn't been deleted or replaced)
     */
    public static boolean isValidDataDirectory(File directory) {
        return directory.isDirectory() && isDataDirectory(directory);
    }

    /**
     * @return true if files can be created in the folder
     */
    public static boolean isUsableDirectory(File directory) {
        if (!directory.isDirectory()) {
            return false;
        }
        try {
            File test = File.createTempFile("write", ".test", directory);
            return test.delete();
        } catch (IOException | SecurityException e) {
            Logs.fine("Can't write in " + directory + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Makes a folder a data directory: creates it and its marker file.
     *
     * @return false if that failed
     */
    public static boolean initializeDataDirectory(File directory) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            Logs.warning("Could not create the data directory " + directory);
            return false;
        }
        File marker = getDataMarkerFile(directory);
        try {
            if (!marker.exists()) {
                Files.createFile(marker.toPath());
            }
            if (SystemUtilities.isWindows()) {
                Files.setAttribute(marker.toPath(), "dos:hidden", true);
            }
            return true;
        } catch (IOException e) {
            Logs.warning("Could not create " + marker + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Makes the current (new) location a data directory and writes the preferences there.
     */
    public static void initializeNewLocation() throws BackingStoreException {
        if (!initializeDataDirectory(getDataDirectory())) {
            throw new BackingStoreException("Could not create a data directory at " + getDataDirectory());
        }
        flushPreferences();
    }

    /**
     * Writes the user's preferences to the data directory, which is marked as one.
     */
    public static void flushPreferences() throws BackingStoreException {
        FilePreferences.getUserRootPreferences().flush();
        File marker = getDataMarkerFile(getDataDirectory());
        if (!marker.exists()) {
            initializeDataDirectory(getDataDirectory());
        }
    }

    /**
     * @return the version of the program that last finished starting with this data directory, or an empty
     * string if none did
     */
    public static String getDataVersion() {
        return FilePreferences.getUserRootPreferences().get(DATA_VERSION_KEY, "");
    }

    /**
     * Records, once start-up is complete, that this version of the program has used the data directory
     * ({@link #getDataVersion()}), and on the first start-up which version created it.
     */
    public static void finishInitialization() {
        Preferences preferences = FilePreferences.getUserRootPreferences();
        if (firstStartup && preferences.get(CREATED_BY_VERSION_KEY, null) == null) {
            preferences.put(CREATED_BY_VERSION_KEY, ProductName.getVersion());
        }
        preferences.put(DATA_VERSION_KEY, ProductName.getVersion());
        try {
            flushPreferences();
        } catch (BackingStoreException e) {
            Logs.warning("Could not save the data directory's version: " + e.getMessage());
        }
    }

    /**
     * @return the version of the program that created this data directory, or null if it was created by a
     * version that didn't record it
     */
    public static String getGeneiousVersionThatCreatedThisDataDirectoryIfKnown() {
        return FilePreferences.getUserRootPreferences().get(CREATED_BY_VERSION_KEY, null);
    }

    /**
     * @return true if, when this run started, the data directory held no data yet
     */
    public static boolean isFirstStartup() {
        return firstStartup;
    }

    /**
     * @return true if start-up tips are not shown: the first start of a new user, who gets the welcome instead
     */
    public static boolean areTipsDisabled() {
        return firstStartup;
    }

    /**
     * Records a file that appeared in the data directory from outside (e.g. file synchronization software).
     */
    public static void reportConflictingFile(String fileName) {
        Logs.warning("Conflicting file found in the data location " + getDataDirectory() + ": " + fileName);
    }

    /**
     * @return a value of the user's preferences in the persistent data directory even while this run uses a
     * temporary one (the first node holding key), or null
     */
    public static String getProperty(String key) {
        File persistent = isTemporary() ? findPersistentDataDirectory() : getDataDirectory();
        FilePreferences.Store store = new FilePreferences.Store("user", FilePreferencesFactory.userPreferencesFile(persistent), true);
        return store.findFirst(key);
    }

    /**
     * @param temporary true to use a new empty data directory for this run only (e.g. a command-line run),
     *                  false to go back to the persistent one
     */
    public static void setTemporary(boolean temporary) {
        if (temporary == isTemporary()) {
            return;
        }
        if (temporary) {
            try {
                File directory = Files.createTempDirectory("iSeekData").toFile();
                synchronized (DataLocation.class) {
                    temporaryDirectory = directory;
                }
                changeDataDirectory(directory, true);
            } catch (IOException e) {
                throw new IllegalStateException("Could not create a temporary data directory: " + e.getMessage(), e);
            }
        } else {
            synchronized (DataLocation.class) {
                temporaryDirectory = null;
            }
            changeDataDirectory(findPersistentDataDirectory(), true);
        }
    }

    public static synchronized boolean isTemporary() {
        return temporaryDirectory != null;
    }

    /**
     * Deletes the temporary data directory of this run, if it uses one.
     */
    public static void deleteTemporaryDirectory() {
        File directory;
        synchronized (DataLocation.class) {
            directory = temporaryDirectory;
        }
        if (directory != null) {
            deleteRecursively(directory);
        }
    }

    /**
     * @return the folder the program is installed in (its working directory, which holds its resources)
     */
    public static File getInstallDirectory() {
        return new File(System.getProperty("user.dir")).getAbsoluteFile();
    }
}
