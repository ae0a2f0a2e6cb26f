/*
 * Keeps the registry of installed plugins and drives their life cycle. Plugins are found in plugin
 * files, on the classpath, in a class-list file or by explicit class name, and each is recorded in
 * an insertion-ordered map keyed by class name. enablePlugin only validates a plugin's metadata
 * and records the entry. startPlugins later initializes enabled entries on worker threads once
 * their dependencies are satisfied, and registerComponents then collects the plugin's components,
 * checks them, stores them in componentsByPlugin and pushes each into its registry. disablePlugin
 * reverses that registration, and unloadPlugin also drops the entry and waits for the plugin's
 * class loader to be garbage collected. A static initializer installs a crash-info provider that
 * maps stack frames back to plugins by package prefix, and startPlugins does nothing until startup
 * has set pluginsReady.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.documents.DocumentPreferences;
import com.nordedex.core.services.ServiceEntry;
import com.nordedex.core.services.ServiceManager;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.DeveloperTools;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocumentViewerFactory;
import com.nordedex.geneious.common.documents.tables.SingleTableDocumentViewerFactory;
import com.nordedex.geneious.common.privateapi.PluginStateListeners;
import com.nordedex.geneious.common.privateapi.LocalDatabaseServices;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.AlignmentOperation;
import com.nordedex.geneious.publicapi.plugin.Assembler;
import com.nordedex.geneious.publicapi.plugin.DatabaseFolderImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporterAndExternalViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousTestImplementation;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceGraphFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.TreeViewerExtension;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.application.BackupFileImporter;
import com.nordedex.iseek.application.GeneiousFileExporter;
import com.nordedex.iseek.application.GeneiousFileImporter;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.GeneiousServiceHub;
import com.nordedex.iseek.doctable.ExternalViewerRegistry;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.plugin.fileexport.FileExporterRegistry;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.fileimport.OptionProfileImporter;
import com.nordedex.iseek.plugin.operations.OperationManagerCallbackImplementation;
import com.nordedex.iseek.plugin.operations.TestConcatenateOperationThatUsesCallback;
import com.nordedex.iseek.plugin.operations.TreeDocumentOperationWrapper;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPlugin;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginData;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginManager;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.iseek.standard.preferences.PreferencesRegistry;
import com.nordedex.iseek.standard.preferences.PreferencesPanel;
import com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin;
import com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin;
import com.nordedex.plugins.feedback.SendFeedbackPlugin;
import com.nordedex.plugins.usageTracking.UsageTrackingUploadPlugin;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.DataLocation;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.invoke.MethodType;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import sun.awt.SunToolkit;

/**
 * This list the registry for the installed plugins.
 *
 *
 */
@SuppressWarnings("ALL")
public class PluginManager {
    /**
     * Matches jar names that contain a run of digits, optionally with dots, and end in ".jar",
     * such as "lib-2.10.1.jar" or "foo2.jar". discoverPluginsOnClasspath scans a jar for plugin
     * classes when its name matches, even when none of the other name rules apply.
     */
    private static final java.util.regex.Pattern jarVersionPattern = java.util.regex.Pattern
            .compile(".*\\D*(\\d+\\.?)+.*\\.jar");
    /**
     * The loader that defined this class. isOnMainClasspath asks it, so any plugin class it can
     * load counts as being on the main classpath.
     */
    private static final ClassLoader ownClassLoader = PluginManager.class.getClassLoader();
    private static final Logger LOG = Logger.getLogger(PluginManager.class.getName());
    /**
     * Created lazily by registerBuiltInPlugins. loadDiscoveredPlugins dereferences it without a
     * null check, so registerBuiltInPlugins has to run before plugin files are discovered.
     */
    public static WrapperPluginManager wrapperPluginManager;

    /**
     * Per-package preference node. Each plugin's enabled flag is stored under its full class name,
     * and startPlugins records the last version run here. Each call fetches the node again instead
     * of caching it.
     */
    private static Preferences userPreferences() {
        return FilePreferences.userNodeForPackage(PluginManager.class);
    }

    /**
     * Decides a plugin's state when no preference is stored. The two source viewer plugins are on
     * only outside release builds, names listed in defaultDisabledPlugins are off, and any other
     * name is on. For example, the stars plugin class name returns false, while an unknown
     * third-party class name returns true.
     */
    private static boolean isEnabledByDefault(String name) {
        if (name.equals(DocumentSourceViewerPlugin.class.getName())) {
            return !DeveloperTools.isReleaseBuild();
        }
        if (name.equals(DocumentSourceViewerSummaryPlugin.class.getName())) {
            return !DeveloperTools.isReleaseBuild();
        }
        if (defaultDisabledPlugins.contains(name)) {
            return false;
        }
        return true;
    }

    /**
     * A stored user choice wins and the default is used otherwise. startPlugins deletes stored
     * values that equal the default, so a user who never toggled a plugin follows any later change
     * of its default.
     */
    protected static boolean isEnabled(String name) {
        return userPreferences().getBoolean(name, isEnabledByDefault(name));
    }

    /**
     * Exact full class names that start disabled until the user turns them on. A plugin whose
     * class is renamed no longer matches, so it falls back to enabled. The set is only read at
     * call time, so its position after isEnabledByDefault does not matter.
     */
    private static final Set<String> defaultDisabledPlugins = new HashSet<String>(Arrays.asList(
            "com.nordedex.plugins.fastaViewer.FastaViewerPlugin",
            "com.nordedex.plugins.sequenceTextViewer.SequenceTextViewerPlugin",
            "com.nordedex.plugins.stars.StarsPlugin",
            "com.nordedex.plugins.profileAlignment.ProfileAlignmentPlugin",
            "com.nordedex.plugins.linnaeusBlast.LinnaeusBlastPlugin",
            "com.nordedex.plugins.fileimportexport.artemisimporter.ArtemisImporterPlugin",
            "com.nordedex.plugins.stylizedDnaHelix.StylizedDnaHelixPlugin", "com.nordedex.plugins.shareButton.ShareButtonPlugin"));

    /**
     * Records the plugins and viewer factories compiled into the application, then loads wrapper
     * plugins last. enablePlugin only creates entries here; nothing is initialized until
     * startPlugins runs. A repeated call gets false back from enablePlugin for each plugin already
     * present, but the five viewer factory registrations are issued again, and their effect
     * depends on ViewerFactoryRegistry.
     */
    public static void registerBuiltInPlugins() {
        if (wrapperPluginManager == null) {
            wrapperPluginManager = new WrapperPluginManager();
        }
        Utils.ensureInitialized();
        enablePlugin(new AgentPlugin());
        enablePlugin(new SendFeedbackPlugin());

        ViewerFactoryRegistry.register(new SummaryDocumentViewerFactory());
        ViewerFactoryRegistry.register(new DummyDocumentViewerFactory());
        ViewerFactoryRegistry.register(new DocumentFromFutureVersionViewerFactory());
        ViewerFactoryRegistry.register(new MultipleTableDocumentViewerFactory());
        ViewerFactoryRegistry.register(new SingleTableDocumentViewerFactory());

        // The callback test operation is added only in non-release builds, and only when the
        // callback implementation is switched on. It goes straight to OperationManager instead of
        // through a plugin, so disablePlugin never removes it.
        if (!DeveloperTools.isReleaseBuild() && OperationManagerCallbackImplementation.enabled) {
            OperationManager.addOperation(new TestConcatenateOperationThatUsesCallback("TestConcatenateOperation"));
        }

        enablePlugin(new DocumentSourceViewerPlugin());
        enablePlugin(new DocumentSourceViewerSummaryPlugin());
        enablePlugin(new UsageTrackingUploadPlugin());
        PreferencesRegistry.addPluginPreferences(DocumentPreferences.getInstance());

        wrapperPluginManager.loadWrapperPlugins();
    }

    /**
     * Set before any importer is added, so a second call returns at once even if the first one
     * threw partway through.
     */
    private static boolean fileImportersRegistered = false;

    /**
     * Adds the native-format importer and exporter, the backup importer and the option profile
     * importer, directly to their registries without any plugin entry.
     */
    public static void registerFileImporters() {
        if (fileImportersRegistered)
            return;
        fileImportersRegistered = true;
        FileImporterManager.addImporter(new GeneiousFileImporter());
        FileExporterRegistry.addExporter(new GeneiousFileExporter());
        FileImporterManager.addImporter(new BackupFileImporter());
        FileImporterManager.addImporter(new OptionProfileImporter());
    }

    /**
     * Equivalent to {@link #enablePlugin(com.nordedex.geneious.publicapi.plugin.GeneiousPlugin, String)} but with
     * the class name of the plugin derived by calling {@link Object#getClass()} on the provided plugin.
     *
     * @param plugin       to enable
     * @return if the plugin was actually enabled. Return false if the plugin was already enabled. You should almost
     *         always ignore the return value. Only use if you want to report an error to the user for failing to
     *         add the same plugin twice.
     */
    public static synchronized boolean enablePlugin(GeneiousPlugin plugin) {
        return enablePlugin(plugin, plugin.getClass().getName());
    }

