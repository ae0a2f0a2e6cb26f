/*
 * Brings the Geneious core up inside a test JVM and then loads plugins on demand. initialize()
 * starts the application once, installs a license, a test main frame and a ServiceUtilities
 * implementation bound to that frame, and registers importers and exporters. The initializePlugins
 * variants all funnel into initializePluginsInternal. That method reruns initialize(), records in
 * shared static flags and a name set which plugins to load, and then either restarts services
 * after a test database shutdown on the first pass or loads and starts plugins on later passes.
 * Both paths go through runWithDelayDialog, so calls made on the Swing event thread are wrapped in
 * a DelayDialog.
 */
package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.laf.LookAndFeelUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilitiesImplementation;
import com.nordedex.geneious.publicapi.utilities.GuiUtilitiesImplementation;
import com.nordedex.iseek.application.ISeekMain;
import com.nordedex.iseek.application.LicenseImplementationSetter;
import com.nordedex.iseek.application.ISeekServiceManager;
import com.nordedex.iseek.application.ServiceTreeNode;
import com.nordedex.iseek.application.AppBootstrap;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.PluginManager;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

/**
 * For use when a plugin is being tested from outside of Geneious by its tests.
 */
public class GeneiousTestImplementation {
    /**
     * Set only after the first startup has been dispatched; later initialize() calls still
     * reinstall the look and feel and utility implementations but skip the startup block.
     */
    private static boolean initializationStarted = false;
    /**
     * Stays false until the first plugin initialization has shut down the test database and
     * rebuilt services; it selects which branch initializePluginsInternal takes.
     */
    private static boolean databaseShutDown = false;
    private static boolean allPluginsInitialized = false;
    private static boolean bundledPluginsInitialized = false;
    /**
     * Created during startup and used both by the ServiceUtilities implementation and by
     * setSelectedService.
     */
    private static TestMainFrameHelper testMainFrame = null;
    /**
     * Names of the plugins the last call asked for; null after initializeAllPlugins.
     */
    private static Set<String> pluginsToInitialize;

    /**
     * Initializes Geneious without loading any plugins.  You should call one of the methods initialisePlugins()
     * in order to load the plugins that you want to test.
     */
    public static void initialize() {
        LookAndFeelUtilities.installLookAndFeel();
        GuiUtilitiesImplementation.setImplementation();
        GeneralUtilitiesImplementation.setImplementation();
        if(!initializationStarted) {
            runWithDelayDialog(() -> {
                ISeekMain.startUp(ProgressListener.EMPTY);

                if (!isLicensed()) {
                    try {
                        // Use a fake test license when the test license class is available
                        Class<?> testLicenseClass = Class.forName("com.nordedex.iseek.license.TestLicense");
                        // Any failure here, from a missing class to an invocation error, falls
                        // through to installing the standard license implementation.
                        testLicenseClass.getMethod("fakeLicenseIfNotAlreadyAvailable").invoke(null);
                    } catch (Exception e2) {
                        LicenseImplementationSetter.installLicenseImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
                    }
                }

                testMainFrame = new TestMainFrameHelper();
                ServiceUtilities.setImplementation(new ServiceUtilities.Implementation() {

                    @Override
                    public GeneiousService getSelectedService() {
                        // Reads the selection set through setSelectedService, mapping a null node
                        // to a null service.
                        GeneiousServiceNode selectedService = testMainFrame.getSelectedService();
                        return selectedService == null ? null : selectedService.getService();
                    }

                    @Override
                    public WritableDatabaseService getUserSelectedFolder(Component anyComponentInParentFrame) {
                        return null;
                    }

                    @Override
                    public WritableDatabaseService getResultsDestination() {
                        return ListSearch.getLocalDatabase();
                    }

                    @Override
                    public boolean areAnyRunningOperationsUsingDatabase(DatabaseService service) {
                        return false;
                    }
                });

                ServiceRegistry.setMainFrameHelper(testMainFrame);
                AppBootstrap.installImplementations();

                PluginManager.registerFileImportersAndExporters();
            });
        }
        initializationStarted = true;
    }

    public static void setSelectedService(GeneiousService service) {
        if(testMainFrame == null) {
            throw new IllegalStateException("TestGeneious.initialize() has not yet been called");
        }
        // Reuses the registry's node for this ID when there is one; otherwise a fresh node is
        // built and initialized just for the selection. service must be non-null because its ID is
        // read first.
        GeneiousServiceNode serviceNode = ServiceRegistry.getServiceNode(service.getUniqueID());
        if(serviceNode == null) {
            serviceNode = new ServiceTreeNode(service);
            serviceNode.initialize();
        }
        testMainFrame.setSelectedService(serviceNode, null, false);
    }

