/*
 * Starts the program in windowed or headless mode and shuts it down. main sets the headless and
 * command line state from the arguments, installs error handling and calls launch. launch rewrites
 * VM options (restarting if needed), opens and locks the data location, cleans temporary files,
 * starts a licence thread for non-server builds and runs runStartup on a separate startup thread.
 * In headless mode runStartup waits for the licence, creates services, runs the command and exits
 * through a shutdown hook that calls shutdown2; otherwise it constructs ISeekMain, whose
 * constructor steps the splash progress through licence, update, service, cache and interface
 * steps until the main frame is visible. A started.up marker in the data location exists while a
 * windowed start is in progress, and static flags let other threads see licence loading, service
 * initialization and shutdown.
 */
package com.nordedex.iseek.application;

import com.beust.jcommander.JCommander;
import com.nordedex.apple.MacOsUtilities;
import com.nordedex.core.documents.InMemoryDocuments;
import com.nordedex.core.tasks.TaskManager;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.GeneiousUtilities;
import com.nordedex.geneious.common.StatusLogger;
import com.nordedex.geneious.common.client.setup.ClientSetup;
import com.nordedex.geneious.common.talkback.client.TalkbackClient;
import com.nordedex.geneious.common.talkback.geneious.TalkbackThreads;
import com.nordedex.geneious.common.properties.ApplicationProperties;
import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.PublicApiComponentsAccessor;
import com.nordedex.geneious.publicapi.documents.NoteTypeStorage;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.HeadlessOperationUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.LogsAccessor;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.cli.CliRunner;
import com.nordedex.iseek.application.cli.geneiousCLI.CliLauncherWrapper;
import com.nordedex.iseek.application.cli.geneiousCLI.CliOptions;
import com.nordedex.iseek.application.isul.EnvironmentUrlResolver;
import com.nordedex.iseek.application.launcherwrapper.GeneiousUriHandler;
import com.nordedex.iseek.application.launcherwrapper.FileMessageThread;
import com.nordedex.iseek.application.launcherwrapper.MacOsIntegration;
import com.nordedex.iseek.application.launcherwrapper.PipeMessageThread;
import com.nordedex.iseek.application.a.LicenseUpdateScheduler;
import com.nordedex.iseek.application.versioncheck.UpdateChecker;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileException;
import com.nordedex.iseek.application.vmoptions.VmOptionsFileWasMalformedException;
import com.nordedex.iseek.application.vmoptions.VmOptionsUtils;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.GeneiousServerLicenseImplementation;
import com.nordedex.iseek.plugin.LoadPlugins;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.iseek.standard.agents.AgentManager;
import com.nordedex.iseek.standard.preferences.GeneralPreferencePane;
import com.nordedex.iseek.standard.preferences.ProxyPreferences;
import com.nordedex.iseek.standard.preferences.ProxySettings;
import com.nordedex.misc.MaxMemoryChanger;
import com.nordedex.misc.VmMemoryOptions;
import com.nordedex.plugins.usageTracking.UsageTrackingSettings;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.security.gui.StartupProgress;
import com.nordedex.utilities.ConnectionSetup;
import com.nordedex.utilities.DocumentPreferencesSaver;
import com.nordedex.utilities.FilePreferences;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.HangChecker;
import com.nordedex.utilities.OutputFilter;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.VersionUtilities;
import com.nordedex.utilities.parsing.JavaVersionCheck;
import com.nordedex.utilities.DataLocation;
import com.nordedex.windows.WindowsPipeClient;

import java.awt.AWTError;
import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import sun.misc.Signal;

/** Main ISeek class.
 */
public class ISeekMain{
	/**
	 * Name given to the thread that runs runStartup; UncaughtErrorHandler treats an uncaught
	 * exception on this thread, as on main, as fatal while the main frame has not finished
	 * initializing.
	 */
	private static final String startupThreadName = "startup geneious";
	/**
	 * main acts on this flag only on a Mac in command line mode and only when it is the last
	 * argument, letting CliLauncherWrapper rewrite the argument array before any other parsing.
	 */
	public static final String cliForMacFlag = "--cliForMac";
    public static final String distributionVersionFlag = "-distributionVersion";

    /**
     * checkJavaVersion skips its check when the system property of this name equals "true"; a
     * server build sets it at class load.
     */
    private static final String ignoreJavaVersionProperty = "ignoreJavaVersion";
    private static final String nordedexProjectProperty = "com.nordedex.geneious.biomattersproject";
	/**
	 * Computed once when the class loads, so for server builds the Java version property is
	 * already set before main runs.
	 */
	private static final boolean serverBuild = detectNordedexServer();
	/**
	 * Marker file in the data location: created after a successful lock in a windowed run and
	 * deleted when startup completes, so finding it at the next start means that start never
	 * finished.
	 */
	private static File startupMarkerFile;
    /**
     * Expected to return a FilePreferences once launch or startUp has set the preferences factory
     * property; ensureDataDirectory throws if it does not.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(ISeekMain.class);
    }

    /**
     * Discards progress until createSplashWindow replaces it with the splash window's listener, so
     * headless runs report startup progress nowhere.
     */
    private static StartupProgress startupProgress = new StartupProgress(ProgressListener.EMPTY);

	/**
	 * Stays null in headless mode; warnSplashTooSlow checks for this, while the constructor and
	 * runWhenMainWindowShowing assume the splash was created.
	 */
	private static SplashWindow splashWindow;
	/**
	 * Null unless an extraPlugins= argument was given; processStartupArgs overwrites it for each
	 * such argument, so the last one wins.
	 */
	private static String[] extraPluginPaths;
    /**
     * Read at class load, so the logged initialization duration covers everything from then until
     * the constructor returns.
     */
    private static final long startTimeMillis = SystemUtilities.milliTime();

    public static String[] getExtraPluginPaths() {
		return extraPluginPaths;
	}

	/**
	 * Builds the splash on the event thread and waits for it, then routes startup progress to it
	 * and makes it the default dialog owner; runWhenMainWindowShowing relies on this ownership to
	 * detect dialogs still open over the splash.
	 */
	private static void createSplashWindow() {
		Utils.runOnEventThreadAndWait(new Runnable() { public void run() {
				splashWindow = new SplashWindow(true);
				startupProgress = splashWindow.getStartupProgress();
				Dialogs.setDefaultDialogOwner(splashWindow);
			}});
	}

	public static StartupProgress getStartupProgressListener() {
		return startupProgress;
	}


	/**
	 * Queued on the event thread rather than run directly, and ignored when no splash exists, so
	 * it may be called from any thread and in headless mode.
	 */
	public static void warnSplashTooSlow(final String name, final int seconds) {
		SwingUtilities.invokeLater(new Runnable() { public void run() {
			if(splashWindow != null) {
				splashWindow.addDeveloperTooSlowWarningToSplashScreen(name, seconds);
			}
		}});
	}

	/**
	 * Logs a "too slow" message if the call that started at <code>startNanos</code> (the value returned by
	 * {@link Logs#start()}) took longer than <code>maxSeconds</code>.
	 * @param name class name
	 * @param maxSeconds maximum time the call should take
	 * @param canCheckFrequently whether the warning may also be shown on the splash screen
	 * @param method method name
	 * @param afterString string to display after method name (e.g. "(x parameters)");
	 */
	public static void logSlowCall(long startNanos, long maxSeconds, boolean canCheckFrequently, String name, String method, String afterString) {
		long queryManagerMillis = (Logs.start()-startNanos)/1000L;
		if(queryManagerMillis >= maxSeconds*1000) {
			String time = StringUtilities.getNicelyFormattedDuration(queryManagerMillis);
			String warning = "Too slow, please fix: Took " + time + " calling " + name + "." + method + afterString;
            // A name containing LocalDatabasePlugin together with a method containing getServices
            // is forgiven: it is logged at info level and never shown on the splash.
            boolean forgive = name.contains("LocalDatabasePlugin") && method.contains("getServices");
            // Distribution runs and forgiven calls log at info level; every other slow call is
            // logged as a warning.
            if (ProductName.isRunningFromDistribution() || forgive) {
				Logs.info(warning);
			} else {
				Logs.warning(warning);
			}
			name = getSimpleClassName(name);
            // The splash text uses the simple class name and the method without "()", so name
            // a.b.Foo with method bar() becomes Foo.bar followed by the formatted time in
            // brackets; an empty method leaves just Foo.
            if(!forgive && canCheckFrequently) {
				warnSplashTooSlow(name + (method.length() > 0 ? "." + method.replace("()", "") : "") + " (" + time + ")", (int)queryManagerMillis /1000);
			}
		}
	}

	/**
	 * Keeps the text after the last dot: "a.b.Foo" gives "Foo"; a name with no dot, or whose only
	 * dot is at index 0, is returned unchanged.
	 */
	public static String getSimpleClassName(String name) {
		// remove package
		int index = name.lastIndexOf('.');
		if(index > 0) {
			name = name.substring(index+1);
		}
		return name;
	}
	
