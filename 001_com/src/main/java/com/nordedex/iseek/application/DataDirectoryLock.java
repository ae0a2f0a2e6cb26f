/*
 * Locks the current data location so only one process uses it, checks that the location really
 * works, and keeps watching it while the program runs. openDataDirectory is the entry point: it
 * calls lockDataDirectory, which takes an exclusive file lock through acquireLock, runs the write,
 * rename and canonical-path probes in checkWritableLocation, and checks the verify folder. It then
 * loads preferences and compares the program and data versions, and it may prompt for an upgrade
 * and perform it through promptDataUpgrade and moveDataDirectory. Two background threads started
 * by the static initializer rewrite a verify file and check that the directory still exists, but
 * only while verifyActive is true. The fields fileLock, lockChannel, verifyActive and
 * writeCheckEnabled are shared by all of these paths, and verifyActive is guarded by stateLock.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.sequence.OpenFilesManagerAccessor;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.UtilitiesAccessor;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseStatus;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.plugins.usageTracking.UsageTrackingSettings;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.VersionUtilities;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.OverrideProperties;
import com.nordedex.utilities.DataLocation;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JFrame;

import jebl.util.ProgressListener;

import org.virion.jam.framework.JeblFrame;

/**
 * Holds only static state and static methods; the private constructor below means no instance is
 * ever created.
 */
public class DataDirectoryLock {

    /** Lock held on the lock file of the current data location */
    private static FileLock fileLock;

