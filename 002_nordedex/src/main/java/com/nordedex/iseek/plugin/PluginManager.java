/*
 * Keeps a registry of plugin descriptors keyed by class name, fills it from plugin files,
 * classpath scans, manifest attributes, a plugin class list file and command-line class names, and
 * starts the plugins it holds. startPluginSystem loads the registry, marks the system started,
 * then calls startPlugins. startPlugins compares each descriptor's enabled preference with its
 * active state: it deactivates plugins that are active but no longer enabled, and queues enabled
 * ones that are not active. Queued plugins start on their own threads, those with an empty
 * dependency list first, then the rest in rounds as their dependencies finish. Enabling collects a
 * plugin's components into a PluginComponents record and registers each with its registry;
 * disabling undoes exactly what that record lists. Removal waits for the plugin's class loader to
 * be garbage collected, clearing JVM caches by reflection, and a crash-info provider maps stack
 * frames back to plugins by package prefix.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.core.documents.DocumentPluginPreferences;
import com.nordedex.core.documents.DocumentSerializer;
import com.nordedex.core.plugins.PluginChangeNotifier;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.documents.DocumentTypeRegistry;
import com.nordedex.geneious.common.documents.tables.MultipleTableDocumentViewerFactory;
import com.nordedex.geneious.common.documents.tables.SingleTableDocumentViewerFactory;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.common.privateapi.PluginActivationNotifier;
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
import com.nordedex.geneious.publicapi.utilities.CallSoon;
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
import com.nordedex.iseek.application.ISeekServiceManager;
import com.nordedex.iseek.doctable.DocumentViewerLauncher;
import com.nordedex.iseek.license.PluginLicenses;
import com.nordedex.iseek.plugin.fileexport.ExportRegistry;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.fileimport.OptionProfileImporter;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.iseek.plugin.operations.OperationManagerCallbackImplementation;
import com.nordedex.iseek.plugin.operations.TestConcatenateOperationThatUsesCallback;
import com.nordedex.iseek.plugin.operations.TreeDocumentOperationWrapper;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPlugin;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginData;
import com.nordedex.iseek.plugin.wrapperplugins.WrapperPluginManager;
import com.nordedex.iseek.standard.agents.AgentPlugin;
import com.nordedex.iseek.standard.preferences.PreferencePageRegistry;
import com.nordedex.iseek.standard.preferences.PreferencesPanel;
import com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin;
import com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin;
import com.nordedex.plugins.feedback.SendFeedbackPlugin;
import com.nordedex.plugins.usageTracking.UsageTrackingUploadPlugin;
import com.nordedex.utilities.DataLocation;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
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
import java.util.HashMap;
import java.util.HashSet;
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


public class PluginManager {

    /**
     * Matches jar file names that contain at least one digit and end in ".jar". For example
     * "tools-1.2.3.jar" matches, but "tools.jar" does not because it has no digit.
     * scanForPluginClasses uses it as one of the tests for whether a jar on the class path is
     * scanned for plugin classes.
     */
    private static final Pattern JAR_VERSION_PATTERN = Pattern.compile(".*\\D*(\\d+\\.?)+.*\\.jar");
    /**
     * The loader that loaded this class; isOnClasspath asks it whether a plugin class can be
     * resolved without any plugin file.
     */
    private static final ClassLoader classLoader = PluginManager.class.getClassLoader();
    private static final Logger LOG = Logger.getLogger(PluginManager.class.getName());
    /**
     * Classes listed here default to disabled: isEnabledByDefault returns false for them, so they
     * run only when a stored preference turns them on.
     */
    private static final Set<String> BUILT_IN_PLUGIN_CLASSES = new HashSet<>(Arrays.asList(
            "com.nordedex.plugins.fastaViewer.FastaViewerPlugin",
            "com.nordedex.plugins.sequenceTextViewer.SequenceTextViewerPlugin",
            "com.nordedex.plugins.stars.StarsPlugin",
            "com.nordedex.plugins.profileAlignment.ProfileAlignmentPlugin",
            "com.nordedex.plugins.linnaeusBlast.LinnaeusBlastPlugin",
            "com.nordedex.plugins.fileimportexport.artemisimporter.ArtemisImporterPlugin",
            "com.nordedex.plugins.stylizedDnaHelix.StylizedDnaHelixPlugin"
    ));
    /**
     * startPlugins throws outside tests when no descriptor has this class name. enablePlugin
     * rethrows this plugin's failures instead of only reporting them, getPluginDataFolder gives it
     * a special data folder, and getInstalledPlugins hides it from the list it returns.
     */
    static final String LOCAL_DATABASE_PLUGIN_CLASS = "com.nordedex.plugins.local.LocalDatabasePlugin";
    /**
     * Set by startPluginSystem once loading is done; until then startPlugins returns at once, so
     * plugins added earlier are only recorded.
     */
    private static boolean started = false;
    /**
     * Set before the importers are registered, so a second call to
     * registerFileImportersAndExporters returns without registering duplicates.
     */
    private static boolean fileImportersRegistered = false;

    /**
     * Maps a plugin's package name to "name version". addPlugin fills it for every plugin except
     * wrapper plugins, and the crash-info provider reads it to name the plugins seen in a stack
     * trace.
     */
    private static final Map<String, String> pluginVersionsByPackage = new HashMap<>();
    /**
     * Maps a plugin's package name to its class name. The crash-info provider uses it to get from
     * a stack frame to a descriptor, and from there to the plugin's name or crash email.
     */
    private static final Map<String, String> pluginClassNamesByPackage = new HashMap<>();
    /**
     * Keyed by plugin instance. enablePlugin adds the entry only after all components are
     * registered, and disablePlugin removes it. A plugin with no entry is treated by disablePlugin
     * as never enabled. The find methods at the end search these records.
     */
    private static final Map<GeneiousPlugin, PluginComponents> enabledPluginComponents =
            new HashMap<>();
    /**
     * Insertion-ordered, so snapshots, the startPlugins queues and the loadClass search all follow
     * the order plugins were added. The map also serves as the lock for itself and, in
     * addMatchingNames, for the package maps.
     */
    private static final Map<String, PluginDescriptor> pluginsByClassName =
            new LinkedHashMap<>();

    /**
     * startPlugins writes the running version under this key on every run that gets past its
     * guards.
     */
    private static final String LAST_VERSION_RUN_PREF_KEY = "LAST_GENEIOUS_VERSION_RUN";
    /**
     * Lets only one startPlugins run at a time. A caller arriving during a run returns at once
     * instead of waiting, so a preference changed after that run took its snapshot is acted on
     * only by a later call.
     */
    private static final AtomicBoolean startInProgress = new AtomicBoolean(false);
    /**
     * Becomes true after the first complete startPlugins run, and nothing here resets it.
     */
    private static final AtomicBoolean pluginsStarted = new AtomicBoolean(false);
    /**
     * startPluginInThread names each worker thread with this prefix followed by the plugin class
     * name. The crash-info provider strips the prefix back off when no stack frame matches a
     * plugin package.
     */
    private static final String PLUGIN_THREAD_NAME_PREFIX = "initialize plugin ";

    /** assuming this collection doesn't have a ton of names we can keep them forever around to make sure we don't log repeats*/
    private static final Set<String> missingClassNames = Collections.synchronizedSet(new HashSet<>());

    /**
     * Descriptors made by addPluginFile. They are not in pluginsByClassName, so startPlugins never
     * starts them. getAllPluginHolders lists them, and removePlugin can remove them.
     */
    private static final List<PluginDescriptor> pluginsFromFiles = new ArrayList<>();

    /**
     * isLibraryMode counts only the exact value "true" for this system property.
     */
    public static final String LIBRARY_MODE_PROPERTY = "libraryMode";

    /**
     * A relative path, so it is resolved against the working directory. scanPluginClassesFile
     * falls back to a class resource named after the part following the last slash.
     */
    static final String PLUGIN_CLASSES_FILE = "../plugins/plugin-classes.txt";

    /**
     * Keys in this node are plugin class names holding enabled flags, plus the last-version-run
     * key.
     */
    private static Preferences pluginPreferences() {
        return FilePreferences.userNodeForPackage(PluginManager.class);
    }

    /**
     * @param className the name of the plugin's class
     * @return if a plugin is enabled by default (if it has no enabled preference)
     */
    private static boolean isEnabledByDefault(String className) {
        // The two source viewer plugins default to enabled only in non-release builds. Classes in
        // BUILT_IN_PLUGIN_CLASSES default to disabled, and every other class defaults to enabled.
        if (className.equals("com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerPlugin")) {
            return !ProductName.isRelease();
        }
        if (className.equals("com.nordedex.plugins.documentSourceViewer.DocumentSourceViewerSummaryPlugin")) {
            return !ProductName.isRelease();
        }
        return !BUILT_IN_PLUGIN_CLASSES.contains(className);
    }

    /**
     * @param className the name of a plugin's class
     * @return whether the plugin is enabled
     */
    protected static boolean isPluginEnabled(String className) {
        // A stored boolean wins. With no stored value the default from isEnabledByDefault applies,
        // so a class that has never been toggled follows that rule.
        return pluginPreferences().getBoolean(className, isEnabledByDefault(className));
    }

    /**
     * Created by registerBuiltInPlugins if still null. loadPluginsFromFiles calls hasPlugin on it,
     * so it has to be set before plugin files are loaded.
     */
    public static WrapperPluginManager wrapperPluginManager;

    /**
     * register built in plugins that require initialization
     */
    public static void registerBuiltInPlugins() {
        if(wrapperPluginManager == null) {
            wrapperPluginManager = new WrapperPluginManager();
        }
        Utils.ensureInitialized();
        // addPlugin only records a descriptor here; none of these plugins is initialized until
        // startPlugins runs after startPluginSystem.
        addPlugin(new AgentPlugin());
        addPlugin(new SendFeedbackPlugin());
        DocumentViewerFactories.register(new SummaryDocumentViewerFactory());
        DocumentViewerFactories.register(new DummyDocumentViewerFactory());
        DocumentViewerFactories.register(new DocumentFromFutureVersionViewerFactory());
        DocumentViewerFactories.register(new MultipleTableDocumentViewerFactory());
        DocumentViewerFactories.register(new SingleTableDocumentViewerFactory());

        // The test operation is registered directly with OperationManager, bypassing the
        // descriptor map, and only in non-release builds when the callback flag is on.
        if (!ProductName.isRelease() && OperationManagerCallbackImplementation.parentDescendantsEnabled) {
            OperationManager.addOperation(new TestConcatenateOperationThatUsesCallback("TestConcatenateOperation"));
        }

        addPlugin(new DocumentSourceViewerPlugin());
        addPlugin(new DocumentSourceViewerSummaryPlugin());

        addPlugin(new UsageTrackingUploadPlugin());
        PreferencePageRegistry.addPluginPreferences(DocumentPluginPreferences.getInstance());
        // Wrapper plugins are initialized last, after the built-in plugins and viewer factories
        // are registered.
        wrapperPluginManager.initializePlugins();
    }

    public static void registerFileImportersAndExporters() {
        if (fileImportersRegistered) return;
        fileImportersRegistered = true;
        FileImporterManager.registerFileImporter(new GeneiousFileImporter());
        ExportRegistry.addExporter(new GeneiousFileExporter());
        FileImporterManager.registerFileImporter(new BackupFileImporter());
        FileImporterManager.registerFileImporter(new OptionProfileImporter());
    }

    /**
     * Uses the runtime class name as the registry key.
     */
    public synchronized static void addPlugin(GeneiousPlugin plugin){
        addPlugin(plugin, plugin.getClass().getName());
    }

    /**
     * Validates the plugin before recording it: name, description, version and authors must be
     * non-null, and the version must parse. A validation failure is reported on the event thread
     * and the plugin is not recorded; a class rejected by LoadPlugins.isPluginNotDisabled is
     * skipped silently. The first descriptor stored under a class name is kept, so adding a second
     * instance under the same name changes nothing in the map. The method holds the class lock and
     * then the map lock.
     */
    public static synchronized void addPlugin(final GeneiousPlugin plugin, final String className){
        synchronized (pluginsByClassName) {
        try {
            // try and fail now rather than later
            if (plugin.getName() == null) {
                throw new NullPointerException("GeneiousPlugin " + plugin.getClass() + " cannot return null from getName()");
            }
            if (plugin.getDescription() == null) {
                throw new NullPointerException("GeneiousPlugin cannot return null from getDescription()");
            }
            if (plugin.getVersion() == null) {
                throw new NullPointerException("GeneiousPlugin cannot return null from getVersion()");
            }
            try {
                // The comparison result is discarded. The call only makes a version that
                // VersionUtilities cannot parse raise NumberFormatException, which is turned into
                // the IllegalStateException below.
                VersionUtilities.compare(plugin.getVersion(), "1.0");
            } catch (NumberFormatException e) {
                throw new IllegalStateException("GeneiousPlugin.getVersion() must be of the form x[.y[.z]] where x,y,z are a positive integers. e.g 0.1 or 1.0 or 1.0.1 or 1.0.12");
            }
            if (plugin.getAuthors() == null) {
                throw new NullPointerException("GeneiousPlugin cannot return null from getAuthors()");
            }
            if (!LoadPlugins.isPluginNotDisabled(className)) {
                return;
            }
            // Two plugins in the same package share these keys, so the one added later overwrites
            // the earlier one's crash-report entries.
            String packageName = plugin.getClass().getPackage().getName();
            String nameVersion = plugin.getName() + " " + plugin.getVersion();
            if (!(plugin instanceof WrapperPlugin)) {
                // versions reported with crashes
                pluginVersionsByPackage.put(packageName, nameVersion);
                pluginClassNamesByPackage.put(packageName, plugin.getClass().getName());
            }
        } catch (final Exception e) {
            // The report is posted to the event dispatch thread, and the method returns, so
            // callers see no exception and no descriptor is stored.
            SwingUtilities.invokeLater(() -> ErrorUtilities.reportError("Failed to initialise plugin " + className, e));
            return;
        }
            // Only the first registration under a class name creates a descriptor. Later calls
            // still refresh the package maps above but leave the stored plugin instance as it was.
            if (pluginsByClassName.get(className) == null) {
                final PluginDescriptor descriptor = new PluginDescriptor(plugin);
                pluginsByClassName.put(className, descriptor);
            }
        }
    }

    /**
     * Returns true whenever it instantiated the class and passed it to addPlugin. addPlugin may
     * still have rejected it, so callers check getPluginHolder afterwards rather than trusting the
     * result.
     */
    private synchronized static boolean loadPluginFromClassLoader(ClassLoader classLoader, String pluginClassName) {
        synchronized (pluginsByClassName) {
            if (!pluginsByClassName.containsKey(pluginClassName)) {
                GeneiousPlugin plugin = LoadPlugins.instantiatePlugin(classLoader, pluginClassName);
                addPlugin(plugin);
                return true;
            }
            return false;
        }
    }

    /**
     * Same contract as loadPluginFromClassLoader, but for an already built instance stored under
     * the given name.
     */
    private synchronized static boolean addPluginIfAbsent(GeneiousPlugin plugin, String pluginName) {
        synchronized (pluginsByClassName) {
            if (!pluginsByClassName.containsKey(pluginName)) {
                addPlugin(plugin, pluginName);
                return true;
            }
            return false;
        }
    }

    /**
     * The components obtained from an enabled plugin, kept so that exactly these can be
     * unregistered again when the plugin is disabled.
     */
    static class PluginComponents {
        GeneiousService[] services;

        DocumentOperation[] operations;

        DocumentFileImporter[] fileImporters;

        DocumentFileExporter[] fileExporters;

        DatabaseFolderImporter[] databaseFolderImporters;

        DocumentViewerFactory[] viewerFactories;

        DocumentAction[] documentActions;

        SequenceAnnotationGenerator[] annotationGenerators;

        GeneiousPreferences preferences;

        /**
         * Unlike the other component fields this is a list; enablePlugin and disablePlugin iterate
         * it to add and remove preference pages.
         */
        List<PluginPreferences> pluginPreferences;
        DocumentType[] documentTypes;

        SequenceGraphFactory[] graphFactories;

        TreeViewerExtension.Factory[] treeViewerFactories;

        SequenceViewerExtension.Factory[] sequenceViewerFactories;

        /**
         * The listener enablePlugin attaches to the plugin, kept so disablePlugin can detach that
         * same instance.
         */
        SimpleListener changeListener;

        public Assembler[] assemblers;
    }

    /**
     * Returns null when nothing is registered under the name; the lock keeps the read consistent
     * with concurrent addPlugin and removePlugin calls.
     */
    private static PluginDescriptor getPluginHolder(String className) {
        synchronized (pluginsByClassName) {
            return pluginsByClassName.get(className);
        }
    }

    /**
     * The copy lets callers iterate while other threads add or remove descriptors, and lets
     * deactivation loops change descriptors without iterating the live map.
     */
    private static List<PluginDescriptor> snapshotHolders() {
        synchronized (pluginsByClassName) {
            return new ArrayList<>(pluginsByClassName.values());
        }
    }

    private static void enableLoadedPlugin(PluginDescriptor descriptor) {
        GeneiousPlugin plugin = descriptor.getPlugin();
        // The active flag is set before enablePlugin runs, so a second call for the same
        // descriptor returns here.
        if (descriptor.isActive()) {
            return;
        }
        descriptor.setActive(true);
        enablePlugin(plugin, plugin.getClass().getName());
    }

    /**
     * Calls the plugin's initialize method unless the descriptor is already active.
     * Re-initializing therefore needs deactivatePlugin first, which is the order the change
     * listener in enablePlugin uses.
     */
    private static void initializePlugin(PluginDescriptor descriptor) {
        GeneiousPlugin plugin = descriptor.getPlugin();
        if (descriptor.isActive()) { // Don't initialize twice
            return;
        }
        String className = plugin.getClass().getName();
        // A descriptor without a directory gets a fixed relative folder name as its second
        // argument.
        File dataFolder = descriptor.getDirectory() != null ?
                descriptor.getDirectory() :
                new File("StandardPluginsDataFolderNotForDistribution");
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        // The thread's context class loader is switched to the plugin's loader during initialize,
        // so code there that looks classes up through the context loader sees the plugin's
        // classes. The finally block restores it even if initialize throws.
        Thread.currentThread().setContextClassLoader(plugin.getClass().getClassLoader());
        try {
            // The first argument is the per-class data folder from getPluginDataFolder; the second
            // is the plugin's own directory or the fallback chosen above.
            plugin.initialize(getPluginDataFolder(className), dataFolder);
        }
        finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    /**
     * Works in two phases. First, outside any lock, every component getter is called and timed,
     * then results are checked for null; any RuntimeException here stops the method before
     * anything is registered. Second, under the class lock, the components are stored in
     * enabledPluginComponents and registered with each registry, so other class-locked methods see
     * either none or all of them.
     */
    public static void enablePlugin(final GeneiousPlugin plugin, final String className) {
        PluginComponents components = new PluginComponents();
        // Stays false until every component is registered; the change listener checks it so a
        // change signalled during enabling is not acted on too early.
        AtomicBoolean activated = new AtomicBoolean(false);
        try {
            long start = Logs.start();
            if (!TestGeneious.isRunningTest()) {
                LOG.fine("enable plugin " + plugin.getName());
            }
            checkCrashEmailAddress(plugin);

            // When the plugin signals a change, a descriptor that is both active and enabled is
            // deactivated without unloading, re-initialized and enabled again under the class
            // lock, and the selection is then refreshed on the UI thread. Before activation has
            // finished, the listener re-schedules itself with CallSoon one second later instead of
            // acting.
            components.changeListener = new SimpleListener() {
                @Override
                public void objectChanged() {
                    Logs.fine("pluginChanged for " + className);
                    if (!activated.get()) {
                        Logs.info("Not finished activating plugin " + className + " yet. Delaying pluginChangeListener for 1 second");
                        CallSoon.add(this::objectChanged, 1000, false);
                        return;
                    }
                    PluginDescriptor descriptor = getPluginHolder(className);
                    if (descriptor != null) {
                        boolean toReenable = false;
                        synchronized (PluginManager.class) {
                            // isBuiltIn holds the enabled preference as copied by startPlugins and
                            // getInstalledPlugins, so only plugins that are both enabled and
                            // running are rebuilt.
                            if (descriptor.isActive() && descriptor.isBuiltIn()) {
                                toReenable = true;
                                deactivatePlugin(descriptor, false);
                                initializePlugin(descriptor);
                                enableLoadedPlugin(descriptor);
                            }
                        }
                        if (toReenable) {
                            ThreadUtilities.invokeLater(OperationManager::refreshSelection);
                        }
                    }
                }
            };
            plugin.addPluginChangedListener(components.changeListener);

            long getIconsStart = Logs.start();
            // The icons are discarded here; the call is timed so that a slow getIcons is logged.
            plugin.getIcons();
            String longRunningMessage = ". This should be quick. The plugin should only load classes and nothing else.";
            // Every getter below is timed against this same 2000 ms threshold and logged through
            // logSlowCall when it takes longer.
            int longRunningThresholdMs = 2000;
            ISeekMain.logSlowCall(getIconsStart, longRunningThresholdMs, false, className, "getIcons()", longRunningMessage);

            long getServicesStart = Logs.start();
            components.services = plugin.getServices();
            ISeekMain.logSlowCall(getServicesStart, longRunningThresholdMs, false, className, "getServices()", longRunningMessage);

            long operationsStart = Logs.start();
            List<DocumentOperation> allOperations = new ArrayList<>();
            // Each alignment operation expands into one or more document operations through
            // InternalAlignmentOperation, and these come before the plugin's own document
            // operations in the array.
            for (AlignmentOperation alignmentOperation : plugin.getAlignmentOperations()) {
                allOperations.addAll(InternalAlignmentOperation.getOperations(alignmentOperation));
            }
            allOperations.addAll(Arrays.asList(plugin.getDocumentOperations()));
            components.operations = allOperations.toArray(new DocumentOperation[allOperations.size()]);
            ISeekMain.logSlowCall(operationsStart, longRunningThresholdMs, false, className, "getDocumentOperations() and getAlignmentOperations()", longRunningMessage);

            long assemblersStart = Logs.start();
            components.assemblers = plugin.getAssemblers();
            ISeekMain.logSlowCall(assemblersStart, longRunningThresholdMs, false, className, "getAssemblers()", longRunningMessage);

            long importersStart = Logs.start();
            components.fileImporters = plugin.getDocumentFileImporters();
            ISeekMain.logSlowCall(importersStart, longRunningThresholdMs, false, className, "getDocumentFileImporters()", longRunningMessage);

            long exportersStart = Logs.start();
            components.fileExporters = plugin.getDocumentFileExporters();
            ISeekMain.logSlowCall(exportersStart, longRunningThresholdMs, false, className, "getDocumentFileExporters()", longRunningMessage);

            long databaseImportersStart = Logs.start();
            components.databaseFolderImporters = plugin.getDatabaseFolderImporters();
            ISeekMain.logSlowCall(databaseImportersStart, longRunningThresholdMs, false, className, "getDatabaseFolderImporters()", longRunningMessage);

            long viewerFactoriesStart = Logs.start();
            components.viewerFactories = plugin.getDocumentViewerFactories();
            ISeekMain.logSlowCall(viewerFactoriesStart, longRunningThresholdMs, false, className, "getDocumentViewerFactories()", longRunningMessage);

            long documentActionsStart = Logs.start();
            components.documentActions = plugin.getDocumentActions();
            ISeekMain.logSlowCall(documentActionsStart, longRunningThresholdMs, false, className, "getDocumentActions()", longRunningMessage);

            long annotationGeneratorsStart = Logs.start();
            components.annotationGenerators = plugin.getSequenceAnnotationGenerators();
            ISeekMain.logSlowCall(annotationGeneratorsStart, longRunningThresholdMs, false, className, "getSequenceAnnotationGenerators()", longRunningMessage);

            long preferencesStart = Logs.start();
            components.preferences = plugin.getPreferences();
            ISeekMain.logSlowCall(preferencesStart, longRunningThresholdMs, false, className, "getPreferences()", longRunningMessage);

            long pluginPreferencesStart = Logs.start();
            components.pluginPreferences = plugin.getPluginPreferences();
            ISeekMain.logSlowCall(pluginPreferencesStart, longRunningThresholdMs, false, className, "getPluginPreferences()", longRunningMessage);

            long documentTypesStart = Logs.start();
            components.documentTypes = plugin.getDocumentTypes();
            ISeekMain.logSlowCall(documentTypesStart, longRunningThresholdMs, false, className, "getDocumentTypes()", longRunningMessage);

            long graphFactoriesStart = Logs.start();
            components.graphFactories = plugin.getSequenceGraphFactories();
            ISeekMain.logSlowCall(graphFactoriesStart, longRunningThresholdMs, false, className, "getSequenceGraphFactories()", longRunningMessage);

            long treeViewerStart = Logs.start();
            components.treeViewerFactories = plugin.getTreeViewerExtensionFactories();
            // Both extension factory getters are timed together, so a slow sequence viewer factory
            // getter is logged under the tree viewer label.
            components.sequenceViewerFactories = plugin.getSequenceViewerExtensionFactories();
            ISeekMain.logSlowCall(treeViewerStart, longRunningThresholdMs, false, className, "getTreeViewerExtensionFactories()", longRunningMessage);

            // These checks throw inside the try, so the catch below reports a null result like any
            // other failure and nothing is registered.
            if (components.graphFactories == null)
                throw new NullPointerException("GeneiousPlugin.sequenceGraphFactories cannot return " + "null");
            if (components.treeViewerFactories == null)
                throw new NullPointerException("GeneiousPlugin.treeViewerExtensionFactories cannot return " + "null");
            if (components.sequenceViewerFactories == null)
                throw new NullPointerException("GeneiousPlugin.sequenceViewerExtensionFactories cannot return " + "null");
            if (components.documentTypes == null)
                throw new NullPointerException("GeneiousPlugin.getDocumentTypes cannot return " + "null");
            if (components.operations == null)
                throw new NullPointerException("GeneiousPlugin.getOperations() cannot return null");
            if (components.annotationGenerators == null)
                throw new NullPointerException("GeneiousPlugin.sequenceAnnotationGenerators() cannot return null");
            if (components.documentActions == null)
                throw new NullPointerException("GeneiousPlugin.getDocumentActions() cannot return null");
            if (components.fileImporters == null)
                throw new NullPointerException("GeneiousPlugin.getFileImporters() cannot return null");
            if (components.assemblers == null)
                throw new NullPointerException("GeneiousPlugin.getAssemblers() cannot return null");
            if (components.fileExporters == null)
                throw new NullPointerException("GeneiousPlugin.getFileExporters() cannot return null");
            if (components.viewerFactories == null)
                throw new NullPointerException("GeneiousPlugin.getViewerFactories() cannot return null");

            // Every annotation generator and every operation must supply action options. One
            // missing value fails the whole plugin, and the message names the offending unique id.
            for (SequenceAnnotationGenerator generator : components.annotationGenerators) {
                if (generator.getActionOptions() == null) {
                    throw new NullPointerException("SequenceAnnotationGenerator.getActionOptions() cannot " +
                            "return null for generator " + generator.getUniqueId());
                }
            }

            for (DocumentOperation operation : components.operations) {
                if (operation.getActionOptions() == null) {
                    throw new NullPointerException("DocumentOperation.getActionOptions() cannot return null for " +
                            "operation " + operation.getUniqueId());
                }
            }

            // Licenses are added at the end of the first phase, so a plugin that fails an earlier
            // check adds none.
            for(License.PluginLicense licence : plugin.getPluginLicenses()) {
                PluginLicenses.addLicense(licence, true);
            }

            // This check covers the whole first phase, from the first log call to here.
            ISeekMain.logSlowCall(start, longRunningThresholdMs, true, className, "get()", ". This should be almost instant. The plugin should only load classes and store the parameters for use later.");
        } catch (final RuntimeException e) {
            final String message = "Failed to initialise plugin " + className;
            Logs.warning(message);
            e.printStackTrace();
            // Failures are rethrown in tests and for the local database plugin, carrying a
            // "tellUser:" prefix unless the message already starts with one. For example, a
            // message "tellUser:disk full" is kept as it is, while a plain failure becomes
            // "tellUser:Failed to initialise plugin" plus the class name.
            if (TestGeneious.isRunningTest() || className.equals(LOCAL_DATABASE_PLUGIN_CLASS)) {
                String tellUserMessage = "tellUser:" + message;
                if (e.getMessage() != null && e.getMessage().startsWith("tellUser:")) {
                    tellUserMessage = e.getMessage();
                }
                throw new RuntimeException(tellUserMessage, e);
            }
            // Classes under this prefix raise a "tellUser:" exception on the event dispatch
            // thread; any other class goes to ErrorUtilities.reportError. Either way the method
            // then returns without registering anything.
            if (className.startsWith("com.nordedex")) {
                SwingUtilities.invokeLater(() -> {
                    throw new RuntimeException("tellUser:" + message, e);
                });
            } else {
                ErrorUtilities.reportError(message, e);
            }
            return;
        }
        synchronized (PluginManager.class) {
            // Storing the record first, under the same lock as disablePlugin, means a disable call
            // that follows finds every component registered below.
            enabledPluginComponents.put(plugin, components);
            for (DocumentOperation operation : components.operations) {
                OperationManager.addOperation(operation);
            }
            for (SequenceAnnotationGenerator generator : components.annotationGenerators) {
                SequenceAnnotationGeneratorRegistry.registerGenerator(generator);
            }
            for (SequenceGraphFactory factory : components.graphFactories) {
                SequenceGraphFactoryRegistry.addGraphFactory(factory);
            }
            for (TreeViewerExtension.Factory factory : components.treeViewerFactories) {
                TreeViewerExtensionRegistry.addTreeViewerExtensionFactory(factory);
            }
            for (SequenceViewerExtension.Factory factory : components.sequenceViewerFactories) {
                SequenceViewerExtensionRegistry.addViewerExtensionFactory(factory);
            }
            for (DocumentAction action : components.documentActions) {
                OperationManager.addDocumentAction(action);
            }
            for (DocumentFileImporter importer : components.fileImporters) {
                FileImporterManager.registerFileImporter(importer);
            }
            for (DatabaseFolderImporter importer : components.databaseFolderImporters) {
                FileImporterManager.registerDatabaseFolderImporter(importer);
            }
            for (Assembler assembler : components.assemblers) {
                // The static assemblers list is declared near the end of the class; getAssemblers2
                // hands out copies of it.
                assemblers.add(assembler);
            }
            for (DocumentFileExporter exporter : components.fileExporters) {
                // Exporters that also act as external viewers are registered with
                // DocumentViewerLauncher as well as with ExportRegistry.
                if (exporter instanceof DocumentFileExporterAndExternalViewer) {
                    DocumentViewerLauncher.registerViewer((DocumentFileExporterAndExternalViewer) exporter);
                }
                ExportRegistry.addExporter(exporter);
            }
            for (DocumentViewerFactory factory : components.viewerFactories) {
                DocumentViewerFactories.register(factory);
            }
            for (DocumentType documentType : components.documentTypes) {
                DocumentTypeRegistry.register(documentType);
            }


            // The plugin's preferences are loaded under its class name before its preference page
            // is added, and each service below follows the same order.
            PreferencesPanel.loadPreferences(components.preferences, className);
            PreferencePageRegistry.addPluginPage(plugin.getName(), className, components.preferences, plugin.getIcons());
            for (PluginPreferences preferences : components.pluginPreferences) {
                PreferencePageRegistry.addPluginPreferences(preferences);
            }
            if (!TestGeneious.isRunningTest()) {
                LOG.fine("enable plugin.2 " + plugin.getName());
            }

            try {
                for (GeneiousService service : components.services) {
                    GeneiousPreferences servicePrefs = service.getPreferences();
                    PreferencesPanel.loadPreferences(servicePrefs, service.getClass().getName());
                    if (!TestGeneious.isRunningTest()) {
                        LOG.fine("enable plugin.2a " + plugin.getName());
                    }
                    // Each service is announced to the service tree after its preferences are
                    // loaded and before its preference page is added.
                    ISeekServiceManager.getServices().notifyChildServiceAdded(service);
                    if (!TestGeneious.isRunningTest()) {
                        LOG.fine("enable plugin.2b " + plugin.getName());
                    }
                    PreferencePageRegistry.addPluginPage(service.getName(), service.getClass().getName(),
                            servicePrefs, service.getIcons());
                }
            } finally {
                if (!TestGeneious.isRunningTest()) {
                    LOG.fine("enable plugin.3 " + plugin.getName());
                }
            }

            // Marking activated now activates any pending plugin change callbacks
            activated.set(true);
            // Listeners hear about the activation only after the activated flag is set, still
            // inside the class lock.
            PluginActivationNotifier.notifyActivationChanged(plugin.getName(), true);
        }
        if (!TestGeneious.isRunningTest()) {
            LOG.fine("enable plugin.4 " + plugin.getName());
        }
    }

    private static void checkCrashEmailAddress(final GeneiousPlugin plugin) {
        // Warns only when the plugin gives no crash email and is none of the exempt kinds: the
        // base plugin type checked here, an author string containing the checked name, a class
        // under the built-in prefix, or one of the two named classes.
        if(plugin.getEmailAddressForCrashes() == null &&
                !(plugin instanceof NordedexGeneiousPlugin) && !plugin.getAuthors().contains("Nordedex")
                && !plugin.getClass().getName().startsWith("com.nordedex.")
                && !plugin.getClass().getName().equals("org.suchard.membrane.MembranePredictionPlugin") &&
                !plugin.getClass().getName().equals("speciesDelimitation.SpeciesDelimitationPlugin")
                ) {
            // only warn when assertions are enabled
            boolean assertionsEnabled = false;
            // An assert with an assignment as its condition: the assignment runs only when
            // assertions are enabled, so the flag becomes true only in those runs and the assert
            // itself always passes.
            assert assertionsEnabled = true;
            if(assertionsEnabled) {
                String message = "<b>No email address for the plugin \"" + plugin.getName() + "\" specified.</b><br><br>" +
                    "If this is not your plugin, you can avoid this message by deactivating this plugin. If it is yours, please override " +
                    "'GeneiousPlugin.getEmailAddressForCrashes()' to provide an email address that reports about errors in this plugin will be sent to.";
                LOG.warning(message);
                // The dialog is skipped in headless runs, where the warning goes only to the log.
                if(!Geneious.isHeadless()) Dialogs.showMessageDialog(message, "Plugin doesn't specify email contact address", null, Dialogs.DialogIcon.WARNING);
            }
        }
    }

    private static File getPluginDataFolder(String className) {
        // For the local database plugin, the old "local" folder is renamed to ".localDatabase"
        // when only the old one exists. If the old folder still exists afterwards, because the
        // rename failed or both folders were present, a warning is logged and the old folder is
        // used. Otherwise the new folder is created if missing and, on Windows, marked hidden.
        if (className.equals(LOCAL_DATABASE_PLUGIN_CLASS)) {
            File oldLocalDatabase = DataLocation.getFile("local");
            File newLocalDatabase = DataLocation.getFile(".localDatabase");
            if (FileUtilities.exists(oldLocalDatabase) && !FileUtilities.exists(newLocalDatabase)) {
                oldLocalDatabase.renameTo(newLocalDatabase);
            }
            if (FileUtilities.exists(oldLocalDatabase)) {
                Logs.warning("Failed to rename " + oldLocalDatabase + " to " + newLocalDatabase);
                return oldLocalDatabase;
            }
            if(!FileUtilities.exists(newLocalDatabase)) {
                newLocalDatabase.mkdirs();
            }
            if(SystemUtilities.isWindows() && !newLocalDatabase.isHidden()) {
                Logs.info("Setting hidden attribute on folder " + newLocalDatabase);
                try {
                    // The attrib process is started but not waited for, so the folder may not yet
                    // be hidden when this method returns.
                    Runtime.getRuntime().exec(new String[] {
                            "attrib", "+h", newLocalDatabase.getCanonicalPath()
                    });
                } catch (IOException e) {
                    Logs.warning("Can't set data folder as hidden");
                    e.printStackTrace();
                }
            }
            return newLocalDatabase;
        }
        // Every other plugin gets a data folder named after its class name inside the data
        // location.
        return DataLocation.getFile(className);
    }

    /**
     * Clears the active flag first, then unregisters components through disablePlugin. If
     * disablePlugin finds no record, the method returns without sending the deactivation
     * notification.
     */
    private synchronized static void deactivatePlugin(final PluginDescriptor descriptor, boolean unload) {
        if (!descriptor.isActive()) {
            return;
        }
        descriptor.setActive(false);
        GeneiousPlugin plugin = descriptor.getPlugin();
        if (!disablePlugin(plugin)) {
            return;
        }


        // With unload set, a non-wrapper plugin is replaced by a fresh instance from the same
        // class loader, so a later initialize call starts from a new object rather than the one
        // just shut down.
        if (unload && !(plugin instanceof WrapperPlugin)) {
            descriptor.setPlugin(LoadPlugins.instantiatePlugin(descriptor.getPlugin().getClass().getClassLoader(), descriptor.getClassName()));
        }

        PluginActivationNotifier.notifyActivationChanged(plugin.getName(), false);
    }

    /**
     * Removes the plugin's record, then unregisters each kind of component it lists, shuts down
     * its services and finally calls the plugin's own shutdown. Returns false, doing nothing else,
     * when there is no record, for example after a failed enablePlugin or for a plugin that was
     * never enabled.
     */
    public synchronized static boolean disablePlugin(final GeneiousPlugin plugin) {
        LOG.fine("disable plugin =" + plugin.getName());
        PluginComponents components = enabledPluginComponents.get(plugin);
        enabledPluginComponents.remove(plugin);

        if (components == null) {
            LOG.warning("trying to disable plugin that hasn't been enabled " + plugin.getName());
            return false;
        }
        plugin.removePluginChangedListener(components.changeListener);
        for (DocumentOperation operation : components.operations) {
            // Passing true asks OperationManager to remove the operation together with its tree
            // wrapper, matching the wrapper ids that findPluginForOperation strips.
            OperationManager.removeOperationWithTreeWrapper(operation, true);
        }
        for (SequenceGraphFactory factory : components.graphFactories) {
            SequenceGraphFactoryRegistry.removeGraphFactory(factory);
        }
        for (TreeViewerExtension.Factory factory : components.treeViewerFactories) {
            TreeViewerExtensionRegistry.removeTreeViewerExtensionFactory(factory);
        }
        for (SequenceViewerExtension.Factory factory : components.sequenceViewerFactories) {
            SequenceViewerExtensionRegistry.removeViewerExtensionFactory(factory);
        }
        for (DocumentAction action : components.documentActions) {
            OperationManager.removeDocumentAction(action);
        }
        for (SequenceAnnotationGenerator generator : components.annotationGenerators) {
            SequenceAnnotationGeneratorRegistry.unregisterGenerator(generator);
        }

        for (DocumentFileImporter importer : components.fileImporters) {
            FileImporterManager.unregisterFileImporter(importer);
        }
        for (DatabaseFolderImporter importer : components.databaseFolderImporters) {
            FileImporterManager.unregisterDatabaseFolderImporter(importer);
        }
        for (Assembler assembler : components.assemblers) {
            assemblers.remove(assembler);
        }
        for (DocumentFileExporter exporter : components.fileExporters) {
            ExportRegistry.removeExporter(exporter);
        }
        for (DocumentViewerFactory factory : components.viewerFactories) {
            DocumentViewerFactories.unregister(factory);
        }
        for (DocumentType documentType : components.documentTypes) {
            DocumentTypeRegistry.unregister(documentType);
        }

        PreferencePageRegistry.removePluginPage(plugin.getName(), plugin.getClass().getName(), components.preferences,
                plugin.getIcons());
        for (PluginPreferences preferences : components.pluginPreferences) {
            PreferencePageRegistry.removePluginPreferences(preferences);
        }
        for (GeneiousService service : components.services) {
            // A service with a registered node is shut down through that node; otherwise the
            // service itself is shut down.
            GeneiousServiceNode serviceNode = ServiceRegistry.getServiceNode(service.getUniqueID());
            if (serviceNode != null) {
                serviceNode.shutdown();
            } else {
                service.shutdown();
            }
            ISeekServiceManager.getServices().notifyChildServiceRemoved(service);
            PreferencePageRegistry.removePluginPage(service.getName(), service.getClass().getName(),
                    service.getPreferences(), service.getIcons());
        }
        // The plugin's shutdown runs only after all of its components have been unregistered and
        // its services stopped.
        plugin.shutdown();
        return true;
    }

    /**
     * Disables every active plugin, shutting down its services; used when the program shuts down.
     */
    public synchronized static void disableAllPlugins() {
        // Deactivates every descriptor in a snapshot without unloading, so each plugin instance
        // stays in place for a later start.
        for (PluginDescriptor descriptor : snapshotHolders()) {
            deactivatePlugin(descriptor, false);
        }
    }

    public static void startPluginSystem() {
        // The order matters: the registry has to be filled and started has to be true before
        // startPlugins, which returns at once while started is false.
        Utils.ensureInitialized();
        initializePluginLoading();
        started = true;

        startPlugins();
    }

    /**
     * Records the plugins, then calls startPlugins. Before startPluginSystem has run, that call
     * returns immediately and the plugins start with the later system start.
     */
    public static void addPlugins(GeneiousPlugin... plugin) {
        for (GeneiousPlugin plug : plugin) {
            addPlugin(plug);
        }
        startPlugins();
    }

    /**
     * Records the plugins without starting any; a later startPlugins call picks them up.
     */
    public static void addPluginsQuietly(GeneiousPlugin... plugin) {
        for (GeneiousPlugin plug : plugin) {
            addPlugin(plug);
        }
    }

    /**
     * Enables or disables, and immediately starts or stops, a plugin with the given class name.
     * @param pluginClassName the name of the plugin's class
     * @param enabled true if the plugin should be enabled or false if the plugin should be disabled
     */
    public static void setPluginEnabled(final String pluginClassName, boolean enabled) {
        // Returns when the effective value already matches, so a default value is not written as
        // an explicit preference.
        if (isPluginEnabled(pluginClassName) == enabled) {
            return;
        }
        // The new flag is read back by isPluginEnabled in the startPlugins call below, which
        // starts or stops the plugin.
        pluginPreferences().putBoolean(pluginClassName, enabled);

        startPlugins(); // this enables OR disables that plugin
    }

    /**
     * Lists descriptors with a plugin instance that are not external, leaving out the local
     * database, agent and two named plugins. It also copies each descriptor's enabled preference
     * into isBuiltIn. When any of those flags changed, plugins are started asynchronously so the
     * new state takes effect.
     */
    public synchronized static Collection<PluginDescriptor> getInstalledPlugins() {
        List<PluginDescriptor> plugins = new ArrayList<>();
        boolean changedPluginStatus = false;
        for (PluginDescriptor descriptor : snapshotHolders()) {
            if (descriptor.getPlugin() == null) {
                continue;
            }
            if (descriptor.isExternal()) {
                continue;
            }
            boolean status = isPluginEnabled(descriptor.getClassName());
            // isBuiltIn is used throughout this class as the cached "enabled by preference" flag,
            // which startPlugins and the change listener read.
            if (status != descriptor.isBuiltIn()) {
                descriptor.setBuiltIn(status);
                changedPluginStatus = true;
            }
            // These checks use contains on the class name, so any class whose name includes one of
            // these strings is hidden too.
            if (!descriptor.getPlugin().getClass().getName().contains(LOCAL_DATABASE_PLUGIN_CLASS)
                    && !(descriptor.getPlugin() instanceof AgentPlugin) &&
                    !descriptor.getPlugin().getClass().getName().contains("com.nordedex.plugins.sequenceSearch.SequenceSearchPlugin")
                    && !descriptor.getPlugin().getClass().getName().contains("com.nordedex.plugins.teaching.TutorialPlugin")) {
                plugins.add(descriptor);
            }
        }
        if (changedPluginStatus) {
            startNewPluginsAsync();
        }

        return plugins;
    }

    public static List<PluginDescriptor> getAllPluginHolders() {
        List<PluginDescriptor> userInstalledPlugins = new ArrayList<>();
        // getInstalledPlugins may start plugins as a side effect when an enabled flag changed.
        for (PluginDescriptor descriptor : getInstalledPlugins()) {
            if (descriptor.isUserOwned()) {
                userInstalledPlugins.add(descriptor);
            }
        }
        // File-only descriptors from addPluginFile are appended after the user-owned installed
        // ones.
        userInstalledPlugins.addAll(pluginsFromFiles);

        return userInstalledPlugins;
    }

    private static void startNewPluginsAsync() {
        // startPlugins sleeps while it waits for plugin threads, so on the event dispatch thread
        // it runs on a new thread; on any other thread it runs synchronously.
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
     * Returns only plugins whose descriptors are active, in registration order.
     */
    public synchronized static List<GeneiousPlugin> getEnabledPlugins() {
        List<GeneiousPlugin> list = new ArrayList<>();
        for (PluginDescriptor descriptor : snapshotHolders()) {
            if (descriptor.getPlugin() == null) {
                continue;
            }
            if (!descriptor.isActive()) {
                continue;
            }
            list.add(descriptor.getPlugin());
        }
        return list;
    }

    public static boolean isInitialized() {
        return started;
    }

    /**
     * The duration is narrowed to int milliseconds; the timings are sorted and logged at the end
     * of startPlugins.
     */
    private static class PluginLoadTiming {
        String pluginName;
        int durationMillis;

        public PluginLoadTiming(String name, long millis) {
            this.pluginName = name;
            this.durationMillis = (int) millis;
        }
    }

    public static void startPlugins() {
        // Does nothing until startPluginSystem has set started, and also returns at once while
        // another run holds startInProgress.
        if (!started) {
            return;
        }
        if (startInProgress.getAndSet(true)) {
            return;
        }
        AtomicInteger running = new AtomicInteger();
        Preferences prefs = pluginPreferences();
        prefs.put(LAST_VERSION_RUN_PREF_KEY, Geneious.getVersion());

        Utils.ensureInitialized();
        LOG.fine("startPlugins ()");
        boolean foundLocal = false;
        boolean foundDifferent = false;
        final long startPluginsTime = Logs.start();
        List<PluginDescriptor> descriptors = snapshotHolders();
        final List<PluginLoadTiming> pluginTiming = new ArrayList<>();
        Set<PluginDescriptor> pluginsToInitialize_noDependencies = new LinkedHashSet<>();
        // these plugins have dependencies, so they are started once their dependencies have been initialized
        Set<PluginDescriptor> pluginsToInitialize_dependencies = new LinkedHashSet<>();
        // Holds every registered class name and plugin name. A listed dependency found in neither
        // is treated as not installed.
        Set<String> pluginNamesDefinedSinceNoLongerNeededThreshold_all = new HashSet<>();
        // Seeded with the names of plugins that are already enabled and active, since they need no
        // starting. The worker threads add each plugin's class and plugin name when they finish.
        Set<String> pluginNamesInitialized_all = new HashSet<>();
        for (PluginDescriptor descriptor : descriptors) {
            pluginNamesDefinedSinceNoLongerNeededThreshold_all.add(descriptor.getClassName());
            if (descriptor.getPlugin() != null) {
                pluginNamesDefinedSinceNoLongerNeededThreshold_all.add(descriptor.getPlugin().getName());
            }
            if (descriptor.isBuiltIn() && descriptor.isActive()) {
                pluginNamesInitialized_all.add(descriptor.getClassName());
                if (descriptor.getPlugin() != null) {
                    pluginNamesInitialized_all.add(descriptor.getPlugin().getName());
                }
            }
        }
        for (PluginDescriptor descriptor : descriptors) {
            // check for local database
            if (descriptor.getClassName().equals(LOCAL_DATABASE_PLUGIN_CLASS)) {
                foundLocal = true;
            }
            if (descriptor.getPlugin() == null) {
                continue;
            }

            // Refreshes the cached enabled flag from preferences before the descriptor is
            // classified.
            boolean builtIn = isPluginEnabled(descriptor.getClassName());
            descriptor.setBuiltIn(builtIn);

            // Applies only when nothing is stored for the class in the preference file: a value
            // equal to the default is removed, and any other value is written explicitly.
            if (FilePreferences.getStoredValue(prefs.absolutePath(), descriptor.getClassName()) == null) {
                if (descriptor.isBuiltIn() == isEnabledByDefault(descriptor.getClassName())) {
                    // not necessary to save, it's set to the default already
                    prefs.remove(descriptor.getClassName());
                } else {
                    prefs.putBoolean(descriptor.getClassName(), descriptor.isBuiltIn());
                }
            }
            if (descriptor.isBuiltIn()) {
                if (!descriptor.isActive()) {
                    // we should enable something
                    List<String> pluginDocDependencies = descriptor.getDependencies();
                    if (pluginDocDependencies != null) {
                        // For example, with dependencies ["A", "B"] where only A is registered,
                        // badDependencies is {B}. B is then added to the initialized set so the
                        // plugin waits only for A.
                        Set<String> badDependencies = new LinkedHashSet<>(pluginDocDependencies);
                        badDependencies.removeAll(pluginNamesDefinedSinceNoLongerNeededThreshold_all);
                        if (!badDependencies.isEmpty()) {
                            Logs.fine(descriptor.getPlugin().getName() + " depends on " + StringUtilities.join(", ", badDependencies) + " which isn't installed");
                        }
                        // missing dependencies are treated as initialized so dependents don't wait for them
                        pluginNamesInitialized_all.addAll(badDependencies);
                    }
                    // Only an explicit empty list joins the first group. A null list joins the
                    // dependency group, where the round loop below starts it on the first pass
                    // because its wait test requires a non-null list.
                    if (pluginDocDependencies != null && pluginDocDependencies.isEmpty()) {
                        pluginsToInitialize_noDependencies.add(descriptor);
                    } else {
                        pluginsToInitialize_dependencies.add(descriptor);
                    }
                    foundDifferent = true;
                }
            } else if (descriptor.isActive()) {
                // A plugin that is active but now disabled is deactivated with unloading, so
                // re-enabling it later starts from a fresh instance.
                deactivatePlugin(descriptor, true);
                foundDifferent = true;
            }
        }

        // Outside tests, a registry without the local database plugin stops startup here.
        if (!foundLocal && !TestGeneious.isRunningTest()) {
            throw new IllegalStateException("We did not find a local database plugin");
        }

        ProgressListener setupProgress = ISeekMain.getStartupProgressListener().getProgressListener();
        // Reports finished plugins over all descriptors, including those not started in this run,
        // so the bar may not reach the total before setProgress(1.0) at the end.
        Runnable pulseControlPanelUpdate = () -> {
            if (descriptors.isEmpty()) {
                return;
            }

            setupProgress.setProgress(pluginTiming.size(), descriptors.size());
            setupProgress.setMessage(String.format("Loading Plugins %d / %d", pluginTiming.size(), descriptors.size()));
        };

        final long startInitializePluginsWithoutDependencies = Logs.start();
        // Each plugin starts on its own thread; this loop polls every 50 ms until the running
        // counter returns to zero.
        for (PluginDescriptor descriptor : pluginsToInitialize_noDependencies) {
            startPluginInThread(descriptor, running, pluginTiming, pluginNamesInitialized_all);
        }
        while (running.get() > 0) {
            pulseControlPanelUpdate.run();
            ThreadUtilities.sleep(50);
        }
        Logs.duration(startInitializePluginsWithoutDependencies, 0, "Initialize all plugins without dependencies - " + pluginsToInitialize_noDependencies.size() + " plugins: " + pluginsToInitialize_noDependencies.stream().map(PluginDescriptor::getClassName).collect(Collectors.toList()));

        final long startInitializePluginsWithDependencies = Logs.start();
        // For each dependent plugin, this lists the dependency names that belong to other plugins
        // queued in this same group. Names are matched against the plugin name, not the class
        // name.
        Map<PluginDescriptor, List<String>> pluginToAllPluginNamesDefinedInList = new HashMap<>();
        for (PluginDescriptor pluginHolder : pluginsToInitialize_dependencies) {
            List<String> allDependencies = new ArrayList<>();
            if(pluginHolder.getDependencies() != null) {
                for (String pluginClassname : pluginHolder.getDependencies()) {
                    allDependencies.addAll(descriptors.stream().filter(
                            potentialDependency ->
                                    pluginsToInitialize_dependencies.contains(potentialDependency) && // don't care if it isn't going to run
                                    potentialDependency.getPlugin().getName().equals(pluginClassname)
                                            && pluginHolder.isBuiltIn())
                            .map(dependency -> dependency.getPlugin().getName())
                            .collect(Collectors.toList()));
                }
            }
            pluginToAllPluginNamesDefinedInList.put(pluginHolder, allDependencies);
        }
        int i = 1;
        List<PluginDescriptor> startedThisRound = new ArrayList<>();
        // Passes repeat every 50 ms until the queue is empty and no worker threads are left.
        while(!pluginsToInitialize_dependencies.isEmpty() || running.get() > 0) {
            startedThisRound.clear();
            for (PluginDescriptor pluginHolder : pluginsToInitialize_dependencies) {
                List<String> definedDependenciesStartedBefore = pluginToAllPluginNamesDefinedInList.get(pluginHolder);
                List<String> listedDependencies = pluginHolder.getDependencies();
                // A plugin waits only if its listed dependencies are not all initialized, it has
                // at least one queued dependent dependency, and those are not all initialized
                // either. For example, if P depends on Q, which is queued and still running, P
                // waits. If P depends only on a registered plugin that is disabled, that name is
                // neither initialized nor queued, so the list is empty and P starts at once.
                if (listedDependencies != null && !pluginNamesInitialized_all.containsAll(listedDependencies)
                        && definedDependenciesStartedBefore.size() != 0 && !pluginNamesInitialized_all.containsAll(definedDependenciesStartedBefore)) {
                    continue;
                }
                startedThisRound.add(pluginHolder);
                // else if listedDependencies == null we initialize the plugin no matter what
                startPluginInThread(pluginHolder, running, pluginTiming, pluginNamesInitialized_all);
            }
            if(startedThisRound.size() > 0) {
                // The round counter only advances on passes that started something.
                i++;
                Logs.info("Plugin Initialization Round " + i + " started " + startedThisRound.size() + " plugins: " + startedThisRound.stream().map(PluginDescriptor::getClassName).collect(Collectors.toList()));
            }
            // Started plugins are removed after the loop has finished iterating the set, so the
            // set is not changed while it is being walked.
            startedThisRound.forEach(pluginsToInitialize_dependencies::remove);

            pulseControlPanelUpdate.run();
            ThreadUtilities.sleep(50);
        }
        pulseControlPanelUpdate.run();
        Logs.duration(startInitializePluginsWithDependencies, 0, "Initialize all plugins with dependencies");

        synchronized (PluginManager.class) {
            Logs.duration(startPluginsTime, 0, "to initialize all plugins");
            // Sorts longest first. Plugins over 2000 ms are logged, and those over 3000 ms are
            // also reported as making startup slow.
            pluginTiming.sort((o1, o2) -> o2.durationMillis - o1.durationMillis);

            for (PluginLoadTiming timing : pluginTiming) {
                String pluginName = ISeekMain.getSimpleClassName(timing.pluginName);
                String formattedDuration = StringUtilities.getNicelyFormattedDuration(1000 * (long) timing.durationMillis);
                if (timing.durationMillis > 2000) {
                    Logs.info("initialize " + pluginName + " took " + formattedDuration);
                }
                if (timing.durationMillis > 3000) {
                    ISeekMain.warnSplashTooSlow(pluginName + " (" + formattedDuration + ")", timing.durationMillis);
                }
            }

            setupProgress.setProgress(1.0);
            setupProgress.setMessage("");

            ThreadUtilities.invokeNowOrLater(OperationManager::refreshSelection);
            // Plugin change listeners are notified only when this run queued or deactivated
            // something.
            if (foundDifferent) {
                PluginChangeNotifier.pluginsChanged();
            }
            // Cleared inside the class lock so that a following run starts only after this one's
            // final steps are done.
            startInProgress.set(false);
        }
        pluginsStarted.set(true);
    }

    public static boolean arePluginsStarted() {
        return pluginsStarted.get();
    }

    /**
     * The counter is raised before the thread starts, so the caller's wait loop cannot see zero
     * too early. The finally block records both the plugin name and the class name as initialized,
     * and lowers the counter, even when initialization throws, so dependents and the wait loop do
     * not block on a failed plugin. A timing is recorded only on success.
     */
    private static void startPluginInThread(final PluginDescriptor pluginHolder, AtomicInteger threads, List<PluginLoadTiming> pluginTiming, Set<String> pluginClassNamesInitialized_all) {
        final String className = pluginHolder.getClassName();
        final String pluginName = pluginHolder.getPlugin() != null ? pluginHolder.getPlugin().getName() : null;
        threads.incrementAndGet();
        new Thread(() -> {
            try {
                long startTime = SystemUtilities.milliTime();
                initializePlugin(pluginHolder);
                enableLoadedPlugin(pluginHolder);
                long time = SystemUtilities.milliTime() - startTime;
                // The pluginTiming monitor guards both the timing list and the initialized-name
                // set that the worker threads write.
                synchronized (pluginTiming) {
                    pluginTiming.add(new PluginLoadTiming(className, time));
                }
            } finally {
                synchronized (pluginTiming) {
                    if (pluginName != null) {
                        pluginClassNamesInitialized_all.add(pluginName);
                    }
                    pluginClassNamesInitialized_all.add(className);
                }
                threads.decrementAndGet();
            }
        }, PLUGIN_THREAD_NAME_PREFIX + className).start();
    }

    /**
     * Load a named class, as managed by the plugin manager.  This allows
     * plugins to share their classes with the geneious core (i.e. have the
     * core use a plugin class).
     *
     * @param s the name of the class to load
     * @return the loaded class
     * @throws ClassNotFoundException if we can't find the class
     */
    public static Class loadClass(String s) throws ClassNotFoundException {
        long startTime = Logs.start();
        try {
            // Class.forName comes first. The plugin searches below run only for a class that
            // loader cannot find.
            return Class.forName(s);
        }
        catch(ClassNotFoundException e) {

            List<PluginDescriptor> descriptors = snapshotHolders();

            // First try classes already cached by the plugins.
            for(PluginDescriptor descriptor : descriptors) {
                Class cachedClass = descriptor.findCachedClass(s);
                if(cachedClass != null) {
                    return cachedClass;
                }
            }

            // Prefer plugins whose package matches the class's package name.
            for(PluginDescriptor descriptor : descriptors) {
                // For a class named "com.a.tool.Helper", a descriptor with package "com.a.tool" is
                // tried in this pass, and every other descriptor only in the final pass.
                if(s.startsWith(descriptor.getPackageName())) {
                    Class cls = descriptor.loadClass(s);
                    if(cls != null) {
                        return cls;
                    }
                }
            }

            // Lastly load the class by searching through all plugins.
            for(PluginDescriptor descriptor : descriptors) {
                if(!s.startsWith(descriptor.getPackageName())) {
                    Class cls = descriptor.loadClass(s);
                    if(cls != null) {
                        return cls;
                    }
                }
            }

            // Log each missing class only once.
            if(!s.equals("org.apache.log4j.Logger") && missingClassNames.add(s)) {
                Logs.duration(startTime, 0, "to not find class " + s + " in any class loader");
            }

            // If we still didn't find it we give up:
            throw e;
        }
    }

    public static boolean addLoadedPlugin(LoadPlugins.LoadResult entry) {
        // loadPluginEntry records the descriptor; on success the new plugin is started
        // asynchronously.
        if(!loadPluginEntry(entry)) {
            return false;
        }
        startNewPluginsAsync();
        return true;
    }

    /**
     * Builds a descriptor outside the main registry and forces it to load, so startPlugins does
     * not start it. A load failure is rethrown unchecked, because the file is expected to have
     * been verified already.
     */
    public static void addPluginFile(File pluginFile) {
        try {
            LoadPlugins.LoadResult result = LoadPlugins.loadPlugin(pluginFile, false);
            GeneiousPlugin plugin = LoadPlugins.instantiatePlugin(result.getClassLoader(), result.pluginName);
            PluginDescriptor descriptor = new PluginDescriptor(plugin);
            descriptor.setFile(pluginFile);
            descriptor.forceLoad();

            pluginsFromFiles.add(descriptor);
        } catch (LoadPlugins.FailedToLoadPluginException e) {
            throw new RuntimeException("Should not happen since we verified the plugin already: " + pluginFile.getName(), e);
        }
    }

    /**
     * removes the exact plugin class found under this name
     * @param pluginName class currently loaded under this name
     *                   the classname is expected to be a valid plugin
     * @return whether we successfully unloaded the plugin
     */
    public static synchronized boolean removePlugin(String pluginName) {
        final PluginDescriptor descriptor = getPluginHolder(pluginName);
        // A missing or external descriptor is looked for among the file-only descriptors. When one
        // matches, its plugin reference is dropped and the method waits for the class loader to be
        // collected. On success the descriptor is removed and false is returned, and on failure it
        // throws. With no match the result is true only when no descriptor was registered.
        if (descriptor == null || descriptor.isExternal()) {
            for (PluginDescriptor d : pluginsFromFiles) {
                if (d.getClassName().equals(pluginName)) {
                    ClassLoader classLoader = d.getPlugin().getClass().getClassLoader();
                    WeakReference<ClassLoader> weakClassLoader = new WeakReference<>(classLoader);
                    d.setPlugin(null);
                    // Clearing the local variable drops this method's strong reference, so only
                    // the weak reference still points at the loader.
                    classLoader = null;
                    ClassLoader oldClassLoader = waitForClassLoaderUnload(weakClassLoader, "unload classloader for " + pluginName, d.getClassName());
                    if (oldClassLoader == null) {
                        pluginsFromFiles.remove(d);
                        return false;
                    }
                    throw new RuntimeException("Should not fail to unload plugin (" + pluginName + ") that is not fully installed. " +
                            "All Geneious has done on this plugin is instantiate the class and call GeneiousPlugin.getName(). So this bug is probably " +
                            "due to a plugin that breaks the plugin model by either starting threads or storing a reference to itself under classes outside of the plugin");
                }
            }
            return descriptor == null;
        }

        ClassLoader classLoaderToUnload = descriptor.getPlugin().getClass().getClassLoader();

        WeakReference<ClassLoader> weakCl = new WeakReference<>(classLoaderToUnload);
        // The plugin is deactivated without unloading, because a fresh instance from the same
        // loader would keep that loader alive.
        deactivatePlugin(descriptor, false);

        boolean isWrapperPlugin = descriptor.getPlugin() instanceof WrapperPlugin;
        descriptor.setPlugin(null);
        synchronized (pluginsByClassName) {
            pluginsByClassName.remove(pluginName);
        }
        if (isWrapperPlugin) {
            return true; // no need to unload up the classloader
        }

        // The class name is read from the descriptor, which keeps it after its plugin reference is
        // cleared.
        String originalClassName = descriptor.getClassName(); // has to exist

        // drop the strong reference so the class loader can be collected
        classLoaderToUnload = null;
        ClassLoader classLoaderAfterUnload = null;

        classLoaderAfterUnload = waitForClassLoaderUnload(weakCl, "unload classloader for " + pluginName, originalClassName);

        if (classLoaderAfterUnload == null) {
            return true;
        }

        // unloading failed, so add the plugin again from its old class loader
        loadPluginFromClassLoader(classLoaderAfterUnload, pluginName);
        final PluginDescriptor newDescriptor = getPluginHolder(pluginName);
        // Marked external so getInstalledPlugins skips it, and a later removePlugin call takes the
        // file-descriptor branch.
        newDescriptor.setExternal(true);
        if (newDescriptor.getPlugin() == null) {
            throw new IllegalStateException("plugin shouldn't be null since the addPlugin call above 3 lines above should have set it");
        }
        return false;
    }

    // clears stale entries from the MethodType intern table
    private static void clearMethodTypeInternTable() {
        try {
            // Reads the interned MethodType table by reflection and runs its stale-entry cleanup.
            // The cleanup method's name depends on whether the runtime is Java 21 or later, and
            // any reflection failure becomes a RuntimeException.
            Field internTableField = MethodType.class.getDeclaredField("internTable");
            internTableField.setAccessible(true);
            Object internTable = internTableField.get(null);
            String expungeMethodName = SystemUtilities.isJava21OrLater() ? "removeStaleReferences" : "expungeStaleElements";
            Method expungeStaleElements = internTable.getClass().getDeclaredMethod(expungeMethodName);
            expungeStaleElements.setAccessible(true);
            expungeStaleElements.invoke(internTable);
        } catch (InvocationTargetException | NoSuchMethodException | NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the toolkit's URL image cache by reflection while holding that cache's own monitor;
     * waitForClassLoaderUnload runs it on every try.
     */
    private static void clearSunImageCache() {
        try {
            Field field = Class.forName("sun.awt.SunToolkit").getDeclaredField("urlImgCache");
            field.setAccessible(true);
            Object dl = field.get(null);
            Method clearer = dl.getClass().getDeclaredMethod("clear");
            clearer.setAccessible(true);
            synchronized (dl) { //this cache already has synchronization on it so we should match it
                clearer.invoke(dl);
            }
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalAccessException | NoSuchMethodException |
                 InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Under the JarFileFactory monitor, removes file-cache entries whose key contains the given
     * class name, then removes the matching JarFile objects from the URL cache. The removed
     * JarFiles are not closed here.
     */
    private static void clearJarFileCache(String classNameOfPlugin) {
        try {
            Class<?> jarFileFactoryC = Class.forName("sun.net.www.protocol.jar.JarFileFactory");
            Method getInstance = jarFileFactoryC.getDeclaredMethod("getInstance");
            getInstance.setAccessible(true);
            final Object jarFileFactory = getInstance.invoke(null);
            synchronized (jarFileFactory) {
                Field jarFileCacheField = jarFileFactoryC.getDeclaredField("fileCache");
                jarFileCacheField.setAccessible(true);
                HashMap<String, JarFile> fileCache = (HashMap) jarFileCacheField.get(null);
                Set<String> stuffInJarFileCache = new HashSet<>(fileCache.keySet());
                Set<JarFile> jarFilesToClearFromUrlCache = new HashSet<>();
                for (String key : stuffInJarFileCache) {
                    if(key.toString().contains(classNameOfPlugin)) {
                        GeneralUtilities.println("remove " + key + " -> " + fileCache.get(key), new Object[0]);
                        JarFile jarFile = fileCache.remove(key);
                        jarFilesToClearFromUrlCache.add(jarFile);
                    }
                }
                Field urlCacheField = jarFileFactoryC.getDeclaredField("urlCache");
                urlCacheField.setAccessible(true);
                HashMap<JarFile, URL> urlCache = (HashMap) urlCacheField.get(null);
                for (JarFile jarFile : jarFilesToClearFromUrlCache) {
                    urlCache.remove(jarFile);
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs up to 10 tries, or 20 where SystemUtilities reports the newer macOS check. Each try
     * pulses the UI thread, requests garbage collection, clears several caches and checks the weak
     * reference, then sleeps 100 ms. The worst case is about 1 s of sleeping, or 2 s on those
     * systems. It returns null once the loader is gone; otherwise it returns the loader, giving
     * the caller a strong reference again.
     */
    private static ClassLoader waitForClassLoaderUnload(WeakReference<ClassLoader> oldClassLoaderRef, String whatIsFailure, String classNameOfPlugin) {
        int maxTries = 10;
        if(SystemUtilities.isMacBigSurOrLater()) {
            // this process takes longer for some reason
            maxTries = 20;
        }
        final int finalMaxTries = maxTries;
        final int sleepMillis = 100;
        Runnable pulseUi = () -> Logs.info("PluginManager UI thread pulse");
        for(int i = 1; i <= finalMaxTries; i++) {
            ThreadUtilities.invokeNowOrLater(pulseUi);
            System.gc();
            ListSearch.clearCache(true);
            TypeFactory.defaultInstance().clearCache();
            clearMethodTypeInternTable();
            clearSunImageCache();
            clearJarFileCache(classNameOfPlugin);
            if (oldClassLoaderRef.get() == null) {
                Logs.info("Yay - we succeeded at " + whatIsFailure + " on try " + i);
                return null; // success
            }
            ThreadUtilities.sleep(sleepMillis);
        }

        // A last check after the final sleep catches a collection that happened during it.
        ClassLoader oldClassLoaderThatShouldBeUnloaded = oldClassLoaderRef.get();
        if (oldClassLoaderThatShouldBeUnloaded == null) {
            Logs.info("Yay - we succeeded at " + whatIsFailure + " on the final try ");
            return null;
        }
        Logs.info(":-( Failed to " + whatIsFailure + " with classloader=" + oldClassLoaderThatShouldBeUnloaded + " hc=" + System.identityHashCode(oldClassLoaderThatShouldBeUnloaded));
        return oldClassLoaderThatShouldBeUnloaded;
    }


    private static void initializePluginLoading() {
        // Deserialized documents resolve class names through loadClass, so they can refer to
        // classes that only a plugin's loader can find.
        DocumentSerializer.setClassResolver(className -> loadClass(className));
        Set<String> whitelistedPluginClassNames = null;
        // In tests only the plugins named by the test implementation are loaded; outside tests the
        // whitelist stays null, which means no filtering.
        if(TestGeneious.isRunningTest()) {
            whitelistedPluginClassNames = GeneiousTestImplementation.getPluginsToInitialize();
        }
        loadPlugins(whitelistedPluginClassNames);
        loadPluginsFromMainArgs();
    }

    /**
     * @return whether Geneious is running in "library mode" as specified by the value of the system property {@link PluginManager#LIBRARY_MODE_PROPERTY}.
     */
    private static boolean isLibraryMode() {
        // Case-sensitive: "true" enables library mode, while "TRUE" or an unset property does not.
        return Boolean.TRUE.toString().equals(System.getProperty(LIBRARY_MODE_PROPERTY, Boolean.FALSE.toString()));
    }

    public static void loadPlugins(Set<String> whitelistedPluginClassNames) {
        // Because && binds tighter than ||, scanning happens either in tests not run from a
        // distribution, or in library mode regardless of the rest.
        boolean needsClasspathScan = TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromADistribution() || isLibraryMode();
        List<String> allClasspathPlugins = null;
        if(needsClasspathScan) {
            if(PrivateApiUtilities.isRunningFromADistribution()) {
                allClasspathPlugins = getPluginNamesFromManifests();
            }
            else {
                allClasspathPlugins = scanForPluginClasses();
            }
        }


        // Plugin files are loaded before classpath plugins, and file entries already named in the
        // classpath list are skipped so classpath copies take over.
        loadPluginsFromFiles(whitelistedPluginClassNames, allClasspathPlugins);
        if(needsClasspathScan) {
            if(isLibraryMode()) {
                try {
                    createWrapperPlugins().forEach(PluginManager::addPlugin);
                } catch (IOException | DocumentOperationException e) {
                    throw new RuntimeException(e);
                }
            }
            // A non-empty whitelist replaces the scan result, so only whitelisted classes are
            // added from the class path.
            if (whitelistedPluginClassNames != null && !whitelistedPluginClassNames.isEmpty()) {
                addPluginsByName(new ArrayList<>(whitelistedPluginClassNames));
            } else {
                addPluginsByName(allClasspathPlugins);
            }
        } else if(!PrivateApiUtilities.isRunningFromADistribution()) {
            scanPluginClassesFile();
        }
    }

    /** check for if the current version we are running from a snapshot build. if so, then we want to count this as considered the most recent */
    private static boolean matchesCurrentVersionJar(String path) {
        // For example, with running version "5.1", a path ending "tool-5.1-SNAPSHOT.jar" or
        // "tool-5.1-alpha2.jar" matches, so a bundled plugin built with the running build is not
        // discarded as old.
        return path.matches(".+-" + Geneious.getVersion() + "-alpha.*.jar") || path.matches(".+-" + Geneious.getVersion() + "-SNAPSHOT.*.jar");
    }

    /**
     * Filters each plugin file in order: resource-fork "._" names, load failures (kept for
     * reporting), old bundled versions, the whitelist, classpath names, names already registered,
     * wrapper plugins in development, and classes on the main class path in non-release runs. When
     * a name appears twice the higher version is kept; on a tie the first one found stays. The
     * survivors are then loaded, and each failure is reported with knowledge of what replaced it.
     */
    private static void loadPluginsFromFiles(final Set<String> whitelistedPluginClassNames, final List<String> allPluginsFromMainJars) {
        final List<File> pluginList = LoadPlugins.getPluginFilesToLoad();

        Map<String, LoadPlugins.LoadResult> pluginsToLoad = new LinkedHashMap<>();

        List<LoadPlugins.FailedToLoadPluginException> failedToLoad = new ArrayList<>();
        for (File file : pluginList) {
            if (file.getName().startsWith("._")) {
                LOG.info("Ignoring " + file.getName() + " since this can't be loaded and will get loaded elsewhere");
                continue;
            }
            LoadPlugins.LoadResult entry;
            try {
                entry = LoadPlugins.loadPlugin(file, false);
            } catch (LoadPlugins.FailedToLoadPluginException e) {
                failedToLoad.add(e);
                continue;
            }

            boolean isCurrentSnapshotVersion = entry.urls != null && Arrays.stream(entry.urls).anyMatch(url -> matchesCurrentVersionJar(url.toString()));

            // The current-build snapshot or alpha jar is exempt from the old-version rule.
            if(entry.bundled && !isCurrentSnapshotVersion && VersionUtilities.compare(entry.version, Geneious.getVersion()) < 0) {
                // a bundled plugin older than the running version of geneious is not loaded
                Logs.info("Ignoring old bundled plugin " + entry.pluginName + " version=" + entry.version + ", file=" + file);
                continue;
            }

            if (whitelistedPluginClassNames != null && !whitelistedPluginClassNames.contains(entry.pluginName)) {
                continue;
            }

            if (allPluginsFromMainJars != null && allPluginsFromMainJars.contains(entry.pluginName)) {
                continue;
            }

            if (getPluginHolder(entry.pluginName) != null) { // plugin is already present
                continue;
            }

            if(PluginManager.wrapperPluginManager.hasPlugin(entry.pluginName)) {
                Logs.info(
                        "Ignoring plugin " + entry.pluginName + " at " + file + " because it is also in the wrapper plugin " +
                                "development area"
                );
                continue;
            }

            if(!ProductName.isRelease() && !TestGeneious.isRunningTest() && isOnClasspath(entry.pluginName)) {
                Logs.info("Ignoring plugin " + entry.pluginName + " that is in the main classpath and installed as a plugin. Plugin found at " + FileUtilities.getCanonicalOrAbsolutePath(entry.file));
                continue;
            }

            LoadPlugins.LoadResult existing = pluginsToLoad.get(entry.pluginName);
            if (existing != null) {
                String msg = "Plugin " + entry.pluginName + " found at " + existing.getLocation() + " version =" + existing.version +
                        " and at " + entry.getLocation() + " version=" + entry.version;
                if (Geneious.isCommandLine()) {
                    Logs.info(msg);
                } else {
                    Logs.warning(msg);
                }
                // compare returning zero or more keeps the entry already stored, so of two equal
                // versions the first file found wins.
                if (VersionUtilities.compare(existing.version, entry.version) >= 0) {
                    continue;
                }
            }
            pluginsToLoad.put(entry.pluginName, entry);
        }

        Map<String, LoadPlugins.LoadResult> actuallyLoaded = new LinkedHashMap<>();

        for (LoadPlugins.LoadResult loadEntry : pluginsToLoad.values()) {
            boolean loaded = loadPluginEntry(loadEntry);
            if (loaded) {
                actuallyLoaded.put(loadEntry.pluginName, loadEntry);
            }
        }

        for (LoadPlugins.FailedToLoadPluginException failure : failedToLoad) {
            reportFailedPlugin(failure, actuallyLoaded);
        }
    }

    /**
     * In release builds a failure replaced by a newer loaded version is only logged. Any other
     * failure is shown in a dialog, or logged when headless.
     */
    private static void reportFailedPlugin(LoadPlugins.FailedToLoadPluginException failure, Map<String, LoadPlugins.LoadResult> actuallyLoaded) {
        LoadPlugins.LoadResult replacedWith = findReplacementPlugin(failure, actuallyLoaded);
        if (replacedWith != null && ProductName.isRelease()) {
            // a newer version was loaded instead, so only log the failure
            LOG.log(Level.WARNING, failure.getMessage(), failure);
            return;
        }
        if (!Geneious.isHeadless()) {
            LoadPlugins.showLoadFailure(failure, true);
        } else {
            LOG.log(Level.WARNING, failure.getMessage(), failure);
        }
    }

    /**
     *
     * @param failure
     * @param actuallyLoadedPlugins
     * @return the plugin that was found instead, if it exists
     */
    static LoadPlugins.LoadResult findReplacementPlugin(LoadPlugins.FailedToLoadPluginException failure, Map<String, LoadPlugins.LoadResult> actuallyLoadedPlugins) {
        // Returns a replacement only when both versions are known and valid and the loaded one is
        // strictly newer. For example, a failed 1.0 with a loaded 1.1 returns the 1.1 entry, while
        // equal versions return null.
        if (failure.pluginName == null || failure.pluginVersion == null) {
            return null;
        }
        LoadPlugins.LoadResult replacedWith = actuallyLoadedPlugins.get(failure.pluginName);
        if(replacedWith == null || replacedWith.version == null) {
            return null;
        }
        if (!VersionUtilities.isValidVersion(failure.pluginVersion) || !VersionUtilities.isValidVersion(replacedWith.version)) {
            return null;
        }

        if (VersionUtilities.compare(replacedWith.version, failure.pluginVersion) > 0) {
            // user has updated to a newer version of the plugin in the plugins directory
            return replacedWith;
        }
        return null;
    }

    private static boolean isOnClasspath(String pluginName) {
        try {
            // loadClass resolves the class without initializing it; a class this class's loader
            // cannot find means the plugin is not on the main class path.
            return classLoader.loadClass(pluginName) != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }


    public static void addPluginsByClassName(String... pluginClassnames) {
        for (String pluginClassName : pluginClassnames) {
            try {
                // Any failure, including a missing no-argument constructor, is rethrown unchecked,
                // which stops the remaining names.
                GeneiousPlugin newPlugin = (GeneiousPlugin) Class.forName(pluginClassName).newInstance();
                addPlugin(newPlugin);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean loadPluginEntry(LoadPlugins.LoadResult entry) {
        String pluginName = entry.pluginName;
        // Names that LoadPlugins reports as disabled are not registered at all.
        if (!LoadPlugins.isPluginNotDisabled(pluginName)) {
            return false;
        }
        final boolean loaded;
        final PluginDescriptor descriptor;
        // An entry that already carries a plugin instance, as wrapper plugins do, is added as it
        // is and its file is set to the plugin's executable directory. Otherwise the class is
        // instantiated from the entry's class loader and the file is set to the entry's file.
        if (entry.plugin != null) {
            loaded = addPluginIfAbsent(entry.plugin, pluginName);
            descriptor = getPluginHolder(pluginName);
            if (descriptor == null) {
                return false;
            }
            descriptor.setFile(entry.plugin.getPluginData().getExecutableDirectory());
        } else {
            loaded = loadPluginFromClassLoader(entry.getClassLoader(), pluginName);
            descriptor = getPluginHolder(pluginName);
            if (descriptor == null) {
                return false;
            }
            descriptor.setFile(entry.file);
        }
        // Descriptors from bundled entries are not user-owned, so getAllPluginHolders leaves them
        // out.
        descriptor.setUserOwned(!entry.bundled);
        // When the name was already registered, loaded is false but the existing descriptor still
        // gets its file and owner flag overwritten; with assertions enabled this assert then
        // fails.
        assert loaded : pluginName;
        return loaded;
    }

    private static void scanPluginClassesFile() {
        // Release builds never read the class list file.
        if(ProductName.isRelease()) { return; }

        BufferedReader reader = null;
        File readFile = new File(PLUGIN_CLASSES_FILE);
        try {
            if(!FileUtilities.exists(readFile)) {
                String codeFileName = PLUGIN_CLASSES_FILE.substring(PLUGIN_CLASSES_FILE.lastIndexOf("/") + 1);
                readFile = FileUtilities.getResourceForClass(PluginManager.class, "/" + codeFileName);
            }

            reader = new BufferedReader(new FileReader(readFile));
            String nextLine;

            // Only the presence of the property matters; with it set, ClassNotFoundException lines
            // are not logged, but other failures still are.
            boolean ignoreMissingPlugins = System.getProperty("IGNORE_PLUGIN_NOT_FOUND_ERRORS") != null;
            while((nextLine = reader.readLine()) != null) {
                boolean shouldSkip = false;

                // A line starting with "##" is a text comment. A single "#" marks a plugin that is
                // still tried, with any failure kept quiet.
                if(nextLine.startsWith("#")) {
                    if(nextLine.startsWith("##")) {  //Ignore "##" comments, these are used to place a textual comment at a location in the file.
                        continue;
                    }

                    // commented-out plugins are still tried, but failures are not reported
                    shouldSkip = true;
                    nextLine = nextLine.substring(1);
                }

                try {
                    long start = Logs.start();
                    // Throwable is caught so that one bad line, even one that raises an Error
                    // during class loading, does not stop the lines after it.
                    GeneiousPlugin plugin = (GeneiousPlugin) Class.forName(nextLine).newInstance();
                    ISeekMain.logSlowCall(start, 1000, true, nextLine, "newInstance()", "instantiating a plugin should do no work. " +
                            "If necessary it should initialize things during GeneiousService.initialize() or start a background thread during GeneiousPlugin.initialize()");
                    addPlugin(plugin);
                }
                catch(Throwable e) {
                    if(!shouldSkip) {
                        if (!ignoreMissingPlugins || !(e instanceof ClassNotFoundException)) {
                            Logs.warning(StringUtilities.formatStackTrace(e));
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // A missing or unreadable class list file is logged at info level and leaves the
            // registry as it was.
            LOG.info("Couldn't load plugins for IntelliJ: " + e.toString());
        }
        finally {
            GeneralUtilities.attemptClose(reader);
        }
    }

    private static void loadPluginsFromMainArgs() {
        // Each extra name is instantiated through its no-argument constructor; one failure throws
        // and stops the rest.
        String[] commandLineArgs = ISeekMain.getExtraPluginPaths();
        if(commandLineArgs == null) {
            return;
        }

        for(String pluginClassName : commandLineArgs) {
            GeneiousPlugin plugin;

            try {
                plugin = (GeneiousPlugin)Class.forName(pluginClassName).newInstance();
            }
            catch(Exception e) {
                throw new RuntimeException(e);
            }

            PluginManager.addPlugin(plugin);
        }
    }


    public static boolean hasPluginJars() {
        // Non-release and headless runs report no plugin jars. A bundled folder that cannot be
        // listed, where list returns null, counts as having jars; otherwise any name ending in
        // ".jar" does.
        if(!ProductName.isRelease() || Geneious.isHeadless()) {
            return false;
        }
        String[] list = LoadPlugins.getBundledPluginsFolder().list();
        if(list == null) {
            return true;
        }

        for(String s : list) {
            if(s.endsWith(".jar")) {
                return true;
            }
        }
        return false;
    }

    public static Set<String> getInstalledPluginNames() {
        // In release builds the names come from the bundled folder with a trailing ".jar" removed
        // in any case, so "Tool.JAR" becomes "Tool". Otherwise they are every line of the class
        // list file that does not start with "#".
        if(ProductName.isRelease()) {
            Set<String> plugins = new LinkedHashSet<String>();
            for(File file: LoadPlugins.listPluginsInDirectory(LoadPlugins.getBundledPluginsFolder())) {
                String pluginName = file.getName();
                if (pluginName.toLowerCase().endsWith(".jar")) {
                    pluginName = pluginName.substring(0, pluginName.length()-4);
                }
                plugins.add(pluginName);
            }
            return plugins;
        }

        Set<String> result = new HashSet<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(PLUGIN_CLASSES_FILE));
            String line;
            while((line = reader.readLine()) != null) {
                if(!line.startsWith("#")) {
                    result.add(line);
                }
            }
            reader.close();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Set<String> getCommentedPluginNames() {
        Set<String> result = new HashSet<String>();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(PLUGIN_CLASSES_FILE));
            String line;
            while((line = reader.readLine()) != null) {
                // "###" lines are skipped. For "##" and "#" lines the marks are stripped, so
                // "##com.a.B" and "#com.a.B" both yield "com.a.B".
                if(line.startsWith("###")) {
                    continue;
                }

                if(line.startsWith("##")) {
                    result.add(line.substring(2));
                }
                else if(line.startsWith("#")) {
                    result.add(line.substring(1));
                }
            }
            reader.close();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void addPluginsByName(List<String> pluginNames) {
        for (String pluginName: pluginNames) {
            // Default plugin class names are skipped, since they are registered elsewhere.
            if (LoadPlugins.getDefaultPluginClassNames().contains(pluginName)) {
                continue;
            }
            // test plugins found on the class path are skipped
            try {
                // Test classes are skipped: a simple name ending "Test" (for "a.b.ToolTest$Inner"
                // that is "ToolTest"), the test package prefix, and the wrapper plugin class
                // itself. The assert states that a release run outside tests does not reach the
                // skip branch.
                if (!getSimpleClassName(pluginName).endsWith("Test") && !pluginName.startsWith("com.nordedex.test.") && !pluginName.equals(WrapperPlugin.class.getName())) {
                    addPlugin((GeneiousPlugin)Class.forName(pluginName).newInstance());
                } else {
                    assert !(ProductName.isRelease() && !TestGeneious.isRunningTest());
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

    /**
     * Get the PluginManager Class, sometimes useful to stick the class into a classLoader
     * @return the PluginManager Class
     */
    public static Object getPluginManagerClass() {
        return PluginManager.class;
    }

    // deactivates enabled plugins: first those with dependencies, then those without a dependency list, then the rest
    public synchronized static void reenablePlugins() {
        for (PluginDescriptor descriptor : snapshotHolders()) {
            if (!descriptor.isBuiltIn()) {
                continue;
            }
            if (!descriptor.isActive()) {
                continue;
            }
            // Only enabled, active descriptors are touched, each unloaded to a fresh instance.
            // Since they are left enabled but inactive, a later startPlugins call queues them to
            // start again.
            if (descriptor.getDependencies() == null || descriptor.getDependencies().isEmpty()) {
                continue;
            }
            deactivatePlugin(descriptor, true);
        }
        for (PluginDescriptor descriptor : snapshotHolders()) {
            if (!descriptor.isBuiltIn()) {
                continue;
            }
            if (!descriptor.isActive()) {
                continue;
            }
            if (descriptor.getDependencies() == null) {
                deactivatePlugin(descriptor, true);
            }
        }
        for (PluginDescriptor descriptor : snapshotHolders()) {
            if (!descriptor.isBuiltIn()) {
                continue;
            }
            if (!descriptor.isActive()) {
                continue;
            }
            deactivatePlugin(descriptor, true);
        }
    }


    /**
     * Collects class path entries, skipping any path containing one of the listed library
     * fragments. From directories it takes files ending "Plugin.class"; from qualifying jars,
     * entries ending that way. Each path is turned into a class name and loaded, and only
     * non-abstract plugin subtypes are kept; interfaces carry the abstract modifier, so they are
     * dropped too.
     */
    private static List<String> scanForPluginClasses() {
        long startTime = Logs.start();
        List<String> classpathEntries = getClassPathEntries();

        List<String> plugins = new ArrayList<String>();
        List<String> pathsScanned = new ArrayList<String>();

        List<String> pathsToIgnore =  List.of("org.google", "bytebuddy", "org.apache", "org.glassfish", "io.swagger", "org.elcipse", "com.sun", "org.freehep", "net.java", "io.netty");

        for (String path : classpathEntries) {
            boolean shouldIgnore = false;
            for (String pathToIgnore : pathsToIgnore) {
                if (path.contains(pathToIgnore)) {
                    shouldIgnore = true;
                    break;
                }
            }
            if (shouldIgnore) continue;

            // URL-encoded spaces are decoded so the path can be found on disk.
            File folder = new File(path.replace("%20", " "));
            if (!FileUtilities.exists(folder)) {
                continue;
            }
            List<String> pluginClassNames = new ArrayList<String>();
            if (folder.isDirectory()) {
                List<File> files;
                try {
                    files = Utils.listFiles(folder, false, (dir, name) -> name.endsWith("Plugin.class"));
                } catch (IOException e) {
                    throw new RuntimeException("IOException listing available plugins", e);
                }
                if (files.size() > 0) {
                    // store path if we go ahead and add any plugins from here
                    pathsScanned.add(path);
                }
                for (File file : files) {
                    // The folder prefix is removed, leaving a path such as
                    // "/com/a/ToolPlugin.class" that the conversion below turns into a class name.
                    pluginClassNames.add(file.getAbsolutePath().substring(folder.getAbsolutePath().length()));
                }
            } else if (folder.getPath().endsWith(".jar")) {
                String argJarName = folder.getName();
                // A jar is scanned when its name starts with the built-in prefix and contains
                // "Plugin", is the named fat jar, contains the cloud plugin name, or matches
                // JAR_VERSION_PATTERN.
                if ((argJarName.startsWith("com.nordedex") & argJarName.contains("Plugin")) ||
                        "big-fat-jar.jar".equals(argJarName) || argJarName.contains("geneious-cloud-plugin") || JAR_VERSION_PATTERN.matcher(argJarName).matches()) {
                    pathsScanned.add(path);
                    try {
                        for (String filePathInZip : Utils.listJarEntries(folder)) {
                            if (filePathInZip.endsWith("Plugin.class")) {
                                pluginClassNames.add(filePathInZip);
                            }
                        }
                    } catch (IOException e) {
                        Logs.info("IOException reading " + folder.getAbsolutePath() + ": " + e.getMessage());
                    }
                } else {
                    // A path such as "classpath123.jar" points to a launcher classpath jar whose
                    // manifest this scan cannot read, so the scan stops with an explanation rather
                    // than quietly missing plugins.
                    boolean workAroundDynamicClasspathUntilWeHandleParsingManifestsCorrectly = Pattern.compile("lasspath(\\d)*.jar").matcher(folder.getPath()).find();
                    if (workAroundDynamicClasspathUntilWeHandleParsingManifestsCorrectly) {
                        throw new RuntimeException("It looks like IntelliJ is using dynamic.classpath." +
                                " For tests that need to load all plugins, many of them will be skipped since we don't handle parsing " +
                                "the classpathXXXX.jar file. Please disable this setting in workspace.xml");
                    }
                }
            }
            for (String classFile : pluginClassNames) {
                if (classFile.endsWith(".class")) {
                    classFile = classFile.substring(0, classFile.length() - ".class".length());
                }
                // For example, "/com/a/ToolPlugin.class" becomes "com.a.ToolPlugin": the suffix is
                // dropped, separators become dots and the leading dot is removed.
                String pluginName = classFile.replace('/', '.').replace('\\', '.');
                if (pluginName.startsWith(".")) {
                    pluginName = pluginName.substring(1);
                }
                
                try {
                    // Class.forName with one argument also initializes the class, so scanned
                    // plugin classes run their static initializers here.
                    Class<?> aClass = Class.forName(pluginName);
                    boolean isAbstract = (aClass.getModifiers() & Modifier.ABSTRACT) != 0;
                    if (!isAbstract && GeneiousPlugin.class.isAssignableFrom(aClass)) {
                        plugins.add(pluginName);
                    }
                } catch (ClassNotFoundException | NoClassDefFoundError ex) {
                    classScanLog.log(Level.WARNING, "Couldn't load class for " + pluginName + ".  Probably not a valid classname.", ex);
                }
            }
        }
        Logs.duration(startTime, 0, "scanning for plugins");
        classScanLog.info("Loading all plugins from path: " + StringUtilities.join(", ", pathsScanned));
        classScanLog.info("Loading all plugins found these plugins: " + StringUtilities.join(", ", plugins));
        return plugins;
    }

    private static List<String> getClassPathEntries() {
        String mainClasspath = System.getProperty("java.class.path");
        // Arrays.asList gives a fixed-size list, which is why it is copied before any entries are
        // appended below.
        List<String> classpathEntries = Arrays.asList(mainClasspath.split(Pattern.quote(File.pathSeparator)));
        boolean isInIntelliJOrBundled = mainClasspath.contains("iSeek");
        // In tests, or when the class path lacks "iSeek", the optional test.classpath.dir property
        // is added, and so are the file URLs of this class's loader when that loader is a
        // URLClassLoader.
        if (TestGeneious.isRunningTest() || !isInIntelliJOrBundled) {
            classpathEntries = new ArrayList<>(classpathEntries); // mutable list
            String envVariable = "test.classpath.dir";
            String classpathdir = System.getProperty(envVariable);
            if(classpathdir != null) {
                classpathEntries.add(classpathdir);
                Logs.info("Adding " + envVariable + " to all plugins path. Path=" + classpathdir);
            }
            if (PluginManager.class.getClassLoader() instanceof URLClassLoader) {
                URLClassLoader cl = (URLClassLoader) PluginManager.class.getClassLoader();
                for (URL url : cl.getURLs()) {
                    if ("file".equals(url.getProtocol())) {
                        String path = url.getPath().replace("%20", " ");
                        classpathEntries.add(path);
                    }
                }
            }
        }
        return classpathEntries;
    }

    /**
     * Returns the plugin class names declared in the manifests of jars on the class path.
     */
    private static List<String> getPluginNamesFromManifests() {
        final String attrName = "geneious-plugin-name";
        Map<File, String> manifestPluginClassNames = readManifestAttribute(attrName);
        return new ArrayList<String>(manifestPluginClassNames.values());
    }

    /**
     * For each class path jar whose manifest names a wrapper plugin, the jar is unzipped into its
     * own folder under a new temp directory, its contents are marked executable, and a wrapper
     * plugin is built from its pluginWrapper.xml. Two jars whose names map to the same legal
     * folder name make the second mkdirs fail, which throws IOException.
     */
    private static List<GeneiousPlugin> createWrapperPlugins() throws IOException, DocumentOperationException {
        List<GeneiousPlugin> newWrapperPlugins = new ArrayList<>();

        File wrapperPluginParentDir = FileUtilities.createTempDir(false);
        for(Map.Entry<File, String> manifest : readManifestAttribute("geneious-wrapper-plugin-name").entrySet()) {
            File wrapperPluginDir = new File(wrapperPluginParentDir, FileUtilities.getLegalFileName(manifest.getValue(), ""));
            if(!wrapperPluginDir.mkdirs()) {
                throw new IOException(String.format("Failed to create %s", wrapperPluginDir.getAbsolutePath()));
            }

            FileUtilities.unzip(manifest.getKey(), wrapperPluginDir, ProgressListener.EMPTY);
            try {
                FileUtilities.setExecutableFlags(wrapperPluginDir);
            } catch (InterruptedException e) {
                throw new DocumentOperationException(String.format("Unable to mark contents of %s as executable", wrapperPluginDir.getAbsolutePath()));
            }
            WrapperPluginData pluginData = new WrapperPluginData(wrapperPluginDir, new File(wrapperPluginDir, "pluginWrapper.xml"));
            newWrapperPlugins.add(WrapperPlugin.create(pluginData));
        }

        return newWrapperPlugins;
    }

    /**
     * Looks only at existing class path entries whose names end in ".jar", mapping each jar file
     * to the attribute's value; jars without the attribute are left out.
     */
    private static Map<File, String> readManifestAttribute(final String attrName) {
        long start = Logs.start();
        Map<File, String> descriptionToValueMap = new HashMap<>();
        List<String> classpathEntries = getClassPathEntries();
        for (String pathEntry : classpathEntries) {
            File folder = new File(pathEntry);
            if (!FileUtilities.exists(folder)) {
                continue;
            }
            if (folder.getName().endsWith(".jar")) {
                try (JarFile jarFile = new JarFile(folder)) {
                    Manifest manifest = jarFile.getManifest();
                    if (manifest != null) {
                        String pluginName = manifest.getMainAttributes().getValue(attrName);
                        if (pluginName != null) {
                            descriptionToValueMap.put(folder, pluginName);
                        }
                    }
                } catch (IOException e) {
                    // unreadable jars are skipped
                }
            }
        }

        Logs.duration(start, 0, "Getting " + attrName + " from manifests");
        return descriptionToValueMap;
    }

    /**
     * For "com.a.Outer$Inner" this returns "Outer": the cut ends at the first "$" and starts after
     * the last dot.
     */
    private static String getSimpleClassName(String className) {
        int start = className.indexOf("$");
        if(start == -1) {
            start = className.length();
        }
        return className.substring(className.lastIndexOf(".") + 1, start);
    }

    /**
     * Logger.getLogger returns the same instance for the same name, so this is the same logger as
     * LOG.
     */
    private static final Logger classScanLog = Logger.getLogger(PluginManager.class.getName());

    /**
     * Filled and emptied by enablePlugin and disablePlugin under the class lock; getAssemblers2
     * returns a copy so callers cannot change it.
     */
    private static final List<Assembler> assemblers = new ArrayList<Assembler>();
    public static List<Assembler> getAssemblers2() {
        return new ArrayList<Assembler>(assemblers);
    }

    /**
     * Lets crash reports name the plugins involved by matching stack-frame class names against
     * plugin package prefixes; the static block below registers it when this class is initialized.
     */
    private static final ErrorUtilities.CrashInfoProvider crashInfoProvider = new ErrorUtilities.CrashInfoProvider() {
        public String getPluginVersions(StackTraceElement[] elements) {
            // Names are joined in frame order with " or ", for example "Tool 1.0 or Viewer 2.1";
            // null means no plugin matched.
            LinkedHashSet<String> uniqueNames = collectNames(elements, pluginVersionsByPackage);
            if(uniqueNames.size() == 0) {
                return null;
            }
            StringBuilder result = new StringBuilder();
            for(String name : uniqueNames) {
                if(result.length() > 0) {
                    result.append(" or ");
                }
                result.append(name);
            }

            return result.toString();
        }

        private LinkedHashSet<String> collectNames(StackTraceElement[] elements, Map<String, String> map) {
            // a set so that each plugin is named only once
            LinkedHashSet<String> uniqueNames = new LinkedHashSet<String>();
            // Each frame's class name is checked against every package prefix, so one frame can
            // match more than one plugin.
            for (StackTraceElement element : elements) {
                addMatchingNames(map, uniqueNames, element.getClassName());
            }
            if(uniqueNames.isEmpty()) {
                // fall back to the name of a plugin initialization thread
                String threadName = Thread.currentThread().getName();
                if(threadName.startsWith(PLUGIN_THREAD_NAME_PREFIX)) {
                    addMatchingNames(map, uniqueNames, threadName.substring(PLUGIN_THREAD_NAME_PREFIX.length()));
                }
            }
            return uniqueNames;
        }

        private void addMatchingNames(Map<String, String> map, LinkedHashSet<String> uniqueNames, String className) {
            Set<Map.Entry<String, String>> entries;
            synchronized (pluginsByClassName) {
                // The entries are copied under the same lock addPlugin holds while writing the
                // package maps, then matched outside it.
                entries = new HashSet<>(map.entrySet());
            }
            for (Map.Entry<String, String> packageToName : entries) {
                // This is a plain prefix test, so package "com.a" also matches a class in
                // "com.ab".
                if (className.startsWith(packageToName.getKey())) {
                    uniqueNames.add(packageToName.getValue());
                }
            }
        }

        public String getEmailAddress(StackTraceElement[] elements) {
            // Returns the first crash email found, following the order in which matching plugins
            // appear in the stack trace.
            LinkedHashSet<String> uniqueClassNames = collectNames(elements, pluginClassNamesByPackage);
            if(uniqueClassNames.size() == 0) {
                return null;
            }
            for (String className : uniqueClassNames) {
                PluginDescriptor descriptor = getPluginHolder(className);
                if (descriptor != null) {
                    String emailAddressForCrashes = descriptor.getPlugin().getEmailAddressForCrashes();
                    if (emailAddressForCrashes != null) {
                        return emailAddressForCrashes;
                    }
                }
            }
            return null;
        }

        public String getPluginName(StackTraceElement[] elements) {
            LinkedHashSet<String> uniqueClassNames = collectNames(elements, pluginClassNamesByPackage);
            if(uniqueClassNames.size() == 0) {
                return null;
            }
            for (String className : uniqueClassNames) {
                PluginDescriptor descriptor = getPluginHolder(className);
                // Only loaded descriptors count, so a plugin whose instance was dropped is passed
                // over in favour of the next match.
                if (descriptor != null && descriptor.isLoaded()) {
                    return descriptor.getPlugin().getName();
                }
            }
            return null;
        }
    };
    static {
        // Runs once during class initialization, so crash reports can consult the provider from
        // the moment this class is first used.
        ErrorUtilities.addCrashInfoProvider(crashInfoProvider);
    }

    public static synchronized GeneiousPlugin findPluginForOperation(DocumentOperation operation) {
        for (Map.Entry<GeneiousPlugin, PluginComponents> plugin : enabledPluginComponents.entrySet()) {
            for (DocumentOperation componentOp : plugin.getValue().operations) {
                String checkId = operation.getUniqueId();
                // A tree wrapper's id is the wrapped operation's id with a prefix, so
                // "TreeDocumentOperationWrapper_abc" is matched as "abc".
                if (operation instanceof TreeDocumentOperationWrapper) {
                    checkId = checkId.substring("TreeDocumentOperationWrapper_".length());
                }
                if (checkId.equals(componentOp.getUniqueId())) {
                    return plugin.getKey();
                }
            }
        }
        return null;
    }

    public static synchronized GeneiousPlugin findPluginForAssembler(Assembler assembler) {
        for (Map.Entry<GeneiousPlugin, PluginComponents> plugin : enabledPluginComponents.entrySet()) {
            // Matches by unique id, so an equal but different assembler instance still finds its
            // plugin; null means no enabled plugin supplied it.
            for (Assembler componentOp : plugin.getValue().assemblers) {
                if (assembler.getUniqueId().equals(componentOp.getUniqueId())) {
                    return plugin.getKey();
                }
            }
        }
        return null;
    }

    public static synchronized GeneiousPlugin findPluginForGenerator(SequenceAnnotationGenerator generator) {
        for (Map.Entry<GeneiousPlugin, PluginComponents> plugin : enabledPluginComponents.entrySet()) {
            // Matches by unique id against the generators each enabled plugin registered; null
            // means no enabled plugin supplied it.
            for (SequenceAnnotationGenerator componentOp : plugin.getValue().annotationGenerators) {
                if (generator.getUniqueId().equals(componentOp.getUniqueId())) {
                    return plugin.getKey();
                }
            }
        }
        return null;
    }
}