	/**
	 * Runs on the startup thread and blocks until the main frame is visible, stepping through the
	 * weighted progress subtasks in order; runStartup calls it only outside headless mode.
	 */
	private ISeekMain(){
        // Swing's dismiss delay is in milliseconds, so tooltips stay visible for one minute.
        ToolTipManager.sharedInstance().setDismissDelay(1000*60);
		try{
			final ProgressListener listener = startupProgress.getProgressListener();

			// One relative weight per beginSubtask call below, in order: licence 1.0, updates 0.1,
			// service initialization 1.0, caches 0.5, interface 0.1; out of a total of 2.7 the
			// licence step takes about 37% of the bar.
			final CompositeProgressListener compositeListener = new CompositeProgressListener(
					listener
					, new double[]{
							1.0
							, 0.1
							, 1.0
							, 0.5
							, 0.1
					});
			// Holds the frame built on the event thread so the TERM handler and the later steps on
			// this thread can reach it.
			final AtomicReference<ISeekFrame> frameRef = new AtomicReference<>();

			// The frame is constructed on the event thread while this thread waits, so frameRef is
			// set before the signal handler below is installed.
			ThreadUtilities.invokeAndWait(() -> {
                frameRef.set(new ISeekFrame(ProductName.getProductName()));
                Logs.fine("after application creation");
            });

			// On a TERM signal the frame is marked as closed by the signal and asked to close on
			// the event thread, so the normal close path runs instead of an abrupt exit.
			Signal.handle(new Signal("TERM"), signal -> ThreadUtilities.invokeNowOrLater(() -> {
                frameRef.get().setClosedViaTermSignal();
                frameRef.get().requestClose();
            }));
			compositeListener.beginSubtask("Checking License");
				// Blocks until initializeLicense, started earlier by launch on its own thread, has
				// installed the licence implementation; the splash barrier is released only after
				// this returns.
				waitForLicenseInitialization(compositeListener);
			
			//we can now remove the barrier.
			SplashWindow.LICENSE_BARRIER.countDown();

            // The welcome dialog is shown on its own thread, owned by the splash, while this
            // thread goes on with the update check and service initialization; the flag lets this
            // thread wait for the dialog afterwards.
            final AtomicBoolean welcomeShown = new AtomicBoolean(false);
            new Thread("show welcome dialog"){
                @Override
                public void run() {
                    ISeekFrame.showWelcomeDialog(splashWindow);
                    welcomeShown.set(true);
                }
            }.start();

            compositeListener.beginSubtask("Checking for updates");
			long start = Logs.start();
			// Flagged by logSlowCall if checkForExpiry takes 50 seconds or longer, with the
			// warning allowed on the splash.
			new UpdateChecker().checkForExpiry();
			logSlowCall(start, 50, true, "BetaExpiry", "checkAndWarn", "");

            // Unnamed subtask with weight 1.0, covering plugin loading and service creation in
            // initializeWhileWelcomeDisplayed.
            compositeListener.beginSubtask();

            initializeWhileWelcomeDisplayed(frameRef.get());
            
            // Polls every 50 ms until the welcome dialog thread returns, so nothing below runs
            // before the welcome dialog has been dealt with.
            while(!welcomeShown.get()) {
                ThreadUtilities.sleep(50);
            }

            // If the data location was changed from the welcome dialog, plugins are restarting;
            // this waits for them before the frame is shown.
            while(ISeekFrame.isStartingPluginsAfterShutdown()) {
                Logs.info("Waiting for plugin initialization to complete after changing data location from welcome dialog");
                ThreadUtilities.sleep(50);
            }

            // Only for versions above 6.0.0 (ignoring minor version numbers) and outside tests: a
            // user never asked about usage tracking is marked as asked and tracking is switched
            // off; non-distribution runs also get a dialog saying so.
            if(!UsageTrackingSettings.hasBeenDisplayed() && !TestGeneious.isRunningTest() && (VersionUtilities.compareIgnoringMinorVersionNumbers(Geneious.getVersion(), "6.0.0") > 0)) {
                Logs.warning("user has not been asked about usage tracking, disabling usage tracking");

                if(!PrivateApiUtilities.isRunningFromADistribution()) {
                    Dialogs.showMessageDialog("<b>Dev-only message</b>: For some reason you have not been asked whether you would like to participate in usage tracking. If you think " +
                            "you should have been asked then talk to a usage tracking developer. <b>Usage tracking will now be disabled</b>.", "Not asked about usage tracking");
                }

                UsageTrackingSettings.markDisplayed();
                UsageTrackingSettings.setUsageTrackingEnabled(false);
            }

            Logs.infoButNotToStandardOut("UserDataDirectory="+ DataLocation.getDataDirectory());
            // Startup stops with an exception if the data directory is gone, even though it was
            // opened and locked in launch.
            if(!FileUtilities.exists(DataLocation.getDataDirectory())) {
                throw new RuntimeException("UserDataDirectory doesn't exist! '"+ DataLocation.getDataDirectory()+"'");
            }

			compositeListener.beginSubtask("Building caches");

            // Runs under the "Building caches" subtask, weight 0.5.
            PerformanceWarmup.warmUp();

			compositeListener.beginSubtask("Loading interface");

			//show the application
			runWhenMainWindowShowing(() -> {
                // Runs on the event thread only once no dialog owned by the splash is still
                // showing; the frame then takes over as default dialog owner and root frame, and
                // the splash is stopped.
                frameRef.get().initializeComponents();
                frameRef.get().setVisible(true);
                Dialogs.setDefaultDialogOwner(frameRef.get());
                JOptionPane.setRootFrame(frameRef.get());
                MacOsIntegration.setActive(true);
                splashWindow.stop();
            });
			// Called on the startup thread after the frame has been initialised and shown above,
			// as its name requires.
			frameRef.get().performInitialisationAfterMainFrameHasBeenInitialised();
			
			//resume the operations, in a new thread
			new Thread((OperationManager::resumeOperations)).start();
		}
		catch (InterruptedException x) {
			Logs.warning(StringUtilities.formatStackTrace(x));
		} catch (InvocationTargetException x) {
			ErrorUtilities.reportException(x);
		}
	}

	/**
	 * True only while initializeWhileWelcomeDisplayed runs, so other threads can tell that
	 * services are still being created.
	 */
	private static AtomicBoolean servicesInitializing = new AtomicBoolean(false);

	public static boolean isInitializingServices() {
		return servicesInitializing.get();
	}

    /**
     * Loads plugins and creates the services while the welcome dialog is displayed.
     * @param frame The main frame whose services are created.
     */
	private void initializeWhileWelcomeDisplayed(final ISeekFrame frame) {
		Logs.fine("initializeStuffWhileWelcomeDialogDisplayed");
		// Set first and cleared last, so isInitializingServices covers the service manager,
		// service creation, option profiles, sample files and data location completion.
		servicesInitializing.set(true);

		// The service manager is initialised before the frame creates its services, and option
		// profiles only after both.
		ISeekServiceManager.initAndGetServices();

		Logs.fine("before service creation");
		frame.createServices();
		Logs.fine("after service creation");
		
		PublicApiComponentsAccessor.initializeOptionsProfiles();

		// Sample files are copied and sample documents reimported before the data location
		// finishes initializing.
		FeatureFlags.copySampleFiles(false);
		FeatureFlags.reimportSampleDocuments();

        DataLocation.finishInitialization();

		servicesInitializing.set(false);

        Logs.fine("done initializeStuffWhileWelcomeDialogDisplayed");
	}


	/**
	 * Runs <code>runnable</code> on the event thread once no window owned by the splash window is showing.
	 */
	private static void runWhenMainWindowShowing(final Runnable runnable) {
        // Must not run on the event thread: the loop sleeps between attempts, which there would
        // stop the dialogs it waits for from being closed.
        Utils.assertNotEventDispatchThread();
		// Each attempt checks and runs on the event thread, so no dialog can open between the
		// check and the run; a failed attempt retries after 50 ms.
		final AtomicBoolean done = new AtomicBoolean(false);
        while (!done.get()) {
            ThreadUtilities.invokeNowOrWait(() -> {
				if (!(hasShowingOwnedWindow(splashWindow))) {
					runnable.run();
					done.set(true);
				}
			});
			if (!done.get()) {
				ThreadUtilities.sleep(50);
			}
		}
	}

