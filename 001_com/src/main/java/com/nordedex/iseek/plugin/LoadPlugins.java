/*
 * Finds plugin jars and folders in four locations: the user folder, the data-directory folder, the
 * bundled folder and a folder relative to the working directory. At startup it tidies those
 * folders, and it turns each candidate into a LoadResult or a FailedToLoadPluginException.
 * getPluginFilesToLoad runs once at startup. It deletes working-folder copies that shadow bundled
 * plugins, migrates older plugin locations, then lists each folder through listPluginsInDirectory,
 * which first finishes uninstalls and installs queued before a restart. loadPlugin builds a URL
 * classpath for one candidate, loads and instantiates the class named after the file, then checks
 * its API range, its version and a per-class minimum version. The static override fields, set
 * through overridePluginLocations or setPluginsLocation2, replace the default folders and are
 * shared by every lookup in this class.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.geneious.common.PluginClassLoader;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.DataDirectoryLock;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPlugin;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginData;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.OverrideProperties;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.VersionUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class LoadPlugins {
    /**
     * Class names whose plugin folders or jars listPluginsInDirectory skips. The match tests the
     * end of the absolute path, so a folder named exactly like one of these, or a jar with ".jar"
     * appended, is never listed.
     */
    private static String[] defaultPluginClassNames = new String[] {
            "com.nordedex.plugins.embl.BMEMBLPlugin",
            "com.nordedex.dali1d.Dali1dPlugin",
            "com.nordedex.plugins.fileimportexport.GenBankFlatImporter.GenBankFlatImporterPlugin",
            "com.nordedex.plugins.timelogic.TimelogicPlugin",
            "com.nordedex.plugins.geneiouscloud.GeneiousCloudPlugin"
    };

    /**
     * Returns a fresh mutable list on each call, so callers can change it without touching the
     * shared array. listPluginsInDirectory's filters call it once per file they test.
     */
    static List<String> getDefaultPluginClassNames() {
        return new ArrayList<String>(Arrays.asList(defaultPluginClassNames));
    }

    /**
     * Minimum accepted plugin version per fully qualified plugin class name, checked in loadPlugin
     * with VersionUtilities.compare. A class absent from the map has no minimum, and a plugin
     * ranked below its entry is rejected with requiresOlderVersionOfGeneious set.
     */
    private static Map<String, String> pluginVersions = new HashMap<String, String>();

    static {
        pluginVersions.put("com.nordedex.plugins.greenbutton.GreenButtonPlugin", "1.3");
        pluginVersions.put("crossover.CrossOverPlugin", "1.1");
        pluginVersions.put("mrbayes.plugin.MrBayesPlugin", "2.0.3");
        pluginVersions.put("com.nordedex.plugins.grid.GridPlugin", "3.1");
        pluginVersions.put("com.nordedex.plugins.geneiousserver.GeneiousServerPlugin", "1.5.0");
        pluginVersions.put("com.nordedex.plugins.grid.workflow.WorkflowPlugin", "3.1");
        pluginVersions.put("com.nordedex.plugins.biocode.BiocodePlugin", "2.5.3");
        pluginVersions.put("com.nordedex.plugins.microsatellite.MicrosatellitePlugin", "1.4.7");
        pluginVersions.put("com.nordedex.plugins.mira.MiraPlugin", "1.1.1");
        pluginVersions.put("com.HIPS.biosynML.biosynMLPlugin", "1.5.21");
        pluginVersions.put("com.nordedex.plugins.genbanksubmission.GenbankSubmissionPlugin", "1.6.8");
        pluginVersions.put("com.nordedex.plugins.repeatFinder.RepeatFinderPlugin", "1.0.1");
        pluginVersions.put("com.nordedex.plugins.classifySequences.ClassifySequencesPlugin", "1.1.1");
        pluginVersions.put("com.nordedex.plugins.jsonimportexport.JsonImportExportPlugin", "1.12");
        pluginVersions.put("mauve.plugin.MauveAlignmentPlugin", "1.1.2");
        pluginVersions.put("com.nordedex.plugins.luma.LumaPlugin", "1.1.2");
    }

    /**
     * Used as a child name under the data directory by getPluginsDirectory and
     * getOldUserPluginsDirectory, and as a bare relative path by getPluginsFolder.
     */
    private static final String pluginsFolderName = "plugins";
    /**
     * Without an override this relative name is resolved against the process working directory
     * when the File is used.
     */
    private static final String bundledPluginsFolderName = "bundledPlugins";

    /**
     * Overrides for the plugin locations; null means the default location is used
     */
    private static File userPluginsOverride;
    private static File bundledPluginsOverride;
    /**
     * When set, this replaces getPluginsDirectory for both admin and non-admin callers. The old
     * and new admin locations then compare equal, so migrateOldAdminPlugins copies nothing.
     */
    private static File adminPluginsOverride;
    private static File pluginsOverride;

    public static File getUserPluginsDirectory() {
        if (userPluginsOverride != null) {
            return userPluginsOverride;
        } else {
            return Utils.getUserPluginsDirectory();
        }
    }

    /**
     * With an override set, this returns the same folder as getUserPluginsDirectory.
     * migrateOldUserPlugins needs the new folder absent and the old one present, so in that case
     * it does nothing.
     */
    public static File getOldUserPluginsDirectory() {
        if (userPluginsOverride != null) {
            return userPluginsOverride;
        } else {
            return DataLocation.getFile(pluginsFolderName);
        }
    }

    /**
     * Both conditions must hold: the process is not running from the server command line, and the
     * override property "enable-plugin-installation" is true. When false, getPluginFilesToLoad
     * skips the user plugins folder entirely.
     */
    public static boolean isPluginInstallationEnabled() {
        return !PrivateApiUtilities.isRunningFromGeneiousServerCli() && OverrideProperties.getBoolean("enable-plugin-installation");
    }

    /**
     * Uses an exact, case-sensitive equals match against each entry of the disabled list from
     * OverrideProperties.
     */
    public static boolean isPluginNotDisabled(String pluginName) {
        return !Arrays.asList(OverrideProperties.getDisabledPlugins()).contains(pluginName);
    }

    public static File getDefaultPluginsDirectory() {
        return getPluginsDirectory(false);
    }

    /**
     * The admin override, when set, wins for both values of admin. Otherwise the result is the
     * "plugins" child of the admin or non-admin data directory from Utils.
     */
    public static File getPluginsDirectory(boolean admin) {
        if(adminPluginsOverride != null) {
            return adminPluginsOverride;
        }
        return new File(Utils.getDataDirectory(admin), pluginsFolderName);
    }

    /**
     * Without an override the File is relative, so the folder it names depends on the working
     * directory at the time it is used.
     */
    public static File getPluginsFolder() {
        if(pluginsOverride != null)  {
            return pluginsOverride;
        }
        return new File(pluginsFolderName);
    }

    static File getBundledPluginsFolder() {
        if(bundledPluginsOverride != null) {
            return bundledPluginsOverride;
        }
        return new File(bundledPluginsFolderName);
    }

    /**
     * Lets setPluginsLocation2 succeed once per process. getAndSet tests and sets the flag in one
     * atomic step, so two concurrent first calls cannot both pass.
     */
    private static AtomicBoolean pluginsLocationSet = new AtomicBoolean(false);

    /**
     * Sets only the admin/data-directory override and resets the user, bundled and working-folder
     * overrides to null, discarding any earlier values. A second call throws IllegalStateException
     * before changing anything.
     */
    public static void setPluginsLocation2(File pluginsLocationWebStartLined) {
        if(pluginsLocationSet.getAndSet(true)) {
            throw new IllegalStateException("Should only call setPluginsLocation() once");
        }
        overridePluginLocations(null, pluginsLocationWebStartLined, null, null);
    }

    /**
     * All nulls will return the plugin locations to their defaults
     */
    static void overridePluginLocations(File userPlugins, File adminPlugins, File bundledPlugins, File pluginsFolder) {
        // Each argument replaces its override outright, null included, so a caller must pass every
        // location it wants to keep.
        pluginsOverride = pluginsFolder;
        userPluginsOverride = userPlugins;
        adminPluginsOverride = adminPlugins;
        bundledPluginsOverride = bundledPlugins;
    }

    /**
     * Set by the first getPluginFilesToLoad call. Later calls throw unless TestGeneious reports a
     * running test, which lets tests scan repeatedly.
     */
    private static boolean startupDone = false;
    /**
     * The order of steps matters. Duplicates are removed first so a working-folder copy of a
     * bundled plugin is never listed. Migration runs before listing so plugins moved into the user
     * folder are found in this same pass. Folders are then concatenated as user, data-directory,
     * bundled, working folder. Repeats are only dropped between the bundled and working folders,
     * so a plugin present in both the user and data-directory folders is listed once for each.
     */
    public static List<File> getPluginFilesToLoad() {
        if(!TestGeneious.isRunningTest() && startupDone) {
            throw new IllegalStateException("This must be called once only on startup");
        }
        startupDone = true;
        List<File> result = new ArrayList<File>();

        removeDuplicatePlugins();

        migrateOldUserPlugins();
        migrateOldAdminPlugins();

        // Migration above runs whether or not installation is enabled, but the user folder is only
        // scanned when it is.
        if(isPluginInstallationEnabled()) {
            result.addAll(listPluginsInDirectory(getUserPluginsDirectory()));
        }
        result.addAll(listPluginsInDirectory(getDefaultPluginsDirectory()));
        result.addAll(listPluginsInDirectory(getBundledPluginsFolder()));
        result.addAll(listPluginsInDirectory(getPluginsFolder()));
        return result;
    }

    /**
     * @return true if the plugin jar or folder is in one of the folders plugins are loaded from at startup
     */
    public static boolean isInPluginFolders(File pluginFileOrFolder) {
        // Only the direct parent is compared, so plugins/Foo.jar or plugins/Foo matches but
        // plugins/Foo/lib.jar does not. The comparison uses absolute paths with File.equals, which
        // does not resolve ".." segments or symbolic links. A file without a parent gives false.
        File parent = pluginFileOrFolder.getAbsoluteFile().getParentFile();
        if (parent == null) {
            return false;
        }
        for (File folder : Arrays.asList(getUserPluginsDirectory(), getDefaultPluginsDirectory(), getBundledPluginsFolder(), getPluginsFolder())) {
            if (parent.equals(folder.getAbsoluteFile())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the new user folder is absent and the old one exists. A non-empty old folder
     * is moved or copied across. An empty old folder, or one whose list() returns null, is deleted
     * instead.
     */
    private static void migrateOldUserPlugins() {
        File newUserLocation = getUserPluginsDirectory();
        File oldUserLocation = getOldUserPluginsDirectory();
        if (!FileUtilities.exists(newUserLocation) && FileUtilities.exists(oldUserLocation)) {
            String[] oldPluginFiles = oldUserLocation.list();
            if(oldPluginFiles != null && oldPluginFiles.length > 0) {
                moveOrCopyPlugins(oldUserLocation, newUserLocation, "copyOldPerUserPluginsToUserPlugins");
            } else {
                Logs.info("deleting empty old user plugins folder: " + oldUserLocation);
                FileUtilities.deleteDirectory(oldUserLocation, ProgressListener.EMPTY);
            }
        }
    }

    /**
     * Runs only on Windows while DataDirectoryLock reports a lock, and calls checkLock(false)
     * before touching any folder. Plugins from the admin data directory go to the user folder, not
     * to the new admin folder. This happens only when the new admin folder is missing and differs
     * from the old one.
     */
    private static void migrateOldAdminPlugins() {
        if (!DataDirectoryLock.isLocked() || !SystemUtilities.isWindows()) {
            return;
        }
        DataDirectoryLock.checkLock(false);
        File oldPluginsDir = getPluginsDirectory(true);
        File newAdminPluginsDir = getPluginsDirectory(false);
        File newUserPluginsDir = getUserPluginsDirectory();

        if (FileUtilities.exists(oldPluginsDir)) {
            if (!FileUtilities.exists(newAdminPluginsDir) && !oldPluginsDir.equals(newAdminPluginsDir)) {
                moveOrCopyPlugins(oldPluginsDir, newUserPluginsDir, "copyOldAdminPluginsToUserPlugins");
            }
        }
    }

    /**
     * A rename is attempted only while the destination does not exist. Its parent folders are
     * created first, because File.renameTo returns false when the target's parent is missing. If
     * the rename is skipped or fails, entries are copied one by one. The source is deleted only
     * when copyPluginsDirectory returns true.
     */
    private static void moveOrCopyPlugins(File oldPluginsDir, File destFolder, String copyActionDescription) {
        if (FileUtilities.exists(oldPluginsDir) && !FileUtilities.exists(destFolder)) {
            destFolder.getParentFile().mkdirs();
            // Try a simple rename first, falling back to copying
            if (oldPluginsDir.renameTo(destFolder)) {
                Logs.info("Moved plugins from " + oldPluginsDir + " to " + destFolder);
                return;
            }
        }
        if (copyPluginsDirectory(oldPluginsDir, destFolder, copyActionDescription)) {
            Logs.info("copied plugins from " + oldPluginsDir + " to " + destFolder);
            Logs.info("Deleting old plugins: " + oldPluginsDir);
            FileUtilities.deleteDirectory(oldPluginsDir, ProgressListener.EMPTY);
        }
    }

    /**
     * An entry already present at the destination is left as it is, so existing destination files
     * win over the source. The method returns true when the source cannot be listed. It returns
     * false only when a copy throws IOException, which is logged as a warning and stops the
     * remaining entries.
     */
    private static boolean copyPluginsDirectory(File source, File destFolder, String copyActionDescription) {
        try {
            Logs.info("do " + copyActionDescription);
            File[] pluginFiles = source.listFiles();
            if(pluginFiles != null) {
                for (File oldFile : pluginFiles) {
                    File newLocation = new File(destFolder, oldFile.getName());
                    if (!FileUtilities.exists(newLocation)) {
                        destFolder.mkdirs();
                        Logs.info(copyActionDescription + ": copy " + oldFile + " to " + newLocation);
                        if (oldFile.isDirectory()) {
                            FileUtilities.copyDirectory(oldFile, newLocation, false, ProgressListener.EMPTY);
                        } else {
                            FileUtilities.copyFile(oldFile, newLocation, FileUtilities.TargetExistsAction.Skip, ProgressListener.EMPTY);
                        }
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Logs.warning("Failed to " + copyActionDescription + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Deletes working-folder entries that share a base name with a bundled entry, where any
     * case-insensitive ".jar" suffix is stripped first. For example, bundled Foo.JAR removes both
     * plugins/Foo.jar and a plugins/Foo folder. The comparison of the stripped names is
     * case-sensitive.
     */
    private static void removeDuplicatePlugins() {
        Set<String> bundledPluginNames = new HashSet<String>();

        File[] bundledPlugins = getBundledPluginsFolder().listFiles();
        if (bundledPlugins != null) {
            for (File bundledPlugin : bundledPlugins) {
                String bundledPluginName = bundledPlugin.getName();
                // length() - 4 drops exactly the four suffix characters, so "Abc.JAR" becomes
                // "Abc".
                if (bundledPluginName.toLowerCase().endsWith(".jar")) {
                    bundledPluginName = bundledPluginName.substring(0, bundledPluginName.length() - 4);
                }
                bundledPluginNames.add(bundledPluginName);
            }
        }
        File[] pluginsFolderPlugins = getPluginsFolder().listFiles();
        if (pluginsFolderPlugins != null) {
            for (File userPlugin : pluginsFolderPlugins) {
                String userPluginName = userPlugin.getName();
                if (userPluginName.toLowerCase().endsWith(".jar")) {
                    userPluginName = userPluginName.substring(0, userPluginName.length() - 4);
                }
                if (bundledPluginNames.contains(userPluginName)) {
                    FileUtilities.deleteFileOrDirectory(userPlugin, false);
                }
            }
        }
    }

    /**
     * Finishes pending uninstalls and staged installs before scanning, so the list reflects the
     * state after the restart that queued them. Folders are returned first, then loose jars. A
     * missing pluginFolder makes every list call return null, which each step handles, giving an
     * empty result.
     */
    static List<File> listPluginsInDirectory(File pluginFolder) {
        // A marker "will_delete_on_next_startup_file_called_X" asks for X in the same folder to be
        // deleted. The marker itself is deleted afterwards whether or not X could be removed, so a
        // failed removal is reported once and not attempted again.
        String[] toDelete = pluginFolder.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("will_delete_on_next_startup_file_called_");
            }
        });
        if(toDelete != null) {
            for (String filename : toDelete) {
                String pluginName = filename.substring("will_delete_on_next_startup_file_called_".length());
                File delete = new File(pluginFolder, pluginName);
                Logs.info("Completing plugin uninstallation after restarting. delete=" + delete);
                if (!FileUtilities.deleteFileOrDirectory(delete, true)) {
                    Dialogs.showMessageDialog("<html><b>Unable to complete uninstallation or upgrade of plugin " + delete.getName() +
                            ".</b><br><br>" +
                            "To remove the plugin, log in as an administrator or shut down " + Geneious.getName() +
                            " and manually delete this file:<br>" +
                            "<br>" +
                            delete.getAbsolutePath() + "</html>");
                }
                // remove the marker file so the deletion is not attempted again
                new File(pluginFolder, filename).delete();
            }
        }

        // Staged installs live in the folder PluginInstaller returns for pluginFolder. Each
        // "move_up_on_next_startup_X" entry there means the entry X in that same staging folder is
        // renamed to pluginFolder/X.
        File folderToDeleteInstallations = PluginInstaller.getInProgressMarker(pluginFolder);
        String[] installAfterRestart = folderToDeleteInstallations.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("move_up_on_next_startup_");
            }
        });
        if (installAfterRestart != null) {
            for (String filename : installAfterRestart) {
                final String pluginName = filename.substring("move_up_on_next_startup_".length());
                final File source = new File(folderToDeleteInstallations, pluginName);
                final File target = new File(pluginFolder, pluginName);
                Logs.info("Completing plugin installation after restarting. rename=" + source + " to " + target);
                // A failed rename does not stop the loop. The message is posted with invokeLater,
                // so it appears on the event dispatch thread after this scan returns.
                if (!FileUtilities.renameToWithRetry(source, target)) {
                    // show the dialog on the event dispatch thread
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            Dialogs.showMessageDialog("Failed to complete installation of " + pluginName + ". Could not rename " + source + " to " + target);
                        }
                    });
                }
            }
        }
        // The staging folder is deleted in every case, including entries whose rename failed, so a
        // failed install is not retried on the next startup.
        FileUtilities.deleteFileOrDirectory(folderToDeleteInstallations, false);

        List<File> results = new ArrayList<File>();
        // A folder counts as a plugin only if it directly holds at least one ".jar" file or a
        // "pluginWrapper.xml". Folders whose name ends in either excluded suffix, or whose
        // absolute path ends with a default plugin class name, are skipped.
        File[] directories = pluginFolder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                String filename = pathname.getName();
                if (!pathname.isDirectory() || filename.endsWith("CVS") || filename.endsWith(".classes")) {
                    return false;
                }

                for (String defaultPluginClassName : getDefaultPluginClassNames()) {
                    if (pathname.getAbsolutePath().endsWith(defaultPluginClassName)) {
                        return false;
                    }
                }

                // The search is not recursive: a jar nested one level deeper does not qualify the
                // folder.
                File[] jarFiles = pathname.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        String filename = pathname.getName();
                        return filename.endsWith(".jar") || filename.equals("pluginWrapper.xml");
                    }
                });

                return !(jarFiles == null || jarFiles.length == 0);
            }
        });
        if (directories != null) {
            for (File pluginDirectory : directories) {
                results.add(pluginDirectory);
            }
        }
        // Loose jars are listed unless named after a default plugin class. The ".jar" test on the
        // absolute path is case-sensitive, so "Foo.JAR" is not listed here even though
        // removeDuplicatePlugins strips that suffix without regard to case.
        File[] files = pluginFolder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                for (String defaultPluginClassName : getDefaultPluginClassNames()) {
                    if (pathname.getAbsolutePath().endsWith(defaultPluginClassName + ".jar")) {
                        return false;
                    }
                }
                return !pathname.isDirectory() && pathname.getAbsolutePath().endsWith(".jar");
            }
        });
        if(files != null) {
            for (File file : files) {
                String filename = file.getName();
                // A folder and a jar with the same base name, such as plugins/Foo and
                // plugins/Foo.jar, yield only the folder, because folders were added to results
                // before jars are checked.
                String pluginName = filename.substring(0, filename.length() - 4);
                for (File plugin : results) {
                    if (plugin.getName().equals(pluginName)) {
                        pluginName = null;
                        break;
                    }
                }
                if (pluginName != null) {
                    results.add(file);
                }
            }
        }
        // The folder and its entries are logged only in an interactive, non-test run that found at
        // least one plugin.
        if(results.size() > 0 && !TestGeneious.isRunningTest() && !Geneious.isHeadless())  {
            Logs.info("Loading plugins from: " + pluginFolder + " - " + StringUtilities.join(", ", results));
        }

        return results;
    }

    /**
     * Name of the plugin, ie name of the jar file without the trailing .jar
     */
    private static String getPluginName(File pluginFile) {
        // A missing path gives null, which loadPlugin reports as a plugin that no longer exists.
        // For a file, the last four characters are dropped without checking them. Files listed by
        // listPluginsInDirectory always end in ".jar".
        if (!FileUtilities.exists(pluginFile)) {
            return null;
        }
        String pluginNameFromFile = pluginFile.getName();
        if (!pluginFile.isDirectory()) {
            // trim off .jar extension
            pluginNameFromFile = pluginNameFromFile.substring(0, pluginNameFromFile.length() - 4);
        }
        return pluginNameFromFile;
    }


    /**
     * Describes why one candidate failed to load. requiresNewerVersionOfGeneious marks a plugin
     * whose minimum API is above the current one. requiresOlderVersionOfGeneious marks a plugin
     * whose maximum API is below the current major, or whose version is under its pluginVersions
     * minimum. details carries technical text such as the API numbers compared.
     */
    public static class FailedToLoadPluginException extends Exception {
        public final boolean requiresNewerVersionOfGeneious;
        public final boolean requiresOlderVersionOfGeneious;
        public final String details;
        public final File pluginJarFileOrFolder;
        /**
         * The plugin's class name and version, or null when the plugin could not be read far enough to know them
         */
        public final String pluginName;
        public final String pluginVersion;

        public FailedToLoadPluginException(File theJarFile, String message, String details, boolean needNewerVersion, boolean needOlderVersion) {
            this(theJarFile, message, details, needNewerVersion, needOlderVersion, null, null);
        }

        public FailedToLoadPluginException(File theJarFile, String message, String details, boolean needNewerVersion, boolean needOlderVersion, String pluginName, String pluginVersion) {
            super(message);
            this.pluginJarFileOrFolder = theJarFile;
            this.requiresNewerVersionOfGeneious = needNewerVersion;
            this.requiresOlderVersionOfGeneious = needOlderVersion;
            this.details = details;
            this.pluginName = pluginName;
            this.pluginVersion = pluginVersion;
        }

        /**
         * Keeps the cause as the exception cause and derives details from it through
         * ErrorUtilities. Both version flags are false, and the plugin name and version are null.
         */
        public FailedToLoadPluginException(File pluginJarFileOrFolder, String message, Throwable rootThrowable) {
            super(message, rootThrowable);
            this.pluginJarFileOrFolder = pluginJarFileOrFolder;
            this.requiresNewerVersionOfGeneious = false;
            this.requiresOlderVersionOfGeneious = false;
            this.details = ErrorUtilities.getDetails(rootThrowable);
            this.pluginName = null;
            this.pluginVersion = null;
        }

        public FailedToLoadPluginException(File pluginJarFileOrFolder, String message) {
            super(message);
            this.pluginJarFileOrFolder = pluginJarFileOrFolder;
            this.requiresNewerVersionOfGeneious = false;
            this.requiresOlderVersionOfGeneious = false;
            this.details = null;
            this.pluginName = null;
            this.pluginVersion = null;
        }

        public boolean requiresDifferentVersionOfGeneious() {
            return requiresNewerVersionOfGeneious || requiresOlderVersionOfGeneious;
        }
    }

    /**
     * The class to load is the file's base name, so plugins/com.x.FooPlugin.jar must contain class
     * com.x.FooPlugin. A folder holding pluginWrapper.xml is handled without class loading and
     * returns a LoadResult holding the WrapperPlugin. Every failure leaves as
     * FailedToLoadPluginException: version checks throw one directly, and other errors are stored
     * in pluginLoadError and wrapped after the try. The instance created here serves only the
     * checks and the help text; the result keeps the URLs so getClassLoader can build a new
     * loader.
     */
    public static LoadResult loadPlugin(File jarOrDirName, boolean getHelpText) throws FailedToLoadPluginException {
        String errorMessageStart = null;
        Throwable pluginLoadError = null;

        LoadResult result = null;
        String pluginNameFromFile = getPluginName(jarOrDirName);
        if (pluginNameFromFile == null) {
            throw new FailedToLoadPluginException(jarOrDirName, "Started Loading plugin " + jarOrDirName + " but it no longer exists.");
        }

        // Used as the prefix of every message built below, except those of the
        // UnsupportedClassVersionError and LinkageError catches, which use their own text.
        errorMessageStart = "Failed to load plugin " + pluginNameFromFile + ": ";

        URL[] pluginUrls = null;
        try {
            int numJars;
            if (!jarOrDirName.isDirectory()) {
                // is a jar, not a directory
                if(!TestGeneious.isRunningTest()) {
                    Logs.fine("loading jar file");
                }
                numJars = 1;
                pluginUrls = new URL[numJars];
                pluginUrls[0] = jarOrDirName.toURI().toURL();
            } else {

                // On the wrapper path, WrapperPlugin.create runs before the API check so the
                // exception can carry the plugin's name and version. Only the minimum API is
                // checked here: there is no maximum API check and no pluginVersions lookup. The
                // last LoadResult argument is false.
                if(FileUtilities.exists(new File(jarOrDirName, "pluginWrapper.xml"))) {
                    File xmlFile = new File(jarOrDirName, "pluginWrapper.xml");
                    WrapperPluginData wrapperPluginData = new WrapperPluginData(jarOrDirName, xmlFile);
                    WrapperPlugin plugin  = WrapperPlugin.create(wrapperPluginData);
                    String minApi = wrapperPluginData.getMinimumApiVersion();
                    if(!isMinimumApiVersionSupported(minApi)) {
                        String message = "This plugin is written for a newer version of Geneious.\nIt will not work with this version.";
                        String details = "(plugin.getMinimumApiVersion()=" + minApi + " and current Geneious API version =" + Geneious.getApiVersion() + ") ";

                        throw new FailedToLoadPluginException(jarOrDirName, errorMessageStart + message, details, true, false, plugin.getName(), plugin.getVersion());
                    }
                    LoadResult wrapperPluginInfo = new LoadResult(plugin, plugin.getVersion(), plugin.getName(), false);
                    if(getHelpText) {
                        wrapperPluginInfo.notes = getPluginHelpText(plugin);
                    }
                    return wrapperPluginInfo;
                }


                // jars of the Augustus plugin are added using File.toURL() instead of File.toURI().toURL()
                boolean isAugustus = jarOrDirName.getName().contains("com.michaelrthon.augustusPlugin.AugustusPlugin");
                // When a "classes" subfolder exists, the jar named after the plugin itself is
                // filtered out, and the classes folder is placed first in the URL list.
                final boolean hasClassesFolder;
                File classesFolder = new File(jarOrDirName, "classes");
                hasClassesFolder = FileUtilities.exists(classesFolder);

                File[] jarFiles = jarOrDirName.listFiles(new FileFilter() {
                    public boolean accept(File pathname) {
                        String filename = pathname.getName();
                        if (!filename.endsWith(".jar")) {
                            return false;
                        }
                        String pluginJarFilename = filename.substring(0, filename.length() - 4);

                        return !(pluginJarFilename.equals(pluginNameFromFile) && hasClassesFolder);
                    }
                });
                if (jarFiles == null) {
                    jarFiles = new File[0];
                }
                // There is one slot per remaining jar, one for the folder itself, and one more for
                // a classes folder. For example, folder Foo holding a.jar, b.jar, Foo.jar and
                // classes: Foo.jar is filtered out, giving 2 + 1 + 1 = 4 URLs, in the order
                // classes, Foo, then a.jar and b.jar in listFiles order.
                numJars = jarFiles.length + 1;
                if (hasClassesFolder) {
                    numJars++;
                }
                pluginUrls = new URL[numJars];

                int urlIndex = 0; // will increment for each URL in pluginUrls
                if (hasClassesFolder) {
                    pluginUrls[urlIndex++] = classesFolder.toURI().toURL();
                }
                pluginUrls[urlIndex++] = jarOrDirName.toURI().toURL();

                if (!TestGeneious.isRunningTest()) {
                    Logs.fine("adding " + jarOrDirName + " to class path");
                }
                for (File jarFile : jarFiles) {
                    // File.toURL does not escape characters such as spaces, while toURI().toURL()
                    // does, so the two forms give different URLs for such paths.
                    pluginUrls[urlIndex++] = isAugustus ? jarFile.toURL() : jarFile.toURI().toURL();
                }
            }
            // This class's loader is passed as the parent. The loader created here is used only
            // for the checks below; LoadResult.getClassLoader later builds a separate one from the
            // same URLs.
            PluginClassLoader classLoader = new PluginClassLoader(pluginUrls, LoadPlugins.class.getClassLoader());
            Class pluginClass = classLoader.loadClass(pluginNameFromFile);
            // This runs the plugin's no-argument constructor. An exception it throws, or a
            // non-GeneiousPlugin class, ends as a FailedToLoadPluginException after the try.
            Object o = pluginClass.newInstance();
            if (!(o instanceof GeneiousPlugin)) {
                pluginLoadError = new FailedToLoadPluginException(jarOrDirName, errorMessageStart + "Class should be " + GeneiousPlugin.class.getName() + ", got " + pluginClass.getName());
            } else {
                GeneiousPlugin plugin = (GeneiousPlugin) o;
                // Checks run in this order: maximum API, minimum API, a non-null version, then the
                // pluginVersions minimum. Only the major API number is compared here, so maxApi 4
                // passes on any 4.x host and fails on 5.0.
                int maxApi = plugin.getMaximumApiVersion();
                if (!isMaximumApiVersionSupported(maxApi)) {
                    String message = "The plugin is written for an older version of Geneious.\nIt will not work with this version.";
                    String details = "(plugin.getMaximumApiVersion()=" + maxApi + " and Geneious current API version =" + Geneious.getApiVersion() + ") ";
                    throw new FailedToLoadPluginException(jarOrDirName, errorMessageStart + message, details, false, true, pluginNameFromFile, plugin.getVersion());
                } else {
                    String minApi = plugin.getMinimumApiVersion();
                    if (!isMinimumApiVersionSupported(minApi)) {
                        String message = "This plugin is written for a newer version of Geneious.\nIt will not work with this version.";
                        String details = "(plugin.getMinimumApiVersion()=" + minApi + " and current Geneious API version =" + Geneious.getApiVersion() + ") ";
                        throw new FailedToLoadPluginException(jarOrDirName, errorMessageStart + message, details, true, false, pluginNameFromFile, plugin.getVersion());
                    } else {
                        String version = plugin.getVersion();
                        if (version == null) {
                            pluginLoadError = new FailedToLoadPluginException(jarOrDirName, errorMessageStart + "The plugin must return a version from getVersion()");
                        } else {
                            // The key is the runtime class name, which equals pluginNameFromFile
                            // because the instance came from the class loaded under that name. A
                            // plugin whose version VersionUtilities.compare ranks below its listed
                            // minimum is rejected.
                            String minimumPluginVersion = pluginVersions.get(plugin.getClass().getName());
                            if (minimumPluginVersion != null && VersionUtilities.compare(version, minimumPluginVersion) < 0) {
                                String message = "The plugin is written for an older version of Geneious.\nIt will not work with this version.";
                                String details = "(Plugin Version=" + version + " Minimum Version=" + minimumPluginVersion + ")";

                                throw new FailedToLoadPluginException(jarOrDirName, errorMessageStart + message, details, false, true, pluginNameFromFile, version);
                            }
                            // The last argument comes from an instanceof test on the instance. The
                            // constructor also records whether the file sits directly in the
                            // bundled folder.
                            result = new LoadResult(pluginUrls, version, pluginNameFromFile, jarOrDirName, plugin instanceof NordedexGeneiousPlugin);
                            if (getHelpText) {
                                result.notes = getPluginHelpText(plugin);
                            }
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // Raw checked exceptions are kept and wrapped below with errorMessageStart and their
            // own message. A FailedToLoadPluginException thrown inside the try reaches the final
            // Exception catch and is rethrown unchanged.
            pluginLoadError = e;
        } catch (ClassNotFoundException e) {
            pluginLoadError = e;
        } catch (UnsupportedClassVersionError e) {
            // This catch must stay before the LinkageError catch, because
            // UnsupportedClassVersionError is a LinkageError subclass and would otherwise get the
            // generic message.
            pluginLoadError = new FailedToLoadPluginException(jarOrDirName, "This plugin has probably been compiled against a later version of Java than Geneious is running with. Contact the plugin author to correct this problem.", e);
        } catch (LinkageError e) {
            pluginLoadError = new FailedToLoadPluginException(jarOrDirName, "This plugin is written for an older (or possibly newer) version of Geneious.\nIt will not work with this version.", e);
        } catch (MalformedURLException e) {
            pluginLoadError = e;
        } catch (InstantiationException e) {
            pluginLoadError = e;
        } catch (Exception e) {
            pluginLoadError = e;
        }
        // Both branches end in FailedToLoadPluginException, so callers handle a single checked
        // type. Errors that are not LinkageErrors are not caught above and propagate as they are.
        if (pluginLoadError != null) {
            if (pluginLoadError instanceof FailedToLoadPluginException) {
                throw (FailedToLoadPluginException) pluginLoadError;
            } else {
                throw new FailedToLoadPluginException(jarOrDirName, errorMessageStart + pluginLoadError.getMessage(), pluginLoadError);
            }
        }
        // Every branch of the try either sets result, sets pluginLoadError or throws, so this line
        // is reached only if that stops holding.
        if(result == null) {
            throw new RuntimeException("somehow result was null. I don't think this should ever happen for " + jarOrDirName);
        }
        return result;
    }

    /**
     * Returns the first hint found, in a fixed priority: assemblers, alignment operations,
     * document operations (category before menu), annotation generators, graphs, viewers, sequence
     * and tree viewer extensions, document actions, exporters, importers, then the plugin's own
     * non-empty help. It returns null when none applies. Only the first assembler, exporter and
     * importer are examined, and a null first element skips that kind entirely.
     */
    static String getPluginHelpText(GeneiousPlugin plugin) {
        //assemblers take precedence
        Assembler[] assemblers = plugin.getAssemblers();
        if (assemblers != null && assemblers.length > 0 && assemblers[0] != null) {
            // An assembler reporting NoReferenceSequence maps to the de novo operation. Every
            // other support value maps to the reference-mapping operation.
            if (assemblers[0].getReferenceSequenceSupport() == Assembler.ReferenceSequenceSupport.NoReferenceSequence) {
                return "This plugin can be run using the standard 'De Novo Assemble' operation.";
            } else {
                return "This plugin can be run using the standard 'Map to Reference(s)' operation.";
            }
        }
        //then alignment operations
        AlignmentOperation[] alignmentOperations = plugin.getAlignmentOperations();
        if (alignmentOperations != null && alignmentOperations.length > 0) {
            // The message comes from the Alignment category alone, not from the operations' own
            // options. If getCategoryMessage returns null, the search moves on to document
            // operations.
            String alignmentCategoryText = getCategoryMessage(GeneiousActionOptions.Category.Alignment);
            if (alignmentCategoryText != null) {
                return alignmentCategoryText;
            }
        }
        //then document operations, who's action options have the categories
        DocumentOperation[] documentOperations = plugin.getDocumentOperations();
        if (documentOperations != null) {
            for (DocumentOperation documentOperation : documentOperations) {
                if (documentOperation != null) {
                    // When ao is null, the category step is skipped and
                    // getActionOptionsMessage(null) also returns null, so the loop moves to the
                    // next operation.
                    GeneiousActionOptions ao = documentOperation.getActionOptions();
                    if (ao != null) {
                        String categoryMessage = getCategoryMessage(ao.getCategory());
                        if(categoryMessage != null) {
                            return categoryMessage;
                        }
                    }
                    String actionOptionsMessage = getActionOptionsMessage(ao);
                    if(actionOptionsMessage != null) {
                        return actionOptionsMessage;
                    }
                }
            }
        }
        //then annotation generators
        SequenceAnnotationGenerator[] annotationGenerators = plugin.getSequenceAnnotationGenerators();
        if (annotationGenerators != null) {
            for (SequenceAnnotationGenerator annotationGenerator : annotationGenerators) {
                if (annotationGenerator != null) {
                    String actionOptionsMessage = getActionOptionsMessage(annotationGenerator.getActionOptions());
                    if(actionOptionsMessage != null) {
                        return actionOptionsMessage;
                    }
                }
            }
        }
        //graphs
        SequenceGraphFactory[] graphFactories = plugin.getSequenceGraphFactories();
        if(graphFactories != null && graphFactories.length > 0) {
            return "This plugin appears as a graph in the sequence/alignment/contig viewer.";
        }
        DocumentViewerFactory[] viewers = plugin.getDocumentViewerFactories();
        if(viewers != null && viewers.length > 0) {
            return "This plugin appears as a new type of viewer when relevant document types are selected.";
        }
        SequenceViewerExtension.Factory[] sequenceViewerExtensions = plugin.getSequenceViewerExtensionFactories();
        if(sequenceViewerExtensions != null && sequenceViewerExtensions.length > 0) {
            return "This plugin provides additional functionality in the sequence viewer.";
        }
        TreeViewerExtension.Factory[] treeViewerExtensions = plugin.getTreeViewerExtensionFactories();
        if(treeViewerExtensions != null && treeViewerExtensions.length > 0) {
            return "This plugin provides additional functionality in the tree viewer.";
        }
        //Then other document actions
        DocumentAction[] documentActions = plugin.getDocumentActions();
        if(documentActions != null) {
            for (DocumentAction documentAction : documentActions) {
                if (documentAction != null) {
                    String actionOptionsMessage = getActionOptionsMessage(documentAction.getActionOptions());
                    if(actionOptionsMessage != null) {
                        return actionOptionsMessage;
                    }
                }
            }
        }

        //exports and imports
        DocumentFileExporter[] exporters = plugin.getDocumentFileExporters();
        if(exporters != null && exporters.length > 0 && exporters[0] != null) {
            return "This plugin provides the ability to export files to the '" + exporters[0].getFileTypeDescription() + "' format using 'Export' from the 'File' menu.";
        }
        DocumentFileImporter[] importers = plugin.getDocumentFileImporters();
        if(importers != null && importers.length > 0 && importers[0] != null) {
            return "This plugin provides the ability to import files of type '" + importers[0].getFileTypeDescription() + "' using 'Import' from the 'File' menu.";
        }
        if(plugin.getHelp() != null && plugin.getHelp().length() > 0) {
            return plugin.getHelp();
        }
        return null;
    }

    /**
     * Returns null for a null or None category. Otherwise it prefers the name of the operation
     * PluginUtilities registers for the category, falling back to the enum constant name, or a
     * fixed label for whole-genome alignment. A trailing "..." is stripped, so an operation named
     * "Align/Assemble..." gives "Align/Assemble".
     */
    private static String getCategoryMessage(GeneiousActionOptions.Category category) {
        if(category != null && category != GeneiousActionOptions.Category.None) {
            DocumentOperation operationWithCategory = PluginUtilities.getCategoryOperation(category);
            String menuName = category.name();
            if (operationWithCategory != null) {
                menuName = operationWithCategory.getActionOptions().getName();
            } else if (category == GeneiousActionOptions.Category.GenomeVsGenomeAlignment)  {
                menuName = "Align Whole Genomes...";
            }
            if(menuName.endsWith("...")) {
                menuName = menuName.substring(0, menuName.length() - 3);
            }
            return "This plugin can be run using the standard '" + menuName + "' operation.";
        }
        return null;
    }

    /**
     * Main-menu placement wins over toolbar placement. The menu is shown by its enum name, except
     * AnnotateAndPredict, which uses its toString. Options that are in neither the main menu nor
     * the toolbar give null.
     */
    private static String getActionOptionsMessage(GeneiousActionOptions ao) {
        if(ao != null) {
            GeneiousActionOptions.MainMenu menuLocation = ao.getMainMenuLocation();
            if(menuLocation != null && menuLocation != GeneiousActionOptions.MainMenu.NotPresent) {
                String menuName = menuLocation.name();
                if (menuLocation == GeneiousActionOptions.MainMenu.AnnotateAndPredict) {
                    menuName = GeneiousActionOptions.MainMenu.AnnotateAndPredict.toString();
                }
                return "This plugin can be run using '" + ao.getName() + "' under the '" + menuName + "' menu.";
            } else if (ao.isInMainToolbar()) {
                return "This plugin can be run using '" + ao.getName() + "' in the tool bar.";
            }
        }
        return null;
    }
    /**
     * Holds either the URLs and file of a class-based plugin or the WrapperPlugin of a wrapper
     * folder; the fields of the other kind stay null. loadPlugin fills notes only when help text
     * was requested.
     */
    public static class LoadResult {

        WrapperPlugin plugin;
        File file;
        URL[] urls;
        String version;
        String pluginName;
        boolean isNordedexPlugin;
        /**
         * true if the plugin comes from the bundled plugins folder of the installation
         */
        boolean bundled;
        String notes;

        public LoadResult(URL[] urls, String version, String pluginName, File file, boolean isNordedexPlugin) {
            this.urls = urls;
            this.version = version;
            this.pluginName = pluginName;
            this.file = file;
            this.isNordedexPlugin = isNordedexPlugin;
            // bundled is computed once here against the bundled folder current at construction, so
            // a later override change does not update it.
            this.bundled = isInBundledPluginsFolder(file);
        }

        public LoadResult(WrapperPlugin plugin, String version, String pluginName, boolean isNordedexPlugin) {
            this.plugin = plugin;
            this.version = version;
            this.pluginName = pluginName;
            this.isNordedexPlugin = isNordedexPlugin;
            // A wrapper's location is its executable directory, which is also used for the bundled
            // test.
            this.bundled = isInBundledPluginsFolder(plugin.getPluginData().getExecutableDirectory());
        }

        /**
         * @return a new class loader for the plugin's classes
         */
        public ClassLoader getClassLoader() {
            // Each call creates a new loader from the stored URLs with this class's loader as
            // parent. For a wrapper result, urls is null.
            return new PluginClassLoader(urls, LoadPlugins.class.getClassLoader());
        }

        public String getLocation() {
            // Returns the jar or folder path for a class-based plugin, the executable directory
            // for a wrapper, and null when neither is set.
            return file != null ? file.toString() : (plugin != null ? plugin.getPluginData().getExecutableDirectory().toString() : null);
        }

        private static boolean isInBundledPluginsFolder(File pluginFileOrFolder) {
            // As in isInPluginFolders, only the direct parent is compared, by absolute path.
            File parent = pluginFileOrFolder == null ? null : pluginFileOrFolder.getAbsoluteFile().getParentFile();
            return parent != null && parent.equals(getBundledPluginsFolder().getAbsoluteFile());
        }
    }


    /**
     * Reads exactly length() bytes one at a time through a buffered stream and feeds each to
     * CRC32.update(int), which uses the low eight bits. On IOException it prints the stack trace
     * and returns 0.
     */
    public static long getFileCrc(File fileToProcess) {
        try {
            InputStream input = new BufferedInputStream(new FileInputStream(fileToProcess));
            CRC32 crc32 = new CRC32();
            long length = fileToProcess.length();
            for (int i = 0; i < length; i++) {
                crc32.update(input.read());
            }
            input.close();
            return crc32.getValue();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * ThreadUtilities.invokeNowOrLater chooses whether the runnable runs at once or later. Both
     * arguments pass unchanged to ShowLoadFailureRunnable.
     */
    public static void showLoadFailure(final FailedToLoadPluginException e, final boolean onlyForRequiredVersionOfGeneious) {
        ThreadUtilities.invokeNowOrLater(new ShowLoadFailureRunnable(e, onlyForRequiredVersionOfGeneious));
    }

    /**
     * Requires exactly two dot-separated integers. Against API 4.3, "4.1" passes and "5.0" fails,
     * while "4" or "4.1.2" throws IllegalArgumentException. Inside loadPlugin's try, that
     * exception reaches the generic catch and becomes a load failure.
     */
    public static boolean isMinimumApiVersionSupported(String minApi) {
        String[] minApiParts = minApi.split("\\.");
        if (minApiParts.length != 2) {
            throw new IllegalArgumentException("getMinimumApiVersion() should return a string of the form x.y");
        }
        int minMajor;
        int minMinor;

        try {
            minMajor = Integer.parseInt(minApiParts[0]);
            minMinor = Integer.parseInt(minApiParts[1]);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("getMinimumApiVersion() should return a string of the form x.y");
        }

        if (Geneious.getMajorApiVersion() > minMajor ||
                (Geneious.getMajorApiVersion() == minMajor &&
                        Geneious.getMinorApiVersion() >= minMinor)) {
            return true;
        }
        return false;
    }

    /**
     * Compares only the major API number, inclusive: maxApi 4 accepts any 4.x host and rejects
     * 5.0.
     */
    public static boolean isMaximumApiVersionSupported(int maxApi) {
        return Geneious.getMajorApiVersion() <= maxApi;
    }

    /**
     * Times the constructor call through Logs.start and Logs.duration. A class that cannot be
     * loaded, accessed or instantiated, or is not a GeneiousPlugin, becomes an
     * IllegalArgumentException with the cause attached. Other exceptions, and any thrown from the
     * constructor that are not among the three caught types, propagate unchanged.
     */
    public static GeneiousPlugin instantiatePlugin(ClassLoader classLoader, String nameOfPluginClass) {
        Object plugin = null;
        Exception error = null;
        try  {
            Class pluginClass = classLoader.loadClass(nameOfPluginClass);
            long start = Logs.start();
            plugin = pluginClass.newInstance();
            Logs.duration(start, 50, "newInstance(" + nameOfPluginClass + ")");
            if (!(plugin instanceof GeneiousPlugin)) {
                error = new Exception("Class should be " + GeneiousPlugin.class.getName());
            }
        } catch (IllegalAccessException e) {
            error = e;
        } catch (ClassNotFoundException e) {
            error = e;
        } catch (InstantiationException e) {
            error = e;
        }
        if(error != null) {
            throw new IllegalArgumentException("Should not happen. This function must only called on names that returns success from addPluginToClassLoader()", error);
        }
        return (GeneiousPlugin) plugin;
    }
}