    /**
     * Channel opened on the lock file by acquireLock; releaseLock closes it only when fileLock is
     * non-null.
     */
    private static FileChannel lockChannel;
    static {
        // Runs once, when the class is first loaded; in test mode or headless runs neither
        // monitoring thread starts, so no verify file is written and no missing-directory dialog
        // can appear.
        if (!Utils.isTestMode() && !Geneious.isHeadless()) {
            // Loops forever, so this thread lasts as long as the process; every 60 seconds it
            // rewrites the verify file, but only while verification is active.
            new Thread("ConflictDetectionTimer") {
                @Override
                public void run() {
                    while (true) {
                        // Sleeps before the first check, so the first verify write happens a
                        // minute after the class loads, not immediately.
                        ThreadUtilities.sleep(60000);
                        // Holding the DataLocation class monitor serializes this check with any
                        // other code that synchronizes on that same class object.
                        synchronized (DataLocation.class) {
                            verifyIfActive(DataLocation.getDataDirectory());
                        }
                    }
                }
            }.start();
            new Thread("DataDirectoryExistsTimer") {
                @Override
                public void run() {
                    // Default poll interval in milliseconds, used whenever the override property
                    // is absent or rejected.
                    int i = 5000;
                    String intervalString = OverrideProperties.get(CHECK_FREQUENCY_PROPERTY);

                    if (intervalString != null) {
                        try {
                            int interval = Integer.parseInt(intervalString);
                            // Values under 5000 are refused: for example, 2000 logs a warning and
                            // keeps 5000, while 10000 is accepted and logged.
                            if (interval >= 5000) {
                                i = interval;
                                Logs.info("Admin set %s to: %s", CHECK_FREQUENCY_PROPERTY, i);
                            } else {
                                Logs.warning("%s of %s is invalid. Setting to %s", CHECK_FREQUENCY_PROPERTY, interval, i);
                            }
                        } catch (NumberFormatException ignored) {
                            // A non-numeric value such as "abc" lands here and leaves the default
                            // of 5000 in place.
                            Logs.warning("%s set to invalid value %s", CHECK_FREQUENCY_PROPERTY, intervalString);
                        }
                    }
                    // Fixes the interval for the rest of the thread; the loop below picks between
                    // it and a 200 ms fast poll.
                    int interval = i;
                    while (true) {
                        // On Windows, or once disableFastPolling has been called, waits the
                        // configured interval (5000 ms by default); otherwise it polls every 200
                        // ms so a deleted location is noticed almost at once. The flag is re-read
                        // on every pass, so disabling fast polling takes effect after the current
                        // sleep ends.
                        ThreadUtilities.sleep(fastPollDisabled || SystemUtilities.isWindows() ? interval : 200);
                        synchronized (DataLocation.class) {
                            // handleMissingDataLocation can block here in a modal dialog while it
                            // still holds both the DataLocation monitor and stateLock.
                            handleMissingDataLocation(DataLocation.getDataDirectory());
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * File name of the lock inside the data location; getLockFile resolves it through
     * DataLocation.getFile.
     */
    public static final String LOCK_FILE_NAME = "application.lock";
    /**
     * Number of write-and-rename cycles that checkWritableLocation runs against the data location.
     */
    private static final int TEST_ITERATIONS = 10;
    /**
     * Key read through OverrideProperties that sets the existence poll interval in milliseconds;
     * values below 5000 are refused.
     */
    private static final String CHECK_FREQUENCY_PROPERTY = "data-dir-check-frequency";

    /**
     * When set, the data location existence check always uses the configured interval instead of polling quickly.
     * Fast polling is never used on Windows.
     */
    private static boolean fastPollDisabled = false;
    /**
     * Outcome of locking and validating a data location; each constant carries a message meant for
     * the user, and a constant can also carry a slow-location flag, which checkWritableLocation
     * sets on success.
     */
    public enum LockResult {
        success("Success"),
        /**
         * The product name is concatenated when the enum class initializes, so every message holds
         * whatever ProductName returned at that moment.
         */
        alreadyLocked("Another copy of " + ProductName.getProductName() + " is already using this data location.\n\nA data location can only be used by one copy " +
                "of " + ProductName.getProductName() + " at a time. " + ProductName.getProductName() + " may already be running on your computer or somebody else may be using the " +
                "same data location if it is stored on a network drive."),
        invalidData("This is not a valid " + ProductName.getProductName() + " data folder"),
        incompatibleVersion("The data location contains data from a newer version of " + ProductName.getProductName() + " that can no longer" +
                " be accessed by this version of " + ProductName.getProductName() + "."),
        upgradeDeclined("Chose not to upgrade the data to the newer version of " + ProductName.getProductName() + "."),
        cantWrite(ProductName.getProductName() + " is unable to write data to that location, probably because you do not have sufficient permissions or you are out of disk" +
                " space. Contact your system administrator or try another location.\n\n" +
                "If you store your data on an external drive make sure the drive is connected before starting " + ProductName.getProductName() + "."),
        cantRead(ProductName.getProductName() + " is unable to read the contents of that location, probably because you do not have sufficient permissions." +
                " Contact your system administrator or try another location."),
        badFileSystem("Most likely this is a network drive that is badly configured and would probably cause data loss and/or crashes if " +
                        ProductName.getProductName() + " tried to work with it.\n\n" +
                        "You should put your data folder on a local disk drive and make regular backups to the network drive instead."),
        /**
         * The 10 MB in this text matches the 10,000,000-byte threshold that checkWritableLocation
         * applies.
         */
        notEnoughFreeSpace("There is less than 10 MB of available disk space on this drive. You'll need to free up some space before " +
                ProductName.getProductName() + " can work with it.");

        public String getMessage() {
            return message;
        }

        private final String message;
        /**
         * Mutable state on an enum constant: because each constant is a single shared object, a
         * value set here is seen through every reference to that constant until it is set again.
         */
        private boolean slowWarning;

        LockResult(String message) {
            this.message = message;
        }

        /**
         * @param slowWarning Whether the data location was detected as being slow.
         */
        public void setSlowWarning(boolean slowWarning) {
            this.slowWarning = slowWarning;
        }

        public boolean isSlowWarning() {
            return slowWarning;
        }
    }

    private DataDirectoryLock() {
    }

    /**
     * Resolved again on each call, so after DataLocation switches directory this returns the lock
     * file of the new location.
     */
    static File getLockFile() {
        return DataLocation.getFile(LOCK_FILE_NAME);
    }

    /**
     * Releases the lock (errors are printed, not thrown), stops preference writing, then closes
     * open files; used whenever a lock taken in this class has to be given up.
     */
    public static void unlockAndCloseFiles() {
        try {
            releaseLock(false);

            // Turned off so that no preferences are written into a location this process no longer
            // holds.
            FilePreferencesFactory.setAllowPreferenceWriting(false);

            OpenFilesManagerAccessor.closeAllOpenFiles();

        } catch (IOException e) {
            //not throwing!
        }
    }

    /**
     * Closes the locked channel, releases the lock and deletes the lock file; an error is only logged.
     */
    public static void releaseLock() {
        try {
            releaseLock(false);
        } catch (IOException e) {
            // releaseLock(false) reports errors instead of throwing them
            Logs.warning("Could not release the data directory lock: " + e.getMessage());
        }
    }

    /**
     * Closes the locked channel, releases the lock and deletes the lock file.
     *
     * @param throwOnError true if should throw exception on an error or false if the error should just be silently logged to stderr
     * @throws IOException on an error if <code>throwOnError</code> is true
     */
    public static void releaseLock(boolean throwOnError) throws IOException {
        // Turns verification off first, so that the timer threads stop writing the verify file and
        // stop checking for the directory while the lock is being dropped.
        setVerifyActive(false);
        try {
            // Clears the field before closing the channel, so isLocked already reports false if
            // close throws.
            if(fileLock != null) {
                fileLock.release();
                fileLock = null;
                lockChannel.close();
            }
            // The lock file is deleted whether or not a lock was held.
            getLockFile().delete();
        } catch (IOException e) {
            if (throwOnError) {
                throw e;
            } else {
                e.printStackTrace();
            }
        }
    }


    /**
     * @return true if this program holds the lock on the current data location
     */
    public static boolean isLocked() {
        // Reads the field once, so that the null test and isValid act on the same object even if
        // another thread clears fileLock in between.
        FileLock lock = fileLock;
        return lock != null && lock.isValid();
    }

    /**
     * Checks that this program still holds the lock on the current data location and that its lock file is still
     * there.
     *
     * @param throwOnError true if a lost lock should throw an IllegalStateException, false if it should just be logged
     * @return true if the lock is still held
     */
    public static boolean checkLock(boolean throwOnError) {
        File lockFile = getLockFile();
        // Both conditions must hold; for example, a valid lock whose lock file was deleted from
        // outside counts as not held.
        boolean held = isLocked() && FileUtilities.exists(lockFile);
        if (!held) {
            String message = "The lock on the data location " + lockFile.getParentFile() + " is no longer held";
            if (throwOnError) {
                throw new IllegalStateException(message);
            }
            Logs.warning(message);
        }
        return held;
    }

    /**
     * Acquire a lock on the specified directory so no other process can use it.
     *
     * @return {@link LockResult#success} if the directory was successfully locked.
     */
    private static LockResult acquireLock() {
        File lockFile = getLockFile();
        // On macOS, for a lock file such as /Volumes/Drive/Data/application.lock, the loop below
        // walks up to /Volumes/Drive. If that mount point is missing, the method returns cantWrite
        // before the mkdirs calls further down could create the path.
        if(lockFile.getParent().startsWith("/Volumes") && SystemUtilities.isMac() && lockFile.getParentFile().getParentFile().getParentFile() != null) {  //check that the mounted volume is present
            File root = lockFile.getParentFile();
            while(root.getParentFile().getParentFile().getParentFile() != null) {
                root = root.getParentFile();
            }
            assert root.getParent().equals("/Volumes");
            if(!FileUtilities.exists(root)) {
                Logs.warning("Invalid data directory: folder doesn't exist: " + root);
                return LockResult.cantWrite;
            }
        }
        // Recorded before RandomAccessFile in "rw" mode creates the file, so the tryLock failure
        // branch can tell whether a lock file was already present.
        final boolean lockFileExisted = FileUtilities.exists(lockFile);
        File parentFile = lockFile.getParentFile();

        // The marker is written by handleMissingDataLocation when a folder reappears incomplete;
        // any folder that carries it is refused for good.
        if(hasInvalidFolderMarker(parentFile)) {
            return LockResult.invalidData;
        }
        // A missing directory is created and then tested; an existing directory is tested only if
        // it is empty, and a directory whose list() is null skips the test.
        if (!FileUtilities.exists(parentFile)) {
            //attempt to create the directory if it does not exist
            parentFile.mkdirs();
            if(!DataLocation.isUsableDirectory(parentFile)) {
                return LockResult.cantWrite;
            }
        } else {
            String[] files = parentFile.list();
            if(files != null && files.length == 0 && !DataLocation.isUsableDirectory(parentFile)) {
                return LockResult.cantWrite;
            }
        }
        parentFile.mkdirs();
        //noinspection NestedTryStatement
        try {
            //this emulates lock() but allows handling of the exception. If the same process tries to obtain a second
            // lock on the same file an OverlappingFileLockException is thrown
            parentFile.getCanonicalFile(); // DO NOT REMOVE - throws exception
            // Opening in "rw" mode creates the lock file if it does not exist yet; an IOException
            // here, including from getCanonicalFile above, maps to cantWrite.
            lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
        }
        catch(IOException e) {
            Logs.warning("Data directory lock IOException: " + e.getMessage());
            return LockResult.cantWrite;
        }
        if(lockChannel == null) {
            Logs.warning("Data directory already locked: channel == null");
            return LockResult.alreadyLocked;
        }
        try {
            // tryLock returns null when another process holds an overlapping lock, and throws
            // OverlappingFileLockException when this JVM already holds one.
            fileLock = lockChannel.tryLock();
        } catch (IOException e) {
            GeneralUtilities.attemptClose(lockChannel);
            // A lock file that existed before this attempt is taken as proof that another process
            // holds the location.
            if(lockFileExisted) {
                Logs.warning("Data directory already locked: lock file exists");
                return LockResult.alreadyLocked;
            }
            e.printStackTrace();

            //NETWORK DRIVE: assume that this means that we already locked the file from within this process.
            Logs.warning("Data directory lock: IOException. canWrite=" + lockFile.canWrite() + " msg=" + e.getMessage());
            // A success returned here leaves fileLock null and the channel closed, so afterward
            // isLocked and checkLock report that no lock is held.
            return lockFile.canWrite() ? LockResult.success : LockResult.alreadyLocked;
        } catch(OverlappingFileLockException e) {
            // Reached, for example, when this JVM tries to lock a location it already has locked.
            Logs.warning("Data directory already locked: OverlappingFileLockException: " + e.getMessage());
            e.printStackTrace();
            return LockResult.alreadyLocked;
        }
        // A null lock means another process holds the file; the warning is not logged in
        // command-line runs.
        if(fileLock == null) {
            if (!Geneious.isCommandLine()){
                Logs.warning("Data directory already locked: lock == null");
            }
            return LockResult.alreadyLocked;
        }
        return LockResult.success;
    }

    /**
     * Tries to acquire lock on the current data directory.  If successful, it needs to be unlocked before another
     * copy of Geneious can be launched
     */
    private static LockResult lockDataDirectory() {
        // Read before locking, and used only for the log line below.
        File dir = DataLocation.getDataDirectory();
        LockResult result = acquireLock();
        Logs.info("lockDataDirectory result=" + result + " for " + dir + ". Running under " +
                (SystemUtilities.is64BitVM() ? "64" : "32") + " bit Java " + System.getProperty("java.version") +
                " with max memory=" + StringUtilities.commaFormat(Runtime.getRuntime().maxMemory()));

        // In server mode any lock outcome, including alreadyLocked, is replaced by success, but
        // the write checks below still run.
        if(Geneious.isServer()) {
            result = LockResult.success; //if server just check that we can write a file
        }

        if(result != LockResult.success) {
            return result;
        }
        // Returns null when every probe passed quickly, success with the slow flag set when the
        // location is slow, or a failure constant otherwise.
        LockResult result2 = checkWritableLocation(dir);
        if(result2 != null && result2 != LockResult.success) {
            // Any failed probe gives up the lock that was just taken, so a location that does not
            // work is never left locked.
            unlockAndCloseFiles();
            return result2;
        }
        if(result2 != null && result2 == LockResult.success) {
            result.setSlowWarning(result2.isSlowWarning());
        }
        // The verify folder check runs last; it needs the lock, and a failure releases the lock
        // and reports cantWrite.
        if(!checkConflictFolder(dir)) {
            unlockAndCloseFiles();
            return LockResult.cantWrite;
        }
        return result;
    }

    /**
     * Attempts to lock the data location and, if necessary, moves the data location to a new location.
     *
     * @param isChangingLocation Whether this method has been called to upgrade the data, or to open a different data folder.
     * @return The result of the operation of locking the new data location.
     */
    public static LockResult openDataDirectory(boolean isChangingLocation) {
        File dir = DataLocation.getDataDirectory();

        // Any data directory whose path contains this name returns notEnoughFreeSpace immediately,
        // before anything on disk is touched.
        if (dir.toString().contains("specialFolderNameThatCausesNotEnoughFreeSpaceFailure")) {
            return LockResult.notEnoughFreeSpace;
        }

        String[] files = dir.list();
        // Needs more than one entry, so a folder holding a single file counts as empty and is
        // never offered an upgrade; a null listing also counts as not non-empty.
        boolean existingNonEmptyDir = FileUtilities.exists(dir) && files != null && files.length > 1;

        // The lock is taken before any preference is read from the location.
        LockResult result = lockDataDirectory();
        if(result != LockResult.success) {
            return result;
        }
        // Remembers the reading flag so it can be restored if the open fails further down.
        boolean oldPreferenceReading = FilePreferencesFactory.isAllowPreferenceReading();
        FilePreferencesFactory.setAllowPreferenceReading(true);
        try {
            //forcing the preferences to be loaded from the root file in the old data directory before we
            //potentially change the data directory
            Preferences.userNodeForPackage(DataDirectoryLock.class);
        }
        catch(RuntimeException e) {
            // Only a failure whose root cause is an IOException becomes cantWrite; any other
            // runtime exception is rethrown to the caller.
            Throwable error = ErrorUtilities.getRootCause(e);
            if(error instanceof IOException) {
                Logs.warning("Cannot start " + Geneious.getName() + " due to preference failure.  Reason: " + error.getMessage());
                return LockResult.cantWrite;
            }
            throw e;
        }

        String oldDataVersion = DataLocation.getDataVersion();
        // An upgrade is needed only when the program version is newer than the stored data version
        // and the directory is non-empty.
        boolean needsUpgrade = existingNonEmptyDir && VersionUtilities.compare(ProductName.getVersion(), oldDataVersion) > 0;
        // Zero means the two versions differ only in minor numbers; a negative value means the
        // data comes from a newer program and gives incompatibleVersion below.
        int comparison = VersionUtilities.compareIgnoringMinorVersionNumbers(ProductName.getVersion(), oldDataVersion);

        // True for data older than 2021.2.0; for example, data version 2020.1.0 makes compare
        // return a positive value.
        boolean upgradingFromNonLicensedMigratedVersion = VersionUtilities.compare("2021.2.0", oldDataVersion) > 0;

        if (needsUpgrade && upgradingFromNonLicensedMigratedVersion) {
            LicensingMethod.migratePreferencesToJavaPreferencesFromLocalDataFolder();
        }

        // When this flag is set, the trial-expired dialog is shown and success is returned at
        // once, skipping the upgrade prompt, the version check, the write-check setting and the
        // activation of verification.
        boolean isUnlicensedUltraVersion = LicenseStatus.unlicensedUltraVersion;
        if (isUnlicensedUltraVersion) {
            LicenseDialogs.showTrialExpiredDialog(false);
            FilePreferencesFactory.setAllowPreferenceWriting(true);
            return LockResult.success;
        }


        boolean ignoreMinorVersion = comparison == 0;
        // The upgrade prompt appears only when preferences were loaded from an existing root
        // preferences file; without one, an older data folder is opened without asking.
        if (needsUpgrade && FilePreferencesFactory.isSuccessfullyFoundAndLoadedFromExistingUserRootPreferencesFile()) {
            boolean cancelled = promptDataUpgrade(ignoreMinorVersion, oldDataVersion, isChangingLocation);
            // promptDataUpgrade has already released the lock on every path that returns true, so
            // nothing is left to unlock here.
            if(cancelled) {
                result = LockResult.upgradeDeclined;
            }
        } else if(comparison < 0) {
            result = LockResult.incompatibleVersion;
            // Data from a newer version is not opened: the lock is given up and preference writing
            // stays off.
            unlockAndCloseFiles();
        }
        if(result == LockResult.success) {
            FilePreferencesFactory.setAllowPreferenceWriting(true);

            UtilitiesAccessor.clearIconUrlCache();
            if (Geneious.isHeadless() && !PrivateApiUtilities.isRunningFromServlet()){
                Logs.info("Thinks this is a debugging version of server or command line");
            } else{
                // Reads the directory again rather than using dir, because an upgrade may have
                // called setMovedDataDirectory or setDataDirectory in the meantime.
                DataLocation.setDataDirectory(DataLocation.getDataDirectory());
            }

            if(!Geneious.isCommandLine()) {
                try {
                    // A failed flush means preferences cannot be stored, so the lock that was just
                    // taken is released and the result becomes cantWrite; command-line runs skip
                    // the flush.
                    DataLocation.flushPreferences();
                } catch (BackingStoreException bse) {
                    bse.printStackTrace();
                    unlockAndCloseFiles(); //unlock dir we just locked
                    result = LockResult.cantWrite;
                }
            }
        }

        if(result != LockResult.success) {
            // Reading is switched off only if it was off before this call, while writing is always
            // switched off on failure.
            if(!oldPreferenceReading) {
                FilePreferencesFactory.setAllowPreferenceReading(false);
            }
            FilePreferencesFactory.setAllowPreferenceWriting(false);
        }

        // Enabled only on Windows, after a successful upgrade from data older than 9.0.0 when
        // minor numbers are ignored (for example, data version 8.1.5); every other case disables
        // it.
        if(result == LockResult.success && needsUpgrade && existingNonEmptyDir && SystemUtilities.isWindows() && VersionUtilities.compareIgnoringMinorVersionNumbers(oldDataVersion, "9.0.0") < 0) {
            setWriteCheckEnabled(true);
        }else
            setWriteCheckEnabled(false);

        if(result == LockResult.success) {
            // Verification starts only once the location is fully open, so the timers never check
            // a location this process does not hold.
            setVerifyActive(true);
        }

        return result;
    }

    public static void disableFastPolling() {
        // From now on, the existence poll waits the configured interval on every platform.
        fastPollDisabled = true;
    }

    public static boolean getWriteCheckEnabled() {
        return writeCheckEnabled;
    }

    public static void setWriteCheckEnabled(boolean writeCheckEnabled) {
        DataDirectoryLock.writeCheckEnabled = writeCheckEnabled;
    }

    /**
     * Flag read through getWriteCheckEnabled; openDataDirectory sets it on every path that reaches
     * its end.
     */
    private static boolean writeCheckEnabled = false;

    /**
     * Sub-folder of the data location that holds the verify file, and the folder that
     * checkConflictFolder watches for unknown files.
     */
    private static final String VERIFY_FOLDER_NAME = "verify";
    private static final String VERIFY_FILE_NAME = "verify.dat";
    /**
     * Guards verifyActive, and keeps verify-file writes and existence checks from running at the
     * same time.
     */
    private static final Object stateLock = new Object();

    private static boolean verifyActive = false;  //starts as false because haven't locked dir yet

    private static File getInvalidFolderMarker(File f) {
        return new File(f, "invalidGeneiousFolder.txt");
    }

    /**
     * Only the marker's existence matters to hasInvalidFolderMarker, so its content is arbitrary;
     * a failed write is only logged.
     */
    private static void writeInvalidFolderMarker(File f) {
        try {
            FileUtilities.writeTextToFile(getInvalidFolderMarker(f), "x");
        } catch (IOException e) {
            Logs.warning("Can't write to data directory " + f + ": " + e.getMessage());
            e.printStackTrace();
        }
    }

    private static boolean hasInvalidFolderMarker(File f) {
        return FileUtilities.exists(getInvalidFolderMarker(f));
    }

    /**
     * Checks if the provided data directory exists and pops up dialog if not.
     *
     * Called from a timer so that unwanted deletion of the data directory can be detected quickly.
     *
     * @param dataDir the data directory to check
     */
    private static void handleMissingDataLocation(File dataDir) {
        // stateLock stays held while the dialog is open, so setVerifyActive and verify writes wait
        // until the user answers.
        synchronized (stateLock) {
            if (verifyActive) {
                // Loops until the directory is valid again, so clicking Continue while it is still
                // missing or invalid shows the dialog again.
                while(!DataLocation.isValidDataDirectory(dataDir)) {
                    boolean dirExisted = FileUtilities.exists(dataDir);
                    // A directory that exists but is not valid has been partly recreated by some
                    // write; it is marked so that acquireLock refuses it at the next start.
                    if (dirExisted && !DataLocation.isValidDataDirectory(dataDir)) {
                        writeInvalidFolderMarker(dataDir);
                    }
                    boolean initialized = ISeekFrame.IsFinishedInitializing();
                    String message = "<html><b>Your data location at " + dataDir + " can't be found!</b><br><br>Unfortunately " + ProductName.getProductName() + " can't handle your data being " +
                            "externally deleted or moved while it's running.";
                    if(dirExisted) {
                        message += "<br><br>An operation in " + ProductName.getProductName() + " was writing a file at the time the data location disappeared, so an invalid " +
                                "and incomplete data folder has been recreated as a side effect of that.";
                    }
                    message += "<br><br>";
                    String quit = "Quit";
                    String cont = "Continue";
                    String[] options;
                    // Continue is offered only when the UI has finished initializing and the
                    // directory is truly gone; a recreated folder, or one lost during startup,
                    // leaves Quit as the only choice.
                    if(initialized && !dirExisted) {
                        TalkbackClient.reportEvent("DataDirectoryDisappearedAfterInitializing");
                        options = new String[]{cont, quit};
                        message += "<b>We strongly recommend restarting " + ProductName.getProductName() + "</b>, but if you can restore your data location and then " +
                                "click continue, " + ProductName.getProductName() + " might recover, but could still run into problems later.";
                    } else {
                        TalkbackClient.reportEvent("DataDirectoryDisappearedWhileInitializing");
                        options = new String[]{quit};
                        message += "You'll need to restart " + ProductName.getProductName() + ".";
                    }
                    Logs.warning(message);
                    Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(options, ProductName.getProductName() + " Data Missing");
                    dialogOptions.setDefaultButton(quit);
                    dialogOptions.setModal(true);
                    String answer = Dialogs.showDialog(dialogOptions, message);
                    // Any answer other than Continue, including closing the dialog, ends the
                    // process with status 0.
                    if (!cont.equals(answer)) {
                        if(FileUtilities.exists(dataDir) && !DataLocation.isValidDataDirectory(dataDir)) { //check again in case the user replaced the missing folder while we were asking them what to do
                            writeInvalidFolderMarker(dataDir);
                        }
                        System.exit(0);
                    }
                }
            }
        }
    }

    private static void setVerifyActive(boolean verifyActive) {
        synchronized (stateLock) {
            DataDirectoryLock.verifyActive = verifyActive;
        }
    }

    private static void verifyIfActive(File dataDir) {
        synchronized (stateLock) {
            if(verifyActive) {
                writeVerifyFile(dataDir);
            }
        }
    }

    /**
     * Writes a verify file into a sub-folder of the data location to check that it is still writable.
     *
     * @param dataDir The dir to verify
     * @return whether the data location seems still writable
     */
    public static boolean writeVerifyFile(File dataDir) {
        // Holds stateLock, so it never interleaves with handleMissingDataLocation; the folder is
        // not created here, so a deleted verify folder shows up as a failure. Each write stores
        // the current nanoTime, so the content changes on every call.
        synchronized(stateLock) {
            File folder = new File(dataDir, VERIFY_FOLDER_NAME);
            File myfile = new File(folder, VERIFY_FILE_NAME);
            try {
                if(!FileUtilities.exists(folder)) {
                    throw new IOException("folder doesn't exist");
                }
                FileUtilities.writeTextToFile(myfile, "" + System.nanoTime());
                return true;
            }
            catch(IOException e) {
                // Logs whether the data directory, the folder and the file exist, which tells a
                // missing location apart from a write that failed.
                Logs.warning("Failed to write to " + myfile + ": " + e.getMessage() + " dataDirectory.exists=" + FileUtilities.exists(dataDir) + " folder.exists=" + FileUtilities.exists(folder) + " file.exists=" + FileUtilities.exists(myfile));
                e.printStackTrace();
                return false;
            }
            catch(OutOfMemoryError e) {
                Logs.warning("Failed to write to " + myfile + ": OutOfMemoryError: " + e.getMessage());
                return false;
            }
        }
    }


    /**
     * Verifies that the verify folder is writable and removes any unknown files that have appeared in it.
     *
     * @param dataDir the data location
     * @return whether the data location seems still writable
     */
    private static boolean checkConflictFolder(File dataDir) {
        File conflictFolder = new File(dataDir, VERIFY_FOLDER_NAME);
        // Unlike writeVerifyFile, this check creates the folder first, and it fails only if the
        // folder still cannot be seen afterward.
        conflictFolder.mkdirs();

        if(!FileUtilities.exists(conflictFolder)) {
            Logs.warning("Invalid data directory: conflict folder missing: " + conflictFolder);
            return false;
        }
        boolean ok = writeVerifyFile(dataDir);
        if(!ok) {
            return false;
        }

        String[] stuffInFolder = conflictFolder.list();
        if(stuffInFolder == null) {
            Logs.warning("Invalid data directory: conflict folder contents can't be listed: " + conflictFolder);
            return false;
        }
        // Copied into an ArrayList because the list from Arrays.asList does not support remove.
        List<String> knownFiles = new ArrayList<>(Arrays.asList(stuffInFolder));
        // Drops the expected verify file plus the macOS Finder and AppleDouble metadata names; any
        // entry left after this counts as unknown.
        knownFiles.remove(".DS_Store");
        knownFiles.remove("._" + VERIFY_FILE_NAME);
        knownFiles.remove(VERIFY_FILE_NAME);
        // Only the first unknown name is shown and reported, but every unknown entry is deleted,
        // and the method still returns true.
        if(!knownFiles.isEmpty()) {
            String problemFileName = knownFiles.get(0);
            String message = "<html>" + ProductName.getProductName() + " has detected that an unknown file called \"" + conflictFolder.getName() + File.separator + problemFileName + "\"" +
                    " has appeared in your Geneious data location.<br><br>";
            message += " This may be caused by the use of file synchronization software (e.g. Dropbox or Google drive) on your data location." +
                    " We strongly advise against this because if these programs are unable to fully synchronize all your data before you use it" +
                    " from another location, you can end up with conflicting files such as this which can lead to data loss and crashes.<br><br>" +
                    ProductName.getProductName() + " will attempt to delete any problematic files it finds (including this one), but it is not always possible to recover from this situation.<html>";
            Logs.warning(message);
            DataLocation.reportConflictingFile(problemFileName);
            Dialogs.showMessageDialog(message, "Potential Data Problem");

            for(String file : knownFiles) {
                // The result of delete is ignored, and File.delete does not remove a non-empty
                // directory.
                new File(conflictFolder, file).delete();
            }
        }
        return true;
    }

    /**
     * Checks various aspects of the data location to ensure that it works
     * @param dataDir The Geneious data location
     * @return a {@link LockResult} representing the outcome of the checks, or null if everything went well.
     */
    private static LockResult checkWritableLocation(File dataDir) {
        // getUsableSpace returns 0 when the size cannot be found, for example when the directory
        // does not exist yet, and that case skips the check. A value such as 5,000,000 bytes is
        // below the 10,000,000 threshold and fails.
        long freeSpaceInDataDir = dataDir.getUsableSpace();
        if(freeSpaceInDataDir > 0 && freeSpaceInDataDir < 10000000) { //0 means we couldn't get the free space
            Logs.warning("Invalid data directory: not enough free space: " + freeSpaceInDataDir);
            return LockResult.notEnoughFreeSpace;
        }

        dataDir.mkdirs();
        if(!FileUtilities.exists(dataDir)) {
            Logs.warning("Invalid data directory: folder doesn't exist: " + dataDir);
            return LockResult.cantWrite;
        }
        // A null listing means the directory exists but cannot be read, which maps to cantRead
        // rather than cantWrite.
        if(dataDir.list() == null) {
            Logs.warning("Invalid data directory: can't list contents of top level data location: " + dataDir);
            return LockResult.cantRead;
        }


        //test that we can read and write to the directory or fail
        File testFileInDataDir = new File(dataDir, "testCanWrite.txt");
        String someText = "testCanWriteFile";
        try {
            // The first write uses different text from someText, so the second write further down
            // overwrites a file that has just been deleted.
            FileUtilities.writeTextToFile(testFileInDataDir, "testCanWrite");
        } catch (IOException e) {
            Logs.warning("Invalid data directory: IOException writing to file 1: " + testFileInDataDir + ": " + e.getMessage());
            e.printStackTrace();
            // An IOException whose message mentions "No space left on device" is reported as
            // notEnoughFreeSpace instead of cantWrite.
            if(e.getMessage() != null && e.getMessage().contains("No space left on device")) {
                return LockResult.notEnoughFreeSpace;
            }
            return LockResult.cantWrite;
        }
        if(!FileUtilities.exists(testFileInDataDir)) {
            Logs.warning("Invalid data directory: test file doesn't exist 1: " + testFileInDataDir);
            return LockResult.cantWrite;
        }
        // The file is deleted and then checked, so a file system that silently ignores deletes is
        // caught.
        testFileInDataDir.delete();
        if(FileUtilities.exists(testFileInDataDir)) {
            Logs.warning("Invalid data directory: test file not deleted: " + testFileInDataDir);
            return LockResult.cantWrite;
        }


        try {
            // This second copy of testCanWrite.txt is left in place; the variable is later reused
            // for a different file.
            FileUtilities.writeTextToFile(testFileInDataDir, someText);
        } catch (IOException e) {
            Logs.warning("Invalid data directory: IOException writing to file 2: " + testFileInDataDir + ": " + e.getMessage());
            e.printStackTrace();
            return LockResult.cantWrite;
        }
        if(!FileUtilities.exists(testFileInDataDir)) {
            Logs.warning("Invalid data directory: test file doesn't exist 2: " + testFileInDataDir);
            return LockResult.cantWrite;
        }

        File testFolder = new File(dataDir, "testCanWrite.folder");
        // Removes any test folder left over from an earlier run, so that the mkdirs below starts
        // from nothing.
        FileUtilities.deleteDirectory(testFolder, ProgressListener.EMPTY);
        if(FileUtilities.exists(testFolder)) {
            Logs.warning("Invalid data directory: test folder not deleted 1: " + testFolder);
            return LockResult.cantWrite;
        }

        if(!testFolder.mkdirs()) {
            Logs.warning("Invalid data directory: can't make dir: " + testFolder);
            return LockResult.cantWrite;
        }
        if(!FileUtilities.exists(testFolder)) {
            Logs.warning("Invalid data directory: test folder doesn't exist: " + testFolder);
            return LockResult.cantWrite;
        }

        File fileInTestFolder = new File(testFolder, "testCanWrite");
        try {
            FileUtilities.writeTextToFile(fileInTestFolder, someText);
        } catch (IOException e) {
            Logs.warning("Invalid data directory: IOException writing to file 3: " + fileInTestFolder + ": " + e.getMessage());
            e.printStackTrace();
            return LockResult.cantWrite;
        }
        if(!FileUtilities.exists(fileInTestFolder)) {
            Logs.warning("Invalid data directory: test file doesn't exist 3: " + fileInTestFolder);
            return LockResult.cantWrite;
        }
        // Each character of this ASCII text is expected to take one byte, so the file must be
        // exactly 16 bytes long.
        if(fileInTestFolder.length() != someText.length()) {
            Logs.warning("Invalid data directory: Size=" + fileInTestFolder.length() + " but expected " + someText.length() + " for " + fileInTestFolder);
            return LockResult.cantWrite;
        }

        //check that we can list the contents of the test folder
        if(testFolder.list() == null) {
            Logs.warning("Invalid data directory: Can't list contents of data location sub-folder: " + testFolder);
            return LockResult.cantRead;
        }

        fileInTestFolder.delete();
        if(FileUtilities.exists(fileInTestFolder)) {
            Logs.warning("Invalid data directory: test file in subfolder not deleted: " + fileInTestFolder);
            return LockResult.cantWrite;
        }

        FileUtilities.deleteFileOrDirectory(testFolder, FileUtilities.RetryPolicy.Now);
        if(FileUtilities.exists(testFolder)) {
            Logs.warning("Invalid data directory: test folder not deleted 2: " + testFolder + " contents:" + Arrays.toString(testFolder.list()));
            return LockResult.cantWrite;
        }

        // Runs a second series of overwrite and size checks in another sub-folder; any failure
        // there becomes cantWrite.
        if(!verifyTestSubFolder(dataDir, someText)) {
            return LockResult.cantWrite;
        }

        testFileInDataDir = new File(dataDir, "testCanonicalPath.txt");
        // This file is only deleted, never created, so the canonical path checks below run on a
        // name that does not exist.
        testFileInDataDir.delete();
        if(FileUtilities.exists(testFileInDataDir)) {
            Logs.warning("Invalid data directory: canonical path doesn't exist: " + testFileInDataDir);
            return LockResult.cantWrite;
        }

        // A canonical path lookup that keeps failing is taken as a sign of a broken network file
        // system, so it gives badFileSystem.
        if(!verifyCanonicalPath(testFileInDataDir)) {
            return LockResult.badFileSystem;
        }
        if(!verifyCanonicalPath(new File(dataDir, ".localDatabase/index"))) {
            return LockResult.badFileSystem;
        }

        // Timing starts only here, so only the rename loop counts toward the slow-location
        // warning.
        Long start = System.currentTimeMillis();

        for(int i = 0; i < TEST_ITERATIONS; i++) {
            // Iterations 0, 3, 6 and 9 use the suffixes "0", "3", "6" and "9"; all other
            // iterations reuse the unsuffixed names, for example testWriteAndRenameA.txt.
            String suffix = (i % 3 == 0 ? ""+i : ""); //vary the file names between iterations

            File file1 = new File(dataDir, "testWriteAndRenameA" + suffix + ".txt");
            File file2 = new File(dataDir, "testWriteAndRenameB" + suffix + ".txt");
            // Files left behind by earlier iterations or runs are removed first; if either is
            // still there, the location cannot delete files and gives cantWrite.
            file1.delete();
            file2.delete();
            if(FileUtilities.exists(file1)) {
                logRenameFailure(i, "1", file1, file2);
                return LockResult.cantWrite;
            }
            if(FileUtilities.exists(file2)) {
                logRenameFailure(i, "2", file1, file2);
                return LockResult.cantWrite;
            }
            someText = "GATTACA";
            // Iterations 0 to 5 write 7 characters; iterations 6 to 9 write GATTACA repeated 10000
            // times, which is 70,000 characters.
            if(i > 5) {
                someText = CharSequenceUtilities.toString(CharSequenceUtilities.repeatedCharSequence(someText, 10000));
            }

            try {
                FileUtilities.writeTextToFile(file1, someText);
            } catch (IOException e) {
                logRenameFailure(i, "3:" + e.getMessage(), file1, file2);
                e.printStackTrace();
                return LockResult.cantWrite;
            }
            // From here on a failed operation gives cantWrite, while an operation that seemed to
            // succeed but left the wrong file state gives badFileSystem.
            if(!FileUtilities.exists(file1)) {
                logRenameFailure(i, "4", file1, file2);
                return LockResult.badFileSystem;
            }
            if(file1.length() != someText.length()) {
                logRenameFailure(i, "5", file1, file2);
                return LockResult.badFileSystem;
            }


            // A failed rename gives cantWrite; after a rename that reports success, a source still
            // present or a target that is missing or of the wrong size gives badFileSystem.
            boolean renamed = FileUtilities.renameToWithRetry(file1, file2);
            if(!renamed) {
                logRenameFailure(i, "6", file1, file2);
                return LockResult.cantWrite;
            }
            if(FileUtilities.exists(file1)) {
                logRenameFailure(i, "7", file1, file2);
                return LockResult.badFileSystem;
            }
            if(!FileUtilities.exists(file2)) {
                logRenameFailure(i, "8", file1, file2);
                return LockResult.badFileSystem;
            }
            if(file2.length() != someText.length()) {
                logRenameFailure(i, "9", file1, file2);
                return LockResult.badFileSystem;
            }
            try {
                // Reads the whole text back, so a file of the right size but wrong content still
                // fails.
                if(!someText.equals(FileUtilities.getTextFromFile(file2))) {
                    logRenameFailure(i, "10", file1, file2);
                    return LockResult.badFileSystem;
                }
            }
            catch(IOException e) {
                logRenameFailure(i, "11:" + e.getMessage(), file1, file2);
                e.printStackTrace();
                return LockResult.badFileSystem;
            }

            // Each iteration deletes its target file, so the next iteration that reuses the same
            // names starts from a clean state.
            FileUtilities.deleteFileOrDirectory(file2, FileUtilities.RetryPolicy.Now);
            if(FileUtilities.exists(file2)) {
                logRenameFailure(i, "12", file1, file2);
                return LockResult.badFileSystem;
            }
        }

        // A slow warning needs both conditions: the loop took over 2000 ms and the directory lies
        // under the user's home. For example, 2500 ms in a home folder returns success with the
        // flag set, while the same time elsewhere returns null.
        if(System.currentTimeMillis() - start > 2000 && dataDir.toPath().startsWith(Paths.get(System.getProperty("user.home")))) {
            LockResult warning = LockResult.success;
            warning.setSlowWarning(true);
            return warning;
        }

        // Null means every probe passed and no slow warning applies.
        return null;
    }

    /**
     * The step label shows which check failed; File.length is 0 for a file that does not exist, so
     * the log shows both files' states in full.
     */
    private static void logRenameFailure(int iteration, String step, File file1, File file2) {
        Logs.warning("Invalid data directory: test name fail iteration " + iteration + " step " + step +
                " " + file1 + " exists=" + FileUtilities.exists(file1) + " length=" + file1.length()
                + " " + file2 + " exists=" + FileUtilities.exists(file2) + " length=" + file2.length());
    }

    /**
     * Tries up to 10 times with 100 ms pauses, about one second in the worst case; the path itself
     * is thrown away, and only whether the call throws matters.
     */
    private static boolean verifyCanonicalPath(File file) {
        boolean ok = false;
        for(int i = 0; i<10 && !ok; i++) {
            try {
                file.getCanonicalPath();
                ok = true;

            } catch (IOException e) {
                Logs.warning("getCanonicalPath(" + file + ") failed: " + e.getMessage());
                ThreadUtilities.sleep(100);
            }
        }
        if(!ok) {
            Logs.warning("Invalid data directory: canonical path didn't work: " + file);
            return false;
        }
        return true;
    }

    /**
     * Writes the text, overwrites it with one more character, deletes the file and writes it
     * again, checking existence and size at each step. With the caller's 16-character text, the
     * expected sizes are 16, then 17, then 17. The final file is left in place.
     */
    private static boolean verifyTestSubFolder(File dataDir, String someText) {
        File testSubFolder2 = new File(dataDir, "testCanWrite.subFolder");
        testSubFolder2.mkdirs();
        if(!FileUtilities.exists(testSubFolder2)) {
            Logs.warning("Invalid data directory: testSubFolder2 doesn't exist: " + testSubFolder2);
            return false;
        }
        File fileInTestSubFolder2 = new File(testSubFolder2, "testCanWrite");

        try {
            FileUtilities.writeTextToFile(fileInTestSubFolder2, someText);
        } catch (IOException e) {
            Logs.warning("Invalid data directory: IOException writing to fileInTestSubFolder2: " + fileInTestSubFolder2 + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        if(!FileUtilities.exists(fileInTestSubFolder2)) {
            Logs.warning("Invalid data directory: fileInTestSubFolder2 doesn't exist: " + fileInTestSubFolder2);
            return false;
        }
        if(fileInTestSubFolder2.length() != someText.length()) {
            Logs.warning("Invalid data directory: Size=" + fileInTestSubFolder2.length() + " but expected " + someText.length() + " for " + fileInTestSubFolder2);
            return false;
        }

        //write again with different content
        someText += "x";
        try {
            FileUtilities.writeTextToFile(fileInTestSubFolder2, someText);
        } catch (IOException e) {
            Logs.warning("Invalid data directory: IOException writing to fileInTestSubFolder2 2: " + fileInTestSubFolder2 + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        if(!FileUtilities.exists(fileInTestSubFolder2)) {
            Logs.warning("Invalid data directory: fileInTestSubFolder2 doesn't exist 2: " + fileInTestSubFolder2);
            return false;
        }
        if(fileInTestSubFolder2.length() != someText.length()) {
            Logs.warning("Invalid data directory: 2 Size=" + fileInTestSubFolder2.length() + " but expected " + someText.length() + " for " + fileInTestSubFolder2);
            return false;
        }
        fileInTestSubFolder2.delete();
        if(FileUtilities.exists(fileInTestSubFolder2)) {
            Logs.warning("Invalid data directory: fileInTestSubFolder2 not deleted: " + fileInTestSubFolder2);
            return false;
        }

        try {
            FileUtilities.writeTextToFile(fileInTestSubFolder2, someText);
        } catch (IOException e) {
            Logs.warning("Invalid data directory: IOException writing to fileInTestSubFolder2 3: " + fileInTestSubFolder2 + ": " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        if(!FileUtilities.exists(fileInTestSubFolder2)) {
            Logs.warning("Invalid data directory: fileInTestSubFolder2 doesn't exist 3: " + fileInTestSubFolder2);
            return false;
        }
        if(fileInTestSubFolder2.length() != someText.length()) {
            Logs.warning("Invalid data directory: 3 Size=" + fileInTestSubFolder2.length() + " but expected " + someText.length() + " for " + fileInTestSubFolder2);
            return false;
        }


        // Checked only when .localDatabase already exists: a stale test file there is deleted,
        // then written afresh to prove that folder is writable.
        File testFolder = new File(dataDir, ".localDatabase");
        if(FileUtilities.exists(testFolder)) {
            File testCanWriteFile = new File(testFolder, "testCanWrite.dat");
            boolean deleted2 = FileUtilities.deleteFileOrDirectory(testCanWriteFile, true);
            if(!deleted2) {
                Logs.warning("Invalid data directory: Can't delete testCanWriteFileInLocalDatabase: " + testCanWriteFile);
                return false;
            }

            try {
                FileUtilities.writeTextToFile(testCanWriteFile, "testData");
            } catch (IOException e) {
                Logs.warning("Invalid data directory: IOException writing to testCanWriteFileInLocalDatabase: " + testCanWriteFile + ": " + e.getMessage());
                return false;
            }
        }
        return true;
    }

    /**
     * Prompts the user whether they would like to upgrade the data directory.
     *
     *
     * @param dataHasSameVersion Whether the current version and the data directory version differ only in the minor version
     * number. If so, the user will not be asked whether to migrate.
     * @param dataVersion The data directory version
     * @param changingDataLocation Whether a different data location is being opened
     * @return whether to cancel starting, i.e. where the user declined to upgrade
     */
    private static boolean promptDataUpgrade(boolean dataHasSameVersion, String dataVersion, boolean changingDataLocation) {

        // Versions that differ only in minor numbers are never prompted; false is returned and the
        // lock is kept.
        if(dataHasSameVersion) {
            return false;
        }

        // Without a UI the upgrade goes ahead without asking: the lock is released, the folder is
        // moved without a backup, and a failed move is reported as cancelled.
        if(Geneious.isHeadless()) {
            unlockAndCloseFiles();
            return !moveDataDirectory(BackupChoice.dontBackup, false, null);
        }

        boolean fixForUltraVersionAvailable = !GeneiousLicenseImplementation.licenseUnavailablePurelyBecauseOfTheUltraVersion();
        JFrame frame = null;
        boolean needEmailBecauseNoPreferences = false;
        // A frameless, transparent window is created only when the location is not being changed,
        // and it is used as the parent for moveDataDirectory's dialogs; the email question is
        // considered only in that case too.
        if (!changingDataLocation) {
             frame = new JeblFrame(ProductName.getProductName());
            frame.setUndecorated(true);
            frame.getContentPane().setBackground(new Color(0, 0, 0, 0));
            GuiUtilities.setGeneiousWindowIcon(frame);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            frame.toFront();
            needEmailBecauseNoPreferences = Utils.shouldAskForEmail() && Utils.getUserEmail().isEmpty() ;
        }

        // Remains null unless the options panel stores a usage checkbox in it; the null check
        // below relies on that.
        AtomicReference<JCheckBox> usageStatsCb = new AtomicReference<>();

        DataUpgradeOptions options = new DataUpgradeOptions(changingDataLocation, fixForUltraVersionAvailable, needEmailBecauseNoPreferences, getMajorMinorVersion(dataVersion), usageStatsCb);
        AtomicBoolean accepted = new AtomicBoolean(false);
        // Shows the dialog on the event thread, and carries the answer out through an
        // AtomicBoolean because the lambda cannot assign a local variable.
        ThreadUtilities.invokeNowOrWait(() -> accepted.set(Dialogs.showOptionsDialog(options, "Data Upgrade", false, null)));

        if (accepted.get()) {
            // Releases the lock before any copy or rename of the folder; moveDataDirectory locks
            // again at its end.
            unlockAndCloseFiles();
            if (!changingDataLocation) {
                if (needEmailBecauseNoPreferences) {
                    Utils.setEmail(options.getUserEmail());
                }
            }

            boolean moved = moveDataDirectory(options.getBackupChoice(), changingDataLocation, frame);
            // The usage choice is stored whether or not the move succeeded.
            if (usageStatsCb.get() != null) {
                UsageTrackingSettings.setUsageTrackingEnabled(usageStatsCb.get().isSelected());
                UsageTrackingSettings.markDisplayed();
            }

            return !moved;
        }
        // A declined upgrade gives up the lock and reports cancellation.
        unlockAndCloseFiles();
        return true;
    }

    /**
     * Keeps the first two number groups of a version, for example "2022.2.1" gives "2022.2";
     * anything without three leading number groups, such as "2022.2", is returned as given.
     */
    public static String getMajorMinorVersion(String version) {
        Pattern versionPattern = Pattern.compile("^(\\d+\\.\\d+)\\.\\d+");
        final Matcher matcher = versionPattern.matcher(version);
        if (matcher.find()) {
            return matcher.group(1);
        }else {
            return version;
        }
    }

    /**
     *
     * @param dataChoice How to treat the old data
     * @param changingDataLocation Whether a different data location is being opened
     * @param frame the parent frame for dialogs, or null if there is no GUI
     * @return Whether or not initializing the lock succeeded.
     */
    private static boolean moveDataDirectory(BackupChoice dataChoice, boolean changingDataLocation, JFrame frame) {
        // Progress frames and the final message dialog appear only with a parent frame, which
        // exists only for in-place upgrades with a UI.
        final boolean isGui = frame != null && !Geneious.isHeadless();
        final File currentDirectory = DataLocation.getDataDirectory();
        String baseFolderName = DataLocation.getDataFolderName(false);
        // A backup made while changing location is named after the current folder plus " backup";
        // otherwise DataLocation supplies the base name.
        if (changingDataLocation && dataChoice.equals(BackupChoice.backup)) {
            baseFolderName = currentDirectory.getName() + " backup";
        }
        File parentFile = currentDirectory.getParentFile();
        // A folder at the root of a drive has no parent to hold a copy; the backup and
        // new-database choices ask whether to continue, and any other choice continues. The method
        // then returns without the re-lock at its end.
        if(parentFile == null) {
            String couldNotMigrateMessage = "because your existing data folder is at the root of a hard drive. Earlier versions of " + ProductName.getProductName() + " will not be able to access this data folder if you continue now. It is recommended to manually back up your data before proceeding.";
            boolean continueAnyway = true;
            if(dataChoice.equals(BackupChoice.backup)) {
                continueAnyway = Dialogs.showContinueCancelDialog(ProductName.getProductName() + " can't create a backup of your data " + couldNotMigrateMessage, "Can't create backup", frame, Dialogs.DialogIcon.WARNING);
            } else if(dataChoice.equals(BackupChoice.newDatabase)) {
                continueAnyway = Dialogs.showContinueCancelDialog(ProductName.getProductName() + " can't create a new empty database " + couldNotMigrateMessage, "Can't create new empty database", frame, Dialogs.DialogIcon.WARNING);
            }
            return continueAnyway;
        }

        // The first candidate has no number, and the next ones are " 2", " 3" and so on, because
        // ++suffix yields 2 first; for example, if "Data backup" exists, "Data backup 2" is tried.
        int suffix = 1;
        File newDirectory = new File(parentFile, baseFolderName);
        while(FileUtilities.exists(newDirectory)) {
            newDirectory = new File(parentFile, baseFolderName + " " + (++suffix));
        }

        Logs.info("moveDataDirectory from " + currentDirectory + " to " + newDirectory + " backupChoice=" + dataChoice);

        final String message;
        if(dataChoice.equals(BackupChoice.backup)) {
            newDirectory.mkdirs();

            try {
                ProgressListener progress = isGui ? new ProgressFrame("Backing up data", "") : ProgressListener.EMPTY;
                FileUtilities.copyDirectory(currentDirectory, newDirectory, false, progress);
                // A cancelled copy removes the partial backup and releases the lock before
                // returning false.
                if(progress.isCanceled()) {
                    FileUtilities.deleteDirectory(newDirectory, new ProgressFrame("Backup canceled", "Cleaning up...."));
                    unlockAndCloseFiles();
                    return false;
                }
            } catch (IOException e) {
                Logs.warning("backup failed: " + e.getMessage() + " currentDirectory.exists=" +
                        FileUtilities.exists(currentDirectory) + " newDirectory.exists=" + FileUtilities.exists(newDirectory) + " haveGui=" + isGui);
                // The partial copy is removed before any choice is made, so a failed backup never
                // leaves a second data folder behind.
                FileUtilities.deleteDirectory(newDirectory, ProgressListener.EMPTY);  //cleanup

                boolean initializeToUseOldDataNow;
                if (isGui) {
                    String message3 = ProductName.getProductName() + " failed to create a backup of your data. " +
                            "Do you wish to continue (and lose the ability to downgrade)?\n\n" +
                            "Details: " + e.getMessage();
                    String choice = Dialogs.showDialog(new Dialogs.DialogOptions(new String[]{"Continue", "Quit"}, "Backup Failed", frame, Dialogs.DialogIcon.WARNING), message3);
                    initializeToUseOldDataNow = "Continue".equals(choice);
                }
                else{
                    // Without a UI, a failed backup always goes ahead with the old data.
                    initializeToUseOldDataNow = true;
                }

                if (initializeToUseOldDataNow) {
                    // Points back to the original folder and locks it with acquireLock alone,
                    // skipping the write checks; alreadyLocked is also accepted as success here.
                    DataLocation.setDataDirectory(currentDirectory);
                    LockResult result = acquireLock();
                    if (result == LockResult.success || result == LockResult.alreadyLocked) {
                        return true;
                    } else {
                        Dialogs.showMessageDialog("Failed to lock original data location: " + result.getMessage(), "Data location Lock Failed", frame, Dialogs.DialogIcon.ERROR);
                        return false;
                    }
                }else {
                    unlockAndCloseFiles();
                    return false;
                }
            }

            if(changingDataLocation) {
                message = "Your data was successfully backed up to " + newDirectory;
            } else {
                // For an in-place upgrade, the copy becomes the moved location recorded in
                // DataLocation, and the message tells the user where the original is.
                DataLocation.setMovedDataDirectory(newDirectory);
                message = "Your data was successfully backed up.\n\nIf you wish to downgrade in future, any changes you make " +
                        "in the new version will be lost.\n\nIf you decide to continue using this version you can safely delete the backup " +
                        "from " + currentDirectory;
            }
        }   else if(dataChoice.equals(BackupChoice.newDatabase)) {
            // mkdirs returns false if the folder could not be created, and the numbering loop
            // above guarantees it did not already exist.
            boolean success = newDirectory.mkdirs();
            if(!success) {
                Dialogs.showMessageDialog(ProductName.getProductName() + " failed to create a new database at " + newDirectory.getAbsolutePath()
                        + ".\n\nPlease ensure that " + newDirectory.getParentFile().getAbsolutePath()
                        + " is writable and try again. If the problem persists, please contact support@software.example.",
                        "Failed to Create Database", frame, Dialogs.DialogIcon.ERROR);
                return false;
            }
            DataLocation.setMovedDataDirectory(newDirectory);
            message = "Your new database has been created.";
        }
        else {
            // With no backup while changing location, nothing is moved on disk; for an in-place
            // upgrade the folder is renamed, and if the rename fails the old path is kept and the
            // message changes.
            if(changingDataLocation) {
                message = "Your data has been upgraded for this version of " + ProductName.getProductName() + ".";
            } else { //Just move the data folder to the backup directory
                newDirectory.getParentFile().mkdirs(); //make sure the parent exists
                boolean success = currentDirectory.renameTo(newDirectory);
                if (success) {
                    DataLocation.setMovedDataDirectory(newDirectory);
                    message = "Your data has been upgraded for this version of " + ProductName.getProductName() + ".\n\nIf you downgrade, the " +
                            "previous version of " + ProductName.getProductName() + " will start with no data.";
                } else {
                    DataLocation.setDataDirectory(currentDirectory);
                    message = "Your data has been upgraded for this version of " + ProductName.getProductName() + ".\n\nIf you downgrade, the " +
                            "previous version of " + ProductName.getProductName() + " will not be able to access your data.";
                }
            }
        }
        // With a UI the message goes to a dialog; otherwise it is only logged.
        if(isGui){
            Dialogs.showMessageDialog(message, "Message", frame, Dialogs.DialogIcon.INFORMATION);
        }
        else {
            Logs.info(message);
        }
        // Locks whichever directory DataLocation now reports, after the calls above may have
        // changed it, and runs the full set of checks again; a failure is shown and gives false.
        LockResult result = lockDataDirectory();
        if (result != LockResult.success) {
            Dialogs.showMessageDialog("Failed to lock new data location: " + result.getMessage(), "New Data location Lock Failed", frame, Dialogs.DialogIcon.ERROR);
            return false;
        }
        return true;
    }
}