	/**
	 * Returns true if any of <code>jframe</code>'s owned windows are showing.
	 */
	private static boolean hasShowingOwnedWindow(final JFrame jframe) {
		// Only windows whose owner is the given frame are checked; dialogs with another owner do
		// not delay the caller.
		Window[] windows = jframe.getOwnedWindows();
		for (Window window : windows) {
			if (window.isShowing()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Actions accepted after -doThisAction: on the command line; runDoThisAction prints an
	 * environment variable for them and exits.
	 */
	public static final String printUserHomeFlag = "PrintUserHomeAndExit";
	private static final String printDyldLibraryPathFlag = "PrintDyldLibraryPathAndExit";
	/**
	 * Argument prefix naming a plugins directory; processStartupArgs uses it only if that
	 * directory exists.
	 */
	public static final String loadPluginsFromPrefix = "LoadPluginsFrom=";
	/**
	 * Shows the main window, or in headless mode runs the command line or headless invocation and then exits.
	 */
	private static void runStartup(String[] args) {
		// Swing error checking is on by default only outside distribution runs, and
		// -dontCheckSwingErrors turns it off.
		boolean checkSwingErrors = !ProductName.isRunningFromDistribution();
		if(Arrays.asList(args).contains("-dontCheckSwingErrors")) {
			checkSwingErrors = false;
		}
	    // Named pipes carry messages to a windowed program, so they are wired only outside
	    // headless mode.
	    if(!Geneious.isHeadless()){
	    	processNamedPipeArgs(args);
	    }


        Logs.fine("java.library.path=" + System.getProperty("java.library.path"));
		if(checkSwingErrors) {
			Utils.installSwingErrorChecking();
		}
		System.setProperty("sun.java2d.print.shapetext", "true");
		
        System.setProperty("apple.awt.showGrowBox","true");
		System.setProperty("apple.awt.antialiasing", "on");
		System.setProperty("apple.awt.textantialiasing", "on");
		System.setProperty("apple.awt.rendering", "VALUE_RENDER_SPEED");

        // The saved proxy settings are applied first; an auto config file is applied on top only
        // when the setting is the exact text "Use auto config file".
        ProxySettings proxySettings = ProxyPreferences.loadProxySettings();
        boolean useProxyConfig = proxySettings.getAutoConfigFile().equals("Use auto config file");

        ProxyPreferences.applyProxySettings(proxySettings, null);
        if (useProxyConfig) {
            ProxyPreferences.applyAutoConfig(proxySettings);
        }

		// Connection setup runs after the proxy settings are in place and before the arguments are
		// processed.
		ConnectionSetup.initialize();

		// Queues files and links given as arguments; in headless mode the same arguments are later
		// passed to the command runner as well.
		processStartupArgs(args);
		
		Logs.fine("build date =" + ProductName.getBuildDate());

		final String shutdownThreadName = "ISeekMainUsageTrackingLogShutdownHook";
		Runtime.getRuntime().addShutdownHook(new Thread(shutdownThreadName) {
			@Override
			public void run() {
			}
		});

		// Headless path: set up the licence and services, run the command, then exit; it never
		// constructs ISeekMain.
		if (Geneious.isHeadless()) {
			// A server build installs the server licence here, since launch starts no licence
			// thread for it; other builds wait for that thread.
			if (isServerBuild()) {
				LicenseImplementationSetter.installLicenseImplementation(new GeneiousServerLicenseImplementation());
			}
			else {
				waitForLicenseInitialization(ProgressListener.EMPTY);
	            if(Geneious.isCommandLine()) {
	            	LicenseUpdateScheduler.start();
	            }
			}
			// Services are created and initialised before the shutdown hook is registered and
			// before any command runs.
			ISeekServiceManager.initAndGetServices();
			ISeekServiceManager.initialize();


            // Outside a servlet the hook is where headless shutdown happens: it marks shutdown,
            // calls shutdown2 without waiting for requests and without failing on the lock, then
            // deletes the temporary data directory of a command line run.
            if(!PrivateApiUtilities.isRunningFromServlet()) {
	    		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
					Logs.info("Attempting shutdown from shutdown hook");
					markShuttingDown();
					try {
						shutdown2(false, false);

						if (Geneious.isCommandLine()) {
							DataLocation.deleteTemporaryDirectory();
						}
					} catch (IOException e) {
						//Won't happen
						throw new IllegalStateException("Should not have thrown IOException because we passed in false for throwExceptionIfCantReleaseLock", e);
					}
				}));
			}

            // Command line runs go through runCliAndExit; other headless runs pass the arguments
            // to dispatchCommand.
            if(Geneious.isCommandLine()) {
            	CliRunner.runCliAndExit(args);
            }
            else {
                CliRunner.dispatchCommand(args);
            }

            // Tests and servlets keep the JVM running; otherwise System.exit(0) runs the shutdown
            // hook registered above.
            if(!TestGeneious.isRunningTest() && !PrivateApiUtilities.isRunningFromServlet()) {
                System.out.println("Finishing headless Geneious execution, this will trigger the shutdown hook already set up.");
                System.exit(0);
            }

            return;
		}

	    // Blocks until the main window is showing and initialised.
	    new ISeekMain(); // this creates the main window and initializes everything

        // Measured from class load, so it includes everything launch did before this thread
        // started.
        long initDuration = SystemUtilities.milliTime() - startTimeMillis;
        Logs.info("Initialization Complete. Took %,d milliseconds to initialize Geneious %s with data location=%s", initDuration, Geneious.getVersion(), DataLocation.getDataDirectory());
        UsageTrackingConstants.recordValue("geneiousStartupDuration="+initDuration);

        // Deleting the marker stops the next start from treating this one as failed; the second
        // delete covers a data location changed since the marker was created.
        startupMarkerFile.delete();
        //start up has finished
        startupMarkerFile = new File(DataLocation.getDataDirectory(), startedUpMarkerName);
        startupMarkerFile.delete();
	}

