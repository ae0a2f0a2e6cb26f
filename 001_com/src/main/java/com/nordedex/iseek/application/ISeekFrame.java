/*
 * Main application window: the constructor registers global hooks (filter search listener,
 * main-frame helper, menu manager, error handler, close handler), initializeComponents builds the
 * toolbar, the collapsible service tree and the service, network log and help panels, and
 * performInitialisationAfterMainFrameHasBeenInitialised runs the startup steps that need a
 * finished frame. These three must run in that order, because the layout fields they rely on stay
 * null until initializeComponents. Selecting a service in the tree drives
 * servicesSelectionChanged. That method swaps the panel shown in servicePanelWrapper, points the
 * shared filter panel at it and updates the menus, viewer actions and help text. Window bounds are
 * written to and read from one Preferences node. Closing goes through tryShutdown, which asks for
 * confirmations on the event thread and then does the shutdown work and the exit on background
 * threads.
 */
package com.nordedex.iseek.application;

import com.nordedex.apple.MacOsUtilities;
import com.nordedex.components.CollapsableSplitPane;
import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.core.frame.ServiceUtilitiesProvider;
import com.nordedex.core.init.Initializer;
import com.nordedex.core.services.FilterTarget;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.core.services.ServiceTreeListener;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.ProductName;
import com.nordedex.geneious.common.FrameCallbacks;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.laf.LafUtilities;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.privateApi.components.FilterPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GPopupMenu;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilitiesImplementation;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.globalSearch.GlobalSearchManager;
import com.nordedex.iseek.application.globalSearch.NavigationHistory;
import com.nordedex.iseek.application.globalSearch.NavigationToolbar;
import com.nordedex.iseek.application.networklog.NetworkLogPanel;
import com.nordedex.iseek.application.networklog.NetworkLogRecorder;
import com.nordedex.iseek.application.versioncheck.UpdateCheckThread;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.DynamicTreePanel;
import com.nordedex.iseek.gui.HelpPanel;
import com.nordedex.iseek.gui.MemoryUsageBar;
import com.nordedex.iseek.gui.ServiceTree;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.plugin.DefaultServicePanel;
import com.nordedex.iseek.plugin.PluginManager;
import com.nordedex.iseek.plugin.fileimport.FileChooserImportActions;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.iseek.standard.preferences.ViewPreferences;
import com.nordedex.security.gui.SplashWindow;
import com.nordedex.utilities.FilePreferencesFactory;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.NamedTimer;
import com.nordedex.utilities.Utils;
import com.nordedex.utilities.MainFrameWatcher;
import com.nordedex.utilities.ErrorDisplay;
import com.nordedex.utilities.ServiceModel;
import com.nordedex.utilities.HangWatcher;
import com.nordedex.utilities.DataLocation;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowListener;
import java.awt.event.WindowStateListener;
import java.awt.print.Printable;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import org.virion.jam.framework.DocumentFrame;
import org.virion.jam.framework.Exportable;
import org.virion.jam.panels.SearchPanelListener;
import org.virion.jam.util.SimpleListener;

/**
 * The frame registers itself as the ServiceUtilitiesProvider implementation in its constructor.
 * Its readFromFile and writeToFile always throw, so it never loads or saves a document file of its
 * own.
 */
@SuppressWarnings("ALL")
public class ISeekFrame extends DocumentFrame implements ServiceUtilitiesProvider  {

    /**
     * Names given to the background thread that runs the shutdown work and to the one that backs
     * up and exits.
     */
    public static final String SHUTDOWN_THREAD_NAME = "shutdown geneious";
    public static final String EXIT_THREAD_NAME = "Do exit";

    /**
     * Size passed to the CollapsableSplitPane that holds the service tree on the left, together
     * with the value 5.
     */
    private static final int SERVICE_TREE_WIDTH = 324;

    /**
     * Holds the tree panel and bottom-left panel while they float over the content in the layered
     * pane. This happens when the split is collapsed and the pointer rests on its divider;
     * otherwise the panel is emptied and hidden.
     */
    private JPanel serviceTreePanelLayered;
    /**
     * Set true when the pointer or a drag enters the tree divider and false when the pointer
     * leaves it. The expand timer checks it, so the overlay only opens if the pointer stayed.
     */
    private boolean isMouseInsideTree = false;
    private GPanel bottomLeftPanel;
    private JPanel serviceTreePanel; //Panel holding the service tree
    private JPanel leftPanel; //Panel holding the service tree and the user panel below it
    /**
     * The global mouse-motion listener installed while the overlay tree is shown, kept so
     * hideOverlayTree can remove that same instance.
     */
    private AWTEventListener awtEventListener;
    /**
     * Set when the collapse timer fires while the tree's popup menu is showing. While it stays set
     * and any dialog is open, the overlay is not hidden; hideOverlayTree clears it.
     */
    private boolean popupMenuItemClicked;

    /**
     * Navigation toolbar placed at the west of the toolbar strip; setViewerExpanded also updates
     * its tree-collapse button icon.
     */
    private NavigationToolbar leftSearchWrapper;
    /**
     * One-shot timer that delays showing the overlay tree after the divider is entered; it is
     * restarted on each entry.
     */
    private Timer serviceTreeExpandDelayTimer;
    /**
     * One-shot timer that delays hiding the overlay; every pointer move replaces it, so it only
     * fires once the pointer has been still for its delay.
     */
    private Timer serviceTreeCollapseDelayTimer;

    /**
     * Created in the constructor; initializeComponents and the help callbacks depend on it.
     */
    MainMenuManager menuHelper;

    /**
     * Told about the selected service each time servicesSelectionChanged runs.
     */
    private ServiceActionsController actionPanelManager;

    /**
     * Preferences node for this class's package, holding the window geometry, the service tree
     * split state and the "largeIcons" flag read in setViewerExpanded.
     */
    public static Preferences getPrefs() {
        return FilePreferencesFactory.originalPreferencesFactoryUserNodeForPackage(ISeekFrame.class);
    }

    /**
     * Null until initializeComponents; servicesSelectionChanged, the overlay code and the memory
     * panel listener all dereference it.
     */
    ServiceTreePanel serviceTree = null;
    private CollapsableSplitPane serviceTreeSplit;
    /**
     * Top strip: menu toolbar in the centre, network log button at the east and the
     * navigation/search toolbar at the west.
     */
    private JPanel toolBarPanel = new JPanel();

    /**
     * One filter panel shared by every service panel. The constructor's search listener forwards
     * its text to currentFilterTarget, and each selected DatabaseServicePanel is handed this
     * instance.
     */
    final FilterPanel filterPanel = new FilterPanel();
    private GeneiousAction filterToggle;

   /**
    * The selected panel when it implements FilterTarget, otherwise null; search events that arrive
    * while it is null are ignored.
    */
   private FilterTarget currentFilterTarget = null;

    /**
     * After servicesSelectionChanged returns this is never null, because it falls back to
     * defaultServicePanel; before the first call it is null.
     */
    private ServicePanel selectedServicePanel = null;
    /**
     * The tree's selection, or overrideSelectedService when that is set; may be null when nothing
     * is selected.
     */
    private GeneiousServiceNode selectedService = null;

    HelpPanel helpPanel;

    /**
     * Used to detach selectedServiceListener from the old service and to decide whether the filter
     * must be reset.
     */
    private GeneiousServiceNode previouslySelectedService; //keep track of previous selections for setting filter.

    /**
     * Holds exactly one service panel, replaced on every selection change; it sits on the left of
     * the network log split.
     */
    private JPanel servicePanelWrapper;

    /**
     * When non-null it wins over the tree selection in servicesSelectionChanged and
     * getSelectedService; setSelectedServices sets it to the first requested service.
     */
    GeneiousServiceNode overrideSelectedService;

    /**
     * Created in the constructor and registered with ServiceRegistry and ViewPreferences before
     * the menu manager is built.
     */
    final MainFrameHelperBase mainFrameHelper;

    /**
     * Minimum width given to each service panel before it is added to servicePanelWrapper.
     */
    private static final int MIN_SERVICE_PANEL_WIDTH = 100;

    /**
     * The three viewer actions are created in initializeComponents, so setViewerActionsEnabled
     * must not be called before it.
     */
    private GeneiousAction.ToggleAction expandViewerAction;
    private GeneiousAction splitLeftRight;
    private GeneiousAction splitTopBottom;

    /**
     * Set to true when the newly selected database service panel already has selected documents
     */
    boolean ignoreNextSetHelpText = false;

    /**
     * Preference keys used by savePreferences. Width and x are kept apart for normal and maximized
     * layouts, and so are height and y. loadPreferences reads the non-maximized values through the
     * same literal strings.
     */
    public static final String KEY_WIDTH = "width";
    public static final String KEY_X = "x";
    public static final String KEY_MAXIMIZED_WIDTH = "maximizedWidth";
    public static final String KEY_MAXIMIZED_X = "maximizedX";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_Y = "y";
    public static final String KEY_MAXIMIZED_HEIGHT = "maximizedHeight";
    public static final String KEY_MAXIMIZED_Y = "maximizedY";
    public static final String KEY_EXTENDED_STATE = "extendedState";