    /**
     * Enable the provided plugin.
     * <p/>
     * <p>This method does <strong>not</strong> load unlock any plugin defined components until a later call to
     * {@link #startPlugins()}.
     * This is to allow plugins to be changed en-mass before making any (potentially expensive) plugin
     * calls.</p>
     *
     * @param plugin       to enable
     * @param pluginIdName the class name of the plugin (e.g. com.nordedex.fake.OpenPlugin).
     *                     Plugins keep track of the enable/disable state <strong>by class name</strong> so it is
     *                     important that this is specified and is the same across versions of the plugin.
     * @return if the plugin was actually enabled. Return false if the plugin was already enabled. You should almost
     *         always ignore the return value. Only use if you want to report an error to the user for failing to
     *         add the same plugin twice.
     */
    @SuppressWarnings("ConstantConditions")
    public static synchronized boolean enablePlugin(final GeneiousPlugin plugin, final String pluginIdName) {
        // Also takes the map's own monitor, on top of the class monitor held by this static
        // synchronized method. Readers that lock only the map, such as getPluginEntry and
        // snapshotEntries, therefore never see the check for an existing entry separated from the
        // insertion.
        synchronized (pluginsByClassName) {
            // Every exception thrown in this block, including the NullPointerExceptions and the
            // IllegalStateException built below, lands in the catch further down. That catch
            // reports it on the event thread and returns false, and no entry is recorded.
            try {
                // Check the plugin has correct and valid properties
                if (plugin.getName() == null) {
                    throw new NullPointerException("GeneiousPlugin " + plugin.getClass() + " cannot return null from getName()");
                }
                if (plugin.getDescription() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getDescription()");
                }

                if (plugin.getVersion() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getVersion()");
                }
                try{
                    // The comparison result is thrown away. The call is made only so that a
                    // version string Versions.compare cannot parse surfaces as a
                    // NumberFormatException, which is turned into the format message below.
                    com.nordedex.utilities.Versions.compare(plugin.getVersion(), "1.0");
                } catch(NumberFormatException e) {
                    throw new IllegalStateException("GeneiousPlugin.getVersion() must be of the form x[.y[.z]] where x,y,z are a positive integers. e.g 0.1 or 1.0 or 1.0.1 or 1.0.12");
                }
                if (plugin.getAuthors() == null) {
                    throw new NullPointerException("GeneiousPlugin cannot return null from getAuthors()");
                }
                // A name that LoadPlugins.isPluginNotDisabled rejects returns false before any map
                // is written, and no error is reported for it.
                if (!LoadPlugins.isPluginNotDisabled(pluginIdName)) {
                    return false;
                }

                // The package name becomes the key for crash attribution. Any class whose name
                // starts with this package, including classes in subpackages, is later blamed on
                // this plugin.
                String pluginPackageName = plugin.getClass().getPackage().getName();
                String pluginNameAndVersion = plugin.getName() + " " + plugin.getVersion();

                // Wrapper plugins are kept out of both package maps, so crash attribution never
                // names them. Two plugins in the same package overwrite each other, and the one
                // enabled last wins.
                if (!(plugin instanceof WrapperPlugin)) {
                    pluginNamesByPackage.put(pluginPackageName, pluginNameAndVersion);
                    pluginClassNamesByPackage.put(pluginPackageName, plugin.getClass().getName());
                }
            } catch (Exception e) {
                // The exception is copied into a final local so the anonymous Runnable can capture
                // it. handleException then runs on the event thread after this method has released
                // both locks.
                final Exception finalE = e;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ErrorUtilities.handleException("Failed to initialise plugin " + pluginIdName, finalE);
                    }
                });
                return false;
            }

            // For a duplicate id the first instance stays registered, the second one is dropped
            // and false is returned. A new InstalledPlugin starts inactive, and startPlugins
            // activates it later.
            boolean newlyEnabled = pluginsByClassName.get(pluginIdName) == null;
            if (newlyEnabled) {
                InstalledPlugin installedPlugin = new InstalledPlugin(plugin);
                pluginsByClassName.put(pluginIdName, installedPlugin);
            }
            return newlyEnabled;
        }
    }

    /**
     * Checks for the entry before instantiating, so a plugin that is already registered is not
     * constructed again. The one-argument enablePlugin keys the entry by the new object's class
     * name, which is expected to equal pluginClassName.
     */
    private static synchronized boolean enableFromLoader(ClassLoader loader, String pluginClassName) {
        synchronized (pluginsByClassName) {
            if (!pluginsByClassName.containsKey(pluginClassName)) {
                return enablePlugin(LoadPlugins.instantiatePlugin(loader, pluginClassName));
            }
            return false;
        }
    }

    /**
     * The true result means only that the name was absent before the call; enablePlugin may still
     * have rejected the plugin. registerDescriptor therefore reads the entry back with
     * getPluginEntry before using it.
     */
    private static synchronized boolean enablePluginIfNew(GeneiousPlugin plugin, String pluginName) {
        synchronized (pluginsByClassName) {
            if (!pluginsByClassName.containsKey(pluginName)) {
                enablePlugin(plugin, pluginName);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Holds exactly the objects a plugin returned when registerComponents ran. disablePlugin
     * unregisters these stored objects and does not ask the plugin again, so the same instances
     * that were registered get removed.
     */
    static class PluginComponents {
        GeneiousService[] services;
        DocumentOperation[] documentOperations;
        DocumentFileImporter[] fileImporters;
        DocumentFileExporter[] fileExporters;
        DatabaseFolderImporter[] databaseFolderImporters;
        DocumentViewerFactory[] viewerFactories;
        DocumentAction[] documentActions;
        SequenceAnnotationGenerator[] annotationGenerators;
        GeneiousPreferences preferences;
        List<PluginPreferences> pluginPreferences;
        DocumentType[] documentTypes;
        SequenceGraphFactory[] graphFactories;
        TreeViewerExtension.Factory[] treeViewerExtensionFactories;
        SequenceViewerExtension.Factory[] sequenceViewerExtensionFactories;
        SimpleListener pluginChangedListener;
        public Assembler[] assemblers;
    }

    /**
     * Maps a plugin's package to "name version". getSuspectedPlugins uses it to label suspects in
     * crash reports.
     */
    private static Map<String,String> pluginNamesByPackage = new HashMap<String, String>();
    /**
     * Maps a plugin's package to its class name. The crash email and third-party lookups use it to
     * reach the InstalledPlugin entry.
     */
    private static Map<String,String> pluginClassNamesByPackage = new HashMap<String, String>();
    /**
     * Keyed by plugin instance and written only under the class monitor. After reloadPlugin swaps
     * in a fresh instance, that instance has no entry until registerComponents runs for it again.
     */
    private static Map<GeneiousPlugin, PluginComponents> componentsByPlugin = new HashMap<GeneiousPlugin, PluginComponents>();

    /**
     * Should only use {@link #pluginsByClassName} directly when you synchronize on it. In some situations
     * it is important that the list of plugins is consistent.
     */
    private static final Map<String, InstalledPlugin> pluginsByClassName = new LinkedHashMap<String, InstalledPlugin>();

    /**
     * This plugin is treated specially in several places. Its initialization failures are
     * rethrown, its data folder is migrated and hidden, startPlugins requires it outside tests,
     * and refreshInstalledPlugins leaves it out of its list.
     */
    static final String LOCAL_DATABASE_PLUGIN = "com.nordedex.plugins.local.LocalDatabasePlugin";

    /**
     * Set by startup only after every plugin has been recorded. Until then startPlugins returns
     * immediately, so enable calls made during loading only queue entries.
     */
    private static boolean pluginsReady = false;

    /**
     * startPlugins writes the running application version under this key on every run.
     */
    private static final String LAST_VERSION_RUN_KEY = "LAST_GENEIOUS_VERSION_RUN";

    /**
     * Looks up an entry by the id it was enabled under, which is normally the plugin's class name.
     * The result is null for unknown or unloaded plugins.
     */
    static InstalledPlugin getPluginEntry(String pluginName) {
        synchronized (pluginsByClassName) {
            return pluginsByClassName.get(pluginName);
        }
    }

    /**
     * Returns a copy in insertion order. Callers can then iterate without holding the lock, and
     * new plugins can be enabled while they loop without a concurrent modification error.
     */
    private static List<InstalledPlugin> snapshotEntries() {
        synchronized (pluginsByClassName) {
            return new ArrayList<InstalledPlugin>(pluginsByClassName.values());
        }
    }

    /**
     * The active flag is set before registerComponents runs. A later call therefore skips the
     * entry even if registration failed in its checking phase and registered nothing. Components
     * are registered under the instance's class name, not the entry key.
     */
    private static void activatePlugin(InstalledPlugin installedPlugin) {
        GeneiousPlugin plugin = installedPlugin.getPlugin();
        if (installedPlugin.isActive()) {
            return;
        }
        installedPlugin.setActive(true);
        registerComponents(plugin, plugin.getClass().getName());
    }

    /**
     * Entries that are already active are skipped, so a plugin is initialized at most once per
     * activation. A plugin without a directory of its own gets a relative placeholder folder as
     * its resources location. Exceptions from initialize propagate to the initializeAsync thread.
     */
    private static void initializePlugin(InstalledPlugin installedPlugin) {
        GeneiousPlugin plugin = installedPlugin.getPlugin();
        if (installedPlugin.isActive()) {
            return;
        }
        String pluginClassName = plugin.getClass().getName();
        File pluginResources = installedPlugin.getPluginDirectory() != null
                ? installedPlugin.getPluginDirectory()
                : new File("StandardPluginsDataFolderNotForDistribution");
        // The context class loader is switched to the plugin's loader for the duration of
        // initialize. Library code that resolves classes through the context loader then finds the
        // plugin's classes. The finally block restores the previous loader even when initialize
        // throws.
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        try {
            plugin.initialize(getDataFolder(pluginClassName), pluginResources);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    /**
     * Runs in two phases. The first phase calls every component getter on the plugin, timing each
     * one against a 2000 ms threshold, and validates the results; any RuntimeException there
     * aborts before anything is registered. The second phase, under the class monitor, records the
     * components and adds each one to its registry, then fires the enabled event.
     */
    public static void registerComponents(final GeneiousPlugin plugin, final String pluginClassName) {
        final PluginComponents c = new PluginComponents();

        // Starts false and is handed to the change listener created below. It is set to true only
        // after every component and service has been registered.
        AtomicBoolean requiresFireChanged = new AtomicBoolean(false);

        try {
            long start = Logs.start();
            if(!TestGeneious.isRunningTest()){
                LOG.fine("enable plugin "+plugin.getName());
            }
            warnIfNoCrashEmail(plugin);
            // The listener is kept in the components record so that disablePlugin can remove this
            // same instance later.
            c.pluginChangedListener = new VClosure8(pluginClassName, requiresFireChanged);
            plugin.addPluginChangedListener(c.pluginChangedListener);

            long t = Logs.start();
            plugin.getIcons();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getIcons()", ". This should be quick. The plugin should only load classes and nothing else." );

            t = Logs.start();
            c.services = plugin.getServices();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getServices()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            // Each alignment operation expands into one or more document operations through
            // InternalAlignmentOperation.createOperations, and these come before the plugin's own
            // operations. A null array from either getter throws a NullPointerException here,
            // which the catch handles like any other validation failure.
            List<DocumentOperation> ops = new ArrayList<DocumentOperation>();
            for (AlignmentOperation op : plugin.getAlignmentOperations()) {
                ops.addAll(InternalAlignmentOperation.createOperations(op));
            }
            ops.addAll(Arrays.asList(plugin.getDocumentOperations()));
            c.documentOperations = ops.toArray(new DocumentOperation[ops.size()]);
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getDocumentOperations() and getAlignmentOperations()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.assemblers = plugin.getAssemblers();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getAssemblers()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.fileImporters = plugin.getDocumentFileImporters();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getDocumentFileImporters()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.fileExporters = plugin.getDocumentFileExporters();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getDocumentFileExporters()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.databaseFolderImporters = plugin.getDatabaseFolderImporters();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getDatabaseFolderImporters()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.viewerFactories = plugin.getDocumentViewerFactories();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getDocumentViewerFactories()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.documentActions = plugin.getDocumentActions();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getDocumentActions()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.annotationGenerators = plugin.getSequenceAnnotationGenerators();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getSequenceAnnotationGenerators()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.preferences = plugin.getPreferences();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getPreferences()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.pluginPreferences = plugin.getPluginPreferences();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getPluginPreferences()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.documentTypes = plugin.getDocumentTypes();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getDocumentTypes()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.graphFactories = plugin.getSequenceGraphFactories();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getSequenceGraphFactories()", ". This should be quick. The plugin should only load classes and nothing else.");

            t = Logs.start();
            c.treeViewerExtensionFactories = plugin.getTreeViewerExtensionFactories();
            c.sequenceViewerExtensionFactories = plugin.getSequenceViewerExtensionFactories();
            ISeekMain.logSlowCall(t, 2000, false, pluginClassName, "getTreeViewerExtensionFactories()", ". This should be quick. The plugin should only load classes and nothing else.");

            // The null checks run only after all getters have been called and timed, so a slow
            // getter is logged even when its result is rejected. Each message names the getter
            // that returned null.
            if (c.graphFactories == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceGraphFactories cannot return null");
            }
            if (c.treeViewerExtensionFactories == null) {
                throw new NullPointerException("GeneiousPlugin.treeViewerExtensionFactories cannot return null");
            }
            if (c.sequenceViewerExtensionFactories == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceViewerExtensionFactories cannot return null");
            }
            if (c.documentTypes == null) {
                throw new NullPointerException("GeneiousPlugin.getDocumentTypes cannot return null");
            }
            if (c.documentOperations == null) {
                throw new NullPointerException("GeneiousPlugin.getOperations() cannot return null");
            }
            if (c.annotationGenerators == null) {
                throw new NullPointerException("GeneiousPlugin.sequenceAnnotationGenerators() cannot return null");
            }
            if (c.documentActions == null) {
                throw new NullPointerException("GeneiousPlugin.getDocumentActions() cannot return null");
            }
            if (c.fileImporters == null) {
                throw new NullPointerException("GeneiousPlugin.getFileImporters() cannot return null");
            }
            if(c.assemblers == null) {
                throw new NullPointerException("GeneiousPlugin.getAssemblers() cannot return null");
            }
            if (c.fileExporters == null) {
                throw new NullPointerException("GeneiousPlugin.getFileExporters() cannot return null");
            }
            if (c.viewerFactories == null) {
                throw new NullPointerException("GeneiousPlugin.getViewerFactories() cannot return null");
            }
            // Each generator and each operation has to supply action options. The message carries
            // the offending unique id, so a plugin with many operations shows which one failed.
            for (SequenceAnnotationGenerator generator : c.annotationGenerators) {
                if (generator.getActionOptions() == null) {
                    throw new NullPointerException("SequenceAnnotationGenerator.getActionOptions() cannot return null for generator " + generator.getUniqueId());
                }
            }
            for (DocumentOperation operation : c.documentOperations) {
                if (operation.getActionOptions() == null) {
                    throw new NullPointerException("DocumentOperation.getActionOptions() cannot return null for operation " + operation.getUniqueId());
                }
            }
            // Licenses are added inside the guarded phase after all checks have passed. A failure
            // in the checks therefore adds no licenses, while the later registration phase runs
            // after they have been added.
            for (License.PluginLicense pluginLicense : plugin.getPluginLicenses()) {
                PluginLicenses.addLicense(pluginLicense, true);
            }

            // Times the whole first phase from start, not just the last getter, and passes true
            // instead of the false used for the single getters.
            ISeekMain.logSlowCall(start, 2000, true, pluginClassName, "get()", ". This should be almost instant. The plugin should only load classes and store the parameters for use later.");
        } catch (final RuntimeException e) {
            final String message = "Failed to initialise plugin " + pluginClassName;
            Logs.warning(message);
            e.printStackTrace();
            if (TestGeneious.isRunningTest() || pluginClassName.equals(LOCAL_DATABASE_PLUGIN)) {
                String exString = "tellUser:" + message;
                if (e.getMessage() != null && e.getMessage().startsWith("tellUser:")) {
                    exString = e.getMessage();
                }
                throw new RuntimeException(exString, e);
            } else if (pluginClassName.startsWith("com.nordedex")) {
                //we want to (try to) tell the user that this plugin is an error.
                //do this in the event thread
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        throw new RuntimeException("tellUser:" + message, e);
                    }
                });
            }  else {
                ErrorUtilities.handleException(message, e);
            }
            return;
        }

        // Uses the same monitor as the static synchronized methods. disablePlugin and the
        // getPluginFor lookups therefore never see a plugin whose components are only half
        // registered.
        synchronized (PluginManager.class) {
            componentsByPlugin.put(plugin, c);

            for (DocumentOperation operation : c.documentOperations) {
                OperationManager.addOperation(operation);
            }
            for (SequenceAnnotationGenerator generator : c.annotationGenerators) {
                AnnotationGeneratorRegistry.register(generator);
            }
            for (SequenceGraphFactory graphFactory : c.graphFactories) {
                SequenceGraphFactoryRegistry.register(graphFactory);
            }
            for (TreeViewerExtension.Factory treeViewerExtensionFactory : c.treeViewerExtensionFactories) {
                TreeViewerRegistry.register(treeViewerExtensionFactory);
            }
            for (SequenceViewerExtension.Factory sequenceViewerExtensionFactory : c.sequenceViewerExtensionFactories) {
                SequenceViewerRegistry.register(sequenceViewerExtensionFactory);
            }
            for (DocumentAction action : c.documentActions) {
                OperationManager.addAction(action);
            }
            for (DocumentFileImporter importers : c.fileImporters) {
                FileImporterManager.addImporter(importers);
            }
            for (DatabaseFolderImporter databaseFolderImporter : c.databaseFolderImporters) {
                FileImporterManager.addDatabaseFolderImporter(databaseFolderImporter);
            }
            for(Assembler assembler : c.assemblers) {
                assemblers.add(assembler);
            }
            // An exporter that can also act as an external viewer is registered in both places.
            // disablePlugin removes it only from FileExporterRegistry.
            for (DocumentFileExporter exporter : c.fileExporters) {
                if(exporter instanceof DocumentFileExporterAndExternalViewer) {
                    ExternalViewerRegistry.register((DocumentFileExporterAndExternalViewer)exporter);
                }
                FileExporterRegistry.addExporter(exporter);
            }
            for (DocumentViewerFactory factory : c.viewerFactories) {
                ViewerFactoryRegistry.register(factory);
            }
            for (DocumentType type : c.documentTypes) {
                DocumentTypeRegistry.register(type);
            }
            // Stored values are loaded into the plugin's preferences object before it is made
            // visible through PreferencesRegistry. The key is the plugin class name.
            PreferencesPanel.loadPreferences(c.preferences, pluginClassName);
            PreferencesRegistry.addPreferences(plugin.getName(), pluginClassName, c.preferences, plugin.getIcons());
            for (PluginPreferences pluginPreferences : c.pluginPreferences) {
                PreferencesRegistry.addPluginPreferences(pluginPreferences);
            }
            if (!TestGeneious.isRunningTest()) {
                LOG.fine("enable plugin.2 " + plugin.getName());
            }
            // Each service has its preferences loaded under the service's class name, is added to
            // the service hub, and then has its preferences registered. The finally block only
            // guarantees the completion log line. An exception from a service still propagates to
            // the caller, because this part runs outside the earlier catch.
            try {
                for (GeneiousService service : c.services) {
                    GeneiousPreferences preferences = service.getPreferences();
                    PreferencesPanel.loadPreferences(preferences, service.getClass().getName());
                    if (!TestGeneious.isRunningTest()) {
                        LOG.fine("enable plugin.2a " + plugin.getName());
                    }
                    GeneiousServiceHub.getInstance().addService(service);
                    if (!TestGeneious.isRunningTest()) {
                        LOG.fine("enable plugin.2b " + plugin.getName());
                    }
                    PreferencesRegistry.addPreferences(service.getName(), service.getClass().getName(), preferences, service.getIcons());
                }
            } finally {
                if (!TestGeneious.isRunningTest()) {
                    LOG.fine("enable plugin.3 " + plugin.getName());
                }
            }
            // The event carries the plugin's display name, not its class name.
            requiresFireChanged.set(true);
            PluginStateListeners.fireEnabledChanged(plugin.getName(), true);
        }
        if (!TestGeneious.isRunningTest()) {
            LOG.fine("enable plugin.4 " + plugin.getName());
        }
    }

    /**
     * Warns only about plugins that lack a crash email and are not exempted by type, by an author
     * string, by class-name prefix or by the two named classes. The warning is produced only when
     * assertions are enabled. In a headless run it is logged without a dialog.
     */
    private static void warnIfNoCrashEmail(GeneiousPlugin plugin) {
        if (plugin.getEmailAddressForCrashes() == null && !(plugin instanceof NordedexGeneiousPlugin)
                && !plugin.getAuthors().contains("Nordedex")
                && !plugin.getClass().getName().startsWith("com.nordedex.")
                && !plugin.getClass().getName().equals("org.suchard.membrane.MembranePredictionPlugin")
                && !plugin.getClass().getName().equals("speciesDelimitation.SpeciesDelimitationPlugin")) {
            // only warn when assertions are enabled
            boolean assertionsEnabled = false;
            //noinspection AssertWithSideEffects,ConstantConditions
            assert assertionsEnabled = true;
            // The assignment inside the assert statement above runs only when the JVM has
            // assertions enabled, so this flag becomes true only under -ea.
            if (assertionsEnabled) {
                final String message = "<b>No email address for the plugin \"" + plugin.getName() + "\" specified.</b><br><br>" +
                        "If this is not your plugin, you can avoid this message by deactivating this plugin. " +
                        "If it is yours, please override 'GeneiousPlugin.getEmailAddressForCrashes()' to " +
                        "provide an email address that reports about errors in this plugin will be sent to.";
                LOG.warning(message);
                if (!Geneious.isHeadless()) {
                    Dialogs.showMessageDialog(
                            message, "Plugin doesn't specify email contact address", null, Dialogs.DialogIcon.WARNING
                    );
                }
            }
        }
    }

    /**
     * Every plugin except the local database gets DataLocation's folder for its class name. For
     * the local database the old "local" folder is renamed to ".localDatabase" when only the old
     * one exists. If "local" still exists afterwards, because the rename failed or both folders
     * were present, a warning is logged and the old folder is used.
     */
    private static File getDataFolder(String pluginClassName) {
        if (pluginClassName.equals(LOCAL_DATABASE_PLUGIN)) {
            File localOld = DataLocation.getFolder("local");
            File localNew = DataLocation.getFolder(".localDatabase");
            if (FileUtilities.exists(localOld) && !FileUtilities.exists(localNew)) {
                //noinspection ResultOfMethodCallIgnored
                localOld.renameTo(localNew);
            }
            if (FileUtilities.exists(localOld)) {
                Logs.warning("Failed to rename " + localOld + " to " + localNew);
                return localOld;
            }
            if (!FileUtilities.exists(localNew)) {
                //noinspection ResultOfMethodCallIgnored
                localNew.mkdirs();
            }
            // On Windows the new folder is marked hidden by running attrib +h on it. The process
            // is not waited for, and an IOException is only logged, so the folder is still
            // returned.
            if (SystemUtilities.isWindows() && !localNew.isHidden()) {
                Logs.info("Setting hidden attribute on folder " + localNew);
                try {
                    Runtime.getRuntime().exec(new String[]{"attrib", "+h",
                            localNew.getCanonicalPath()});
                } catch (IOException e) {
                    Logs.warning("Can't set data folder as hidden");
                    e.printStackTrace();
                }
            }
            return localNew;
        }
        return DataLocation.getFolder(pluginClassName);
    }

    /**
     * Installed by the static block below. Every lookup matches stack-frame class names against
     * package prefixes recorded in enablePlugin.
     */
    private static ErrorUtilities.PluginCrashInfoProvider crashReportHandler = new ErrorUtilities.PluginCrashInfoProvider() {
        // Joins the suspects in stack order with " or ", for example "Aligner 1.2 or Viewer 0.3".
        // It returns null when no frame and no initialization thread name matches.
        public String getSuspectedPlugins(StackTraceElement[] stackTrace) {
            LinkedHashSet<String> plugins = collectPluginNames(stackTrace, pluginNamesByPackage);
            if(plugins.size() == 0) {
                return null;
            }

            StringBuilder sb = new StringBuilder();
            for (String plugin : plugins) {
                if(sb.length() > 0) {
                    sb.append(" or ");
                }
                sb.append(plugin);
            }
            return sb.toString();
        }

        // Frames are visited from the top of the stack, so the first suspect is the innermost
        // matching frame, and the set removes repeats. If nothing matches, the current thread's
        // name is used: initializeAsync names its threads "initialize plugin " plus the class
        // name, and a class name always starts with its own package.
        private LinkedHashSet<String> collectPluginNames(StackTraceElement[] stackTrace, Map<String, String> names) {
            // Try to resolve the plugin guilty for the crash
            LinkedHashSet<String> plugins = new LinkedHashSet<String>();
            for (StackTraceElement stackTraceElement : stackTrace) {
                String className = stackTraceElement.getClassName();
                addMatchingPlugins(names, plugins, className);
            }

            // If no class matched, use the plugin named by the current initialization thread
            if (plugins.isEmpty()) {
                String threadName = Thread.currentThread().getName();
                if (threadName.startsWith(INIT_THREAD_PREFIX)) {
                    addMatchingPlugins(names, plugins, threadName.substring(INIT_THREAD_PREFIX.length()));
                }
            }
            return plugins;
        }

        // The entries are copied under pluginsByClassName's monitor, which enablePlugin holds
        // while writing both package maps. The prefix test means a plugin registered for a parent
        // package also matches classes in its subpackages, so one frame can add several suspects.
        private void addMatchingPlugins(Map<String, String> names, LinkedHashSet<String> plugins, String className) {
            Set<Map.Entry<String, String>> entries;
            synchronized (pluginsByClassName) {
                //copy to avoid external concurrent modification exception
                entries = new HashSet<Map.Entry<String, String>>(names.entrySet());
            }
            for (Map.Entry<String,String> e : entries) {
                if(className.startsWith(e.getKey())) {
                    plugins.add(e.getValue());
                }
            }
        }

        // Returns the crash email of the first suspect, in stack order, whose entry exists and
        // defines one. The lookup is by class name, so a plugin enabled under a different id is
        // not found here.
        @Override
        public String getEmailAddressForCrashes(StackTraceElement[] stackTrace) {
            Set<String> plugins = collectPluginNames(stackTrace, pluginClassNamesByPackage);
            if(plugins.size() == 0) {
                return null;
            }

            for (String pluginClass : plugins) {
                InstalledPlugin pluginEntry = getPluginEntry(pluginClass);
                if(pluginEntry != null) {
                    String crashEmail = pluginEntry.getPlugin().getEmailAddressForCrashes();
                    if(crashEmail != null) {
                        return crashEmail;
                    }
                }
            }
            return null;
        }

        // Returns the display name of the first suspect in stack order whose entry is flagged as
        // third party. Only registerDescriptor sets that flag, so plugins enabled in other ways
        // never match.
        @Override
        public String getThirdPartyPluginName(StackTraceElement[] stackTrace) {
            Set<String> plugins = collectPluginNames(stackTrace, pluginClassNamesByPackage);
            if(plugins.size() == 0) {
                return null;
            }

            for (String pluginClass : plugins) {
                InstalledPlugin pluginEntry = getPluginEntry(pluginClass);
                if(pluginEntry != null && pluginEntry.isThirdParty()) {
                    return pluginEntry.getPlugin().getName();
                }
            }
            return null;

        }
    };

    static {
        // Runs at class initialization, right after crashReportHandler has been assigned, so crash
        // reports can consult plugin ownership as soon as this class is loaded.
        ErrorUtilities.setPluginCrashInfoProvider(crashReportHandler);
    }

    /**
     * Deactivates the entry and unregisters its components. With recreate set, the instance is
     * replaced by a fresh one from the same class loader, so a later startPlugins initializes a
     * clean object; wrapper plugins keep their instance. If disablePlugin finds no components, the
     * method returns with the entry already inactive and fires no event.
     */
    private static synchronized void reloadPlugin(InstalledPlugin installedPlugin, boolean recreate) {
        if(!installedPlugin.isActive()) {
            return;
        }
        installedPlugin.setActive(false);
        GeneiousPlugin plugin = installedPlugin.getPlugin();

        if (!disablePlugin(plugin)) {
            return;
        }
        if (recreate && !(plugin instanceof WrapperPlugin)) {
            installedPlugin.setPlugin(LoadPlugins.instantiatePlugin(
                    installedPlugin.getPlugin().getClass().getClassLoader(),
                    installedPlugin.getClassName()));
        }

        // plugin still refers to the old instance, so listeners receive the name of the plugin
        // that was just disabled.
        PluginStateListeners.fireEnabledChanged(plugin.getName(), false);
    }

    /**
     * The components record is removed before anything is unregistered. The result is false for a
     * plugin whose components were never recorded, which includes one whose registerComponents
     * failed in its checking phase. plugin.shutdown runs last, after every component and service
     * is gone.
     */
    public static synchronized boolean disablePlugin(GeneiousPlugin plugin) {
        LOG.fine("disable plugin ="+plugin.getName());
        final PluginComponents c = componentsByPlugin.get(plugin);
        componentsByPlugin.remove(plugin);
        if (c == null) {
            LOG.warning("trying to disable plugin that hasn't been enabled "+plugin.getName());
            return false;
        }
        plugin.removePluginChangedListener(c.pluginChangedListener);

        for (DocumentOperation operation : c.documentOperations) {
            OperationManager.removeOperation(operation, true);
        }
        for (SequenceGraphFactory graphFactory : c.graphFactories) {
            SequenceGraphFactoryRegistry.unregister(graphFactory);
        }
        for (TreeViewerExtension.Factory treeViewerExtensionFactory : c.treeViewerExtensionFactories) {
            TreeViewerRegistry.unregister(treeViewerExtensionFactory);
        }
        for (SequenceViewerExtension.Factory sequenceViewerExtensionFactory : c.sequenceViewerExtensionFactories) {
            SequenceViewerRegistry.unregister(sequenceViewerExtensionFactory);
        }
        for (DocumentAction action : c.documentActions) {
            OperationManager.removeAction(action);
        }
        for (SequenceAnnotationGenerator generator : c.annotationGenerators) {
            AnnotationGeneratorRegistry.unregister(generator);
        }
        for (DocumentFileImporter importers : c.fileImporters) {
            FileImporterManager.removeImporter(importers);
        }
        for (DatabaseFolderImporter databaseFolderImporter : c.databaseFolderImporters) {
            FileImporterManager.removeDatabaseFolderImporter(databaseFolderImporter);
        }
        for(Assembler assembler : c.assemblers) {
            assemblers.remove(assembler);
        }
        for (DocumentFileExporter exporter : c.fileExporters) {
            FileExporterRegistry.removeExporter(exporter);
        }
        for (DocumentViewerFactory factory : c.viewerFactories) {
            ViewerFactoryRegistry.unregister(factory);
        }
        for (DocumentType type : c.documentTypes) {
            DocumentTypeRegistry.unregister(type);
        }

        PreferencesRegistry.removePreferences(plugin.getName(), plugin.getClass().getName(), c.preferences, plugin.getIcons());
        for (PluginPreferences pluginPreferences : c.pluginPreferences) {
            PreferencesRegistry.removePluginPreferences(pluginPreferences);
        }

        // A service known to ServiceManager is shut down through its entry, and any other service
        // is shut down directly. In both cases it is then removed from the hub and its preferences
        // are unregistered.
        for (GeneiousService service : c.services) {
            ServiceEntry serviceEntry = ServiceManager.getServiceEntry(service.getUniqueID());
            if (serviceEntry != null) {
                serviceEntry.shutdown();
            } else {
                service.shutdown();
            }
            GeneiousServiceHub.getInstance().removeService(service);
            PreferencesRegistry.removePreferences(service.getName(), service.getClass().getName(), service.getPreferences(), service.getIcons());
        }

        plugin.shutdown();
        return true;
    }

    /**
     * The order matters. Plugins are recorded while pluginsReady is still false, so nothing starts
     * early; the flag is set next, and one startPlugins call then initializes everything together.
     */
    public static void startup() {
        Utils.ensureInitialized();
        PluginManager.loadPluginsAtStartup();
        PluginManager.pluginsReady = true;
        PluginManager.startPlugins();
    }

    /**
     * Calls enablePlugin() for each plugin and then calls startPlugins()
     *
     * @param plugins the list of plugins to enable
     */
    public static void enablePlugins(GeneiousPlugin... plugins) {
        // Enables each plugin and then starts them all in one startPlugins run. Before startup has
        // set pluginsReady, that run does nothing and the plugins wait for startup.
        for (GeneiousPlugin p : plugins) {
            enablePlugin(p);
        }
        startPlugins();
    }

    /**
     * Records the plugins without starting them, so a batch can be added before a single later
     * startPlugins call.
     */
    public static void enablePluginsDeferred(GeneiousPlugin... plugins) {
        for (GeneiousPlugin plugin : plugins) {
            enablePlugin(plugin);
        }
    }

    /**
     * Does nothing when the effective state already equals the request. Otherwise the choice is
     * stored and startPlugins runs, which reads the flag back and activates or deactivates the
     * plugin.
     */
    public static void setEnabled(String name, boolean enabled) {
        if (isEnabled(name) == enabled) {
            return;
        }
        userPreferences().putBoolean(name, enabled);
        startPlugins();
    }

    /**
     * Re-reads each entry's enabled flag from preferences. If any flag changed, plugins are
     * started asynchronously. Entries whose plugin is null (unloaded) and standalone entries are
     * skipped. The four excluded plugins still have their flags refreshed but are left out of the
     * returned list, matched by substring on the class name.
     */
    public static synchronized Collection<InstalledPlugin> refreshInstalledPlugins() {
        List<InstalledPlugin> all = new ArrayList<InstalledPlugin>();

        boolean needRefresh = false;
        for (InstalledPlugin installedPlugin : PluginManager.snapshotEntries()) {
            GeneiousPlugin plugin = installedPlugin.getPlugin();
            if (plugin == null) {
                continue;
            }
            if (installedPlugin.isStandalone()) {
                continue;
            }
            boolean enabledNow = isEnabled(installedPlugin.getClassName());
            if (enabledNow != installedPlugin.isEnabled()) {
                installedPlugin.setEnabled(enabledNow);
                needRefresh = true;
            }

            if (!plugin.getClass().getName().contains(LOCAL_DATABASE_PLUGIN) &&
                    !(plugin instanceof AgentPlugin) &&
                    !plugin.getClass().getName().contains("com.nordedex.plugins.sequenceSearch.SequenceSearchPlugin") &&
                    !plugin.getClass().getName().contains("com.nordedex.plugins.teaching.TutorialPlugin")) {
                all.add(installedPlugin);
            }
        }

        if (needRefresh) {
            startPluginsAsync();
        }
        return all;
    }

    /**
     * Returns the visible registered plugins followed by every standalone plugin. Standalone
     * plugins are not filtered by visibility.
     */
    public static List<InstalledPlugin> getVisiblePlugins()
    {
        List<InstalledPlugin> result = new ArrayList<InstalledPlugin>();

        for (InstalledPlugin installedPlugin : refreshInstalledPlugins()) {
            if(installedPlugin.isVisible()) {
                result.add(installedPlugin);
            }
        }
        for (InstalledPlugin standalonePlugin : standalonePlugins) {
            result.add(standalonePlugin);
        }
        return result;
    }

    /**
     * startPlugins polls and sleeps until every initialization thread has finished. On the event
     * thread it is therefore run on a new thread so the UI keeps responding; elsewhere it runs in
     * the calling thread and blocks it.
     */
    private static void startPluginsAsync() {
        if (SwingUtilities.isEventDispatchThread()) {
            new Thread("start newly available plugin(s)") {
                @Override
                public void run() {
                    startPlugins();
                }
            }.start();
        } else {
            startPlugins();
        }
    }

    /**
     * Only active entries are included, in insertion order. An entry becomes active before its
     * components are registered, so a plugin whose registration failed can still appear here.
     */
    public static synchronized List<GeneiousPlugin> getEnabledPlugins() {
        List<GeneiousPlugin> results = new ArrayList<GeneiousPlugin>();
        for (InstalledPlugin entry : snapshotEntries()) {
            if (entry.getPlugin() != null && entry.isActive()) {
                results.add(entry.getPlugin());
            }
        }
        return results;
    }

    public static boolean isReady() {
        return pluginsReady;
    }

    /**
     * Duration of one successful initialization. The long duration is narrowed to an int for
     * sorting and reporting.
     */
    private static class PluginLoadTiming {
        String name;
        int durationMillis;

        public PluginLoadTiming(String name, long durationMillis) {
            this.name = name;
            this.durationMillis = (int) durationMillis;
        }
    }

    /**
     * Stops nested or concurrent startPlugins calls: a call made while a run is in progress
     * returns at once, so changes made during a run are picked up only by a later call.
     */
    private static AtomicBoolean startingPlugins = new AtomicBoolean(false);
    /**
     * Set after the first run completes and never cleared.
     */
    private static AtomicBoolean pluginsStarted = new AtomicBoolean(false);

    /**
     * Runs in stages. It recomputes every entry's enabled flag and normalizes the stored
     * preferences, then deactivates entries that were turned off. Entries waiting to start are
     * split into those with an empty dependency list and the rest. The first group is initialized
     * all at once; the rest are released in rounds as their dependencies finish. Finally timings
     * are reported and refresh events are fired.
     */
    public static void startPlugins() {
        if(!pluginsReady) {
            return;
        }

        if (startingPlugins.getAndSet(true)) {
            return;
        }
        // Counts initialization threads still running. initializeAsync increments it before
        // starting a thread, and each thread decrements it in a finally block.
        final AtomicInteger counter = new AtomicInteger();
        Preferences preferences = userPreferences();
        preferences.put(LAST_VERSION_RUN_KEY, Geneious.getVersion());
        Utils.ensureInitialized();

        LOG.fine("startPlugins ()");
        boolean foundLocalDatabase = false;
        boolean refreshExisting = false;
        long startTimeAll = Logs.start();
        final List<InstalledPlugin> entries = snapshotEntries();
        final List<PluginLoadTiming> timings = new ArrayList<PluginLoadTiming>();
        final Set<InstalledPlugin> independentPlugins = new LinkedHashSet<InstalledPlugin>();
        final Set<InstalledPlugin> dependendentPlugins = new LinkedHashSet<InstalledPlugin>();
        // Holds both class names and display names, because a plugin's dependency list may name a
        // plugin either way.
        final Set<String> allPluginNamesAndClassNames = new HashSet<String>();
        // Starts with plugins that are already enabled and active, and grows as initialization
        // threads finish. A dependency counts as satisfied once its name appears here.
        final Set<String> enabledPluginNamesAndClassNames = new HashSet<String>();
        for (InstalledPlugin installedPlugin : entries) {
            allPluginNamesAndClassNames.add(installedPlugin.getClassName());
            if(installedPlugin.getPlugin() != null) {
                allPluginNamesAndClassNames.add(installedPlugin.getPlugin().getName());
            }
            if(installedPlugin.isEnabled() && installedPlugin.isActive()) {
                enabledPluginNamesAndClassNames.add(installedPlugin.getClassName());
                if(installedPlugin.getPlugin() != null) {
                    enabledPluginNamesAndClassNames.add(installedPlugin.getPlugin().getName());
                }
            }
        }
        for (InstalledPlugin installedPlugin : entries) {
            if (installedPlugin.getClassName().equals(LOCAL_DATABASE_PLUGIN)) {
                foundLocalDatabase = true;
            }

            final GeneiousPlugin plugin = installedPlugin.getPlugin();
            if (plugin == null) {
                continue;
            }
            // The flag is recomputed from preferences. Unless the value is locked, only
            // non-default choices are kept: a flag equal to the default has its key removed, and
            // any other flag is written. A locked value is left untouched.
            installedPlugin.setEnabled(isEnabled(installedPlugin.getClassName()));
            if(FilePreferences.getLockedValue(preferences.absolutePath(), installedPlugin.getClassName()) == null) {
                if(installedPlugin.isEnabled() == isEnabledByDefault(installedPlugin.getClassName())) {
                    preferences.remove(installedPlugin.getClassName());
                }
                else {
                    preferences.putBoolean(installedPlugin.getClassName(), installedPlugin.isEnabled());
                }
            }

            // An entry is enabled but inactive, so it needs starting. Dependencies that no
            // installed plugin provides are logged and added to the satisfied set, so a missing
            // plugin never blocks the dependent one. For example, dependencies [A, B] with only A
            // installed give a difference of {B}, and B is treated as satisfied.
            if (installedPlugin.isEnabled() && !installedPlugin.isActive()) {
                List<String> pluginDependencies = installedPlugin.getDependencies();
                if(pluginDependencies != null) {
                    Set<String> difference = new LinkedHashSet<String>(pluginDependencies);
                    difference.removeAll(allPluginNamesAndClassNames);
                    if(!difference.isEmpty()) {
                        Logs.fine(installedPlugin.getPlugin().getName() + " depends on " + StringUtilities.join(", ", difference) + " which isn't installed");
                    }
                    enabledPluginNamesAndClassNames.addAll(difference);
                }

                // Only an explicitly empty dependency list counts as independent. A null list goes
                // into the dependent set, where the round loop releases it on its first pass.
                if(pluginDependencies == null || !pluginDependencies.isEmpty()) {
                    dependendentPlugins.add(installedPlugin);
                }
                else {
                    independentPlugins.add(installedPlugin);
                }
                refreshExisting = true;
            }
            // A disabled entry that is still active is unregistered and replaced by a fresh
            // instance, ready for a later re-enable.
            if(!installedPlugin.isEnabled() && installedPlugin.isActive())
            {
                reloadPlugin(installedPlugin, true);
                refreshExisting = true;
            }
        }
        // Outside tests, a run without the local database plugin stops here with an exception,
        // before any plugin is initialized.
        if (!foundLocalDatabase && !TestGeneious.isRunningTest()) {
            throw new IllegalStateException("We did not find a local database plugin");
        }

        final ProgressListener listener = ISeekMain.getStartupProgressListener().getProgressListener();
        // Progress counts finished successful initializations against all entries, including
        // entries that are not being started, for example "Loading Plugins 12 / 40". The empty
        // check avoids a progress report with a total of zero.
        final Runnable updateProgress = new Runnable() {
            public void run() {
                if (entries.isEmpty()) {
                    return;
                }
                listener.setProgress(timings.size(), entries.size());
                listener.setMessage(
                        String.format("Loading Plugins %d / %d", timings.size(), entries.size()));
            }
        };

        long start = Logs.start();
        // Every independent plugin gets its own thread at once. The loop then polls every 50 ms
        // until the counter falls back to zero, so every dependent round starts after all
        // independent plugins have finished or failed.
        for (InstalledPlugin installedPlugin : independentPlugins) {
            initializeAsync(installedPlugin, counter, timings, enabledPluginNamesAndClassNames);
        }
        while (counter.get() > 0) {
            updateProgress.run();
            ThreadUtilities.sleep(50);
        }
        Logs.duration(start, 0 , "Initialize all plugins without dependencies - " + independentPlugins.size() + " plugins: " + independentPlugins.stream().map(InstalledPlugin::getClassName).collect(Collectors.toList()));

        start = Logs.start();
        // For each dependent plugin, lists those of its dependencies that are other dependent
        // plugins in this same run, matched by display name. For example, X depending on ["Y",
        // "Lib"], where Y is also dependent, maps to ["Y"].
        Map<InstalledPlugin, List<String>> enabledDepenedencies = new HashMap<InstalledPlugin, List<String>>();
        for (InstalledPlugin installedPlugin : dependendentPlugins) {
            List<String> pluginsNamesThatAreBeingActioned = new ArrayList<String>();
            if(installedPlugin.getDependencies() != null) {
                for (String pluginName : installedPlugin.getDependencies()) {
                    pluginsNamesThatAreBeingActioned.addAll(entries.stream()
                            .filter((InstalledPlugin entry) -> dependendentPlugins.contains(entry) && entry.getPlugin().getName().equals(pluginName) && installedPlugin.isEnabled())
                            .map((InstalledPlugin entry) -> entry.getPlugin().getName())
                            .collect(Collectors.toList()));
                }
            }
            enabledDepenedencies.put(installedPlugin, pluginsNamesThatAreBeingActioned);
        }

        int round = 1;
        // Each pass starts every waiting plugin that has a null dependency list, has all
        // dependencies satisfied, has no dependency among this run's dependent plugins, or has all
        // of those satisfied. Example: B depends on independent A, and C depends on B; B starts in
        // the first pass, C waits until B's thread adds B's names.
        while (dependendentPlugins.size() > 0 || counter.get() > 0) {
            List<InstalledPlugin> inithePlugins = new ArrayList<InstalledPlugin>();
            for (InstalledPlugin dependedentInitializedPlugin : dependendentPlugins) {
                List<String> enabledPlugins = enabledDepenedencies.get(dependedentInitializedPlugin);
                List<String> dependendies = dependedentInitializedPlugin.getDependencies();
                //If all the plugins it depends on have been initialized already add that plugin to list to be initialized.
                if((dependendies == null || enabledPluginNamesAndClassNames.containsAll(dependendies)) || enabledPlugins.size() == 0 || enabledPluginNamesAndClassNames.containsAll(enabledPlugins)) {
                    inithePlugins.add(dependedentInitializedPlugin);
                    initializeAsync(dependedentInitializedPlugin, counter, timings, enabledPluginNamesAndClassNames);
                }
            }

            // round starts at 1, which stands for the independent batch, so the first dependent
            // pass is logged as round 2.
            if(inithePlugins.size() > 0) {
                round++;
                Logs.info("Plugin Initialization Round " + round + " started " + inithePlugins.size() + " plugins: " + inithePlugins.stream().map(InstalledPlugin::getClassName).collect(Collectors.toList()));
            }
            dependendentPlugins.removeAll(inithePlugins);
            updateProgress.run();
            ThreadUtilities.sleep(50);
        }
        updateProgress.run();

        Logs.duration(start, 0 , "Initialize all plugins with dependencies");

        // Holds the class monitor while reporting and firing events, so no registration or disable
        // can interleave. Timings are sorted slowest first; those over 2000 ms are logged and
        // those over 3000 ms also trigger the slow-startup warning.
        synchronized (PluginManager.class) {
            Logs.duration(startTimeAll, 0, "to initialize all plugins");
            Collections.sort(timings, new Comparator<PluginLoadTiming>() {
                public int compare(PluginLoadTiming t1, PluginLoadTiming t2) {
                    return t2.durationMillis - t1.durationMillis;
                }
            });
            for (PluginLoadTiming timing : timings) {
                String pluginName = ISeekMain.getSimpleClassName(timing.name);
                String durationString = StringUtilities.getNicelyFormattedDuration(timing.durationMillis * 1000L);
                if (timing.durationMillis > 2000) {
                    Logs.info("initialize " + pluginName + " took " + durationString);
                }
                if (timing.durationMillis > 3000) {
                    ISeekMain.warnSplashTooSlow(pluginName + " (" + durationString + ")", timing.durationMillis);
                }
            }
            listener.setProgress(1.0D);
            listener.setMessage("");

            // The operations-changed event is fired on the event thread. A full component refresh
            // follows only when some plugin was started or stopped in this run.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    OperationManager.fireOperationsChanged();
                }
            });
            if (refreshExisting) {
                com.nordedex.core.refresh.ComponentRefresher.refreshAll();
            }
            // The guard is released inside the monitored block. pluginsStarted is set afterwards
            // and stays true for every later run.
            startingPlugins.set(false);
        }
        pluginsStarted.set(true);
    }

    public static boolean arePluginsStarted() {
        return pluginsStarted.get();
    }

    /**
     * Starts one thread per plugin, named with INIT_THREAD_PREFIX plus the class name; the crash
     * provider falls back to that name to find a suspect. A timing is recorded only when
     * initialization and activation succeed. The names are published and the counter decremented
     * in the finally block, and any exception then reaches the thread's uncaught-exception
     * handler.
     */
    private static void initializeAsync(final InstalledPlugin entry, final AtomicInteger counter, final List<PluginLoadTiming> timings, final Set<String> enabledPluginNamesAndClassNames) {
        final String pluginClassName = entry.getClassName();
        final String pluginName = entry.getPlugin() != null ? entry.getPlugin().getName() :  null;
        counter.incrementAndGet();
        new Thread(INIT_THREAD_PREFIX + pluginClassName) {
            public void run() {
                try {
                    long start = SystemUtilities.milliTime();
                    initializePlugin(entry);
                    activatePlugin(entry);
                    long duration = SystemUtilities.milliTime() - start;
                    synchronized (timings) {
                        timings.add(new PluginLoadTiming(pluginClassName, duration));
                    }
                } finally {
                    synchronized (timings) {
                        if(pluginName != null) {
                            enabledPluginNamesAndClassNames.add(pluginName);
                        }
                        enabledPluginNamesAndClassNames.add(pluginClassName);
                    }
                    counter.decrementAndGet();
                }
            }
        }.start();
    }

    /**
     * Shared with collectPluginNames, which strips exactly this prefix from a thread name to
     * recover the plugin class name.
     */
    private static final String INIT_THREAD_PREFIX = "initialize plugin ";

    /**
     * Makes the miss below get logged only once per class name, because add returns false for a
     * name already present.
     */
    private static Set<String> classNotFoundSeen = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Tries each source in turn: first this class's own loader through Class.forName, then classes
     * already loaded by any plugin's loader, then loaders of plugins whose package is a prefix of
     * the name, then every other plugin loader. If all of them fail, the original
     * ClassNotFoundException is rethrown.
     */
    public static Class loadPluginClass(String className) throws ClassNotFoundException {
        long start = Logs.start();
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            List<InstalledPlugin> entries = snapshotEntries();
            for (InstalledPlugin installedPlugin : entries) {
                Class c = installedPlugin.findLoadedClass(className);
                if (c != null) {
                    return c;
                }
            }
            for (InstalledPlugin installedPlugin : entries) {
                if(className.startsWith(installedPlugin.getPackageName())) {
                    Class c = installedPlugin.loadClass(className);
                    if (c != null) {
                        return c;
                    }
                }
            }
            for (InstalledPlugin installedPlugin : entries) {
                if( !className.startsWith(installedPlugin.getPackageName())) {
                    Class c = installedPlugin.loadClass(className);
                    if (c != null) {
                        return c;
                    }
                }
            }
            // A missing log4j Logger is rethrown like any other miss but produces no log line.
            if(!className.equals("org.apache.log4j.Logger")) {
                if(classNotFoundSeen.add(className)) {
                    Logs.duration(start, 0, "to not find class " + className + " in any class loader");
                }
            }
            throw e;
        }
    }

    /**
     * Starts plugins asynchronously only when the descriptor produced a new registration, and
     * returns that outcome.
     */
    public static boolean enableDiscovered(LoadPlugins.PluginFileInfo info) {
        if (registerDescriptor(info)) {
            startPluginsAsync();
            return true;
        }
        return false;
    }

    /**
     * Plugins loaded only so they can be listed. They never enter pluginsByClassName, are never
     * initialized and are returned by getVisiblePlugins.
     */
    private static List<InstalledPlugin> standalonePlugins = new ArrayList<InstalledPlugin>();

    /**
     * Loads and instantiates the plugin from the file and marks the entry standalone. A load
     * failure is wrapped in a RuntimeException, because callers are expected to have loaded the
     * file successfully before.
     */
    public static void addStandalonePlugin(File pluginFile) {
        try {
            LoadPlugins.PluginFileInfo info = LoadPlugins.loadPlugin(pluginFile, false);
            GeneiousPlugin plugin = LoadPlugins.instantiatePlugin(info.createClassLoader(), info.name);
            InstalledPlugin installedPlugin = new InstalledPlugin(plugin);
            installedPlugin.setPluginLocation(pluginFile);
            installedPlugin.markStandalone();
            standalonePlugins.add(installedPlugin);
        } catch (LoadPlugins.FailedToLoadPluginException e) {
            throw new RuntimeException("Should not happen since we verified the plugin already: " + pluginFile.getName(), e);
        }
    }

    /**
     * For a registered plugin: its loader is referenced weakly, the plugin is deactivated without
     * recreation, the instance is cleared and the entry removed. Wrapper plugins return true at
     * that point. Other plugins wait for the loader to be collected: collection returns true,
     * while a surviving loader has the plugin re-enabled from it, marked restart-required, and
     * false returned.
     */
    public static synchronized boolean unloadPlugin(String pluginName) {
        InstalledPlugin installedPlugin = getPluginEntry(pluginName);
        if (installedPlugin != null && !installedPlugin.isStandalone()) {
            GeneiousPlugin plugin = installedPlugin.getPlugin();
            WeakReference<ClassLoader> classLoaderReference = new WeakReference<ClassLoader>(plugin.getClass().getClassLoader());
            reloadPlugin(installedPlugin, false);
            boolean isWrapped = installedPlugin.getPlugin() instanceof WrapperPlugin;

            installedPlugin.setPlugin(null);
            synchronized (pluginsByClassName) {
                pluginsByClassName.remove(pluginName);
            }
            if(isWrapped) {
                return true;
            }
            String className = installedPlugin.getClassName();
            // Clears this frame's strong reference, so only the weak reference keeps pointing at
            // the loader while waitForUnload runs.
            plugin = null;
            ClassLoader reloaded = waitForUnload(classLoaderReference, "unload classloader for " + pluginName, className);
            if (reloaded == null) {
                return true;
            }

            enableFromLoader(reloaded, pluginName);
            installedPlugin = getPluginEntry(pluginName);
            installedPlugin.setRestartRequired(true);
            if (installedPlugin.getPlugin() == null) {
                throw new IllegalStateException("plugin shouldn't be null since the addPlugin call above 3 lines above should have set it");
            }
            return false;
        } else {
            // Standalone branch. A matching standalone plugin is removed from the list once its
            // loader has been collected, and false is returned. If the loader survives, an
            // exception is thrown. When neither a registry entry nor a matching standalone plugin
            // exists, the method falls through and returns true.
            for (Iterator<InstalledPlugin> iterator = standalonePlugins.iterator(); iterator.hasNext(); ) {
                InstalledPlugin standalonePlugin = iterator.next();
                if (standalonePlugin.getClassName().equals(pluginName)) {
                    WeakReference<ClassLoader> classLoaderReference = new WeakReference<ClassLoader>(standalonePlugin.getPlugin().getClass().getClassLoader());
                    standalonePlugin.setPlugin(null);
                    ClassLoader reloaded = waitForUnload(classLoaderReference, "unload classloader for " + pluginName, standalonePlugin.getClassName());
                    if (reloaded == null) {
                        iterator.remove();
                        return false;
                    }
                    throw new RuntimeException("Should not fail to unload plugin (" + pluginName + ") that is not fully installed. " +
                            "All Geneious has done on this plugin is instantiate the class and call GeneiousPlugin.getName(). " +
                            "So this bug is probably due to a plugin that breaks the plugin model by either starting threads " +
                            "or storing a reference to itself under classes outside of the plugin");
                }
            }
        }
        return installedPlugin == null;
    }

    /**
     * Reaches into the JDK's MethodType intern table, which holds its entries weakly, and removes
     * entries whose referents are gone. The method name changed in Java 21. Reflective failures
     * are rethrown unchecked. On module-based runtimes setAccessible also needs java.lang.invoke
     * opened to this code, or it throws InaccessibleObjectException, which this catch does not
     * cover.
     */
    private static void clearMethodTypeCache() {
        try {
            Field internTable = MethodType.class.getDeclaredField("internTable");
            internTable.setAccessible(true);
            Object itObject = internTable.get(null);
            String expungeMethodName = SystemUtilities.isJava21OrLater() ? "removeStaleReferences" : "expungeStaleElements";
            Method expungeStaleElementsMethod = itObject.getClass().getDeclaredMethod(expungeMethodName);
            expungeStaleElementsMethod.setAccessible(true);
            expungeStaleElementsMethod.invoke(itObject);
        } catch (InvocationTargetException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties the AWT toolkit's image cache keyed by URL, while holding the cache object's
     * monitor. Images loaded from plugin jar URLs would otherwise stay reachable there.
     */
    private static void clearSunImageCache() {
        try {
            Field urlImgCache = SunToolkit.class.getDeclaredField("urlImgCache");
            urlImgCache.setAccessible(true);
            Object urlImageCache = urlImgCache.get(null);
            Method clearMethod = urlImageCache.getClass().getDeclaredMethod("clear");
            clearMethod.setAccessible(true);
            synchronized (urlImageCache) {
                clearMethod.invoke(urlImageCache);
            }
        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes entries from the JDK's cache of open jar files whose key text contains path;
     * waitForUnload passes the plugin class name. The matching JarFile objects are then removed
     * from the reverse URL map too. Both maps are edited while holding the factory instance's
     * monitor.
     */
    private static void clearJarFileCache(String path) {
        try {
            Class<?> factoryClass = Class.forName("sun.net.www.protocol.jar.JarFileFactory");
            Method instanceMethod = factoryClass.getDeclaredMethod("getInstance");
            instanceMethod.setAccessible(true);
            Object instance = instanceMethod.invoke(null);
            synchronized (instance) {
                Field fileCache = factoryClass.getDeclaredField("fileCache");
                fileCache.setAccessible(true);
                HashMap<Object, JarFile> fileCacheValue = (HashMap<Object, JarFile>) fileCache.get(null);
                Set<Object> toRemove = new HashSet<Object>(fileCacheValue.keySet());
                Set<JarFile> jarsToRemove = new HashSet<JarFile>();
                for (Object key : toRemove) {
                    if (key.toString().contains(path)) {
                        GeneralUtilities.println("remove " + key + " -> " + fileCacheValue.get(key));
                        jarsToRemove.add(fileCacheValue.remove(key));
                    }
                }

                Field urlCache = factoryClass.getDeclaredField("urlCache");
                urlCache.setAccessible(true);
                HashMap<JarFile,URL> urlCacheValue = (HashMap)urlCache.get(null);
                for (JarFile jarFile : jarsToRemove) {
                    urlCacheValue.remove(jarFile);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits for ClassLoader to be unloaded by the JRE.
     *
     * @param reference reference to the ClassLoader to unload
     * @param descriptionAction a human readable description of the action being performed here for log messages
     * @return returns the ClassLoader if it was not unloaded.  If it was unloaded null is returned
     */
    private static ClassLoader waitForUnload(WeakReference<ClassLoader> reference, String descriptionAction, String pluginClassName) {
        // Tries up to 10 times, or 20 on macOS Big Sur and later. Each try pulses the event
        // thread, requests a garbage collection, clears caches that may still refer to plugin
        // classes, and checks the weak reference, sleeping 100 ms between tries. The reference is
        // checked once more after the loop. The loader is returned only if it survived, which
        // makes the caller hold it strongly again.
        final Runnable doNothing = new Runnable() {
            @Override
            public void run() {
                Logs.info("PluginManager UI thread pulse");
            }
        };
        int maxTries = 10;
        if (SystemUtilities.isMacBigSurOrLater()) {
            maxTries += 10;
        }
        for (int i = 1; i <= maxTries; i++) {
            ThreadUtilities.invokeNowOrLater(doNothing);
            System.gc();
            LocalDatabaseServices.flushCaches(true);
            TypeFactory.defaultInstance().clearCache();
            clearMethodTypeCache();
            clearSunImageCache();
            clearJarFileCache(pluginClassName);
            if (reference.get() == null) {
                Logs.info("Yay - we succeeded at " + descriptionAction + " on try " + i);
                return null;
            }
            ThreadUtilities.sleep(100);
        }
        final ClassLoader loader = reference.get();
        if(loader == null){
            Logs.info("Yay - we succeeded at " + descriptionAction + " on the final try ");
            return null;
        }
        Logs.info(":-( Failed to " + descriptionAction + " with classloader=" + reference.get() +" hc="+System.identityHashCode(reference.get()));
        return loader;

    }

    /**
     * The class resolver is installed before any plugin is loaded, so documents deserialized in
     * the meantime resolve plugin classes through loadPluginClass. Tests may restrict loading to a
     * whitelist. Plugin classes passed to the main entry point are enabled last.
     */
    public static void loadPluginsAtStartup() {

        DocumentSerializer.setClassResolver(new DocumentSerializer.ClassResolver() {
            @Override
            public Class resolveClass(String pluginClassName) throws ClassNotFoundException {
                return loadPluginClass(pluginClassName);
            }
        });


        Set<String> classes = null;
        if (TestGeneious.isRunningTest()) {
            classes = GeneiousTestImplementation.getPluginsToInitialize();
        }

        loadPlugins(classes);

        loadMainClassPlugins();
    }

    /**
     * True only when the system property is exactly "true"; the comparison is case-sensitive.
     */
    private static boolean isLibraryMode() {
        return Boolean.TRUE.toString().equals(System.getProperty(LIBRARY_MODE_PROPERTY, Boolean.FALSE.toString()));
    }

    /**
     * Classpath mode applies to tests run outside a distribution and to library mode. Plugins
     * found on the classpath, read from jar manifests in a distribution and found by scanning
     * otherwise, are skipped during file discovery so the classpath copies are enabled by class
     * name instead. Outside classpath mode and outside a distribution, the development class-list
     * file is used.
     */
    public static void loadPlugins(Set<String> classes) {
        boolean usingClasspath = (TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromADistribution()) || isLibraryMode();

        List<String> avoidBundled = null;
        if (usingClasspath) {
            if (PrivateApiUtilities.isRunningFromADistribution()) {
                avoidBundled = getManifestPluginNames();
            } else {
                avoidBundled = discoverPluginsOnClasspath();
            }

        }

        loadDiscoveredPlugins(classes, avoidBundled);

        if (usingClasspath) {
            if (isLibraryMode()) {
                try {
                    // In library mode, wrapper plugins unpacked from classpath jars are enabled
                    // before the classpath plugins. An IO or unpacking failure stops loading.
                    createWrapperPlugins().forEach(PluginManager::enablePlugin);
                } catch (IOException | DocumentOperationException e) {
                    throw new RuntimeException(e);
                }
            }
            // A non-empty whitelist takes precedence; otherwise every plugin name found on the
            // classpath is enabled.
            enableClassesByName(classes != null && !classes.isEmpty() ? new ArrayList<String>(classes) : avoidBundled);
        } else {
            if (!PrivateApiUtilities.isRunningFromADistribution())  {
                loadPluginClassesFile();
            }
        }
    }

    /**
     * Accepts jar URLs named like "name-<version>-alpha….jar" or "name-<version>-SNAPSHOT….jar",
     * where the running version is pasted directly into the pattern.
     */
    private static boolean isCurrentDevBuildJar(String url) {
        // Check for someJar-[version]-alpha[.61.g41c19b398].[timestamp].jar
        return url.matches(".+-" + Geneious.getVersion() + "-alpha.*.jar") || url.matches(".+-" + Geneious.getVersion() + "-SNAPSHOT.*.jar");
    }

    /**
     * Applies filters to each plugin file in order, then keeps one descriptor per class name,
     * preferring the higher version and the first one seen on a tie. The descriptors are
     * registered only after the loop. A LinkedHashMap keeps a key's original position when its
     * value is replaced, so registration follows the order in which each name was first seen.
     */
    private static void loadDiscoveredPlugins(Set<String> whiteList, List<String> avoidBundled) {
        List<File> pluginFiles = LoadPlugins.getPluginFilesToLoad();
        Map<String, LoadPlugins.PluginFileInfo> descriptorsBySeenClassName = new LinkedHashMap<String, LoadPlugins.PluginFileInfo>();
        pluginLoop:
        for (File pluginFile : pluginFiles) {
            // Files whose names start with "._" are metadata files written by macOS next to real
            // files; they are skipped here.
            if(pluginFile.getName().startsWith("._")) {
                LOG.info("Ignoring " + pluginFile.getName() + " since this can't be loaded and will get loaded elsewhere");
                continue;
            }

            LoadPlugins.PluginFileInfo pluginFileInfo;
            try {
                pluginFileInfo = LoadPlugins.loadPlugin(pluginFile, false);
            } catch (LoadPlugins.FailedToLoadPluginException e) {
                // In a GUI session the failure is shown to the user and the file skipped. Headless
                // runs only log it.
                if(!Geneious.isHeadless()) {
                    LoadPlugins.showLoadFailure(e, true);
                    continue pluginLoop;
                }
                LOG.log(Level.WARNING, e.getMessage(), e);
                continue pluginLoop;
            }

            boolean isCurrentDevBuildJar = pluginFileInfo.pluginUrls != null && Arrays.stream(pluginFileInfo.pluginUrls).anyMatch(url -> isCurrentDevBuildJar(url.toString()));
            // Skip bundled Nordedex plugins older than the running version, unless they come from a current dev build jar
            boolean isOldNordedexPlugin = pluginFileInfo.isNordedexPlugin && !isCurrentDevBuildJar && com.nordedex.utilities.Versions.compare(pluginFileInfo.version, Geneious.getVersion()) < 0;
            if (isOldNordedexPlugin) {
                Logs.info("Ignoring old bundled plugin " + pluginFileInfo.name + " version=" + pluginFileInfo.version + ", file=" + pluginFile);
                continue pluginLoop;
            }

            if (whiteList != null && !whiteList.contains(pluginFileInfo.name)) {
                continue pluginLoop;
            }
            if (avoidBundled != null && avoidBundled.contains(pluginFileInfo.name)) {
                continue pluginLoop;
            }

            // An entry that already exists, such as a built-in plugin or one loaded earlier, wins
            // over the file.
            if (getPluginEntry(pluginFileInfo.name) != null) {
                continue pluginLoop;
            }

            // A plugin that is also in the wrapper plugin development area is left to the wrapper
            // plugin manager.
            if (wrapperPluginManager.isInDevelopmentArea(pluginFileInfo.name)) {
                Logs.info("Ignoring plugin " + pluginFileInfo.name + " at " + pluginFile + " because it is also in the wrapper plugin development area");
                continue pluginLoop;
            }

            // In development runs outside tests, a plugin class this class's own loader can
            // already load is not loaded a second time from its plugin file.
            if (!DeveloperTools.isReleaseBuild() && !TestGeneious.isRunningTest() && isOnMainClasspath(pluginFileInfo.name)) {
                Logs.info("Ignoring plugin " + pluginFileInfo.name + " that is in the main classpath and installed as a plugin. Plugin found at " + FileUtilities.getCanonicalOrAbsolutePath(pluginFileInfo.pluginFile));
                continue pluginLoop;
            }

            LoadPlugins.PluginFileInfo oldDescriptor = descriptorsBySeenClassName.get(pluginFileInfo.name);
            if (oldDescriptor != null) {
                final String message = "Plugin " + pluginFileInfo.name + " found at " + oldDescriptor.getLocation()
                        + " version =" + oldDescriptor.version + " and at " + pluginFileInfo.getLocation() + " version=" + pluginFileInfo.version;
                if (com.nordedex.geneious.publicapi.plugin.Geneious.isCommandLine()) {
                    Logs.info(message);
                } else {
                    Logs.warning(message);
                }
                // The earlier descriptor is kept when its version compares equal or higher;
                // otherwise the newer file replaces it.
                if (com.nordedex.utilities.Versions.compare(oldDescriptor.version, pluginFileInfo.version) >= 0) {
                    continue pluginLoop;
                }
            }
            descriptorsBySeenClassName.put(pluginFileInfo.name, pluginFileInfo);
        }
        for (LoadPlugins.PluginFileInfo info : descriptorsBySeenClassName.values()) {
            registerDescriptor(info);
        }
    }

    /**
     * Asks this class's own loader to load the class without initializing it. Any class it can
     * load, including plugin classes on the main classpath, gives true.
     */
    private static boolean isOnMainClasspath(String pluginClassName) {
        try {
            return ownClassLoader.loadClass(pluginClassName) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Instantiates each class through its no-argument constructor and records it. The first
     * failure stops the loop with a RuntimeException. Nothing is started here.
     */
    public static void enableByClassName(String... classNames) {
        for (String className : classNames) {
            try {
                enablePlugin((GeneiousPlugin) Class.forName(className).newInstance());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Names rejected by LoadPlugins.isPluginNotDisabled are refused. Wrapper descriptors enable
     * the instance they carry; any other descriptor gets a new class loader and the plugin is
     * instantiated from it. The entry's location is set to the wrapper folder or to the plugin
     * file, and its third-party flag is the inverse of the descriptor's flag.
     */
    private static boolean registerDescriptor(LoadPlugins.PluginFileInfo info) {
        String pluginName = info.name;
        if (!LoadPlugins.isPluginNotDisabled(pluginName)) {
            return false;
        }

        boolean newlyEnabled;
        InstalledPlugin installedPlugin;
        if (info.wrapperPlugin != null) {
            newlyEnabled = enablePluginIfNew(info.wrapperPlugin, pluginName);
            installedPlugin = getPluginEntry(pluginName);
            if (installedPlugin == null) {
                return false;
            }
            installedPlugin.setPluginLocation(info.wrapperPlugin.getWrapperPluginData().getPluginFolder());
        } else {
            newlyEnabled = enableFromLoader(info.createClassLoader(), pluginName);
            installedPlugin = getPluginEntry(pluginName);
            if (installedPlugin == null) {
                return false;
            }
            installedPlugin.setPluginLocation(info.pluginFile);
        }
        installedPlugin.setThirdParty(!info.isNordedexPlugin);

        // With assertions enabled, registering a name that already had an entry raises an
        // AssertionError carrying that name.
        assert newlyEnabled : pluginName;
        return newlyEnabled;
    }

    /**
     * A path relative to the working directory. If no file exists there, a classpath resource with
     * the same file name is used.
     */
    static final String PLUGIN_CLASSES_FILE = "../plugins/plugin-classes.txt";

    /**
     * Reads one plugin class name per line. A "#" prefix still tries the class but ignores its
     * failure, while "##" skips the line entirely. With the IGNORE_PLUGIN_NOT_FOUND_ERRORS
     * property set, missing classes are also ignored; other failures are logged with their stack
     * trace and reading continues. Release builds skip the file, and an IOException ends reading
     * with an info log.
     */
    private static void loadPluginClassesFile() {
        if (DeveloperTools.isReleaseBuild()) {
            return;
        }
        BufferedReader classesReader = null;
        try {
            File pluginLists = new File(PLUGIN_CLASSES_FILE);
            if (!FileUtilities.exists(pluginLists)) {
                String filename = PLUGIN_CLASSES_FILE.substring(PLUGIN_CLASSES_FILE.lastIndexOf("/") + 1);
                pluginLists = FileUtilities.getResourceForClass(PluginManager.class, "/" + filename);
            }

            classesReader = new BufferedReader(new FileReader(pluginLists));
            String nextClassName;
            boolean ignoreNotFound = System.getProperty("IGNORE_PLUGIN_NOT_FOUND_ERRORS") != null;
            header:
            while ((nextClassName = classesReader.readLine()) != null) {
                boolean isCommented = false;
                if (nextClassName.startsWith("#")) {
                    isCommented = true;
                    nextClassName = nextClassName.substring(1);

                    if (nextClassName.startsWith("#")) { //it's really commented
                        continue;
                    }
                }

                // Assigned only in the catch. A successful enable jumps to the next line through
                // the label, so the code below runs only after a failure.
                final Throwable e;
                try {
                    long start = Logs.start();
                    GeneiousPlugin plugin = (GeneiousPlugin) Class.forName(nextClassName).newInstance();
                    ISeekMain.logSlowCall(start, 1000, true, nextClassName, "newInstance()", "instantiating a plugin should do no work. If necessary it should initialize things during GeneiousService.initialize() or start a background thread during GeneiousPlugin.initialize()");

                    enablePlugin(plugin);
                    continue header;
                } catch (Throwable ex) {
                    e = ex;
                }

                if (isCommented) {
                    continue;
                }
                if (ignoreNotFound && e instanceof ClassNotFoundException) {
                    continue;
                }
                Logs.warning(StringUtilities.formatStackTrace(e));
            }
        } catch (IOException e) {
            LOG.info("Couldn't load plugins for IntelliJ: " + e.toString());
        } finally {
            GeneralUtilities.attemptClose(classesReader);
        }
    }

    /**
     * Enables the plugin classes passed to the main entry point. Any instantiation failure stops
     * startup with a RuntimeException instead of being skipped.
     */
    private static void loadMainClassPlugins() {
        final String[] extraPluginPaths = ISeekMain.getExtraPluginPaths();
        if (extraPluginPaths == null) {
            return;
        }
        for (String pluginClassName : extraPluginPaths) {
            GeneiousPlugin plugin;
            try {
                plugin = (GeneiousPlugin) Class.forName(pluginClassName).newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            enablePlugin(plugin);
        }
    }

    /**
     * Always false in development builds and headless runs. Otherwise true when the bundled folder
     * cannot be listed, because list() returned null, or when it holds at least one ".jar" file.
     */
    public static boolean hasInstalledPluginJars() {
        if (!DeveloperTools.isReleaseBuild() || Geneious.isHeadless()) {
            return false;
        }
        String[] jars = LoadPlugins.getBundledPluginsFolder().list();
        if (jars == null) {
            return true;
        }
        for (String jar : jars) {
            if (jar.endsWith(".jar")) {
                return true;
            }
        }
        return false;
    }

    /**
     * In release builds, returns the bundled plugin file names with a ".jar" suffix removed,
     * checked case-insensitively, so "Foo.JAR" becomes "Foo". In development builds, returns every
     * line of the class-list file that does not start with "#". A read error is printed and
     * whatever was read so far is returned.
     */
    public static Set<String> getInstalledPluginNames() {
        if (DeveloperTools.isReleaseBuild()) {
            Set<String> installedPluginNames = new LinkedHashSet<String>();
            for (File pluginJar : LoadPlugins.listPluginsInDirectory(LoadPlugins.getBundledPluginsFolder())) {
                String jarName = pluginJar.getName();
                if (jarName.toLowerCase().endsWith(".jar")) {
                    jarName = jarName.substring(0, jarName.length() - 4);
                }
                installedPluginNames.add(jarName);
            }
            return installedPluginNames;
        }

        Set<String> plugins = new HashSet<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("../plugins/plugin-classes.txt"));

            String nextClassName;
            while ((nextClassName = reader.readLine()) != null) {
                if (!nextClassName.startsWith("#")) { // Ignore commented out entries
                    plugins.add(nextClassName);
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return plugins;
    }

    /**
     * Lines starting with "###" are headers and are skipped. "##com.a.B" and "#com.a.B" both yield
     * "com.a.B", and lines without a "#" are ignored. The "###" test has to come first, because
     * those lines also start with "##".
     */
    public static Set<String> getDisabledPluginNames() {
        Set<String> plugins = new HashSet<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader("../plugins/plugin-classes.txt"));

            String nextClassName;
            while ((nextClassName = reader.readLine()) != null) {
                if(nextClassName.startsWith("###")) {
                    continue;//just comments at the top
                }
                else if (nextClassName.startsWith("##")) {
                    plugins.add(nextClassName.substring(2));
                }
                else if (nextClassName.startsWith("#")) {
                    plugins.add(nextClassName.substring(1));
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return plugins;
    }

    /**
     * Skips the default plugin class names. Names that look like tests, or that name WrapperPlugin
     * itself, are not instantiated, and an assertion checks they appear only in non-release or
     * test runs. The test check uses simpleClassName, so "com.a.FooTest$Inner" counts as
     * "FooTest". A reflective failure stops the loop.
     */
    public static void enableClassesByName(List<String> classNames) {
        for (String className : classNames) {
            if (LoadPlugins.getDefaultPluginClassNames().contains(className)) {
                continue;
            }
            try {
                if (simpleClassName(className).endsWith("Test") || className.startsWith("com.nordedex.test.") || className.contains("TestPayForPlugin") || className.equals(WrapperPlugin.class.getName())) {
                    assert !DeveloperTools.isReleaseBuild() || TestGeneious.isRunningTest();
                } else {
                    PluginManager.enablePlugin((GeneiousPlugin) Class.forName(className).newInstance());
                }
            } catch (InstantiationException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static final String LIBRARY_MODE_PROPERTY = "libraryMode";

    /**
     * The same monitor that the static synchronized methods and the registration block use. A
     * caller that holds it blocks enabling, disabling and the final stage of startPlugins.
     */
    public static Object getLockObject() {
        return PluginManager.class;
    }

    /**
     * Despite its name, it reloads with recreate every plugin that is both enabled and active, in
     * three passes. Plugins with a non-empty dependency list go first, then plugins with a null
     * list, then all remaining ones. reloadPlugin deactivates each entry, so later passes only see
     * plugins not yet handled. Nothing is started again here; a later startPlugins re-initializes
     * them.
     */
    public static synchronized void enableEnabledPlugins() {
        List<InstalledPlugin> entries = snapshotEntries();
        for (InstalledPlugin entry : entries) {
            if (entry.isEnabled() && entry.isActive() && entry.getDependencies() != null && !entry.getDependencies().isEmpty()) {
                reloadPlugin(entry, true);
            }
        }

        entries = snapshotEntries();
        for (InstalledPlugin entry : entries) {
            if (entry.isEnabled() && entry.isActive() && entry.getDependencies() == null) {
                reloadPlugin(entry, true);
            }
        }

        entries = snapshotEntries();
        for (InstalledPlugin entry : entries) {
            if (entry.isEnabled() && entry.isActive()) {
                reloadPlugin(entry, true);
            }
        }


    }

    /**
     * Scans classpath entries for classes whose file name ends in "Plugin.class". For a directory,
     * the directory path is stripped and separators become dots, so
     * "/out/classes/com/a/FooPlugin.class" gives "com.a.FooPlugin". Each candidate is loaded and
     * initialized through Class.forName and kept if it is a concrete plugin type. Load failures
     * are logged and skipped.
     */
    private static List<String> discoverPluginsOnClasspath() {
        long start = Logs.start();
        List<String> classPathEntries = getClasspathEntries();

        List<String> discoveredPluginClasses = new ArrayList<String>();


        List<String> foundOnPaths = new ArrayList<String>();
        for (String classPathEntry : classPathEntries) {
            File file = new File(classPathEntry.replace("%20", " "));
            if (!FileUtilities.exists(file)) {
                continue;
            }
            List<String> classNames = new ArrayList<String>();
            String prefix = "";
            if (file.isDirectory()) {
                List<File> files;
                try {
                    files = Utils.listFiles(file, false, new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return name.endsWith("Plugin.class");
                        }
                    });
                } catch (IOException e) {
                    throw new RuntimeException("IOException listing available plugins", e);
                }
                if(files.size() > 0) {
                    foundOnPaths.add(classPathEntry);
                }
                prefix = file.getAbsolutePath();
                for (File potentialClassFile : files) {
                    String pluginPath = potentialClassFile.getAbsolutePath();
                    String className = pluginPath.substring(prefix.length());
                    classNames.add(className);
                }
            } else if (file.getPath().endsWith(".jar")) {
                String fileName = file.getName();
                // A jar is scanned only when its name starts with the package prefix and contains
                // "Plugin", is one of the two specially named jars, or matches jarVersionPattern.
                // A skipped jar whose path looks like a generated "classpath<digits>.jar" aborts
                // the scan with an explanation.
                if (!(fileName.startsWith("com.nordedex") & fileName.contains("Plugin")) && !"big-fat-jar.jar".equals(fileName) &&
                        !fileName.contains("geneious-cloud-plugin") && !jarVersionPattern.matcher(fileName).matches()) {
                    final Pattern compile = Pattern.compile("lasspath(\\d)*.jar");
                    final java.util.regex.Matcher matcher = compile.matcher(file.getPath());
                    if (matcher.find()) { // Regex matches for Intellij classpathxxxx.jar
                        throw new RuntimeException("It looks like IntelliJ is using dynamic.classpath." +
                                " For tests that need to load all plugins, many of them will be skipped since we don't" +
                                " handle parsing the classpathXXXX.jar file. Please disable this setting" +
                                " in workspace.xml");
                    }
                    continue;
                }
                foundOnPaths.add(classPathEntry);
                try {
                    for (String entry : Utils.listJarEntries(file)) {
                        if (entry.endsWith("Plugin.class")) {
                            classNames.add(entry);
                        }
                    }
                } catch (IOException e) {
                    Logs.info("IOException reading " + file.getAbsolutePath() + ": " + e.getMessage());
                }

            }
            for (String className : classNames) {
                if (className.endsWith(".class")) {
                    className = className.substring(0, className.length() - ".class".length());
                }
                // Both separator kinds are replaced, so Windows directory paths also turn into
                // dotted names.
                String name = className.replace('/', '.').replace('\\', '.');
                if (name.startsWith(".")) {
                    name = name.substring(1);
                }

                try {
                    Class candidateClass = Class.forName(name);
                    boolean isAbstract = (candidateClass.getModifiers() & Modifier.ABSTRACT) != 0;
                    if (!isAbstract && GeneiousPlugin.class.isAssignableFrom(candidateClass)) {
                        discoveredPluginClasses.add(name);
                    }
                } catch (ClassNotFoundException e) {
                    LOGGER.log(Level.WARNING, "Couldn't load class for " + name + ".  Probably not a valid classname.", e);
                } catch (NoClassDefFoundError e) {
                    LOGGER.log(Level.WARNING, "Couldn't load class for " + name + ".  Probably not a valid classname.", e);
                }
            }
        }

        Logs.duration(start, 0, "scanning for plugins");
        LOGGER.info("Loading all plugins from path: " + StringUtilities.join(", ", foundOnPaths));
        LOGGER.info("Loading all plugins found these plugins: " + StringUtilities.join(", ", discoveredPluginClasses));

        return discoveredPluginClasses;
    }

    /**
     * Splits java.class.path on the platform separator. When the path contains the marker
     * substring checked here and no test is running, the raw list is returned. Otherwise the list
     * is copied and extended with test.classpath.dir and with the file URLs of this class's
     * loader, though only when that loader is a URLClassLoader. Only "%20" is decoded, and entries
     * can repeat.
     */
    private static List<String> getClasspathEntries() {
        List<String> classPathEntries;
        String classPath = System.getProperty("java.class.path");
        classPathEntries = Arrays.asList(classPath.split(Pattern.quote(File.pathSeparator)));
        boolean headlessBuild = classPath.contains("iSeek");
        if (TestGeneious.isRunningTest() || !headlessBuild) {
            classPathEntries = new ArrayList<String>(classPathEntries);


            String testClasspathDir = System.getProperty("test.classpath.dir");
            if (testClasspathDir != null) {
                classPathEntries.add(testClasspathDir);
                Logs.info("Adding test.classpath.dir to all plugins path. Path=" + testClasspathDir);
            }

            if (PluginManager.class.getClassLoader() instanceof URLClassLoader) {
                URLClassLoader classLoader = (URLClassLoader) PluginManager.class.getClassLoader();
                for (URL url : classLoader.getURLs()) {
                    if ("file".equals(url.getProtocol())) {
                        classPathEntries.add(url.getPath().replace("%20", " "));
                    }
                }
            }
        }
        return classPathEntries;
    }

    /**
     * Collects the plugin class names that classpath jars declare in their manifests. Their order
     * comes from a HashMap and is not defined.
     */
    private static List<String> getManifestPluginNames() {
        Map<File, String> classNamesByFile = readManifestAttribute("geneious-plugin-name");
        return new ArrayList<String>(classNamesByFile.values());
    }

    /**
     * Each classpath jar that declares the wrapper attribute is unpacked into its own folder under
     * one fresh temporary directory, named after the attribute value made file-safe. If mkdirs
     * fails, for example because two jars declare the same name, an IOException is thrown. Files
     * are marked executable, and the wrapper is built from "pluginWrapper.xml" in that folder.
     */
    private static List<GeneiousPlugin> createWrapperPlugins() throws IOException, DocumentOperationException {
        List<GeneiousPlugin> wrapperPlugins = new ArrayList<GeneiousPlugin>();

        File extractionLocation = FileUtilities.createTempDir(false);

        Map<File, String> pluginsWithConfig = readManifestAttribute("geneious-wrapper-plugin-name");
        for (Map.Entry<File, String> entry : pluginsWithConfig.entrySet()) {
            File pluginLocation = new File(extractionLocation, FileUtilities.getLegalFileName(entry.getValue(), ""));
            if (!pluginLocation.mkdirs()) {
                throw new IOException(String.format("Failed to create %s", pluginLocation.getAbsolutePath()));
            }
            FileUtilities.unzip(entry.getKey(), pluginLocation, ProgressListener.EMPTY);
            try {
                FileUtilities.setExecutableFlags(pluginLocation);
            } catch (InterruptedException e) {
                throw new DocumentOperationException(String.format("Unable to mark contents of %s as executable", pluginLocation.getAbsolutePath()));
            }

            WrapperPluginData data = new WrapperPluginData(pluginLocation, new File(pluginLocation, "pluginWrapper.xml"));
            wrapperPlugins.add(WrapperPlugin.create(data));
        }

        return wrapperPlugins;
    }

    /**
     * Reads the named attribute from the main manifest section of every existing jar on the
     * classpath and maps the jar file to the value. Jars that cannot be opened are silently left
     * out, and try-with-resources closes each one.
     */
    private static Map<File, String> readManifestAttribute(String geneiousPluginName) {
        long start = Logs.start();
        Map<File, String> pluginClassesByLocation = new HashMap<File, String>();
        List<String> pathEntries = getClasspathEntries();
        for (String pathEntry : pathEntries) {
            final File file = new File(pathEntry);
            if (!FileUtilities.exists(file) || !file.getName().endsWith(".jar")) {
                continue;
            }
            try (JarFile jarFile = new JarFile(file)) {
                Manifest manifest = jarFile.getManifest();
                if (manifest != null) {
                    String className = manifest.getMainAttributes().getValue(geneiousPluginName);
                    if (className != null) {
                        pluginClassesByLocation.put(file, className);
                    }
                }
            } catch (IOException e) { // Do nothing and fall through
            }
        }
        Logs.duration(start, 0, String.format("Getting %s from manifests", geneiousPluginName));
        return pluginClassesByLocation;
    }

    /**
     * Takes the text after the last dot, cut before the first "$": "com.a.Outer$Inner" gives
     * "Outer". A name without dots gives index 0 from lastIndexOf(".") + 1, so "Foo" stays "Foo".
     */
    private static String simpleClassName(String className) {
        int firstDollar = className.indexOf("$");
        int endIndex = firstDollar == -1 ? className.length() : firstDollar;
        return className.substring(className.lastIndexOf(".") + 1, endIndex);
    }

    /**
     * Logger.getLogger returns the same instance for the same name, so this is the same logger as
     * LOG.
     */
    private static final Logger LOGGER = Logger.getLogger(PluginManager.class.getName());
    /**
     * Added to and removed from only inside class-monitor sections of registerComponents and
     * disablePlugin. getAssemblers2 hands out a copy.
     */
    private static List<Assembler> assemblers = new ArrayList<Assembler>();

    public static List<Assembler> getAssemblers2() {
        return new ArrayList<Assembler>(assemblers);
    }

    /**
     * Scans the registered components for an operation with the same unique id. For a tree
     * operation wrapper, the "TreeDocumentOperationWrapper_" prefix is stripped first, so
     * "TreeDocumentOperationWrapper_x.op" is matched as "x.op". The map is a HashMap, so if two
     * plugins register the same id, either one may be returned.
     */
    public synchronized static GeneiousPlugin getPluginFor(DocumentOperation operation) {
        for (Map.Entry<GeneiousPlugin, PluginComponents> entry : componentsByPlugin.entrySet()) {
            for (DocumentOperation op : entry.getValue().documentOperations) {
                String operationId = operation.getUniqueId();
                if(operation instanceof TreeDocumentOperationWrapper) {
                    operationId = operationId.substring((TreeDocumentOperationWrapper.class.getSimpleName() + "_").length());
                }
                if(operationId.equals(op.getUniqueId())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Matches by unique id among registered assemblers, so a different instance with the same id
     * still finds its plugin. The result is null when no plugin with recorded components supplied
     * it.
     */
    public synchronized static GeneiousPlugin getPluginFor(Assembler assembler) {
        for (Map.Entry<GeneiousPlugin, PluginComponents> entry : componentsByPlugin.entrySet()) {
            for (Assembler asm : entry.getValue().assemblers) {
                if(assembler.getUniqueId().equals(asm.getUniqueId())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Works the same way for annotation generators: the first plugin in HashMap order whose
     * generator has the same unique id is returned, or null when none matches.
     */
    public synchronized static GeneiousPlugin getPluginFor(SequenceAnnotationGenerator generator) {
        for (Map.Entry<GeneiousPlugin, PluginComponents> entry : componentsByPlugin.entrySet()) {
            for (SequenceAnnotationGenerator gen : entry.getValue().annotationGenerators) {
                if(generator.getUniqueId().equals(gen.getUniqueId())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }
}