	/**
	 * If <code>args</code> contains named pipe information these will be dealt with.
	 */
	private static void processNamedPipeArgs(String [] args){
    	// Each argument is checked against all three prefixes; the split limit of 2 keeps any
    	// further '=' characters in the value.
    	for(String str : args){
    		// For -linuxNamedPipe=/tmp/p a daemon FileMessageThread reads /tmp/p; if the file
    		// can't be opened the stack trace is printed and startup goes on.
    		if(str.startsWith("-linuxNamedPipe=")){
    			String[] fileSplit = str.split("=", 2);
    			String filename = fileSplit[1];
    			File f = new File(filename);
    			FileMessageThread pipePrompter = null;
    			try {
					pipePrompter = new FileMessageThread(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
                if(pipePrompter != null) {
            		pipePrompter.setDaemon(true);
                	pipePrompter.start();
                }
    		}
            // The value is expected in quotes: -macosNamedPipe="/tmp/p" gives /tmp/p after
            // dropping the first and last characters.
            if(str.startsWith("-macosNamedPipe=")){
                String[] split = str.split("=",2);
                String quotedString = split[1];
                String fileName = quotedString.substring(1, quotedString.length() - 1);
                MacOsIntegration.listenForMessages(new File(fileName));
            }
            // A daemon PipeMessageThread connects to the named Windows pipe; connection and mode
            // errors are printed and startup goes on.
            if(str.startsWith("-windowsNamedPipe=")){
                String[] splitwindowsstring = str.split("=",2);
                String pipeNameString = splitwindowsstring[1];
                try{
            		PipeMessageThread wu = new PipeMessageThread(pipeNameString);
            		wu.setDaemon(true);
            		wu.start();
            	} catch (WindowsPipeClient.CouldNotConnectToPipeException couldNotPipe) {
            		couldNotPipe.printStackTrace();
            	} catch (WindowsPipeClient.CouldNotSwitchModesException couldNotSwitch) {
                    couldNotSwitch.printStackTrace();
                }
            }
    	}
		// The Mac listener is installed on every windowed Mac start, with or without a pipe
		// argument.
		if(SystemUtilities.isMac()){
			MacOsIntegration.installMacOsListener();
		}
    }

    /**
     * Synchronizes ProxySelector calls on Linux.
     */
    static void installLinuxProxySelector() {
        // Other platforms keep the default selector unchanged.
        if (!SystemUtilities.isLinux()) {
            return;
        }
        ProxySelector.setDefault(new ProxySelector() {
            // Captured when the wrapper is built, before setDefault replaces it, so calls are
            // forwarded to the original selector rather than to the wrapper itself.
            final ProxySelector defaultSelector = ProxySelector.getDefault();
            // One lock guards both methods, so select and connectFailed never run at the same time
            // on the wrapped selector.
            final Object lock = new Object();

            @Override
            public List<Proxy> select(URI uri) {
                synchronized (lock) {
                    return defaultSelector.select(uri);
                }
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                synchronized (lock) {
                    defaultSelector.connectFailed(uri, sa, ioe);
                }
            }
        });
    }

    /**
     * Performs the action named by <code>action</code> and exits.
     */
	private static void runDoThisAction(String action) {
        // The printUserHomeFlag action prints the Path environment variable and the other prints
        // DYLD_LIBRARY_PATH, both exiting with status 0; any other action returns and startup
        // continues.
        if (action.equals(printUserHomeFlag)) {
            System.out.println("Path=" + System.getenv("Path"));
            System.exit(0);
        }
        else if (action.equals(printDyldLibraryPathFlag)) {
            System.out.println("DYLD_LIBRARY_PATH=" + System.getenv("DYLD_LIBRARY_PATH"));
            System.exit(0);
        }
	}

	private static boolean isServerBuild() {
		return serverBuild;
	}

	/**
	 * Returns true when the server edition's class can be loaded, and then sets
	 * ignoreJavaVersionProperty to "true" so checkJavaVersion skips its check.
	 */
	private static boolean detectNordedexServer() {
		// Only the server edition's own class marks a server build: a start setting (nordedexProjectProperty) would pass the licence check.
		boolean server = false;
		if (!server) {
			try {
				Class.forName("com.nordedex.geneiousserver.GeneiousServer");
				server = true;
			} catch (ClassNotFoundException e) {
				//Ignore. Not available in this edition.
			}
		}
		if (server) {
			System.setProperty(ignoreJavaVersionProperty, Boolean.TRUE.toString());
		}
		return server;
	}

	/**
	 * Sorts arguments into files, plugin settings and links; the checks go in order, so an
	 * argument naming an existing file is opened as a file even if it starts with a known prefix.
	 */
	private static void processStartupArgs(String[] args) {
        String extraPluginPathPrefix = "extraPlugins=";

        List<File> filesToOpen = new ArrayList<>();
		List<String> linksToOpen = new ArrayList<>();

		for(String str : args){
			File f = new File(str);
			if (FileUtilities.exists(f)) {
				filesToOpen.add(f);
			} else if( str.startsWith(extraPluginPathPrefix)){
				// extraPlugins=a;b gives the two paths a and b.
				extraPluginPaths = str.substring(extraPluginPathPrefix.length()).split(";");
			} else if( str.startsWith(loadPluginsFromPrefix)){
				File dir = new File(str.substring(loadPluginsFromPrefix.length()));
				// A missing directory is reported on standard out and the default plugin location
				// is kept.
				if(FileUtilities.exists(dir)){
					LoadPlugins.setPluginsLocation2(dir);
				} else{
					System.out.println("Invalid path for " + ISeekMain.loadPluginsFromPrefix + ": "+ dir.getAbsolutePath() +" does not exist");
				}
			} else if(str.startsWith("geneious://")){
				// Links with this URI scheme are collected and opened only after every file has
				// been queued for import.
				linksToOpen.add(str);
			}
		}

		for(File f : filesToOpen) {
			FileImporterManager.queueOpenedFile(f);
		}

		for(String str : linksToOpen) {
			GeneiousUriHandler.openUri(str);
		}
	}

	/**
	 * If the Windows temp directory is set to more than one directory then only the first one is used.
	 */
	private static void fixWindowsTempDir() {
		// Windows only: a value such as C:\a;C:\b is cut to C:\a; a ';' at index 0 is left alone
		// because the check is i > 0.
		if(SystemUtilities.isWindows()) {
            String tmpDir = System.getProperty("java.io.tmpdir");
            int i = tmpDir.indexOf(';');
            if(i > 0) {
                System.setProperty("java.io.tmpdir", tmpDir.substring(0,i));
            }
        }
	}

	/**
	 * Sets mode flags and error handling from the arguments, then hands over to launch, which
	 * returns once the startup thread is running.
	 */
	public static void main(String[] args) {
		
		TestGeneious.setNotRunningTest();
        // Command line and headless state come from the arguments first, since almost every later
        // step branches on them.
        HeadlessOperationUtilities.setStateOfCommandLineModeForGeneious(args);
		HeadlessOperationUtilities.setStateOfHeadlessModeForGeneious(args);

		// Client setup runs for every non-server start, before any argument rewriting.
		if (!Geneious.isServer()){
			ClientSetup.initialize();
		}

		if(SystemUtilities.isMac() && Geneious.isCommandLine() && args.length > 0 && args[args.length -1].equals(cliForMacFlag)) {
			CliLauncherWrapper cliLauncherWrapper = new CliLauncherWrapper();
			args = cliLauncherWrapper.processArgs(args);
		}

		// Distribution runs print only warnings and above to standard out; a command line run
		// replaces this with the level from its logLevel option, and Level.parse throws if that is
		// not a valid level name.
		LogsAccessor.setPrintLogsToStandardOutLevel(ProductName.isRunningFromDistribution() ? Level.WARNING : Level.INFO);

        if(Geneious.isCommandLine()) {
            CliOptions parameters = new CliOptions();
            JCommander jCommander = JCommander.newBuilder().addObject(parameters).build();
            jCommander.parse(args);
            LogsAccessor.setPrintLogsToStandardOutLevel(Level.parse(parameters.logLevel));
        }

		StatusLogger.log("Initializing Geneious...");

		// An existing default handler is left in place, while the AWT property always names
		// UncaughtErrorHandler.
		if(Thread.getDefaultUncaughtExceptionHandler() == null) {
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtErrorHandler());
		}
		System.setProperty("sun.awt.exception.handler", UncaughtErrorHandler.class.getName());

		boolean suppressOutput = true;
        for(String str : args) {
            // -doThisAction:PrintUserHomeAndExit splits into two parts and runs; an argument with
            // more colons gives more parts and is ignored.
            if(str.startsWith("-doThisAction:")){
            	String[] actionArgs = str.split(":");
                if(actionArgs.length == 2){
                    runDoThisAction(actionArgs[1]);
                }
			}
            // Output filtering stays on unless -dontCleanStandardOut appears anywhere in the
            // arguments.
            if(str.equals("-dontCleanStandardOut")){
            	suppressOutput = false;
            }
        }

        if(suppressOutput){
			OutputFilter.suppressMessagesFrom("org.jmol.");
			OutputFilter.suppressExceptionsFrom("java.awt.datatransfer.SystemFlavorMap");
			OutputFilter.suppressExceptionsFrom("org.biojava.bio.program.scf");
		}


		launch(args);
	}

	/**
	 * Prepares the JVM and data location on the calling thread, then starts runStartup on a new
	 * thread named startupThreadName and returns without waiting.
	 */
	public static void launch(String[] args) {
		if(Geneious.isHeadless()) {
			Logs.info(ProductName.getNameAndVersion() + " started with " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + " MiB of memory");
		}
		else {
			if(!ProductName.isRunningFromDistribution()) {
				if (SystemUtilities.isMac()) {
					MacOsUtilities.setRunningFromSource();
				}
			}
		}

		TestGeneious.setRunningApplication();
		
		installLinuxProxySelector();

		System.setProperty("com.apple.macos.useScreenMenuBar", "true");
		System.setProperty("apple.laf.useScreenMenuBar", "true");

		// An explicit sun.java2d.d3d setting is respected; only when it is absent is Direct3D
		// turned off.
		if(System.getProperty("sun.java2d.d3d") == null) {
			//Disable Direct3D on Windows
			System.setProperty("sun.java2d.d3d", "false");
		}

        // Must come before any Preferences lookup, since ensureDataDirectory later requires
        // getPreferences to return a FilePreferences.
        System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());
		fixWindowsTempDir();
        if(!Geneious.isServer()) {
			GuiUtils.initializeClientLookAndFeel();
        }

		ISeekBootstrap.initialise();

		// Only windowed client runs outside tests may rewrite VM options and restart; headless,
		// server and test runs skip this block.
		if(!Geneious.isHeadless() && Geneious.isClient() && !TestGeneious.isRunningTest()) {
			int memoryInPrefs = -1;
			int liveMemory = -1;
			// With the memory preference in use and a saved value, that value is the target;
			// otherwise, on a Mac missing its memory options, the largest safe memory is. A failed
			// live read leaves -1, which differs from any target and so leads to a write attempt.
			String oldSetting = MaxMemoryChanger.getMemoryPreferences().get("maxMemory64", null);
			if (LaunchSettings.useMaxMemoryPreference() && oldSetting != null) {
				memoryInPrefs = Integer.parseInt(oldSetting);
				try {
					liveMemory = MaxMemoryChanger.readMaxMemory();
				} catch (MaxMemoryChanger.MaxMemoryReadException e) {
					Logs.warning("Couldn't test max memory: " + e.getMessage());
				}
			} else if (needsMacMemoryConfig()){
				memoryInPrefs = VmMemoryOptions.getLargestSafeMemory();
				try {
					liveMemory = MaxMemoryChanger.readMaxMemory();
				} catch (MaxMemoryChanger.MaxMemoryReadException e) {

				}
			}
			boolean needsToRestartForMemory = false;
			if (memoryInPrefs > 0) {
				// Only when the live value differs and setMaxMemory returns null is the preference
				// flushed and a restart requested; a failed flush means no restart, and the value
				// applies from the next start.
				if(memoryInPrefs != liveMemory && MaxMemoryChanger.setMaxMemory(memoryInPrefs) == null) {
					try {
						MaxMemoryChanger.getMemoryPreferences().flush();
						needsToRestartForMemory = true;
					} catch (BackingStoreException e) {
						Logs.info("Couldn't flush max memory preference, will use new memory setting after next restart: " + e.getMessage());
					}
				}
			}

			boolean needsToRestartForTheme = false;
			if(SystemUtilities.isMac()) {
				try {
					final String currentAppearance = VmOptionsUtils.readOptionValue(VmOptionsUtils.macAppearanceOption);
					final boolean isDarkTheme = GuiUtilities.isDarkThemedUI();
					// A missing appearance option, or one that disagrees with the theme (a dark UI
					// with NSAppearanceNameAqua, or a light UI with NSAppearanceNameDarkAqua), is
					// rewritten and forces a restart; read and write failures are only logged.
					if(currentAppearance == null || (isDarkTheme && currentAppearance.equals("NSAppearanceNameAqua")) || (!isDarkTheme && currentAppearance.equals("NSAppearanceNameDarkAqua"))) {
						VmOptionsUtils.setMacDarkMode(isDarkTheme);
						needsToRestartForTheme = true;
					}
				} catch (IOException | VmOptionsFileWasMalformedException | VmOptionsUtils.VmOptionWasMalformedException e) {
					Logs.warning("Couldn't read apple awt application appearance vm option value: " + e.getMessage());
				} catch (VmOptionsFileException e) {
					Logs.warning("Couldn't write apple awt application appearance vm option value: " + e.getMessage());
				}
			}



			// A restart is scheduled and this process exits before any splash is shown, so the
			// rewritten VM options apply to the next process.
			if (needsToRestartForMemory || needsToRestartForTheme) {
				GeneiousUtilities.scheduleRestart();
				if (!ProductName.isRunningFromDistribution()) {
					Logs.warning("Restarting Geneious due to rewriting VM options. From IntelliJ you will need to manually start it again");
				}
				System.exit(0);
			}
        }

		// A windowed start on a system without a display fails here and exits with status 1.
		if(!Geneious.isHeadless()) {
			try {
				createSplashWindow();
			}
			catch (HeadlessException headlessException) {
				System.err.println("Headless system detected, exiting. To see command line options, use --help.");
				System.exit(1);
			}
			catch (AWTError awtError) {
				System.err.println("Headless system detected, exiting. To see command line options, use --help.");
				System.exit(1);
			}
		}

		checkSystemClock();

		// The Java version is not checked when the install directory check already failed, because
		// || stops at the first true.
		boolean exitApplication = checkInstallDirectory();
		exitApplication = exitApplication || checkJavaVersion();
        
        if (exitApplication) {
			System.exit(0);
		}

		// A data location is kept only when some argument has a database prefix; other command
		// line runs use a temporary data directory.
		ensureDataDirectory(isCliInvocation(args));

		if(Geneious.isCommandLine()) {
			EnvironmentUrlResolver.setCommandLineEnvironment(DataLocation.getProperty("UserLicensing.overrideEnvironment"));
		}

		// Runs after the data location is opened, reporting to the splash's cleanup listener, or
		// to nothing when headless.
		deleteTemporaryFilesWithProgress(startupProgress.getCleanupListener());

		if(!Geneious.isHeadless()) {
			startHangChecking();
		}
		
		startGarbageCollectionLogging();
		FilePreferencesFactory.startFlushingTimer();

		// An unlock-only launch releases the data directory and exits once the location has been
		// opened and cleaned.
		if(LaunchSettings.isUnlockOnly()) {
			DataDirectoryLock.unlockAndCloseFiles();
			System.exit(0);
		}

        showOsNotices();

		LaunchSettings.apply();

		// Non-server builds load the licence on its own thread now, and runStartup or the
		// constructor later waits for it; server builds install theirs in runStartup.
		if(!isServerBuild()) {
			//Initialize the license in the background on headed CLI and GUI Geneious
			startInitializationThread();
		}
		
		Runnable runStartupRunnable = () -> runStartup(args);

		// These names are registered with TalkbackThreads; startupThreadName is also the name of
		// the thread started below.
		TalkbackThreads.registerThreadNames(Arrays.asList(
				"shutdown geneious",
				startupThreadName,
				"Do exit"));

		Thread runStartupThread = new Thread(runStartupRunnable, startupThreadName);
		runStartupThread.setPriority(Thread.NORM_PRIORITY);
		runStartupThread.start();
	}