    private static boolean isLicensed() {
        // Only whether the call throws matters; its result is discarded, and any exception counts
        // as unlicensed.
        try {
            License.isProVersion();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private static void invokeTestInitializerMethod(String methodName) {
        Object o = null;
        try {
            // The method must be public and take no arguments, and invoking it with a null
            // receiver requires it to be static.
            Method method = Class.forName("tests.ApplicationInitializerForTesting").getMethod(methodName);
            method.setAccessible(true);
            method.invoke(o);
        } catch (ClassNotFoundException e) {
            // Ignore if this class isn't accessible.  That just means that we're not running in tests
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Will initialise all plugins if no names are provided.  Otherwise, just plugins with the provided names.
     * @param pluginNames A list of plugins that should be initialised
     */
    public static synchronized void initializePlugins(String... pluginNames) {
        // An empty vararg array, as from initializePlugins() with no arguments, means load
        // everything.
        if(pluginNames.length == 0) {
            initializeAllPlugins();
            return;
        }
        initializePluginsInternal(pluginNames, new GeneiousPlugin[0], false, false);
    }

    /**
     * Load and initialise these plugins in addition to any others that have already been loaded
     */
    public static synchronized void initializePlugins(GeneiousPlugin... plugins) {
        initializePluginsInternal(new String[0], plugins, false, false);
    }
    /**
     * Load and initialise all plugins, unless all plugins were already loaded
     */
    public static synchronized void initializeAllPlugins() {
        initializePluginsInternal(new String[0], new GeneiousPlugin[0], true, false);
    }

    /**
     * Load and initialise all plugins that are distributed with Geneious, unless they were already loaded
     */
    public static synchronized void initializeAllBundledPlugins() {
        initializePluginsInternal(new String[0], new GeneiousPlugin[0], false, true);
    }

    public static Set<String> getPluginsToInitialize() {
        return pluginsToInitialize;
    }

    private static void initializePluginsInternal(String[] pluginNames, GeneiousPlugin[] plugins, boolean loadAll, boolean loadBundled) {
        runWithDelayDialog(() -> {
            initialize();

            // Repeat requests for all or for bundled plugins return here, after initialize(),
            // without touching the name set or the database.
            if (loadAll && allPluginsInitialized) {
                return;
            }
            if (loadBundled && bundledPluginsInitialized) {
                return;
            }

            // Plugin instances given directly are added before the name set is rebuilt, and they
            // are passed to addPlugin again on every call that supplies them.
            for (GeneiousPlugin plugin : plugins) {
                PluginManager.addPlugin(plugin);
            }

            if (loadAll) {
                pluginsToInitialize = null;
                allPluginsInitialized = true;
            } else {
                // The set is replaced rather than merged: initializePlugins("A") followed by
                // initializePlugins("B") leaves only B. Bundled loading adds every installed
                // plugin name on top of the given ones.
                pluginsToInitialize = new HashSet<>();
                pluginsToInitialize.addAll(Arrays.asList(pluginNames));
                if (loadBundled) {
                    pluginsToInitialize.addAll(PluginManager.getInstalledPluginNames());
                    bundledPluginsInitialized = true;
                }
            }

            // The first pass shuts the local database down through the test hook and rebuilds the
            // services with node events suppressed; only later passes call loadPlugins and
            // startPlugins with the name set directly.
            if (!databaseShutDown) {
                //shut down local database for testing
                invokeTestInitializerMethod("shutdownDatabase");
                // After doing that start the services again
                GeneiousServiceNode.events.setEnabled(false);
                ISeekServiceManager.initAndGetServices();
                GeneiousServiceNode.events.setEnabled(true);
                databaseShutDown = true;
            } else {
                PluginManager.loadPlugins(pluginsToInitialize);
                PluginManager.startPlugins();
            }

            // Runs after either branch, so the test database service is assigned again on every
            // call that reaches this point.
            invokeTestInitializerMethod("assignLocalDatabaseService");
        });
    }

    private static void runWithDelayDialog(final Runnable runnable) {
        // On the Swing event thread the work is handed to a DelayDialog on the shared root frame;
        // on any other thread it simply runs in place.
        if (SwingUtilities.isEventDispatchThread()) {
            new DelayDialog(JOptionPane.getRootFrame(), new Runnable() {
                @Override
                public void run() {
                    runnable.run();
                }
            }, "initializing", true);
        } else {
            runnable.run();
        }
    }
}