    /**
     * Registers global hooks and the close handler only; no components are laid out here. The
     * caller must then run initializeComponents before showing the frame.
     */
    public ISeekFrame(String title) {


        // Full-screen support on macOS is enabled before the headless check, so it runs even when
        // construction then fails.
        if (SystemUtilities.isMac()) {
            MacOsUtilities.enableFullScreenSupport(this);
        }

        // A window cannot exist without a display, so construction fails with
        // IllegalStateException in headless mode.
        if (Geneious.isHeadless()) throw new IllegalStateException("Cannot start up ISeekFrame when running in headless mode");


        // Each search builds an any-field "contains" query from the typed text; typing "abc"
        // yields a field query on ANY_FIELD with CONTAINS and the single value "abc". With no
        // filter target the event is dropped.
        filterPanel.addSearchListener(new SearchPanelListener() {
            @Override
            public void searchStarted(String searchString) {
                Logs.fine("search started(" + searchString + ")");
                SearchQuery query = SearchQuery.Factory.createFieldQuery(SearchQuery.ANY_FIELD, Condition.CONTAINS, new Object[]{searchString});
                FilterTarget filterTarget = getFilterTarget();
                if(filterTarget == null) {
                    return;
                }
                filterTarget.filterBy(query);
                // A non-null filter target is always the selected panel (see
                // servicesSelectionChanged), so there is a panel to repaint here.
                getSelectedServicePanel().repaint();
            }

            @Override
            public void searchStopped() {
                // Stopping a search removes the filter from the current target; with no target
                // nothing happens.
                FilterTarget filterTarget = getFilterTarget();
                if(filterTarget == null) {
                    return;
                }
                filterTarget.clearFilter();
            }
        });

        // The helper must be registered globally before MainMenuManager, ViewPreferences and later
        // code receive or look it up.
        mainFrameHelper = new ISeekMainFrameHelper(this);
        ServiceRegistry.setMainFrameHelper(mainFrameHelper);

        // Makes this frame the process-wide service utilities implementation and installs frame
        // callbacks backed by it.
        ServiceUtilitiesImplementation.setImplementation(this);
        FrameCallbacks.setCallback(new ISeekFrameActions(this));

        ViewPreferences.setDocumentService(mainFrameHelper);

        // Shows and hides the help panel for the standard actions
        menuHelper = new MainMenuManager(mainFrameHelper, new StandardActions.HelpProvider() {
            @Override
            public void showHelp() {
                // helpPanel is only created in initializeComponents, so these callbacks assume
                // that method has already run.
                helpPanel.showHelp();
            }

            @Override
            public void hideHelp() {
                helpPanel.setVisible(false);
            }

            @Override
            public void showTutorial() {
                helpPanel.showTutorial();
            }
        });

        // Document utilities route menu-related calls through the same menu manager the frame
        // uses.
        DocumentUtilitiesImplementation.setMenuHelper(menuHelper);

        // Not started in demo mode; the watcher is created with 1000 and false and the instance is
        // not kept here.
        if(!Utils.isDemoMode()) {
            new MainFrameWatcher(1000, false, this);
        }

        GuiUtilities.setMainFrame(this);

        // Add an error handler for our application.
        ErrorDisplay.setHandler(new ErrorDisplay.Handler() {
            // Errors reported through ErrorDisplay appear as a modal message dialog titled
            // "Error".
            public void showError(String msg) {
                Dialogs.showMessageDialog(msg, "Error", null, Dialogs.DialogIcon.ERROR);
            }
        });

        GuiUtilities.setGeneiousWindowIcon(this);

        // Title is prefix + given title + suffix; updateFrameTitle later replaces the middle part
        // with the license-derived title.
        setTitle(SplashWindow.getMainFrameTitlePrefix() + title + SplashWindow.getMainFrameTitleSuffix(true));

        //clear the document operations.
        OperationManager.updateSelectedDocuments(null, null);

        //register listeners.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Closing the window only requests a shutdown. requestClose always returns false, and the
        // frame really goes away through the shutdown threads started by tryShutdown.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                requestClose();
            }
        });

        // Registered as the main frame so DocumentFrameRegistry can close all documents during
        // shutdown.
        DocumentFrameRegistry.setMainFrame(this);

    }

    /**
     * servicesSelectionChanged enables these only when a database panel with at least one selected
     * document is shown, and disables them otherwise.
     */
    final void setViewerActionsEnabled(boolean enabled) {
        expandViewerAction.setEnabled(enabled);
        splitLeftRight.setEnabled(enabled);
        splitTopBottom.setEnabled(enabled);
    }

    /**
     * Builds the services through ISeekServiceManager; the returned value is discarded.
     */
    public void createServices() {
         ISeekServiceManager.initAndGetServices();
    }

    public static boolean isTesting = false;

    /**
     * The title is rebuilt on the event thread, immediately if already on it. This lets the
     * license-change listener that calls it fire from any thread.
     */
    private void updateFrameTitle() {
        ThreadUtilities.invokeNowOrLater(() -> {
            setTitle(SplashWindow.getMainFrameTitlePrefix() + GeneiousLicenseImplementation.getFrameTitle() + SplashWindow.getMainFrameTitleSuffix(true));
        });
    }

    /**
     * Must run after initializeComponents. The flag is set before
     * Initializer.afterMainFrameInitialised, so code run from there already sees the frame as
     * initialised.
     */
    public void performInitialisationAfterMainFrameHasBeenInitialised() {
        updateFrameTitle();
        License.addLicenseTypeChangeListener(this::updateFrameTitle);
        // Startup hang checking is stopped here, once the frame is up.
        ISeekMain.stopHangChecking();
        ErrorUtilities.onMainFrameInitialised();
        isFinishedInitializing.set(true);
        Initializer.afterMainFrameInitialised();
        // The version-upgrade check is run against the local database service.
        ISeekServices.performDocumentVersionUpgradeCheck(ISeekServices.getLocalDatabaseService());

        // The diagnostic log needs both panels; they are null if initializeComponents did not run.
        if(servicePanelWrapper != null &&
           helpPanel != null) {

            Logs.fine("Main Frame initialization complete. isVisible=" +
                    isVisible() +
                    " isShowing=" +
                    isShowing() +
                    " servicePanel.isShowing=" +
                    servicePanelWrapper.isShowing() +
                    " helpPanel.isShowing=" +
                    helpPanel.isShowing() +
                    " Valid=" +
                    isValid() +
                    " helpPanel pos=" + helpPanel.getLocation());
        }

        Broadcasts.showBroadcasts();
        UsageStatsLogger.logDatabaseSize();

        // Fast polling of the data directory lock is switched off once initialisation is complete.
        DataDirectoryLock.disableFastPolling();
    }

    /**
     * Static and atomic because other threads read it; it goes from false to true once and nothing
     * here resets it.
     */
    private static final AtomicBoolean isFinishedInitializing = new AtomicBoolean(false);

    public static boolean IsFinishedInitializing() {
        return isFinishedInitializing.get();
    }

    /**
     * The welcome dialog is reached through the startup license check, parented on the given
     * owner.
     */
    public static void showWelcomeDialog(Component owner) {
        StartupLicenseDialogs.checkLicenseStatus(owner);
    }

    /**
     * Returns true once the welcome dialog is open or the main frame has finished initialising.
     */
    public static boolean isWelcomeDialogOrFinishedInitializing() {
        return StartupLicenseDialogs.isWelcomeDialogOpen() || isFinishedInitializing.get();
    }

    /**
     * True from the call to startupAfterShutdown until its background thread has started the
     * plugins and resumed operations; it is cleared only after both calls return.
     */
    private static final AtomicBoolean isStartingPluginsAfterShutdown = new AtomicBoolean(false);

    public static boolean isStartingPluginsAfterShutdown() {
        return isStartingPluginsAfterShutdown.get();
    }

    /**
     * The flag is set on the calling thread before the worker starts, so callers see it at once.
     * Preference flushing, plugin start and operation resume then run in that order on the worker.
     */
    public void startupAfterShutdown() {
        isStartingPluginsAfterShutdown.set(true);
        new Thread("Start plugins after shutdown") {
            public void run() {
                FilePreferencesFactory.startFlushingTimer();
                PluginManager.startPlugins();
                OperationManager.resumeOperations();
                isStartingPluginsAfterShutdown.set(false);
            }
        }.start();
    }

    /**
     * Always returns false, because the shutdown carries on asynchronously after the confirmations
     * and the frame is disposed by the exit thread.
     */
    public boolean requestClose() {
        tryShutdown(true, true, null, null);
        return false;
    }

    /**
     * Set only for a real exit; afterwards every tryShutdown call returns true at once without
     * doing anything. Nothing here clears it.
     */
    private boolean isShuttingDown = false;

    /**
     * Returns false if any confirmation is refused, leaving the application running, and true once
     * shutdown has been started. The confirmations run on the event thread. The shutdown thread
     * then does the rest, and two helper threads watch finishedShuttingDown to prompt for a force
     * quit and to show delayDialog.
     */
    public boolean tryShutdown(boolean reallyExit, boolean showDelayDialog, final Runnable runWhenComplete, AtomicReference<String> couldNotReleaseLock) {
        if(isShuttingDown){
            Logs.info("Ignoring tryShutdown since we are already shutting down");
            return true;
        }
        // If services are still being initialised, a DelayDialog task polls every 100 ms until
        // that finishes. It is parented on the focused component when that is a JComponent.
        if(ISeekMain.isInitializingServices()) {
            final Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            DelayDialog.executeTask(focusOwner instanceof JComponent ? (JComponent)focusOwner : null, "Changing data location...", new Runnable() {
                public void run() {
                    while(ISeekMain.isInitializingServices()) {
                        Logs.info("Waiting for initializingStuffWhileWelcomeDialogDisplayed to complete before changing data location...");
                        ThreadUtilities.sleep(100);
                    }
                }
            });
        }

        // The confirmations below open modal dialogs, so this part must run on the event dispatch
        // thread.
        Utils.assertEventDispatchThread();
        final AtomicBoolean finishedShuttingDown = new AtomicBoolean(false);
        // Captured before the confirmations, so the logged shutdown time includes the time spent
        // answering them.
        long startTime = SystemUtilities.milliTime();
        if(reallyExit) {
            // The exit confirmation is only asked for a real exit, and confirmClose skips it after
            // a termination signal.
            if(!confirmClose())return false;
        }

        // The gates are asked in order: operations, open documents, help panel, services. The
        // first refusal stops the chain, so later gates are never asked.
        if(!OperationManager.confirmShutdown())return false;
        if(!DocumentFrameRegistry.tryCloseAllDocuments()) return false;
        if(helpPanel != null && !helpPanel.clear())return false;
        if(!ServiceRegistry.confirmShutdown())return false;

        // Set only after every gate agreed, so a cancelled exit leaves it false and the user can
        // try again.
        if(reallyExit)isShuttingDown = true;
        Logs.info("tryShutdown. reallyExit="+reallyExit);

        // create delay dialog
        String message = "Shutting down " + ProductName.getProductName() + " services, this may take a while. "
                + (reallyExit ? "\nPlease do not terminate " + ProductName.getProductName() + "." : "");
        // Created here and shared with the helper threads and doExit; the message adds a "do not
        // terminate" line only for a real exit.
        final DelayDialog delayDialog = new DelayDialog(ISeekFrame.this,message);
        // The backup check only happens for a real exit. A non-null file makes shutdown2's first
        // argument true, so reallyExit=true with no backup passes false, while reallyExit=false
        // always passes true.
        final File backupFile = reallyExit ? BackupAction.checkLastBackupDate() : null;

        new Thread(SHUTDOWN_THREAD_NAME) {
            public void run() {
                if (reallyExit){
                    // License shutdown only happens for a real exit, not when services are
                    // restarted in place.
                    GeneiousLicenseImplementation.shutdown();
                }
                DataDirectoryLock.writeVerifyFile(DataLocation.getDataDirectory());

                // Window geometry is saved before services go down, while the frame is still
                // visible.
                savePreferences();
                try {
                    Logs.info("Attempting shutdown from ISeek initiated Thread");
                    // The second argument is true exactly when the caller supplied a holder for a
                    // lock-release error; an IOException's message is passed back through that
                    // holder.
                    ISeekMain.shutdown2(!reallyExit || backupFile != null, couldNotReleaseLock != null);
                } catch (IOException e1) {
                    couldNotReleaseLock.set(e1.getMessage());
                }
                // Durations of 50 ms or less are not logged.
                long l = SystemUtilities.milliTime() - startTime;

                if(l > 50) {
                    Logs.info("Took "+l+" ms to shutdown");
                }

                // Set before doExit so the force-quit prompt and delayed-dialog threads see the
                // shutdown as done.
                finishedShuttingDown.set(true);
                doExit(delayDialog, backupFile, runWhenComplete);
            }
        }.start();

        // ask user if they wish to force quit every 10 seconds
        new ForceQuitPromptThread(this, "ask user if they wish to force quit every 10 seconds", reallyExit, finishedShuttingDown, delayDialog, showDelayDialog).start();

        //Wait until time to show shutdown dialog
        new DelayedShutdownDialogThread(this, "Wait until time to show shutdown dialog", finishedShuttingDown, showDelayDialog, delayDialog).start();

        // True means shutdown has started, not that it has completed.
        return true;
    }

    /**
     * The backup, closing of the dialog and the final runnable are all left to
     * BackupAndExitThread.
     */
    private void doExit(final DelayDialog closeDialog, final File backupFile, final Runnable runWhenComplete) {
        new BackupAndExitThread(this, EXIT_THREAD_NAME, closeDialog, backupFile, runWhenComplete).start();
    }


    /**
     * Defaults are 1100x720, maximized on every platform but macOS. An iconified state is restored
     * as normal, and macOS always starts normal. Missing x/y centre the window: on a 1920x1080
     * screen a 1100x720 frame lands at (410, 180).
     */
    private void loadPreferences() {
        Preferences prefs = getPrefs();

        int width = prefs.getInt("width", 1100);
        int height = prefs.getInt("height", 720);

        setSize(new Dimension(width, height));

        int extendedState = prefs.getInt("extendedState", SystemUtilities.isMac() ? JFrame.NORMAL : JFrame.MAXIMIZED_BOTH);
        if(extendedState == JFrame.ICONIFIED || SystemUtilities.isMac())extendedState = JFrame.NORMAL;

        // On Linux the extended state is applied after pending events rather than immediately.
        if(SystemUtilities.isLinux()) {
            final int state = extendedState;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setExtendedState(state);
                }
            });
        }
        else {
            setExtendedState(extendedState);
        }

        Dimension screenSize = getToolkit().getScreenSize();
        Rectangle bounds = getBounds();
        // The default location uses the bounds after setSize, so centring reflects the saved or
        // default size.
        setLocation(
                prefs.getInt("x", (screenSize.width - bounds.width) / 2),
                prefs.getInt("y", (screenSize.height - bounds.height) / 2)
        );

        GuiUtilities.ensureWindowIsOnScreen(this);

        if(extendedState == JFrame.NORMAL) {
            // For a normal window the on-screen check is repeated after pending events, once the
            // state and location have been applied.
            ThreadUtilities.invokeLater(() -> GuiUtilities.ensureWindowIsOnScreen(this));
        }

        // Every resize, move or state change schedules a deferred save rather than writing at
        // once. Display dimensions are logged on moves except on Linux.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                savePreferencesSoon();
                UsageStatsLogger.logMainFrameDimensions(ISeekFrame.this.getWidth(), ISeekFrame.this.getHeight());
            }
            public void componentMoved(ComponentEvent e) {
                savePreferencesSoon();
                if(!SystemUtilities.isLinux()) {
                    UsageStatsLogger.logDisplayDimensions(ISeekFrame.this);
                }
            }
        });

        addWindowStateListener(new WindowStateListener() {
            public void windowStateChanged(WindowEvent e) {
                savePreferencesSoon();
            }
        });
    }

    /**
     * Hands the same runnable instance to CallSoon each time, with 1000 and true, instead of
     * writing preferences on every event.
     */
    private void savePreferencesSoon() {
        CallSoon.add(savePreferencesRunnable, 1000, true);
    }

    /**
     * Times the save with Logs.start and logs the elapsed time at fine level.
     */
    private final Runnable savePreferencesRunnable = () -> {
        long start = Logs.start();
        savePreferences();
        Logs.fine("savePreferences took " + StringUtilities.getNicelyFormattedDuration((System.nanoTime() - start)/1000));
    };

    /**
     * Does nothing while the frame is hidden or iconified. Width and x go to the normal keys when
     * the width is not maximized (NORMAL or MAXIMIZED_VERT), and height and y likewise when the
     * height is not maximized. With MAXIMIZED_BOTH all four go to the maximized keys, so the
     * normal size survives maximizing.
     */
    public void savePreferences() {
        if(!isVisible()) {
            return;
        }

        int extendedState = getExtendedState();
        if(extendedState == JFrame.ICONIFIED) return;

        // macOS is always treated as normal, so its geometry is always stored under the normal
        // keys.
        if(SystemUtilities.isMac()) extendedState = JFrame.NORMAL;

        Preferences prefs = getPrefs();
        if (extendedState == JFrame.NORMAL || extendedState == JFrame.MAXIMIZED_VERT) {
            prefs.putInt(KEY_WIDTH, getWidth());
            prefs.putInt(KEY_X, (int) getLocation().getX());
        } else {
            prefs.putInt(KEY_MAXIMIZED_WIDTH, getWidth());
            prefs.putInt(KEY_MAXIMIZED_X, (int) getLocation().getX());
        }
        if(extendedState == JFrame.NORMAL || extendedState == JFrame.MAXIMIZED_HORIZ) {
            prefs.putInt(KEY_HEIGHT, getHeight());
            prefs.putInt(KEY_Y, (int) getLocation().getY());
        } else {
            prefs.putInt(KEY_MAXIMIZED_HEIGHT, getHeight());
            prefs.putInt(KEY_MAXIMIZED_Y, (int) getLocation().getY());
        }
        // The raw extended state is stored even on macOS; loadPreferences turns it back into
        // normal there.
        prefs.putInt(KEY_EXTENDED_STATE, getExtendedState());

        // The help panel stores its own settings alongside the frame's.
        if(helpPanel != null) helpPanel.savePreferences();
    }

    /**
     * Must follow the constructor. The nesting is: content NORTH = toolbar strip; CENTER =
     * serviceTreeSplit(leftPanel | pane1(pane(servicePanelWrapper | network log) | helpPanel)). It
     * ends by selecting an initial panel.
     */
    public void initializeComponents() {
        // The menu manager is initialised first because the toolbar is taken from it immediately
        // afterwards.
        menuHelper.mainFrameInit();
        loadPreferences();

        GeneiousActionToolbar toolBar = menuHelper.getToolBar();


        toolBar.setBorder(new EmptyBorder(0, 10, 0, 10));
        ViewPreferences.setActionToolbar(toolBar);

        // The modern look gets only a one-pixel bottom line; the other look adds 5 pixels of
        // padding above and below.
        if(LafUtilities.isModernLook()){
            toolBarPanel.setBorder(new MatteBorder(0, 0, 1, 0, UI.General.getBorderDarkColor()));
        }
        else{
            MatteBorder border1 = new MatteBorder(0, 0, 1, 0, UI.General.getBorderDarkColor());
            EmptyBorder border2 = new EmptyBorder(5, 0, 5, 0);
            toolBarPanel.setBorder(new CompoundBorder(border1, border2));
        }

        toolBarPanel.setBackground(UI.General.getPanelDarkColor());

        serviceTreePanel = new JPanel(new BorderLayout()); //Panel holding the service tree
        leftPanel = new JPanel(new BorderLayout(0, 0));//Panel holding the service tree and the user panel below it
        leftPanel.add(serviceTreePanel, BorderLayout.CENTER);
        leftPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UI.General.getBorderDarkColor()));

       // Takes the same menu manager, so service actions end up in the shared menus.
       actionPanelManager = new ServiceActionsController(menuHelper);

        bottomLeftPanel = new GPanel(new BorderLayout(0, 0));

        // The feature panel sits at the bottom of the bottom-left area; the memory usage panel is
        // added above it later.
        JPanel panel = generateEvolvePanel();
        bottomLeftPanel.add(panel, BorderLayout.SOUTH);

        leftPanel.add(bottomLeftPanel, BorderLayout.SOUTH);

        // Must exist before setupNetworkLogTab, which places it on the left of the network log
        // split.
        servicePanelWrapper = new JPanel();
        servicePanelWrapper.setLayout(new BorderLayout());

        helpPanel = new HelpPanel(menuHelper);

        //For the Network Log button:
        GButton button = new GButton(StandardIcons.taskComplete.getIcons().getIcon16());

        // Left is the service panel wrapper, right the network log; it is filled by
        // setupNetworkLogTab.
        JSplitPane pane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, false);
        setupNetworkLogTab(button, pane);

        JSplitPane pane1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        // A resize weight of 1.0 gives all extra width to the service/network side, so the help
        // panel keeps its width.
        pane1.setResizeWeight(1.0);
        pane1.setBorder(null);
        pane1.setLeftComponent(pane);
        pane1.setRightComponent(helpPanel);

        // The help panel's own preferences are loaded by a window listener rather than here.
        addWindowListener(new HelpPanelPreferencesLoader(this));


        // The left panel and the content split share this pane; getPrefs lets it store its divider
        // location and collapsed state.
        serviceTreeSplit = new CollapsableSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, pane1, SERVICE_TREE_WIDTH, 5);
        serviceTreeSplit.setBorder(null);

        serviceTreeSplit.setPreferences(getPrefs());
        // Dragging something over the divider starts the same delayed expand as hovering, so a
        // collapsed tree can open as a drop target. The isDragEnter flag is repainted to highlight
        // the divider.
        serviceTreeSplit.getDivider().setDropTarget(new DropTarget() {
            @Override
            public synchronized void dragEnter(DropTargetDragEvent dtde) {
                ((CollapsableSplitPane.ZeroSizeDivider)serviceTreeSplit.getDivider()).isDragEnter = true;
                serviceTreeSplit.getDivider().repaint();
                serviceTreeDividerMouseEntered();
            }

            @Override
            public synchronized void dragExit(DropTargetEvent dte) {
                ((CollapsableSplitPane.ZeroSizeDivider)serviceTreeSplit.getDivider()).isDragEnter = false;
                serviceTreeSplit.getDivider().repaint();
            }
        });
        // Entering the divider starts the expand delay; leaving it clears isMouseInsideTree, so a
        // pending expand does nothing.
        serviceTreeSplit.getDivider().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                serviceTreeDividerMouseEntered();
            }

            @Override
            public void mouseExited(MouseEvent e) {
                isMouseInsideTree = false;
            }
        });


        JPopupMenu menu = new GPopupMenu();

        menu.add("Any Field");

        final JToolBar toolbar = new JToolBar();

        toolbar.setBackground(UI.General.getPanelDarkColor());

        toolbar.setFloatable(false);
        // GridBagLayout keeps the focusable spacer panel and the global search panel in one row
        // with their own insets.
        toolbar.setLayout(new GridBagLayout());

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets = new Insets(0, 0, 0, 0);

        JPanel panel1 = new GPanel();
        panel1.setFocusable(true);
        toolbar.add(panel1, gridBagConstraints);

        gridBagConstraints.insets = new Insets(2, 0, 1, 8);



        toolbar.add(GlobalSearchManager.getSearchPanel(), gridBagConstraints);

        gridBagConstraints.insets = new Insets(2, 0, 5, 10);


        toolBarPanel.setLayout(new BorderLayout(0, 0));

        // The same toolbar that was configured above, now placed in the centre of the strip.
        toolBarPanel.add(menuHelper.getToolBar(), BorderLayout.CENTER);

        JPanel panel2 = new JPanel(new GridBagLayout());
        panel2.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 15));
        panel2.setBackground(UI.General.getPanelDarkColor());
        panel2.add(button, null);

        toolBarPanel.add(panel2, BorderLayout.EAST);

        // The navigation toolbar gets the split pane so its collapse button can drive it; it hosts
        // the search toolbar.
        leftSearchWrapper = new NavigationToolbar(menuHelper, serviceTreeSplit);
        leftSearchWrapper.add(toolbar);
        toolBarPanel.add(leftSearchWrapper, BorderLayout.WEST);

        JPanel panel3 = new JPanel(new BorderLayout(0, 0));
        panel3.add(toolBarPanel, BorderLayout.NORTH);

        serviceTree = new ServiceTreePanel(ISeekServiceManager.getServiceRoot(), menuHelper);
        // The tree needs the divider and split pane to show and control the collapsed state
        // itself.
        ServiceTree tree = (ServiceTree) serviceTree.getTree();
        tree.setZeroSizeDivider((CollapsableSplitPane.ZeroSizeDivider)serviceTreeSplit.getDivider());
        tree.setSplitPane(serviceTreeSplit);

        // Every tree selection change rebuilds the service panel through servicesSelectionChanged.
        serviceTree.getTree().getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent evt) {
                servicesSelectionChanged();
            }
        });


        // Selection changes are vetoed while the current panel's canClose returns false; with no
        // panel they are always allowed.
        serviceTree.addAllowSelectionToChangeListener(new DynamicTreePanel.AllowSelectionListener() {
            @Override
            public boolean allowSetSelectionPaths(TreePath[] paths) {
                ServicePanel selectedServicePanel = getSelectedServicePanel();
                return selectedServicePanel == null || selectedServicePanel.canClose();
            }

            @Override
            public boolean allowAddSelections(TreePath[] paths) {
                ServicePanel selectedServicePanel = getSelectedServicePanel();
                return selectedServicePanel == null || selectedServicePanel.canClose();
            }
        });


        serviceTreePanel.add(serviceTree, BorderLayout.CENTER);


        // The service status panel is shown under the tree.
        serviceTreePanel.add(ServiceModel.createStatusPanel(), BorderLayout.SOUTH);
        serviceTreePanelLayered = new JPanel(new BorderLayout());




        // The shortcut is Shift+menu key+O on macOS and Shift+menu key+Enter elsewhere. The toggle
        // calls setViewerExpanded with alreadyToggledMenuItem true, so the early-return check
        // there is skipped.
        expandViewerAction = new GeneiousAction.ToggleAction(new NordedexActionOptions(new GeneiousActionOptions("Expand Document View", null, null, null, GeneiousActionOptions.MainMenu.View, false, false, KeyStroke.getKeyStroke(SystemUtilities.isMac() ? KeyEvent.VK_O : KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK | GuiUtilities.MENU_MASK), false), 0.43)) {
            public void actionToggled(ActionEvent e, boolean isSelected) {
                setViewerExpanded(isSelected(), true);
            }
        };

        // Opening a search in any DatabaseServicePanel collapses an expanded viewer; if it is not
        // expanded the call returns at once.
        DatabaseServicePanel.staticSearchOpeningListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                setViewerExpanded(false, false);
            }
        });

        // When the tree split collapses while the tree has focus and a database panel is shown,
        // focus goes to its document table instead of staying on the hidden tree.
        serviceTreeSplit.collapseListeners.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                if(serviceTree.getTree().hasFocus() && getSelectedServicePanel() instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel)getSelectedServicePanel()).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                }
            }
        });

        menuHelper.addAction(expandViewerAction);

        // Both split actions act on the selected DatabaseServicePanel's viewers; they are only
        // enabled when such a panel has selected documents.
        splitLeftRight = new GeneiousAction(MainMenuManager.SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                splitViewer(false);
            }
        };
        splitTopBottom = new GeneiousAction(MainMenuManager.SPLIT_VERTICAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent e) {
                splitViewer(true);
            }
        };

        menuHelper.addAction(splitLeftRight);
        menuHelper.addAction(splitTopBottom);



        // Toggling collapses or opens the filter panel and focuses it when opened. The shortcut is
        // F with the menu key (Meta on macOS, Ctrl elsewhere) plus modifier bit 8.
        GeneiousActionOptions options = new GeneiousActionOptions("Filter", "", StandardIcons.filter.getIcons());
        options.setToolbarName("Document Filter");


        filterToggle = new NordedexAction(options) {
            public void actionDone(ActionEvent e) {
                if(filterPanel != null) {
                    FilterPanel filterPanel = ISeekFrame.this.filterPanel;
                    filterPanel.setCollapsed(!filterPanel.isCollapsed());
                    if(!filterPanel.isCollapsed()) filterPanel.requestFocus();
                }
            }
        };
        filterToggle.setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.10899);
        filterToggle.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, 8 | (SystemUtilities.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK)));
        menuHelper.addAction(filterToggle);
        // Constructed only for its side effects; the instance is not kept.
        new FileChooserImportActions();

        // The memory usage bar goes in the centre of the bottom-left area, above the feature
        // panel.
        bottomLeftPanel.add(createMemoryUsagePanel(),  BorderLayout.CENTER);

        // The menu bar is assigned after all actions above have been added to the menu manager.
        menuHelper.assignMainFrameMenuBar(this);
        validate();

        // Fills servicePanelWrapper with the current panel, or the default one when nothing is
        // selected, before the frame is shown.
        servicesSelectionChanged();

        // Focusing the tree brings the help panel back to the selected service's help.
        serviceTree.getTree().addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                setHelpTextToServiceHelp();
            }
        });

        // Skipped under tests; the update check runs once now and then every 86,400,000 ms, which
        // is 24 hours.
        if(!TestGeneious.isRunningTest()) {
            new UpdateCheckThread().start();
            new NamedTimer("UpgradeCheckTimer",86400000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    new UpdateCheckThread().start();
                }
            }).start();
        }

        // Passing null attaches the activation listener to this frame (see
        // monitorGeneiousActivationStateAndReportToHangWatcher).
        monitorGeneiousActivationStateAndReportToHangWatcher(null);

        // Reset the ToolTipManager whenever the frame loses focus
        addWindowFocusListener(new WindowFocusListener() {
            @Override
            public void windowGainedFocus(WindowEvent e) {

            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                // Turning the shared ToolTipManager off and on again resets its state.
                ToolTipManager.sharedInstance().setEnabled(false);
                ToolTipManager.sharedInstance().setEnabled(true);
            }
        });

        // The content pane is filled last, once every component above exists.
        getContentPane().setLayout(new BorderLayout(0, 0));
        this.getContentPane().add(panel3, BorderLayout.NORTH);
        this.getContentPane().add(serviceTreeSplit, BorderLayout.CENTER);
    }

    /**
     * Restarts a one-shot timer with the user setting "ServiceTree.expandDelay" (default 500 ms).
     * The overlay opens only if the split is still collapsed and the pointer is still inside when
     * it fires. Entering and leaving after 300 ms clears isMouseInsideTree, so the 500 ms tick
     * does nothing.
     */
    private void serviceTreeDividerMouseEntered() {
       isMouseInsideTree = true;
       if (serviceTreeExpandDelayTimer != null) {
           serviceTreeExpandDelayTimer.stop();
       }
       int intSettingIfNotPresent = UserEditablePreferences.getIntSettingIfNotPresent("ServiceTree.expandDelay", 500);
       serviceTreeExpandDelayTimer = new Timer(intSettingIfNotPresent,event -> {
           if(serviceTreeSplit.getCollapsedState() == CollapsableSplitPane.CollapseState.collapsed && isMouseInsideTree) {//Check if the user hovered over the divider for long enough to show the tree
               showOverlayTree();
           }
       });
       serviceTreeExpandDelayTimer.setRepeats(false);
       serviceTreeExpandDelayTimer.start();
    }

    /**
     * Moves the tree panel and bottom-left panel out of leftPanel into the floating panel on the
     * layered pane's PALETTE_LAYER, above the content. The width is leftPanel's width, or the
     * saved divider location when the collapsed panel has zero width.
     */
    private void showOverlayTree() {
        JLayeredPane layeredPane = getLayeredPane();
        leftPanel.remove(serviceTreePanel);
        leftPanel.remove(bottomLeftPanel);

        serviceTreePanelLayered.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, UI.General.getBorderDarkColor()));

        int width = leftPanel.getWidth() > 0 ? leftPanel.getWidth() : serviceTreeSplit.loadLocationFromPreferences();
        // Bounds are set after pending events so the split's position is converted into
        // layered-pane coordinates after layout has settled.
        SwingUtilities.invokeLater(()-> {
            Point point = SwingUtilities.convertPoint(serviceTreeSplit.getParent(), serviceTreeSplit.getLocation(), serviceTreePanelLayered.getParent());
            serviceTreePanelLayered.setBounds(point.x, point.y, width, serviceTreeSplit.getHeight());
            serviceTreePanelLayered.revalidate();
            serviceTreePanelLayered.repaint();
        });

        serviceTreePanelLayered.setLayout(new BorderLayout());
        serviceTreePanelLayered.add(serviceTreePanel,BorderLayout.CENTER);
        serviceTreePanelLayered.add(bottomLeftPanel,BorderLayout.SOUTH);
        serviceTreePanelLayered.setVisible(true);
        // The floating panel is added to the layered pane only once and simply shown again
        // afterwards.
        if (!layeredPane.isAncestorOf(serviceTreePanelLayered)) {
            layeredPane.add(serviceTreePanelLayered, JLayeredPane.PALETTE_LAYER);
        }
        addAWTEventListenerToTrackMouseMovement();
        layeredPane.revalidate();
        layeredPane.repaint();
    }


    /*
    Hides the overlay tree once the mouse has moved away from it
     */
    private void addAWTEventListenerToTrackMouseMovement() {
        // Ignores non-mouse events and moves made with the left or right button held. Each other
        // move restarts a collapse timer ("ServiceTree.collapseDelay", default 50 ms), which hides
        // the overlay if the pointer is outside it. While the tree popup or a dialog opened from
        // it is involved, hiding waits.
        awtEventListener = event -> {
            if (!(event instanceof MouseEvent)) {
                return;
            }
            MouseEvent event1 = (MouseEvent) event;
            if (SwingUtilities.isRightMouseButton(event1) || SwingUtilities.isLeftMouseButton(event1)) {
                return;
            }
            if (serviceTreeCollapseDelayTimer != null && serviceTreeCollapseDelayTimer.isRunning()) {
                serviceTreeCollapseDelayTimer.stop();
            }
            int intSettingIfNotPresent = UserEditablePreferences.getIntSettingIfNotPresent("ServiceTree.collapseDelay", 50);

            serviceTreeCollapseDelayTimer = new Timer(intSettingIfNotPresent,e -> {
                // If the tree popup is open, the visible dialogs are recorded and compared 200 ms
                // later. When exactly one new dialog appeared, the overlay is hidden once that
                // dialog closes.
                if(serviceTree.getPopup() != null && serviceTree.getPopup().isShowing()) {
                    popupMenuItemClicked = true;
                    Set<Window> openDialogs = getOpenDialogs();
                    Timer timer = new Timer(200, evt -> {
                        Set<Window> openDialogs1 = getOpenDialogs();
                        openDialogs1.removeAll(openDialogs);
                        if(openDialogs1.stream().filter(window -> isVisible() && window instanceof JDialog).count() == 1) {
                            for(Window window : openDialogs1) {
                                window.addWindowListener(new WindowAdapter() {
                                    @Override
                                    public void windowClosed(WindowEvent e1) {
                                        hideOverlayTree();
                                    }
                                });
                            }
                        }
                    });
                    timer.setRepeats(false);
                    timer.start();
                }
                // After a popup click the overlay stays while any dialog is open; the dialog-close
                // listener above hides it later.
                if(popupMenuItemClicked && !getOpenDialogs().isEmpty()) {
                  return;
                }
                // The position comes from the move that started this timer, which is the last move
                // because every move replaces the timer.
                Point locationOnScreen = event1.getLocationOnScreen();
                SwingUtilities.convertPointFromScreen(locationOnScreen, serviceTreePanelLayered);
                if(!serviceTreePanelLayered.contains(locationOnScreen)) {
                   hideOverlayTree();
                }
            });
            serviceTreeCollapseDelayTimer.setRepeats(false);
            serviceTreeCollapseDelayTimer.start();
        };
        // Registered for mouse motion only, so the listener sees plain moves and drags, and drags
        // return early.
        Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }
    

    /**
     * Returns a fresh set of the visible JDialogs on each call, so callers may change it without
     * affecting each other.
     */
    private static Set<Window> getOpenDialogs() {
        Set<Window> set = new HashSet<>();
        for(Window window : Window.getWindows()) {
            if(window instanceof JDialog && window.isVisible()) set.add(window);
        }
        return set;
    }

    /*
    Moves the service tree from the overlay back into the left panel
     */
    private void hideOverlayTree() {
        popupMenuItemClicked = false;
        if(serviceTree.getPopup() != null && serviceTree.getPopup().isShowing()) {
            return;
        }
        if(serviceTreeExpandDelayTimer != null) {
            serviceTreeExpandDelayTimer.stop();
        }
        Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
        JLayeredPane layeredPane = getLayeredPane();
        serviceTreePanelLayered.removeAll();
        serviceTreePanelLayered.setVisible(false);

        leftPanel.add(serviceTreePanel,BorderLayout.CENTER);
        leftPanel.add(bottomLeftPanel,BorderLayout.SOUTH);
        layeredPane.revalidate();
        layeredPane.repaint();
    }

    /**
     * Initialises the log table model before the panel is built. The log sits right of
     * servicePanelWrapper with resize weight 1, so it keeps its width on resizes. A divider size
     * of 0 hides the divider while the log is closed. The button is visible only when the
     * "ShowNetworkLog" setting is true (default false).
     */
    private void setupNetworkLogTab(JButton openNetworkButton, JSplitPane networkSplitPanel) {
        NetworkLogRecorder.initTableModel();
        NetworkLogPanel networkLogPanel = new NetworkLogPanel(openNetworkButton);

        networkLogPanel.setVisible(NetworkLogRecorder.isNetworkLogVisible());
        networkSplitPanel.setLeftComponent(servicePanelWrapper);
        networkSplitPanel.setRightComponent(networkLogPanel);
        networkSplitPanel.setResizeWeight(1);
        networkSplitPanel.setBorder(null);

        if (!NetworkLogRecorder.isNetworkLogVisible()) networkSplitPanel.setDividerSize(0);
        setupNetworkLogDividerLocationPersistence(networkSplitPanel, networkLogPanel);

        openNetworkButton.setToolTipText("Open/Close the Network Log");
        openNetworkButton.setSelected(NetworkLogRecorder.isNetworkLogVisible());
        openNetworkButton.setVisible(UserEditablePreferences.getBooleanSettingIfNotPresent("ShowNetworkLog", false));


        // Toggles on the button's selected state, not the panel's visibility. When opening, a
        // large minimum size is forced during revalidation and then relaxed before the saved
        // fraction is applied. A 1500x900 frame forces 500x880 first and then 200x880.
        ActionListener listener = action -> {
            if (openNetworkButton.isSelected()) {
                openNetworkButton.setSelected(false);
                networkLogPanel.setVisible(false);
                networkSplitPanel.setDividerSize(0);
                GuiUtilities.getMainFrame().revalidate();
            } else {
                openNetworkButton.setSelected(true);
                int height = GuiUtilities.getMainFrame().getHeight() - 20;
                int width = GuiUtilities.getMainFrame().getWidth() / 3;
                networkLogPanel.setMinimumSize(new Dimension(width, height));
                networkSplitPanel.setDividerSize(5);
                networkSplitPanel.setRightComponent(networkLogPanel);
                networkLogPanel.setVisible(true);

                GuiUtilities.getMainFrame().revalidate();
                networkLogPanel.setMinimumSize(new Dimension(200, height));
                networkSplitPanel.setDividerLocation((double) NetworkLogRecorder.getOptions().getDividerLocationOption().getValue());
            }
        };

        openNetworkButton.addActionListener(listener);


        // Enabling the setting only shows the button. Disabling it marks the button selected and
        // runs the listener, which takes the closing branch and hides the log, then hides the
        // button; all of this runs on the event thread.
        UserEditablePreferences.getUserEditablePreferences().addPreferenceChangeListener(change -> {
            if ("ShowNetworkLog".equals(change.getKey())) {
                boolean enabled = Boolean.parseBoolean(change.getNewValue());
                if (enabled) {
                    ThreadUtilities.invokeNowOrLater(() -> openNetworkButton.setVisible(true));
                } else {
                    ThreadUtilities.invokeNowOrLater(() -> {
                        openNetworkButton.setSelected(true);
                        listener.actionPerformed(null);
                        openNetworkButton.setVisible(false);
                    });
                }
            }
        });

    }

    /**
     * Keeps the log divider as a fraction of the split's width; a divider at 900 in a 1200-wide
     * split is stored as 0.75. Nothing is stored while the log is hidden or the location is not
     * positive.
     */
    private void setupNetworkLogDividerLocationPersistence(JSplitPane networkSplitPanel, NetworkLogPanel networkLogPanel) {

        PropertyChangeListener dividerListener = evt -> {
            if (networkLogPanel.isVisible() && networkSplitPanel.getDividerLocation() > 0) {
                int actualSplitPaneWidth = networkSplitPanel.getWidth();
                double doubleValue1 = (double) networkSplitPanel.getDividerLocation() / actualSplitPaneWidth;
                NetworkLogRecorder.getOptions().getDividerLocationOption().setValue(doubleValue1);
            }
        };

        // While the log is visible, each resize reapplies the saved fraction. After the second
        // such resize the divider listener is attached (if the recorder says the log is visible)
        // and this listener removes itself, so those applied moves are not stored back.
        networkSplitPanel.addComponentListener(new ComponentAdapter() {
            boolean hasResizedOnce = false;
            @Override
            public void componentResized(ComponentEvent e) {

                if (networkLogPanel.isVisible()) {
                    double doubleValue = (double) NetworkLogRecorder.getOptions().getDividerLocationOption().getValue();
                    networkSplitPanel.setDividerLocation(doubleValue);
                    if (hasResizedOnce) {
                        if (NetworkLogRecorder.isNetworkLogVisible())
                            networkSplitPanel.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, dividerListener);
                        networkSplitPanel.removeComponentListener(this);
                    }
                    hasResizedOnce = true;
                }

            }
        });

        // Divider changes are recorded only while the log panel is shown.
        networkLogPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                networkSplitPanel.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, dividerListener);
            }

            @Override
            public void componentHidden(ComponentEvent e) {
                networkSplitPanel.removePropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, dividerListener);
            }
        });
    }

    /**
     * Reports to HangWatcher whether any application window is active. The first call (null)
     * listens on this frame. On deactivation, focus going outside the application marks it
     * inactive; otherwise the listener is added to the window receiving focus. Every instance
     * shares one anonymous class, so comparing classes detects a window that is already watched.
     */
    private void monitorGeneiousActivationStateAndReportToHangWatcher(final WindowEvent windowEvent) {
        final WindowAdapter activationListener = new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent windowEvent) {
                HangWatcher.setApplicationActive(true);
            }

            @Override
            public void windowDeactivated(WindowEvent windowEvent) {
              monitorGeneiousActivationStateAndReportToHangWatcher(windowEvent);
            }
        };
        if(windowEvent == null) {
            //first activation
            this.addWindowListener(activationListener);
        }
        else {
            if(windowEvent.getOppositeWindow() == null) {
                HangWatcher.setApplicationActive(false);
                return;
            }
            for(WindowListener windowListener : windowEvent.getOppositeWindow().getWindowListeners()) {
                if(windowListener.getClass().equals(activationListener.getClass())){//we're already listening to this
                    return;
                }
            }
            windowEvent.getOppositeWindow().addWindowListener(activationListener);
        }
    }

    /**
     * The bar's height is fixed to the status bar height and its width to its preferred width.
     * Visibility follows the view preference, and the tree is repainted when it changes.
     */
    private JPanel createMemoryUsagePanel() {
        JComponent component = MemoryUsageBar.create(UI.Misc.getStatusBarFont(), false);
        final int statusBarHeight = UI.Misc.getStatusBarHeight();
        component.setMinimumSize(new Dimension(0, statusBarHeight));

        Dimension preferredSize = component.getPreferredSize();
        component.setPreferredSize(new Dimension(preferredSize.width, statusBarHeight));
        final JPanel memoryPanel = new JPanel(new BorderLayout());
        memoryPanel.add(component, BorderLayout.NORTH);
        memoryPanel.setVisible(ViewPreferences.isShowMemoryMonitorBar());
        ViewPreferences.changeListeners.add(new SimpleListener() {
            public void objectChanged() {
                memoryPanel.setVisible(ViewPreferences.isShowMemoryMonitorBar());
                serviceTree.getTree().repaint();
            }
        });
        return memoryPanel;
    }

    private JPanel generateEvolvePanel() {
        AtomicBoolean isMouseOver = new AtomicBoolean(false);
        // After the normal painting, the whole area is filled with the feature-restricted colour.
        final JPanel evolvePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 1)){
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);

                g.setColor(UI.Misc.getFeatureRestrictedBackgroundColor());
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
            }
        };

        evolvePanel.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                isMouseOver.set(true);
                evolvePanel.repaint();
            }

            public void mouseExited(MouseEvent e) {
                isMouseOver.set(false);
                evolvePanel.repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // A release outside the panel bounds does not count as a click; pressing inside
                // and dragging out to x = -3 ignores the event.
                if(e.getX()< 0 || e.getX() > evolvePanel.getWidth() || e.getY()< 0 || e.getY() > evolvePanel.getHeight()) {
                    //not a click
                    return;
                }
                // After the trial dialog closes, visibility is rechecked in case the license
                // changed meanwhile.
                LicenseDialogs.showTrialNagDialog("Features " + License.restrictedName(true), ISeekFrame.this, false);
                checkEvolveButtonVisibility(evolvePanel);
            }
        });
        evolvePanel.setPreferredSize(new Dimension(10, 20));

        evolvePanel.setOpaque(true);

        evolvePanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        evolvePanel.add(new JLabel("<html><font color=\"white\">Features " + License.restrictedName(true) + "</font></html>"));

        // Visibility is checked once now and again on every license type change.
        checkEvolveButtonVisibility(evolvePanel);
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                checkEvolveButtonVisibility(evolvePanel);
            }
        });


        return evolvePanel;
    }

    private void checkEvolveButtonVisibility(JPanel evolvePanel){
        evolvePanel.setVisible(!License.isProVersion());//Only shown when not running the Pro version
    }

    /**
     * Records that the help panel was visible when the viewer was expanded, so collapsing it shows
     * the help panel again.
     */
    private boolean helpWasVisible = false;

    /**
     * Expanding or collapsing the viewer if possible
     *
     *
     * @param expand
     * @param alreadyToggledMenuItem true when the menu item has already been toggled to the requested state
     */
    final void setViewerExpanded(boolean expand, boolean alreadyToggledMenuItem) {
        // Called from elsewhere, an expand or collapse that matches the current state does
        // nothing.
        if(!alreadyToggledMenuItem) {
            if(expand == expandViewerAction.isSelected()) return;
        }
        expandViewerAction.setSelected(expand);

        // Expanding with help visible hides it and remembers that. Expanding with help hidden, or
        // collapsing with nothing remembered, clears the memory. Collapsing with it remembered
        // shows help again.
        if(expand && helpPanel.isVisible()) {
            helpPanel.setVisible(false);
            menuHelper.getStandardActions().quickHelpAction.setSelected(false);
            helpWasVisible = true;
        }
        else if(expand || !helpWasVisible){
            helpWasVisible = false;
        }
        else if(!expand && helpWasVisible){
            helpPanel.setVisible(true);
            menuHelper.getStandardActions().quickHelpAction.setSelected(true);
            helpWasVisible = false;
        }

        // Requires the selected panel to be a DatabaseServicePanel; the cast throws
        // ClassCastException for any other panel.
        DatabaseServicePanel selectedServicePanel = (DatabaseServicePanel)getSelectedServicePanel();
        selectedServicePanel.setDocumentTableCollapsed(expand);

        // Read before the table is collapsed, since collapsing can move focus.
        boolean focusInTable = GuiUtils.containsFocus(selectedServicePanel.getDocumentTablePanel());
        if (expand) {
            // The skip flag is set before the forced collapse so the forced collapse is not saved
            // as the tree's preference. Collapsing the viewer restores the saved state and only
            // then clears the flag.
            serviceTreeSplit.skipSavingPrefsDueToExpandViewer = true;
            serviceTreeSplit.setCollapsed(true);
            leftSearchWrapper.setServiceTreeCollapseButtonIcon(CollapsableSplitPane.CollapseState.collapsed, getPrefs().getBoolean("largeIcons", true));
        } else {
            CollapsableSplitPane.CollapseState state = serviceTreeSplit.loadStateFromPreferences();
            serviceTreeSplit.setCollapsed(state== CollapsableSplitPane.CollapseState.collapsed);
            leftSearchWrapper.setServiceTreeCollapseButtonIcon(state, getPrefs().getBoolean("largeIcons", true));
            serviceTreeSplit.skipSavingPrefsDueToExpandViewer = false;
        }

        // If focus was not in the document table, it goes to the selected viewer's component when
        // there is one.
        if (!focusInTable) {
            DocumentViewerWrapper selectedDocumentViewerWrapper = selectedServicePanel.getDocumentTablePanel().getSelectedDocumentViewerWrapper();
            if (selectedDocumentViewerWrapper != null && selectedDocumentViewerWrapper.getComponent() != null) {
                selectedDocumentViewerWrapper.getComponent().requestFocusInWindow();
            }
        }

    }


    /**
     * Same precondition as setViewerExpanded: the selected panel must be a DatabaseServicePanel.
     */
    private void splitViewer(boolean topBottom) {
        ((DatabaseServicePanel) getSelectedServicePanel()).getDocumentTablePanel().getViewersPanel().split(topBottom);
    }

    /**
     * Attached to the selected service and detached when the selection moves. A real status change
     * re-runs selection handling on the event thread, while a change to the same status is
     * ignored.
     */
    ServiceTreeListener selectedServiceListener = new ServiceTreeListener.Adapter(){
        public void statusChanged(GeneiousServiceNode selectedService, GeneiousService.ServiceStatus oldStatus, GeneiousService.ServiceStatus newStatus) {
            if(newStatus == oldStatus)return;
            ThreadUtilities.invokeNowOrLater(ISeekFrame.this::servicesSelectionChanged);
        }
    };

    /**
     * Created lazily on the first selection change and reused as the fallback whenever no other
     * panel applies.
     */
    DefaultServicePanel defaultServicePanel;


    /**
     * Service panel may not change, but the selected item within the service panel may have.
     */
     private void servicesSelectionChanged() {
        Utils.assertEventDispatchThread();
        if(expandViewerAction.isSelected()) {
            setViewerExpanded(false, false);
            Utils.invokeLater(new Runnable() {
                public void run() {
                    servicesSelectionChanged();
                }
            });
            return;
        }

         // Create the default service panel.
        if(defaultServicePanel == null) {
            //return the appropriate geneious service based on the local database settings.
            GeneiousService service = null;
            // The default panel gets the server database connection service only when the local
            // database is hidden from the tree; otherwise it gets null.
            if(!ListSearch.getLocalDatabase().showInServiceTree()) {
                service = PluginUtilities.getGeneiousService("ServerDatabaseConnectionService");
            }
            defaultServicePanel = new DefaultServicePanel(service, mainFrameHelper);
        }

        selectedService = serviceTree.getSelectedService();

        if(TestGeneious.isRunningTest()) {
            GeneralUtilities.println("selectedService="+(selectedService != null ? selectedService.getUniqueId() : "[null]"));
        }

        List<WritableDatabaseService> extraSelectedWritableDatabaseServices = serviceTree.getExtraSelectedWritableDatabaseServices();
        // An override replaces the tree selection and drops any extra selected databases.
        if(overrideSelectedService != null) {
            selectedService = overrideSelectedService;
            extraSelectedWritableDatabaseServices = Collections.emptyList();
        }

        // Document operations are cleared whenever the selection is not a writable database
        // service.
        if(selectedService == null || !(selectedService.getService() instanceof WritableDatabaseService)) {
            OperationManager.updateSelectedDocuments(null, null);
        }

        Logs.fine("selected service ="+(selectedService != null ? selectedService.getName2() : "null"));
        Logs.fine("previouslySelectedService service ="+(previouslySelectedService != null ? previouslySelectedService.getName2() : "null"));
        menuHelper.serviceUnselected();

        // The status listener is removed from the old service before it may be added to the new
        // one below.
        if(previouslySelectedService != null) previouslySelectedService.removeListener(selectedServiceListener);

        UsageTrackingConstants.recordEvent("serviceSelectedClass="+(selectedService == null ? "null" : selectedService.getService().getClass().getName()));

        boolean panelChangedEvent = false; // Track if the panel will be changed, as opposed to this method just being called to update MainFrameHelper states

        List selectedUrns = new ArrayList<>();

        if (selectedService != null && !extraSelectedWritableDatabaseServices.isEmpty()) {
            // Several writable databases are selected: show them together in one panel
            DatabaseServicePanel servicePanel = new DatabaseServicePanel((DatabaseService) selectedService.getService(), extraSelectedWritableDatabaseServices, menuHelper, mainFrameHelper, true, "");

            // The URNs of the documents selected in the old database panel are kept so the new
            // combined panel can select them again.
            if (selectedServicePanel instanceof DatabaseServicePanel) {
                var mainDTP = ((DatabaseServicePanel) selectedServicePanel).getDocumentTablePanel();
                selectedUrns = mainDTP.getSelectedDocumentsWithoutFollowingAliases();
            }

            // Changes the panel
            if (selectedServicePanel != null) {
                selectedServicePanel.servicePanelUnselected();
            }
            selectedServicePanel = servicePanel;
            panelChangedEvent = true;
        } else if (selectedService != null) {

            ServicePanel servicePanel = defaultServicePanel; //default in case of null panel.

            selectedService.addListener(selectedServiceListener);

            if(selectedService.hasServicePanel()){
                servicePanel = selectedService.getPanel2(menuHelper, mainFrameHelper);
            }
            // An unchanged panel is not unselected and reselected, so calls that only refresh
            // state leave it alone.
            if(servicePanel != selectedServicePanel) {
                if(selectedServicePanel != null) {
                    selectedServicePanel.servicePanelUnselected();
                }
                selectedServicePanel = servicePanel;
                panelChangedEvent = true;
            }

            menuHelper.serviceSelected(selectedService);
        } else {
            if(selectedServicePanel != null) {
                selectedServicePanel.servicePanelUnselected();
            }
            selectedServicePanel = null;
        }

        actionPanelManager.updateActions(selectedService);


        // servicePanelSelected runs only when the panel really changed, after the kept URNs have
        // been restored into the combined panel.
        if (panelChangedEvent && selectedServicePanel != null) {
            if (!extraSelectedWritableDatabaseServices.isEmpty()) {
                ((DatabaseServicePanel) selectedServicePanel).setSelectedDocumentsByURN(selectedUrns, false, false, false);
                selectedUrns.clear();
            }
            selectedServicePanel.servicePanelSelected();
        }
        // The default fallback is installed without a servicePanelSelected call.
        if(selectedServicePanel == null) selectedServicePanel = defaultServicePanel;


        // Set the filter target
        filterPanel.setEnabled(selectedServicePanel instanceof FilterTarget);

        if(selectedServicePanel instanceof FilterTarget) {
            currentFilterTarget = (FilterTarget) selectedServicePanel;
        } else {
            currentFilterTarget = null;
        }

        // The filter is reset only when the selected service differs; Objects.equals also treats
        // two nulls as equal.
        if(!Objects.equals(selectedService, previouslySelectedService)) {
            //clear filter
            filterPanel.resetStateAndCollapse();
        }
        // Re-sends the current filter text so the new target picks up any search still in place.
        filterPanel.fireSearchTextChanged();
        filterToggle.setEnabled(filterPanel.isEnabled());

        // add the servicePanel to the GUI
        servicePanelWrapper.removeAll();

        // Each panel gets the same minimum width before it replaces the previous content.
        selectedServicePanel.setMinimumSize(new Dimension(MIN_SERVICE_PANEL_WIDTH, 0));
        servicePanelWrapper.add(selectedServicePanel, BorderLayout.CENTER);
        servicePanelWrapper.validate();
        selectedServicePanel.repaint();


        // Update the help text when the user selects a new service
        setHelpTextToServiceHelp();
        if(selectedServicePanel instanceof DatabaseServicePanel) {
            DatabaseServicePanel databaseServicePanel = (DatabaseServicePanel)selectedServicePanel;
            boolean b = databaseServicePanel.getSelectedDocuments().size()>0;
            // Existing document selection sets ignoreNextSetHelpText and enables the viewer
            // actions; with none selected they are disabled.
            if(b) {
                ignoreNextSetHelpText = true;
            }
            setViewerActionsEnabled(b);
            // Hands the shared filter panel and the columns button to the database panel.
            databaseServicePanel.setFilterPanel(filterPanel);
            databaseServicePanel.setDocumentColumnsButton(databaseServicePanel.getDocumentTablePanel().getColumnsToShowButton());
        }
        else {
            setViewerActionsEnabled(false);
        }
        NavigationHistory.scheduleRefresh();
        menuHelper.getStandardActions().updateActionsForSelection();
        // Stored last so the next call can detach the listener and compare services.
        previouslySelectedService = selectedService;
    }

    /**
     * Uses the selectedService field, ignoring any override. With no service the title is "Welcome
     * to" plus the product name and the text is empty.
     */
    final void setHelpTextToServiceHelp() {
        String helpTitle = "Welcome to " + ProductName.getProductName();
        String helpText = "";
        if (selectedService != null) {
            helpText = selectedService.getHelp();
            helpTitle = selectedService.getName2();
        }
        if (helpPanel != null) {
            helpPanel.setHelpText(helpTitle, helpText);
        }
    }

    /**
     * The override wins, so after setSelectedServices this reports the requested service before
     * the selection thread finishes.
     */
    public GeneiousServiceNode getSelectedService() {
        if(overrideSelectedService != null) return overrideSelectedService;
        return selectedService;
    }


    public ServicePanel getSelectedServicePanel() {
        return selectedServicePanel;
    }

    protected boolean readFromFile(final File f) throws IOException {

        throw new RuntimeException("Cannot read file - this is a read-only application");
    }

    protected boolean writeToFile(final File f) {
        throw new RuntimeException("Cannot write file - this is a read-only application");
    }


    // Exportable

    public JComponent getExportableComponent() {
        if(helpPanel != null && helpPanel.isVisible() && GuiUtils.isComponentOrAncestor(helpPanel, menuHelper.getMenuTargetComponent())) {
            JComponent component = helpPanel.getCurrentComponent();
            if(component != null) {
                component = getExportableComponent(component);
            }
            if(component != null) return component;
        }
        ServicePanel tab = getSelectedServicePanel();
        if (tab != null) return tab.getExportableComponent();
        return null;
    }

    /**
     * Walks down JPanels that have exactly one JComponent child. It returns a viewer wrapper or
     * Printable as is, delegates to an Exportable and unwraps a scroll pane to its view. A JPanel
     * holding a JPanel holding a JScrollPane over a JTable yields the JTable. Null comes back only
     * for null input.
     */
    private JComponent getExportableComponent(JComponent component) {
        while(component != null) {
            if(component instanceof DocumentViewerWrapper) {
                return component;
            }
            else if(component instanceof Printable) {
                return component;
            }
            else if(component instanceof Exportable) {
                return ((Exportable)component).getExportableComponent();
            }
            else if(component instanceof JScrollPane) {
                Component view = ((JScrollPane)component).getViewport().getView();
                if(view instanceof JComponent) {
                    return (JComponent)view;
                }
                else {
                    return component;
                }
            }
            else if(component instanceof JPanel && component.getComponentCount() == 1) {
                Component component1 = component.getComponent(0);
                if(component1 instanceof JComponent) {
                    component = (JComponent)component1;
                    continue;
                }
            }
            return component;
        }
        return null;
    }

    public void setSelectedServices(final List<GeneiousServiceNode> services, final Runnable runAfterServiceSelected, final boolean runRunnableIfCouldntSelectService) {
        // An empty list trips the assertion when assertions are enabled and otherwise returns
        // quietly.
        if(services.isEmpty()) {
            assert false : "setSelectedService empty?!";
            return;
        }

        // The override is set at once on the calling thread; SelectServicesThread then does the
        // selection and runs the runnable.
        this.overrideSelectedService = services.get(0);
        new SelectServicesThread(this, "setSelectedService", services, runAfterServiceSelected, runRunnableIfCouldntSelectService).start();
    }

    /**
     * Reads the selectedService field directly, so an override is not reflected here.
     */
    public GeneiousService getSelectedGeneiousService() {
        if(selectedService == null) return null;
        return selectedService.getService();
    }

    /**
     * True with no panel; otherwise the selected panel decides.
     */
    public boolean canClose() {
       	ServicePanel tab = getSelectedServicePanel();
        if(tab != null) {
           	return tab.canClose();
        }
       	return true;
    }

    /**
     * Once set, confirmClose returns true without asking.
     */
    private boolean closedViaTermSignal = false;
    public void setClosedViaTermSignal() {
        this.closedViaTermSignal = true;
    }


    /**
     * Returns true only when the chosen button text equals the platform's label, "Quit " on macOS
     * and "Exit " elsewhere, so Cancel or closing the dialog refuses. The "confirmExitProgram" key
     * lets the user's "Don't ask again" choice be remembered.
     */
    private boolean confirmClose()
    {
        if(closedViaTermSignal) return true;

        String quitText = (SystemUtilities.isMac() ? "Quit " : "Exit ");

        String title = "Confirm "+(SystemUtilities.isMac() ? "Quit" : "Exit");
        String action = SystemUtilities.isMac() ? "quit" : "exit";
        if(!quitText.equals( Dialogs.showDialogWithRememberMyPreference(new Dialogs.DialogOptions(new String[] {quitText, "Cancel"}, title, ISeekFrame.this, Dialogs.DialogIcon.QUESTION), "Are you sure you want to "+action+" "+ Geneious.getName()+"?", "confirmExitProgram", "Don't ask again")
                ) )
        {
            return false;
        }
        return true;
    }

    public ServiceTreePanel getServiceTree() {
        return serviceTree;
    }

    public MainMenuManager getMenuHelper() {
        return menuHelper;
    }

    public MainFrameHelperBase getMainFrameHelper() {
        return mainFrameHelper;
    }


    /**
     * Null whenever the selected panel does not implement FilterTarget.
     */
    public FilterTarget getFilterTarget() {
        return currentFilterTarget;
    }

    /**
     * @return a panel which can be added to the frame for filtering documents.
     */
    protected final FilterPanel getFilterPanel() {
        return filterPanel;
    }


}