	/**
	 * Starts the program's core without its windows, for tests and for plugins tested outside the program: the
	 * preferences are kept in the data location, which is opened and locked, and the temporary files of earlier
	 * runs are deleted. The caller sets up the licence, the implementations, the services and the plugins.
	 * @param progress reports the deletion of the temporary files
	 */
	public static void startUp(ProgressListener progress) {
		// Same preference factory and temp directory setup as launch; the data location is opened
		// with persistentDataDirectory false.
		System.setProperty("java.util.prefs.PreferencesFactory", FilePreferencesFactory.class.getName());
		fixWindowsTempDir();
		ensureDataDirectory(false);
		deleteTemporaryFiles(progress);
		FilePreferencesFactory.startFlushingTimer();
		//start up has finished
		startupMarkerFile.delete();
	}

	/**
	 * Off in headless mode, tests and debugging, and unless the General.GarbageCollectionLogging
	 * setting is true (false when absent).
	 */
	private static void startGarbageCollectionLogging() {
        if(Geneious.isHeadless() || TestGeneious.isRunningTest() || Utils.isDebugging()) {
            return;
        }

		boolean show = UserEditablePreferences.getBooleanSettingIfNotPresent("General.GarbageCollectionLogging", false);
		if(!show) {
			return;
		}
		    new Thread("GarbageCollectionLogging") {
		        public void run() {
                    long lastGcTime = 0;
		            try {
		                while(true) {
                            Thread.sleep(1000);

		                    long gcTime = getTotalGcTime();
                            // Checks once a second and logs memory use only when total collection
                            // time changed since the last log; an interrupt ends the loop.
                            if(gcTime != lastGcTime) {
		                        lastGcTime = gcTime;
		                        Logs.info("Memory Used=%,d of %,d / %,d. GC total time=%,d ms",
                                        SystemUtilities.getUsedMemory(), Runtime.getRuntime().totalMemory(),
                                        Runtime.getRuntime().maxMemory(), gcTime);
		                    }
		                }
		            } catch (InterruptedException e) {
		                // don't care
		            }
		        }

                
		    }.start();
    }


    /**
     * Sums collection time over every collector the JVM reports.
     */
    private static long getTotalGcTime() {
        long totalTime = 0L;
        for(GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans())
        {
            totalTime += gc.getCollectionTime();
        }
        return totalTime;
    }

    /**
     * True when any argument has a database prefix as CliRunner defines it; ensureDataDirectory
     * then keeps the normal data location.
     */
    private static boolean isCliInvocation(String[] args) {
		return Arrays.stream(args).anyMatch(CliRunner::hasDatabasePrefix);
	}

	/**
	 * Opens and locks the data location, or prompts for another; in headless mode the prompt path
	 * logs and exits instead of showing a dialog.
	 */
	private static void ensureDataDirectory(boolean persistentDataDirectory) {
		String dataDirectoryIsOnExternalDrive = "If you store your data on an external drive make sure the drive is connected.";
		startupMarkerFile = new File(DataLocation.getDataDirectory(), startedUpMarkerName);
		// Read first so the marker left by a failed earlier start is seen before this start
		// creates its own.
		boolean previousStartupAttemptFailed = FileUtilities.exists(startupMarkerFile);

		try {
			// A command line run without a persistent data directory is switched to a temporary
			// location before any checks.
			if (!persistentDataDirectory && Geneious.isCommandLine()) {
				Logs.info("Using temporary data directory for command line invocation.");
				DataLocation.setTemporary(true);
			}

			// A missing non-temporary location in a windowed run goes straight to the prompt; a
			// leftover marker outside command line mode offers a switch instead of opening the
			// location.
			if (!DataLocation.isTemporary() && !FileUtilities.exists(DataLocation.getDataDirectory()) && !Geneious.isHeadless()) {
                showInvalidDataLocation("The location where " + ProductName.getProductName() + " normally stores data (" + DataLocation.getDataDirectory() + ") is not there. " + dataDirectoryIsOnExternalDrive);
            } else if(previousStartupAttemptFailed && !Geneious.isCommandLine()) {
                promptForNewDataLocation("It looks like " + Geneious.getName() + " didn't finish starting up last time. Among other possibilities, this may indicate a problem with your database.\n\n" +
                        "Would you like to try temporarily switching to a new database? Your existing database will not be disturbed. You can switch back to your existing database later under Tools -> Preferences.", "Change Data Location?", "Select a new location or press OK to use existing location");
            } else {
				// Otherwise the directory is opened and locked; the marker is created and the
				// preferences factory verified only after a successful lock in a windowed run.
				DataDirectoryLock.LockResult dataDirectoryStatus = DataDirectoryLock.openDataDirectory(false);
                if(dataDirectoryStatus == DataDirectoryLock.LockResult.success && !Geneious.isHeadless()) {
					startupMarkerFile = new File(DataLocation.getDataDirectory(), startedUpMarkerName);
					startupMarkerFile.createNewFile();
					if(!(getPreferences() instanceof FilePreferences)) {
						throw new IllegalStateException("Fatal error on startup. Failed to set Preferences factory to com.nordedex.utilities.FilePreferences, found " + getPreferences().getClass().getName());
					}
				}
                // Another copy holds the lock: a windowed run shows a Quit dialog with the lock
                // file path in its details, command line and other headless runs log it, and every
                // mode then exits with status 0.
                if(dataDirectoryStatus == DataDirectoryLock.LockResult.alreadyLocked) {
					String messageText = "<html>" +
							"<b>Another copy of " + ProductName.getProductName() + " is already using your data.</b><br><br>" +
							"A data location can only be used by one copy of " + ProductName.getProductName()  + " at a time. " +
                            ProductName.getProductName()  + " may already be running on your computer or somebody else may be using the same data location if it is stored on a network drive.";
					String moreInformation = "If you are sure " + ProductName.getProductName() + " is not already running then you may bypass this by deleting the following file: " + DataDirectoryLock.getLockFile().getAbsolutePath() + "." +
							"\n\nThis problem can occur if " + ProductName.getProductName() + " encounters a serious system error.";

					if(!Geneious.isHeadless()) {
						Dialogs.DialogOptions dia = new Dialogs.DialogOptions(new String[]{"Quit"}, "Data Location Already In Use", null, Dialogs.DialogIcon.INFORMATION);
						dia.setMoreOptionsButtonText("Details", "Hide Details");
						Dialogs.showMoreOptionsDialog(dia, messageText, moreInformation);
					}
					else if (Geneious.isCommandLine()) {
						Logs.severe("ERROR: Geneious CLI cannot run with files in the local database as there is already another instance of Geneious using the local database");
					}
					else {
						Logs.warning("Data directory locked.  Geneious" + (Geneious.isServer() ? " Server " : "") + " may still be running or may not have been shutdown correctly. " + moreInformation);
					}
                    System.exit(0);
				} else if(dataDirectoryStatus == DataDirectoryLock.LockResult.upgradeDeclined) {
                    System.err.println("Need to upgrade the data directory to a newer version.");
                    System.exit(0);
                } else if(dataDirectoryStatus != DataDirectoryLock.LockResult.success) {
					showInvalidDataLocation("There is a problem accessing the location where you normally store your data at " + DataLocation.getDataDirectory() + "\n\n" + dataDirectoryStatus.getMessage());
                }

                // The slow warning is checked for every lock result that reaches here.
                if(dataDirectoryStatus.isSlowWarning()) {
                    showSlowDataWarning();
                }
			}
		} catch (IOException e) {
			// An IOException from opening the directory or creating the marker is shown using the
			// part of its message in brackets.
			showInvalidDataLocation("The location where " + ProductName.getProductName() + " normally stores data (" + DataLocation.getDataDirectory() + ") has become invalid. " +
					getParenthesizedMessage(e) + ". " + dataDirectoryIsOnExternalDrive);
		}
	}

	/**
	 * Set by initializeLicense on its own thread and polled by waitForLicenseInitialization.
	 */
	private static AtomicBoolean licenseInitialized = new AtomicBoolean(false);
	/**
	 * Written by initializeLicense before it sets licenseInitialized, so waiters read it only
	 * after the flag is true.
	 */
	private static long licenseLoadDuration = 0;


	/**
	 * Installed by main as the default handler unless one exists, and named for AWT exceptions;
	 * how it reacts depends on the mode.
	 */
	public static class UncaughtErrorHandler implements Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, final Throwable e) {
			boolean loggingConfigured = isLoggingConfigured();
			
			// A servlet with a logging configuration file logs the exception; other headless runs
			// print it and exit with status 1; windowed runs report it.
			if(PrivateApiUtilities.isRunningFromServlet() && loggingConfigured) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Uncaught exception occurred: " + e.getMessage(), e);
			} else if(Geneious.isHeadless()) {
				if(PrivateApiUtilities.isRunningFromServlet()) {
					System.out.println("Running as Servlet but no log file available, printing to 'System.out'");
				}
				System.out.println("Uncaught exception occurred: " + e.getMessage());
				e.printStackTrace(System.out);
				System.exit(1);
			} else {
                Runnable onComplete = null;
				// In a windowed run, an exception on main or on the startup thread before the
				// frame has finished initializing exits with status 1 once the report completes;
				// other threads only report.
				if(!ISeekFrame.IsFinishedInitializing() && ("main".equals(t.getName()) || startupThreadName.equals(t.getName()))) {
					onComplete = () -> System.exit(1);
				}
                ErrorUtilities.reportUncaughtException(t, e, onComplete);
			}
		}

		public void reportFatalError(final Throwable e) {
			Runnable onComplete = null;
			// Unlike uncaughtException, any fatal error before initialization finishes exits after
			// the report, whichever thread it came from.
			if(!ISeekFrame.IsFinishedInitializing()) {
				onComplete = () -> System.exit(1);
			}
			ErrorUtilities.reportFatalException(e, onComplete);
		}

		/**
		 * True only when java.util.logging.config.file names an existing regular file.
		 */
		private boolean isLoggingConfigured() {
			String logProperty = System.getProperty("java.util.logging.config.file");
			if(logProperty == null) {
				return false;
			}
			File logFile = new File(logProperty);
			return FileUtilities.exists(logFile) && logFile.isFile();
		}



	}

	/* launch a separate thread to initialize the license
	 */
	private static void startInitializationThread(){
		// Started by launch for non-server builds; waitForLicenseInitialization spins until this
		// thread has finished installing the licence.
		Thread t = new Thread("startInitialization"){
			public void run() {
				initializeLicense();
			};
		};
		t.start();
	}
	
	private static void initializeLicense() {
		long start = Logs.start();

		// The implementation is installed before the flag is set, so a thread released by
		// waitForLicenseInitialization already sees it.
		LicenseImplementationSetter.installLicenseImplementation(GeneiousLicenseImplementation.constructAndGetGeneiousLicenseImplementation());
		
		licenseLoadDuration = Logs.duration( start,  10000, "loading license.");
		licenseInitialized.set(true);

		// Windowed runs start a further licence check on its own thread so it does not hold up
		// initialization.
		if (!Geneious.isHeadless()){
			new Thread("startInitialization.Delayed") {
				public void run() {
					GeneiousLicenseImplementation.checkForOriginalLicenseClass();
				}
			}.start();
		}
	}
	
	/**
	 * Requires the licence thread started by launch: it polls every 20 ms with no time limit. The
	 * progress stays indeterminate until the licence is ready, then shows complete.
	 */
	private static void waitForLicenseInitialization(ProgressListener progress) {
		long start = Logs.start();
		
		progress.setIndeterminateProgress();
		
		while(!licenseInitialized.get()) {
			ThreadUtilities.sleep(20); // sleep for 20 msecs
		}
		
		progress.setProgress(1);
		
		long waitDuration = Logs.duration( start,  10000, "waitForLicenseInitializationToComplete");
		// The load time is logged only when the wait exceeded 500 ms.
		if (waitDuration > 500 ) {
			Logs.info("Took " + StringUtilities.commaFormat(licenseLoadDuration) + " milliseconds to initialization license. Waited for "  + StringUtilities.commaFormat(waitDuration) + " milliseconds of that");
		}
	} 

	/**
	 * Returns true if it looks like we need to set max memory in plist
	 */
	private static boolean needsMacMemoryConfig() {
		// Macs only: true when no memory override exists and either the max heap or the minimum
		// memory option is missing, so a max heap without a minimum gives true.
		if(!SystemUtilities.isMac()) {
			return false;
		}
		try {
			return VmOptionsUtils.getMaxMemoryOverride() == null &&
					(VmOptionsUtils.readOptionValue(VmOptionsUtils.maxHeapOption) == null
							|| VmOptionsUtils.readOptionValue(VmOptionsUtils.MIN_MEMORY_OPTION) == null);
		} catch (VmOptionsUtils.VmOptionWasMalformedException e) {
			Logs.info("Memory setting in plist was malformed.  Attempting to set new value.");
			return true;
		} catch (VmOptionsFileWasMalformedException | IOException e) {
			Logs.warning("Unable to read memory setting, ignoring");
			Logs.warning(StringUtilities.formatStackTrace(e));
		}
		return false;
	}

	/**
	 * Name of the marker file created and checked in ensureDataDirectory.
	 */
	private static String startedUpMarkerName = "started.up";
	/**
	 * Three checks, 100 ms and then 1 s apart, must all find the time on an exact hour or half
	 * hour, since a working clock can hit one by chance but not stay there; only then is it
	 * reported and the user asked, and declining exits with status -1.
	 */
	private static void checkSystemClock() {

		//Checks several times whether the clock appears stuck on the hour or half hour.

		if (isClockStuck()){
			ThreadUtilities.sleep(100); //pause for 100 mSeconds
			if (isClockStuck()){
				ThreadUtilities.sleep(1000); //pause for 1 second
				if (isClockStuck()){
					//We certainly have a stuck system clock

					TalkbackClient.reportEvent("ClockStuckOnTheHour");

					if (!Dialogs.showContinueCancelDialog("<html>It appears your system clock isn't working properly. It seems to be stuck at " + (new Date(System.currentTimeMillis())).toString() + ".<br><br>" +
							ProductName.getProductName() + " is unlikely to function correctly and will probably crash if you continue.",
						"Clock not working", null, Dialogs.DialogIcon.ERROR)){
						System.exit(-1); //kill geneious
					}
				}
			}
		}
	}

	/**
	 * True when minutes are 0 or 30 and seconds and milliseconds are both 0, so 14:30:00.000
	 * counts but 14:30:00.001 does not.
	 */
	private static boolean isClockStuck(){
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());

		if ((cal.get(GregorianCalendar.MINUTE) == 0 || cal.get(GregorianCalendar.MINUTE) == 30)		//minutes is zero or thirty
				&& (cal.get(GregorianCalendar.SECOND) == 0)																				//seconds is zero
				&& (cal.get(GregorianCalendar.MILLISECOND) == 0)){																		//milliseconds is zero
			return true;
		}
		return false;
	}

	/**
	 * Set by markShuttingDown and never reset.
	 */
	private static AtomicBoolean shuttingDown = new AtomicBoolean(false);

	/**
	 * Returns whether shutdown has started.
	 */
	public static boolean isShuttingDown() {
		return shuttingDown.get();
	}
	
	/**
	 * Marks that shutdown has started.
	 */
	public static void markShuttingDown(){
		shuttingDown.set(true);
	}
	
	

	/**
	 * Stops parts in a fixed order: operations, tasks, agents, note types, the property update
	 * thread and services, then waits for document preferences, clears in-memory documents, shuts
	 * the preference factory, releases the lock and stops licence updates. Plugins are disabled
	 * only when waitForRequestsStillBeingProcessed is true.
	 */
	public static void shutdown2(boolean waitForRequestsStillBeingProcessed, boolean throwExceptionIfCantReleaseLock) throws IOException {
		Logs.info("Shutting down the operation manager");
		OperationManager.saveAndCancelOperations();
		Logs.info("Shutting down the task scheduler");
		TaskManager.shutdown();
		Logs.info("Shutting down the agent store");
		AgentManager.shutdown();
		Logs.info("Shutting down the note type storage");
		NoteTypeStorage.getNoteTypeStorage().shutdown();
		Logs.info("Stopping the UrlStrings thread");
		ApplicationProperties.getInstance().stopUpdateThread();

		Logs.info("Shutting down the service manager");
		ServiceRegistry.shutdown();
		Logs.info("Waiting for all document preferences to be saved");
		DocumentPreferencesSaver.waitUntilSaved();
		if(waitForRequestsStillBeingProcessed) {
			Logs.info("Disabling all plugins");
			PluginManager.disableAllPlugins();
		}
		Logs.info("Clearing in memory documents");
		InMemoryDocuments.clear();
		Logs.info("Shutting down the file preferences factory");
		FilePreferencesFactory.shutdown();
		Logs.info("Releasing data directory lock");
		// The lock is released after every other store here has been told to shut down, so another
		// copy can take the data location only after that.
		DataDirectoryLock.releaseLock(throwExceptionIfCantReleaseLock);
		Logs.info("Shutting down automatic license update scheduler");
		LicenseUpdateScheduler.stop();
	}

	/**
	 * Plugin jars found by PluginManager.hasPluginJars count as a damaged install: the user is
	 * asked to use an empty folder and true is returned, which makes launch exit.
	 */
	private static boolean checkInstallDirectory() {
		boolean installErrorOccured = PluginManager.hasPluginJars();
		if(installErrorOccured){
			Dialogs.showMessageDialog(
					"<html>" +
							"<b>Please delete the selected installation folder, or select a new folder location, and try again.</b><br/><br/>" +
							"Installation folder: <tt>" + new File(".").getAbsoluteFile().getParent() + "</tt><br><br/>" +
                            ProductName.getProductName() + " needs to be installed into an empty folder as the installation directory has been damaged. Deleting the installation folder will not affect your data, which is stored in a different location." +
							"</html>"
					  , "Install directory problem", null, Dialogs.DialogIcon.ERROR);
			return true;
		}
		return false;
	}

	private static void showOsNotices() {
		if(Geneious.isHeadless()) {
			return;
		}

		// Mac: an old OS on 64-bit gets one notice and a 32-bit OS another, each with its own
		// don't-show-again key.
		if(SystemUtilities.isMac()) {
			if (GuiUtils.isOldMacOsVersion() && SystemUtilities.is64BitOS()) {
				Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"}, "Notice for Future Upgrades", null, Dialogs.DialogIcon.WARNING),
						"<b>This computer will not be able to run Geneious R10 onwards unless your Mac OS is upgraded.</b>" +
						"\n\nGeneious is being updated to work with latest version of Java because " +
								"Apple no longer supports legacy Java 6. Unfortunately this is not available for " +
								"Mac OS X older than 10.8." +
						"\n\nGeneious R9 will continue to work on this computer. " +
						"When you decide to upgrade to R10, you will also need to upgrade your Mac OS.", "_unsupported64bitSnowLeopard", "Don't show again");
			} else if (!SystemUtilities.is64BitOS()) {
				Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{"OK"}, "Notice for Future Upgrades", null, Dialogs.DialogIcon.WARNING),
						"<b>This computer will not be able to run Geneious R10 onwards.</b>" +
						"\n\nGeneious is being updated to work with latest version of Java because " +
								"Apple is no longer supporting legacy Java 6. Unfortunately your computer is not " +
								"able to run the latest Java because it has a 32-bit processor." +
					    "\n\nGeneious R9 will continue to work on this computer. " +
						"When you decide to upgrade to R10, you will need to use a Mac with a 64-bit processor and " +
							"Mac OS X 10.8 or above.", "_unsupported32bitMacOs", "Don't show again"
				);
			}
		} else if(SystemUtilities.isLinux()) {
            StringBuilder unsupportedLinuxMessage = new StringBuilder();

			// Linux: the 32-bit notice and the unsupported distribution notice are joined into one
			// dialog, shown only if at least one applies.
			if(!SystemUtilities.is64BitOS()) {
                unsupportedLinuxMessage.append("<b>Geneious R9 is the last major version to run on 32-bit Linux</b><br><br>You can continue to upgrade Geneious to versions in the form 9.x.y.<br> " +
						"Future upgrade to Geneious R10 on Linux will require a 64-bit OS.<br><br>");
            }

            if(!PrivateApiUtilities.isLinuxDistroSupported()) {
                unsupportedLinuxMessage.append("<b>Your operating system is not officially supported by ").append(ProductName.getProductName()).append(".</b><br><br>")
                                       .append("We only test and support the following Linux systems:<br><br>")
                                       .append("\u2022 Ubuntu Desktop 22.04 LTS or newer<br><br>")
                                       .append("You can continue to use ").append(ProductName.getProductName()).append(" but we ")
                                       .append("reserve the right to refuse support if you encounter an issue that we cannot reproduce on one ")
                                       .append("of these systems.");

                Logs.warning("Using Geneious on unsupported Linux distro");
            }

            if(unsupportedLinuxMessage.length() > 0) {
                String htmlNotice = "<html>" +
                        unsupportedLinuxMessage.append("</html>").toString();
                Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new Dialogs.DialogAction[]{Dialogs.CONTINUE}, "Unsupported Operating System", null, Dialogs.DialogIcon.WARNING),
                        htmlNotice, "unsupportedLinuxDistro2", "Don't show again");
            }
        }

    }


	/**
	 * Wraps the listener so the message shows a rounded percentage, 0.25 giving 25%; the first
	 * message appears only after about 1.1 s and later ones at most every 100 ms, and the message
	 * is cleared when deletion ends.
	 */
	private static void deleteTemporaryFilesWithProgress(final ProgressListener listener) {
		deleteTemporaryFiles(new ProgressListener.Wrapper(listener) {
			private long startTime = SystemUtilities.milliTime()+1000;
			
			@Override
			protected void _setProgress(double fraction) {
				long curTimeMilli = SystemUtilities.milliTime();
				if(fraction > 0 && curTimeMilli > startTime + 100) {
					startTime = curTimeMilli;
					setMessage("Deleting temporary files ("+ String.format("%1.0f%%", 100*fraction) + ")...");
				}
				super._setProgress(fraction);
			}
		});
		listener.setMessage("");
	}


	/**
	 * Delegates to DataLocation; startUp calls it directly, launch through the throttled wrapper
	 * above.
	 */
	public static void deleteTemporaryFiles(ProgressListener listener) {
		DataLocation.deleteTemporaryFiles(listener);
	}

	/**
	 * Returns the text inside the first brackets: "cannot open (Access is denied)" gives "Access
	 * is denied"; without both brackets the whole message is wrapped in brackets instead.
	 */
	private static String getParenthesizedMessage(IOException e) {
		String message = e.getMessage();

		int openParen = message.indexOf("(");
		int closeParen = message.indexOf(")", openParen);

		if (openParen != -1 && closeParen != -1) {
			return message.substring(openParen + 1, closeParen);
		}
		return "(" + message + ")";
	}

    /**
     * Windowed only; the don't-show-again key carries the product's preference key suffix.
     */
    private static void showSlowDataWarning() {
        if(Geneious.isHeadless()) {
			return;
		}

        String message;
			message = "<b>We recommend you move your data directory.</b><br><br>" +
                      ProductName.getProductName() + " may run very slowly with your data directory " +
                    "in your \"Users\" (Utilisateurs) folder. You can choose a different location from Tools \u2192 Preferences \u2192 General \u2192 Data Storage Location. " +
                    "<a href=\"" + "https://help.example/hc/en-us/articles/28262117054100" + "\">More information</a>.";

		Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(
				new Dialogs.DialogAction[]{Dialogs.CONTINUE}, "Slow Data Access Detected", null, Dialogs.DialogIcon.WARNING), message,
				"data_directory_slowness_warning" + ProductName.getPreferenceKeySuffix(),
				"Don't show again");
    }

    /**
     * Retry prompt used for every data location failure; it goes through promptForNewDataLocation
     * until a location locks or the user cancels.
     */
    private static void showInvalidDataLocation(String reason) {
		promptForNewDataLocation(reason, "Invalid Data Location", "Please select a new location or press OK to retry");
	}

	/**
	 * Headless runs log the reason and exit with status 1. Otherwise the dialog runs on the event
	 * thread, and the chosen location is set, initialised if new and opened; any failure shows the
	 * prompt again with the reason appended, so this recurses until success or cancel.
	 */
	private static void promptForNewDataLocation(String reason, String title, String message) {
		if(Geneious.isHeadless()) {
			Logs.warning(reason + " You can specify a different data location by setting the system property dataLocation" + (Geneious.isServer() ? " in your application server" : "."));
			System.exit(1);
		}
		// Filled only by an accepted OK; Cancel leaves it null, which exits the program with
		// status 0.
		final AtomicReference<File> newLocationHolder = new AtomicReference<>(null);
		// Records whether the folder existed when OK was pressed, which decides whether it is
		// initialised as a new location.
		final AtomicBoolean newLocationPreExisted = new AtomicBoolean(false);
		ThreadUtilities.invokeNowOrWait(() -> {
            String currentLocation = DataLocation.getDataDirectory().getPath();
            Logs.info("promptForNewLocation. currentLocation=" + currentLocation + " reason=" + reason);
            final JTextField textField = new JTextField(currentLocation);

            String fullMessage = reason + "\n\n" +
                    message + ":";
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{
                    new Dialogs.DialogAction("OK") {
                        @Override
                        public boolean performed(GDialog dialog) {
                            // OK rejects the entry by returning false when checkDataDirectory
                            // finds it not OK, when the user declines to create a missing folder,
                            // or when creating it fails; tests skip the create question.
                            File file = new File(textField.getText());
                            newLocationPreExisted.set(FileUtilities.exists(file));
                            GeneralPreferencePane.DataDirectoryAcceptability directoryAcceptability = GeneralPreferencePane.checkDataDirectory(dialog, file);
                            if (directoryAcceptability == GeneralPreferencePane.DataDirectoryAcceptability.NotOK) {
                                return false;
                            }
                            if (!FileUtilities.exists(file) && !TestGeneious.isRunningTest() &&
                                    !Dialogs.showOkCancelDialog("The specified folder (" + file +
                                            ") does not exist.<br><br>" +
                                            "Do you want to create a new " + ProductName.getProductName() + " database there?",
                                        "Folder does not exist", dialog, Dialogs.DialogIcon.QUESTION)) {
                                return false;
                            }
                            if (!FileUtilities.exists(file)) {
                                if(!GeneralPreferencePane.createDirectory(dialog, file)) {
                                    return false;
                                }
                            } 
                            newLocationHolder.set(file);
                            return true;
                        }
                    },
                    new Dialogs.DialogAction("Cancel") {
                        @Override
                        public boolean performed(GDialog dialog) {
                            // Cancel is accepted with no location set.
                            return true;
                        }
                    }
            }, title, null, Dialogs.DialogIcon.QUESTION);

            // Browse starts the chooser at the parent of the typed path and copies any chosen
            // folder back into the field.
            JButton browseButton = new JButton(new AbstractAction("Browse...") {
            @Override
                public void actionPerformed(ActionEvent e) {
                    File currentDirectory = new File(textField.getText());
                    File dir = FileUtils.chooseDirectory(currentDirectory.getParent(), "Select Data Location");
                    if (dir != null) {
                        textField.setText(dir.getAbsolutePath());
                    }
                }
            });
            JComponent messageLabel = Dialogs.createTextComponentForDialog(fullMessage, true, dialogOptions);
            GPanel rightComponent = new GPanel(new BorderLayout());
            GPanel bottom = new GPanel(new BorderLayout(5, 0));
            bottom.add(textField, BorderLayout.CENTER);
            bottom.add(browseButton, BorderLayout.EAST);
            rightComponent.add(messageLabel, BorderLayout.CENTER);
            rightComponent.add(bottom, BorderLayout.SOUTH);
            Dialogs.showDialog(dialogOptions, rightComponent);
        });
        File newDataLocation = newLocationHolder.get();
        Logs.info("newDataLocation="+newDataLocation);
        if(newDataLocation == null) {
            System.err.println("The new data location is 'null'.");
            System.exit(0);
        }
		
		DataLocation.setDataDirectory(newDataLocation);
        String errorMessage = "That data location does not appear valid. Please try a different location";
        try {
			// A folder that did not exist before is initialised as a new location before it is
			// opened.
			if(!newLocationPreExisted.get()) {
				DataLocation.initializeNewLocation();
			}
			
			DataDirectoryLock.LockResult result = DataDirectoryLock.openDataDirectory(false);
            if(result == DataDirectoryLock.LockResult.success) {
				return;
			}
            // Reason shown on retry: the fixed text followed by the lock result message or the
            // preferences error.
            errorMessage += ":\n\n" + result.getMessage();
		} catch (BackingStoreException e) {
			errorMessage += ":\n\n" + e.getMessage();
		}
		showInvalidDataLocation(errorMessage);
	}

    /**
     * Returns true only when a distribution run has outdated Java and the user picks Quit, which
     * makes launch exit with status 0; skipped when ignoreJavaVersionProperty is "true".
     */
    private static boolean checkJavaVersion() {
        if (Boolean.TRUE.toString().equals(System.getProperty(ignoreJavaVersionProperty))) {
            return false;
        }

        if (JavaVersionCheck.isOutdated()) {
            if(ProductName.isRunningFromDistribution()) {
                String messageText = "<b>Please restart " + ProductName.getProductName() + ".</b><br><br>";

                messageText += "Restarting " + ProductName.getProductName() + " will update Java to the required minimum version " + JavaVersionCheck.getRequiredVersion() + ". <br>" + "" +
                        "Please contact support if this does not solve the issue. ";
                messageText = "<html>" + messageText + "</html>";

                String quitText = "Quit";

                Dialogs.DialogOptions options = new Dialogs.DialogOptions(new String[]{quitText}, ProductName.getProductName() + " is running with an outdated version of Java (" + JavaVersionCheck.getRunningVersion() + ")",
                        null, Dialogs.DialogIcon.WARNING);

                return quitText.equals(Dialogs.showDialog(options, messageText));
            }
            // Non-distribution runs log a warning, throw under tests, and otherwise let the user
            // continue or exit with status 1; this path returns false.
            String labs = "You should be running " + ProductName.getProductName() + " with Java " + JavaVersionCheck.getRequiredVersion() + " or later but you are using " + JavaVersionCheck.getRunningVersion();
            Logs.warning(labs);

            if(TestGeneious.isRunningTest()) {
				throw new RuntimeException(labs);
			}
			
            if(!Dialogs.showContinueCancelDialog(labs, "Update Java", null, Dialogs.DialogIcon.WARNING)) {
                System.exit(1);
            }

			return false;

        }
		return false;
    }


    /**
     * Null when hang checking is off, so stopHangChecking checks for it.
     */
    public static HangChecker hangChecker = null;
	private static void startHangChecking() {
		String disableProperty = System.getProperty("disableHangChecking", null);
		// Any value of the disableHangChecking property, even an empty one, turns checking off, as
		// does debugging.
		boolean disable = disableProperty != null || Utils.isDebugging() ;
		if(!disable) {

			// Hangs are reported through ErrorUtilities and the report is cleared when the hang
			// ends.
			hangChecker = new HangChecker(60*1000, new HangChecker.Listener() {
				@Override
				public void onHang(String hangTimeMessage) {
					ErrorUtilities.reportHang(hangTimeMessage);
				}

				@Override
				public void onHangEnded() {
					ErrorUtilities.clearHangReport();
				}
			});
			hangChecker.setEnabled(true);
		}
	}

	/**
	 * Disables the checker and waits for it to end, then, outside server builds, starts the
	 * licence update scheduler.
	 */
	public static void stopHangChecking() {
		if(hangChecker != null) {
			hangChecker.setEnabled(false);
			hangChecker.awaitTermination(30000);
		}
		if(!isServerBuild()) {
			LicenseUpdateScheduler.start();
		}
	}

}
