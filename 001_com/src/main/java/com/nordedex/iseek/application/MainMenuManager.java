/*
 * Builds and maintains the main window's menu bar, its toolbar and the list of table popup
 * actions, and builds a separate menu bar for each document frame. Actions arrive through
 * addAction and registerServiceActions and pass through addActionInternal, which groups children
 * under a rebuilt SubMenu for their parent. addToMenus then places them, keeping for each menu a
 * sorted list of positions that lines up with the menu's components, so findInsertIndex and
 * recordMenuPosition can slot each item by its numeric position. removeAction undoes that
 * placement on the event thread. Focus changes set the menu target and schedule refreshMenuItems,
 * which, under a static lock, binds each viewer's external actions to the wrappers registered for
 * them.
 */
package com.nordedex.iseek.application;

import com.nordedex.components.GMenu;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.core.services.MenuContext;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.operations.OperationTracker;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.databaseservice.ColorableService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.iseek.gui.AbstractViewersPanel;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.ServiceTree;
import com.nordedex.iseek.gui.SplittableViewersPanel;
import com.nordedex.iseek.plugin.operations.OperationAction;
import com.nordedex.iseek.plugin.operations.OperationManager;
import com.nordedex.utilities.Utils;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.virion.jam.framework.AbstractFrame;

/**
 * One instance owns all the menu, position and action state below, while the lock that guards
 * viewer-action refreshes is static and so shared by every instance.
 */
public class MainMenuManager implements MenuContext {

    private StandardActions standardActions;
    /**
     * The component that menu actions apply to. It starts as fileMenu so it is not null, and the
     * focus listener only replaces it with a showing, focusable component that is neither a button
     * nor a root pane.
     */
    private JComponent menuTarget = null;
    private JMenuBar menuBar = new JMenuBar();
    /**
     * The toolbar layout is persisted in the per-user preferences node for this class's package.
     */
    private GeneiousActionToolbar toolBar = new GeneiousActionToolbar(Preferences.userNodeForPackage(MainMenuManager.class), true, true);
    /**
     * Maps actions to their menu items, toolbar buttons and owning service nodes, and tracks which
     * actions are disabled; most add and remove paths below go through it.
     */
    private ActionStorage actionStorage = new ActionStorage(this);
    /**
     * Each menu's initial text is its MainMenu constant's toString; the constructor later retitles
     * the two "Other" toolbar submenus.
     */
    private GMenu fileMenu = new GMenu(GeneiousActionOptions.MainMenu.File.toString());
    private GMenu newMenu = new GMenu(GeneiousActionOptions.MainMenu.New.toString());
    private GMenu importMenu = new GMenu(GeneiousActionOptions.MainMenu.Import.toString());
    private GMenu exportMenu = new GMenu(GeneiousActionOptions.MainMenu.Export.toString());
    private GMenu editMenu = new GMenu(GeneiousActionOptions.MainMenu.Edit.toString());
    private GMenu viewMenu = new GMenu(GeneiousActionOptions.MainMenu.View.toString());
    private GMenu toolsMenu = new GMenu(GeneiousActionOptions.MainMenu.Tools.toString());
    private GMenu sequenceMenu = new GMenu(GeneiousActionOptions.MainMenu.Sequence.toString());
    private GMenu annotateMenu = new GMenu(GeneiousActionOptions.MainMenu.AnnotateAndPredict.toString());
    private GMenu gridMenu = new GMenu(GeneiousActionOptions.MainMenu.Grid.toString());
    private GMenu collaborationMenu = new GMenu(GeneiousActionOptions.MainMenu.Collaboration.toString());
    private GMenu helpMenu = new GMenu(GeneiousActionOptions.MainMenu.Help.toString());
    private GMenu toolBarAddMenu = new GMenu(GeneiousActionOptions.MainMenu.ToolBar_Add.toString());
    private GMenu toolBarAddOtherMenu = new GMenu(GeneiousActionOptions.MainMenu.ToolBar_Add_Other.toString());
    private GMenu toolBarExportMenu = new GMenu(GeneiousActionOptions.MainMenu.ToolBar_Export.toString());
    private GMenu toolBarExportOtherMenu = new GMenu(GeneiousActionOptions.MainMenu.ToolBar_Export_Other.toString());

    /**
     * Set to true when a non-divider item lands in the collaboration or grid menu; mainFrameInit
     * uses them for initial visibility, and removal only hides the menu, leaving the flag set.
     */
    private boolean collaborationMenuUsed = false;
    private boolean gridMenuUsed = false;

    /**
     * Wrappers for each viewer factory; getExternalActionMap and getAllActions read them, and
     * updateViewerActions binds each one to the live action of a showing viewer.
     */
    private Map<DocumentViewerFactory, List<GeneiousActionWrapper>> viewerFactoryActions = new HashMap<DocumentViewerFactory, List<GeneiousActionWrapper>>();
    /**
     * One wrapper per annotation generator, merged into the same identifier-keyed external action
     * map as the viewer-factory wrappers.
     */
    private Map<SequenceAnnotationGenerator, GeneiousActionWrapper> annotationGeneratorActions = new HashMap<SequenceAnnotationGenerator, GeneiousActionWrapper>();
    final Map<SequenceAnnotationGenerator, AnnotationGeneratorAction> annotationGeneratorHandlers = new HashMap<SequenceAnnotationGenerator, AnnotationGeneratorAction>();
    /**
     * Identifier to options for each plain action added with a non-empty toolbar name; a later
     * action with the same identifier replaces the earlier entry.
     */
    private Map<String, GeneiousActionOptions> shortcutActions = new HashMap<String, GeneiousActionOptions>();

    /**
     * Holds the same identifier that getAllActions trims to a single entry.
     */
    private final String batchAlignmentActionId = "Cloning Validation:Automated batch sequence alignment for plasmid validation";

    /**
     * Returns a fresh list, so callers may change it without touching shortcutActions; its order
     * follows HashMap iteration and is unspecified.
     */
    public List<GeneiousActionOptions> getActionOptionsThatCanHaveAShortcut() {
        return new ArrayList<GeneiousActionOptions>(shortcutActions.values());
    }

    /**
     * True only when the action and, recursively, every ancestor options are absent from the main
     * menu, the category list, workflows, popup menus and the main toolbar; the recursion stops at
     * the first options with no parent.
     */
    private static boolean hasNoPlacement(GeneiousActionOptions ao) {
        return ao.getMainMenuLocation() == GeneiousActionOptions.MainMenu.NotPresent && ao.getCategory() == GeneiousActionOptions.Category.None && !ao.isWorkflow() && !ao.isInPopupMenu() && !ao.isInMainToolbar() && (ao.getParentOptions() == null || hasNoPlacement(ao.getParentOptions()));
    }

    /**
     * For each menu, the lowercase characters already taken as mnemonics, in reservation order;
     * createMnemonic reads and extends it, and reserveMnemonic appends to it.
     */
    private Map<GMenu, String> menuMnemonics = new HashMap<GMenu, String>();
    /**
     * For each menu location, the ascending positions of the items placed so far, aligned index by
     * index with the menu's components so a position can be turned into an insert index. For
     * example, File holds [0.0, 0.78, 0.79] after mainFrameInit, for New, Import and Export.
     */
    private Map<GeneiousActionOptions.MainMenu, ArrayList<Double>> menuPositions = new HashMap<GeneiousActionOptions.MainMenu, ArrayList<Double>>();

    /**
     * The current SubMenu for each parent options; addActionInternal and removeAction replace the
     * entry with a rebuilt SubMenu whenever a child is added or removed.
     */
    private Map<GeneiousActionOptions, GeneiousAction.SubMenu> popupSubMenus = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();

    /**
     * Field initializers, including mainMenuMap declared further down, all run before this body,
     * so every map written here already exists.
     */
    public MainMenuManager(MainFrameHelperBase mainFrameHelper, StandardActions.HelpProvider helpProvider) {
        this.mainFrameHelper = mainFrameHelper;
        // Until focus moves to a suitable component, menu actions target the file menu, which
        // keeps getMenuTargetComponent from meeting null.
        this.menuTarget = fileMenu;

        // start every menu with no reserved mnemonics
        menuMnemonics.put(importMenu, "");
        // The empty start matters: reserveMnemonic concatenates onto the stored value, and for a
        // missing key get returns null, which would turn the string into "null" followed by the
        // new characters.
        menuMnemonics.put(exportMenu, "");
        menuMnemonics.put(fileMenu, "");
        menuMnemonics.put(newMenu, "");
        menuMnemonics.put(editMenu, "");
        menuMnemonics.put(toolsMenu, "");
        menuMnemonics.put(helpMenu, "");
        menuMnemonics.put(collaborationMenu, "");
        menuMnemonics.put(gridMenu, "");
        menuMnemonics.put(viewMenu, "");
        menuMnemonics.put(sequenceMenu, "");
        menuMnemonics.put(annotateMenu, "");
        menuMnemonics.put(toolBarAddMenu, "");
        menuMnemonics.put(toolBarAddOtherMenu, "");
        menuMnemonics.put(toolBarExportMenu, "");
        menuMnemonics.put(toolBarExportOtherMenu, "");

        // The new text replaces the MainMenu name, and findInsertIndex uses it as the tie-break
        // name when these submenus are placed in mainFrameInit.
        toolBarAddOtherMenu.setText("Import Other");
        toolBarExportOtherMenu.setText("Export Other");

        // Maps each main-menu location to the menu that receives its items; addComponentToMenu,
        // findInsertIndex, shouldAddDivider and removeAction all look menus up here.
        mainMenuMap.put(GeneiousActionOptions.MainMenu.File, fileMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.New, newMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.Edit, editMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.Tools, toolsMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.Help, helpMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.Import, importMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.Export, exportMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.Collaboration, collaborationMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.View, viewMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.Sequence, sequenceMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.Grid, gridMenu);
        // NotPresent also resolves to fileMenu, so a lookup for it returns a menu rather than
        // null.
        mainMenuMap.put(GeneiousActionOptions.MainMenu.NotPresent, fileMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.AnnotateAndPredict, annotateMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.ToolBar_Add, toolBarAddMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.ToolBar_Add_Other, toolBarAddOtherMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.ToolBar_Export, toolBarExportMenu);
        mainMenuMap.put(GeneiousActionOptions.MainMenu.ToolBar_Export_Other, toolBarExportOtherMenu);
        // Records a usage event with the menu's text whenever one of the mapped menus becomes
        // selected.
        ItemListener itemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                final Object target = e.getItem();
                if (e.getStateChange() == ItemEvent.SELECTED && target instanceof AbstractButton) {
                    UsageTrackingConstants.trackEvent("menuBarActivated=" + ((AbstractButton) target).getText());
                }
            }
        };
        // The HashSet drops the second fileMenu value that NotPresent contributes, so fileMenu
        // receives this listener once, not twice.
        for (GMenu menu : new HashSet<GMenu>(mainMenuMap.values())) {
            menu.addItemListener(itemListener);
        }

        // Every MainMenu constant gets an empty position list, so menuPositions.get returns a list
        // for any location.
        for (GeneiousActionOptions.MainMenu menuName : GeneiousActionOptions.MainMenu.values()) {
            menuPositions.put(menuName, new ArrayList<Double>());
        }

        // StandardActions receives this manager, so it is built after the menu maps and position
        // lists are filled.
        standardActions = new StandardActions(this, mainFrameHelper, helpProvider);

        // Both listeners are handed this manager and are not removed anywhere in this class.
        ExtensionRegistry.addListener(new MenuExtensionListener(this));

        GeneiousServiceNode.events.addListener(new ServiceChangeListener(this));

        // When a shortcut changes, every menu item stored for that identifier gets the new
        // accelerator, so what the menus display stays in step.
        GeneiousActionOptions.addShortcutChangeListener(new GeneiousActionOptions.ShortcutChangeListener() {
            public void shortcutChanged(String actionId, KeyStroke newShortcut) {
                for (JMenuItem menuItem : actionStorage.getMenuItems(actionId)) {
                    menuItem.setAccelerator(newShortcut);
                }
            }
        });
    }

    /**
     * Static, so one lock is shared by every MainMenuManager in the process.
     */
    private static final AnnotationGeneratorLock annotationLock = new AnnotationGeneratorLock();

    boolean isCollaborationMenuUsed() {
        return this.collaborationMenuUsed;
    }

    // can have read only locks, one write lock only till all read locks are released
    private static class AnnotationGeneratorLock {
        /**
         * Any holder here makes acquire fail; because this is a set, adding the same holder twice
         * still takes only one removeReadLock to free it.
         */
        private final Set<Object> readLocks = new HashSet<Object>();
        //can't have an owner and a readLock
        private Object owner = null;

        /**
         * Read holders can be added at any time, even while a write owner holds the lock; they
         * only block later acquire calls.
         */
        synchronized void addReadLock(Object lock) {
            readLocks.add(lock);
        }

        synchronized void removeReadLock(Object lock) {
            readLocks.remove(lock);
        }

        /**
         * Succeeds only with no read holders and no current owner. It never waits, so callers
         * retry on their own, as refreshMenuWithLock does.
         */
        synchronized boolean acquire(Object writeOwner) {
            if (readLocks.isEmpty() && owner == null) {
                owner = writeOwner;
                return true;
            } else {
                Logs.fine("Failed to get read lock for AnnotationGeneratorLock");
                return false;
            }
        }

        /**
         * Clears the owner unconditionally; the identity check runs only when assertions are
         * enabled.
         */
        synchronized void release(Object unlock) {
            assert owner == unlock;
            owner = null;
        }
    }

    private final MenuListener menuListener = new MenuListener() {
        @Override
        public void menuSelected(MenuEvent e) {
        }

        @Override
        public void menuCanceled(MenuEvent e) {
        }

        @Override
        public void menuDeselected(MenuEvent e) {
        }
    };

    /**
     * Reserves mnemonic characters so that mnemonics created later will be unique within their menu
     *
     * @param menuName the name of the menu the string is being reserved for
     * @param string   the string of characters to reserve. Mnemonics for services that use this menu must be unique
     *                 from this string of characters. This string may be case insensitive, and will be converted to
     *                 lowercase by calling this method
     */
    public void reserveMnemonic(GeneiousActionOptions.MainMenu menuName, String string) {
        // NotPresent resolves to fileMenu here, so reserving characters for it affects the file
        // menu.
        JMenu menu = mainMenuMap.get(menuName);
        menuMnemonics.put((GMenu) menu, menuMnemonics.get((GMenu) menu) + (string.toLowerCase()));
    }

    /**
     * @return the name of the visible menu (including the path to it for submenus) whose mnemonic matches the given key code, or null
     */
    public String getMenuNameForMnemonic(int keyCode) {
        // Only VK_A to VK_Z are searched. These key codes equal the uppercase ASCII letters, so
        // VK_F yields 'F'; any other key returns null.
        if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z)
            return findMenuByMnemonic("", menuBar, (char) (KeyEvent.VK_A + (keyCode - KeyEvent.VK_A)));

        return null;
    }

    /**
     * Checks every visible direct submenu at this level before descending, so a match at a
     * shallower level wins over a deeper one; letters are compared case-insensitively. A top-level
     * hit returns its text plus " menu"; a nested hit returns the breadcrumb, that is, the parent
     * text, "->", then the child text.
     */
    private String findMenuByMnemonic(String currentBreadcrumb, MenuElement element, char mnemonic) {
        // look at this menu's direct subitems before going into submenus
        for (MenuElement subElement : element.getSubElements()) {
            if(subElement instanceof GMenu && ((GMenu)subElement).isVisible()) {
                GMenu gMenu = (GMenu)subElement;
                String name = gMenu.getText();
                if (Character.toUpperCase(gMenu.getMnemonic()) == Character.toUpperCase(mnemonic)) {
                    if (currentBreadcrumb.isEmpty()) {
                        return name + " menu";
                    } else {
                        return currentBreadcrumb + name;
                    }
                }
            }
        }
        // Recurses through each visible submenu's popup, because a JMenu's children live in its
        // JPopupMenu; the first non-null result in child order is returned.
        for (MenuElement subElement : element.getSubElements()) {
            if(subElement instanceof GMenu && ((GMenu)subElement).isVisible()) {
                GMenu gMenu = (GMenu)subElement;
                String nameFound = findMenuByMnemonic(gMenu.getText() + "->", gMenu.getPopupMenu(), mnemonic);
                if (nameFound != null)
                    return nameFound;
            }
        }
        return null;
    }

    /**
     * Attaches the top menus in display order, sets mnemonics and listeners, records positions for
     * the built-in submenus, hooks focus tracking, adds the two toolbar buttons, and then installs
     * the standard actions and refreshes.
     */
    public void mainFrameInit() {

        // top menus

        menuBar.add(fileMenu);
        menuBar.add(editMenu);
        menuBar.add(viewMenu);
        menuBar.add(toolsMenu);
        menuBar.add(sequenceMenu);
        menuBar.add(annotateMenu);
        menuBar.add(gridMenu);
        menuBar.add(helpMenu);

        collaborationMenu.setIcon(IconUtilities.getIcons("group32.png").getIcon16());

        // Top-level mnemonics are fixed letters; createMnemonic only assigns mnemonics to items
        // inside a menu.
        fileMenu.setMnemonic('F');
        editMenu.setMnemonic('E');
        viewMenu.setMnemonic('V');
        toolsMenu.setMnemonic('T');
        sequenceMenu.setMnemonic('S');
        annotateMenu.setMnemonic('A');
        gridMenu.setMnemonic('G');
        helpMenu.setMnemonic('H');
        collaborationMenu.setMnemonic('C');

        fileMenu.addMenuListener(menuListener);
        editMenu.addMenuListener(menuListener);
        newMenu.addMenuListener(menuListener);
        exportMenu.addMenuListener(menuListener);
        importMenu.addMenuListener(menuListener);
        viewMenu.addMenuListener(menuListener);
        toolsMenu.addMenuListener(menuListener);
        sequenceMenu.addMenuListener(menuListener);
        annotateMenu.addMenuListener(menuListener);
        gridMenu.addMenuListener(menuListener);
        collaborationMenu.addMenuListener(menuListener);
        helpMenu.addMenuListener(menuListener);

        // submenus of the top menus

        importMenu.setMnemonic('i');
        // setMnemonic(char) converts a lowercase letter to its uppercase key code, so these behave
        // like 'I' and 'E'.
        exportMenu.setMnemonic('e');

        newMenu.setMnemonic('n');
        // Each built-in submenu's position is recorded right after it is placed, so the File list
        // ends as [0.0, 0.78, 0.79], matching New at index 0 with Import and Export after it.
        fileMenu.insert(newMenu, 0);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.00);
        fileMenu.add(importMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.78);
        fileMenu.add(exportMenu);
        menuPositions.get(GeneiousActionOptions.MainMenu.File).add(0.79);

        //collaboration menu is added to tools
        toolsMenu.add(collaborationMenu);
        // The collaboration submenu occupies 0.89 in Tools, so Tools actions positioned above or
        // below it land on the right side of it.
        menuPositions.get(GeneiousActionOptions.MainMenu.Tools).add(0.89);

        // findInsertIndex needs both lists ascending; the values here were already added in order.
        Collections.sort(menuPositions.get(GeneiousActionOptions.MainMenu.File));
        Collections.sort(menuPositions.get(GeneiousActionOptions.MainMenu.Tools));

        // Each menu stays hidden until addComponentToMenu adds a non-divider item to it, unless
        // earlier additions have already set its flag.
        collaborationMenu.setVisible(collaborationMenuUsed);
        gridMenu.setVisible(gridMenuUsed);

        // track the focused component so the menus can be refreshed for it
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(new PropertyChangeListener() {
            // A listener without a property name receives every keyboard focus manager property
            // change, including window changes, so the new value can be a window or null, which
            // the instanceof checks below filter out.
            public void propertyChange(PropertyChangeEvent e) {
                Object newFocus = e.getNewValue();
                if (newFocus == menuTarget) {
                    return;
                }
                
                // Buttons, which include menu items, and root panes are skipped, so opening a menu
                // or focusing the bare frame does not take the target away from the last real
                // component.
                if (newFocus instanceof JComponent && ((JComponent) newFocus).isFocusable()
                        && !(newFocus instanceof AbstractButton) // ie a menu item
                        && !(newFocus instanceof JRootPane)
                        ) {
                    JComponent possibleTarget = (JComponent) e.getNewValue();
                    // A component that is not showing is not taken as the target, but the service
                    // panel is still repainted.
                    if (possibleTarget.isShowing()) {
                        menuTarget = possibleTarget;
                    }
                    ServicePanel servicePanel = mainFrameHelper.getSelectedServicePanel();

                    if (servicePanel != null)
                        servicePanel.repaint();

                }
                // Runs for every focus property change that passes the first check, whether or not
                // the target changed.
                refreshMenuSoon();

                // A focused DocumentTablePanel passes focus on to its table, which fires this
                // listener again with the table as the new value.
                if (newFocus instanceof DocumentTablePanel) {
                    ((DocumentTablePanel) newFocus).getDocumentTable().requestFocusInWindow();
                }
            }
        });

        // toolbar

        double position = 0.9;
        // The "Import Other" submenu goes at 0.9 among the Add popup items. The index is found
        // before the position is recorded, so the new value is not compared with itself.
        int insertIndex = findInsertIndex(GeneiousActionOptions.MainMenu.ToolBar_Add, position, toolBarAddOtherMenu.getText());
        recordMenuPosition(GeneiousActionOptions.MainMenu.ToolBar_Add, position);
        toolBarAddMenu.add(toolBarAddOtherMenu, insertIndex);

        // The "Export Other" submenu goes at 0.6 in the Export popup, placed with the same
        // find-then-record order.
        position = 0.6;
        insertIndex = findInsertIndex(GeneiousActionOptions.MainMenu.ToolBar_Export, position, toolBarExportOtherMenu.getText());
        recordMenuPosition(GeneiousActionOptions.MainMenu.ToolBar_Export, position);
        toolBarExportMenu.add(toolBarExportOtherMenu, insertIndex);

        // Two toolbar-only buttons at toolbar positions 0.11 and 0.12 that open the ToolBar_Add
        // and ToolBar_Export menus as popups.
        addToolbarAction("Add", "Import and Create Data", IconUtilities.getIconsFromPrefix("add"), GeneiousActionOptions.MainMenu.ToolBar_Add, 0.11);
        addToolbarAction("Export", "Export Data", IconUtilities.getIconsFromPrefix("export"), GeneiousActionOptions.MainMenu.ToolBar_Export, 0.12);

        // The standard actions are installed only once the menus and position lists above exist;
        // refreshMenu then sets enabled states for the current target.
        standardActions.installActions();

        refreshMenu();
    }

    /**
     * Makes a toolbar-only SubMenu with no children whose popup is the shared popup of the given
     * menu, so items added to that menu later also appear under the button.
     */
    private void addToolbarAction(String name, String description, Icons icons, final GeneiousActionOptions.MainMenu menuName, double position) {
        GeneiousActionOptions options = new GeneiousActionOptions(name, description, icons)
                .setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent)
                .setInMainToolbar(true, position)
                .setSearchable(false);

        GeneiousAction action = new GeneiousAction.SubMenu(options, Collections.<GeneiousAction>emptyList()) {
            @Override
            protected JPopupMenu constructPopupMenu() {
                // Each call that constructs the popup adds another listener to the shared menu;
                // the listener makes the selected button the popup's invoker, so the popup is
                // positioned relative to it.
                final JMenu menu = mainMenuMap.get(menuName);
                menu.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        final Object target = e.getItem();
                        if (e.getStateChange() == ItemEvent.SELECTED && target instanceof AbstractButton) {
                            menu.getPopupMenu().setInvoker((AbstractButton) target);
                        }
                    }
                });
                return menu.getPopupMenu();
            }
        };
        addToToolbar(action);
    }

    /**
     * Takes the item's characters from the left, lowercased, skipping spaces, periods and
     * characters already reserved in this menu, then sets the first usable one as the mnemonic and
     * reserves it. For example, with "n" reserved, the text "New Folder" skips 'n', stops at 'e'
     * with the scan index at 2, sets 'e' and leaves the menu reserving "ne". Non-menu-item
     * components and null or empty text are ignored.
     */
    public void createMnemonic(GMenu menu, JComponent component) {
        if (!(component instanceof JMenuItem)) {
            return;
        }

        JMenuItem item = (JMenuItem) component;
        String text = item.getText();
        if (text == null || text.length() == 0) {
            return;
        }

        String currentMnem = text.substring(0, 1).toLowerCase(); //the next character to try as the mnemonic
        char[] currentChars = currentMnem.toCharArray();
        char current = currentChars[0];
        // The index of the next character to try; the loop also stops when it reaches the text
        // length.
        int currentMnemonic = 1;                                            //the index of the next letter to try

        //skip over spaces, periods and characters already used as mnemonics in this menu
        while (currentMnemonic < item.getText().length() && menuMnemonics.containsKey(menu) && (current == ' ' || (current == '.')
                || (menuMnemonics.get(menu)).contains("" + current))) {
            currentMnem = item.getText().substring(currentMnemonic, currentMnemonic + 1).toLowerCase();
            currentChars = currentMnem.toCharArray();
            current = currentChars[0];
            currentMnemonic++;
        }

        if (currentMnemonic == item.getText().length()) {
            return;
        }
        item.setMnemonic(current);
        menuMnemonics.put(menu, menuMnemonics.get(menu) + current);
    }

    public StandardActions getStandardActions() {
        return standardActions;
    }

    /**
     * Declared here but created as a field initializer before the constructor body fills it;
     * getMenuNames hands out this same instance.
     */
    private Map<GeneiousActionOptions.MainMenu, GMenu> mainMenuMap = new HashMap<GeneiousActionOptions.MainMenu, GMenu>();

    /**
     * @return a Map from the main menu locations to their menus
     */
    public Map<GeneiousActionOptions.MainMenu, GMenu> getMenuNames() {
        // Returns the live map, not a copy, so callers see, and can change, the manager's own
        // mapping.
        return mainMenuMap;
    }

    /**
     * Actions shown in the document table popup; getTablePopupActions returns this list itself.
     */
    private List<GeneiousAction> popupActions = new ArrayList<GeneiousAction>();
    private MainFrameHelperBase mainFrameHelper;

    public void assignMainFrameMenuBar(ISeekFrame mainFrame) {

        mainFrame.setJMenuBar(menuBar);
    }

    /**
     * Shared static options for the two split actions, at 0.55 and 0.56 in View so they sit next
     * to each other; Left/Right calls split(false) and Top/Bottom calls split(true) in
     * assignDocumentFrameMenuBar.
     */
    public static final GeneiousActionOptions SPLIT_HORIZONTAL_ACTION_OPTIONS =
            new GeneiousActionOptions("Split Viewer Left/Right", null, IconUtilities.getIconsFromPrefix("splitVertical")).setProOnly(true).
                    setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.55);
    public static final GeneiousActionOptions SPLIT_VERTICAL_ACTION_OPTIONS =
            new GeneiousActionOptions("Split Viewer Top/Bottom", null, IconUtilities.getIconsFromPrefix("splitHorizontal")).setProOnly(true).
                    setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.56);

    /**
     * Builds a fresh menu bar for one document frame from the standard file, edit and help
     * actions, the external actions of the frame's viewers and the document operations, then
     * installs it on the frame. Unlike the main window, these menus are built once from lists
     * instead of being positioned item by item.
     */
    public void assignDocumentFrameMenuBar(final ISeekDocumentFrame documentFrame) {
        JMenuBar menuBar = new JMenuBar();
        final SplittableViewersPanel viewersPanel = documentFrame.getDocumentPanel();
        List<GeneiousAction> fileMenuItems = standardActions.getFileActions();
        List<GeneiousAction> editMenuItems = standardActions.getEditActions();

        List<GeneiousAction> helpMenuItems = standardActions.getHelpActions();

        List<GeneiousAction> toolsMenuItems = new ArrayList<GeneiousAction>();
        List<GeneiousAction> exportMenuItems = new ArrayList<GeneiousAction>();
        List<GeneiousAction> sequenceMenuItems = new ArrayList<GeneiousAction>();
        List<GeneiousAction> annotationGenerators = new ArrayList<GeneiousAction>();

        // Top-level entries after grouping: plain actions plus one SubMenu per parent options.
        List<GeneiousAction> actions2 = new ArrayList<GeneiousAction>();
        List<GeneiousAction> viewerActions = new ArrayList<GeneiousAction>();
        viewerActions.addAll(getViewerActions(viewersPanel));
        viewerActions.addAll(getDocumentFrameActions(documentFrame));

        // The latest SubMenu built for each parent options in this frame.
        Map<GeneiousActionOptions, GeneiousAction.SubMenu> parents = new HashMap<GeneiousActionOptions, GeneiousAction.SubMenu>();
        for (GeneiousAction action : viewerActions) {
            GeneiousActionOptions parent = action.getOptions().getParentOptions();
            if (parent != null) {
                // A child shown inside a submenu is copied with location NotPresent, so the switch
                // below does not also list it in a top menu; the copy forwards actionPerformed to
                // the original.
                if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                    final GeneiousAction originalAction = action;
                    action = new GeneiousAction(originalAction) {
                        public void actionPerformed(ActionEvent e) {
                            originalAction.actionPerformed(e);
                        }
                    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
                }
                actions2.add(action);

                GeneiousAction.SubMenu parentAction = parents.get(parent);
                List<GeneiousAction> currentSubmenuActions = new ArrayList<GeneiousAction>();
                currentSubmenuActions.add(action);
                // The first child of a parent adds the parent's divider positions. A later child
                // merges into the previous SubMenu's actions, which already hold those dividers,
                // and that old SubMenu is swapped out of actions2.
                if (parentAction == null) {
                    for (Double position : parent.getSubmenuDividerPositions()) {
                        GeneiousAction divider = new GeneiousAction.Divider().setInPopupMenu(true, position);
                        currentSubmenuActions.add(divider);
                    }
                } else {
                    actions2.remove(parentAction);
                    List<GeneiousAction> parentActions = parentAction.getSubMenuActions();
                    currentSubmenuActions.addAll(parentActions);
                }
                // Orders by popup position, breaking ties by lowercased name; for example "Beta"
                // and "alpha", both at 0.3, sort with alpha first.
                Collections.sort(currentSubmenuActions, new Comparator<GeneiousAction>() {
                    @Override
                    public int compare(GeneiousAction o1, GeneiousAction o2) {
                        int result = Double.compare(o1.getOptions().getPopupMenuPosition(), o2.getOptions().getPopupMenuPosition());
                        if (result == 0) {
                            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                        } else {
                            return result;
                        }
                    }
                });
                // The SubMenu carries the parent options, so the parent's main menu location
                // decides where the switch below puts it.
                parentAction = new GeneiousAction.SubMenu(parent, currentSubmenuActions);
                actions2.add(parentAction);
                parents.put(parent, parentAction);
            } else {
                actions2.add(action);
            }
        }

        // Actions with no main menu location but with a shortcut are bound in the viewers panel's
        // WHEN_IN_FOCUSED_WINDOW maps, keyed by identifier, so the key works anywhere in the
        // frame.
        final InputMap inputMap = viewersPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = viewersPanel.getActionMap();
        for (GeneiousAction action : actions2) {
            // Every action with a main menu location ends at the continue; locations with no case
            // here, such as View, Import, New, Grid or Collaboration, therefore appear in no menu
            // of this frame.
            if (action.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                switch (action.getMainMenuLocation()) {
                    case File:
                        fileMenuItems.add(action);
                        break;
                    case Export:
                        exportMenuItems.add(action);
                        break;
                    case Edit:
                        editMenuItems.add(action);
                        break;
                    case Tools:
                        toolsMenuItems.add(action);
                        break;
                    case Sequence:
                        sequenceMenuItems.add(action);
                        break;
                    case Help:
                        helpMenuItems.add(action);
                        break;
                    case AnnotateAndPredict:
                        annotationGenerators.add(action);
                        break;
                }
                continue;
            }
            if (action.getShortcut() != null) {
                actionMap.put(action.getIdentifier(), action);
                inputMap.put(action.getShortcut(), action.getIdentifier());
            }
        }

        final GeneiousAction splitVertical = new GeneiousAction(SPLIT_VERTICAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent actionEvent) {
                viewersPanel.split(true);
            }
        };
        final GeneiousAction splitHorizontal = new GeneiousAction(SPLIT_HORIZONTAL_ACTION_OPTIONS) {
            public void actionPerformed(ActionEvent actionEvent) {
                viewersPanel.split(false);
            }
        };

        // Export items become a single Export submenu at 0.79 within File, as in the main window.
        if (!exportMenuItems.isEmpty()) {
            GeneiousAction exportSubmenu = new GeneiousAction.SubMenu(
                    new GeneiousActionOptions("Export").setMainMenuLocation(GeneiousActionOptions.MainMenu.Export, 0.79), exportMenuItems);
            fileMenuItems.add(exportSubmenu);
        }

        // Each menu's divider actions are appended before createMenu orders everything by main
        // menu position.
        fileMenuItems.addAll(GeneiousActionOptions.MainMenu.File.getDividers());
        JMenu fileMenu = createMenu(fileMenuItems, GeneiousActionOptions.MainMenu.File.toString(), documentFrame);
        menuBar.add(fileMenu);

        editMenuItems.addAll(GeneiousActionOptions.MainMenu.Edit.getDividers());
        JMenu editMenu = createMenu(editMenuItems, GeneiousActionOptions.MainMenu.Edit.toString(), documentFrame);
        menuBar.add(editMenu);

        // View holds only the two split actions in a document frame.
        final JMenu viewMenu = createMenu(Arrays.asList(splitHorizontal, splitVertical), GeneiousActionOptions.MainMenu.View.toString(), documentFrame);
        menuBar.add(viewMenu);


        // Tools appears only when there are tools to show; the preferences and plugins actions are
        // then appended to it.
        if (!toolsMenuItems.isEmpty()) {
            toolsMenuItems.addAll(GeneiousActionOptions.MainMenu.Tools.getDividers());
            toolsMenuItems.add(StandardActions.preferencesAction);
            toolsMenuItems.add(StandardActions.pluginsAction);

            JMenu toolsMenu = createMenu(toolsMenuItems, GeneiousActionOptions.MainMenu.Tools.toString(), documentFrame);
            menuBar.add(toolsMenu);
        }
        if (!sequenceMenuItems.isEmpty()) {
            sequenceMenuItems.addAll(GeneiousActionOptions.MainMenu.Sequence.getDividers());
            JMenu sequenceMenu = createMenu(sequenceMenuItems, GeneiousActionOptions.MainMenu.Sequence.toString(), documentFrame);
            menuBar.add(sequenceMenu);
        }
        if (!annotationGenerators.isEmpty()) {
            annotationGenerators.addAll(GeneiousActionOptions.MainMenu.AnnotateAndPredict.getDividers());
            JMenu annotationGeneratorsMenu = createMenu(annotationGenerators, GeneiousActionOptions.MainMenu.AnnotateAndPredict.toString(), documentFrame);
            menuBar.add(annotationGeneratorsMenu);
        }
        // File, Edit, View and Help are always present, with Help added last; the other menus
        // depend on their item lists.
        JMenu helpMenu = createMenu(helpMenuItems, GeneiousActionOptions.MainMenu.Help.toString(), documentFrame);
        menuBar.add(helpMenu);

        documentFrame.setJMenuBar(menuBar);
    }

    /**
     * Wraps each operation from OperationManager.getOperations(false) in an action bound to this
     * frame. The overridden methods reach the frame only through documentFrameRef, so these
     * anonymous actions hold no strong reference to the frame itself.
     */
    private Collection<? extends GeneiousAction> getDocumentFrameActions(final ISeekDocumentFrame documentFrame) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        final WeakReference<ISeekDocumentFrame> documentFrameRef = new WeakReference<ISeekDocumentFrame>(documentFrame);
        for (DocumentOperation operation : OperationManager.getOperations(false)) {
            final OperationAction operationAction = new OperationAction(operation, documentFrame.getDocumentPanel()) {
                @Override
                public Pair<List<AnnotatedPluginDocument>, SequenceSelection> getDocumentsAndSelection() {
                    // A null selection is replaced by an empty one, so callers receive a non-null
                    // SequenceSelection.
                    SequenceSelection selection = documentFrameRef.get().getSequenceSelection();
                    return new Pair<List<AnnotatedPluginDocument>, SequenceSelection>(
                            documentFrameRef.get().getDocumentPanel().getDocuments(),
                            selection != null ? selection : new SequenceSelection(new SequenceSelection.SelectionInterval[0])
                    );
                }

                @Override
                public GeneiousAction getSaveAction() {
                    return documentFrameRef.get().getDocumentPanel().getSaveAction();
                }

                @Override
                public WritableDatabaseService getDestination(List<AnnotatedPluginDocument> selectedDocuments) {
                    // The destination is the first selected document's database when that database
                    // is writable; no documents, or a read-only database, gives null.
                    DatabaseService service = selectedDocuments.isEmpty() ? null : selectedDocuments.get(0).getDatabase();
                    return service instanceof WritableDatabaseService ? (WritableDatabaseService)service : null;
                }
            };
            operationAction.setSemiDisabledMessage(OperationTracker.createSemiDisabledMessage(
                    operationAction.getName(),
                    operation.getHelp()
            ));
            // Semi-disabled, with the help-based message above, when
            // DocumentSelectionSignature.matches reports that the frame's current documents do not
            // fit the operation's signatures.
            operationAction.setSemiDisabled(!DocumentSelectionSignature.matches(operation.getSelectionSignatures(), documentFrameRef.get().getDocumentPanel().getDocuments()));
            actions.add(operationAction);
        }
        return actions;
    }

    /**
     * For each distinct external action identifier offered by the frame's viewers, selected viewer
     * first, returns the first wrapper registered for it rather than the viewer's own action. An
     * identifier with no registered wrapper throws.
     */
    private Collection<? extends GeneiousAction> getViewerActions(SplittableViewersPanel viewersPanel) {
        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        List<DocumentViewerWrapper> viewerWrappers = viewersPanel.getViewerWrappersWithSelectedFirst();
        // Building this map also resets every wrapper's internal action to null.
        Map<String, List<GeneiousActionWrapper>> possibleActionMap = getExternalActionMap();
        Set<String> actionIds = new HashSet<String>();
        for (DocumentViewerWrapper viewerWrapper : viewerWrappers) {
            ActionProvider actionProvider = viewerWrapper.getActionProvider();
            if (actionProvider == null) continue;

            for (GeneiousAction action : actionProvider.getExternalActions()) {
                // Set.add returns false for an identifier already seen, so an action offered by
                // several viewers appears only once.
                if (actionIds.add(action.getIdentifier())) {
                    List<GeneiousActionWrapper> possibleActions = possibleActionMap.get(action.getIdentifier());
                    if (possibleActions == null) {
                        throw new RuntimeException("A DocumentViewer returned an external action (" + action.getName() + ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()");
                    }
                    actions.add((GeneiousAction) possibleActions.get(0));
                }
            }
        }
        return actions;
    }

    /**
     * Static builder for document-frame menus: it tracks usage like the main menus, orders the
     * actions by main menu position and adds each action's menu item.
     */
    private static JMenu createMenu(List<GeneiousAction> actions, String name, final ISeekDocumentFrame documentFrame) {
        final JMenu menu = new JMenu(name);
        menu.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                final Object target = e.getItem();
                if (e.getStateChange() == ItemEvent.SELECTED && target instanceof AbstractButton) {
                    UsageTrackingConstants.trackEvent("menuBarActivated=" + ((AbstractButton) target).getText());
                }
            }
        });
        actions = GeneiousAction.getActionsInMainMenuOrder(actions);
        for (GeneiousAction action : actions) {
            menu.add((Component) action.asMenuItem());
        }
        // On macOS only, the menu disables itself when selected if a modal dialog owned by this
        // frame is showing, and re-enables on deselection or cancel.
        if (SystemUtilities.isMac()) {
            menu.addMenuListener(new MenuListener() {
                @Override
                public void menuSelected(MenuEvent menuEvent) {
                    // disable the menu while a modal dialog owned by the frame is showing
                    for (Window child : documentFrame.getOwnedWindows()) {
                        if (child instanceof Dialog && child.isShowing() && ((Dialog) child).isModal()) {
                            menu.setEnabled(false);
                            return;
                        }
                    }
                    menu.setEnabled(true);
                }

                @Override
                public void menuDeselected(MenuEvent menuEvent) {
                    menu.setEnabled(true);
                }

                @Override
                public void menuCanceled(MenuEvent menuEvent) {
                    menu.setEnabled(true);
                }
            });
        }
        return menu;
    }

    public GeneiousActionToolbar getToolBar() {
        return toolBar;
    }

    /**
     * @return the current target of menu actions, or null if it is not showing. This defaults to the fileMenu.
     */
    public JComponent getMenuTargetComponent() {
        // menuTarget starts as fileMenu and is only replaced with non-null components, so this
        // check does not meet null.
        if (!menuTarget.isShowing())
            return null;

        return menuTarget;
    }

    /**
     * Synchronous refresh that must run on the event dispatch thread, as refreshMenuItems asserts.
     */
    public void refreshMenu() {
        refreshMenuItems();
    }

    private void refreshMenuItems() {
        Utils.assertEventDispatchThread();

        // Enabled states use the target only while it is showing; otherwise null is passed.
        standardActions.updateEnabledStates(getMenuTargetComponent());

        refreshMenuWithLock();
    }

    /**
     * A single Runnable instance is handed to CallSoon on every deferred refresh request.
     */
    private final Runnable refreshMenuTask = new Runnable() {
        public void run() {
            refreshMenuItems();
        }
    };

    public void refreshMenuSoon() {
        CallSoon.add(refreshMenuTask);
    }

    /**
     * Viewer changes reuse the deferred refresh path.
     */
    public void visibleViewerChanged() {
        refreshMenuSoon();
    }

    /**
     * Each attempt uses a fresh owner object, so only this call can release the lock it took.
     */
    private void refreshMenuWithLock() {
        // if the lock can't be acquired, try again later
        Object aLock = new Object();
        if (!annotationLock.acquire(aLock)) {
            // While a read holder or another owner holds the lock, the refresh reposts itself to
            // the event queue and tries again, repeating until acquire succeeds.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshMenuWithLock();
                }
            });
            return;
        }

        // Releasing in finally keeps an exception in updateViewerActions from leaving the lock
        // owned, which would make every later refresh repost without end.
        try {
            updateViewerActions();
        } finally {
            //unlock the lock
            annotationLock.release(aLock);
        }
    }

    /**
     * Binds external action wrappers to the actions of the viewers in the relevant panel. That
     * panel is the one containing menuTarget; failing that, the selected database panel's viewers
     * when the main frame is focused, or the focused document frame's panel. With none found it
     * returns without changing anything.
     */
    private void updateViewerActions() {
        DocumentTablePanel documentTablePanel = null;

        // The focused window decides both the fallback panel and whether there is a document table
        // whose preview can be expanded.
        final Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();

        if (focusedWindow instanceof ISeekFrame) {
            ServicePanel servicePanel = ServiceRegistry.getInstance().getSelectedServicePanel();
            if (servicePanel instanceof DatabaseServicePanel) {
                documentTablePanel = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel();
            }
        }

        AbstractViewersPanel viewersPanel = AbstractViewersPanel.getDocumentPanelParent(menuTarget);
        if (viewersPanel == null) {
            if (focusedWindow instanceof ISeekFrame) {
                ServicePanel servicePanel = ServiceRegistry.getInstance().getSelectedServicePanel();
                if (servicePanel instanceof DatabaseServicePanel) {
                    viewersPanel = ((DatabaseServicePanel) servicePanel).getDocumentTablePanel().getViewersPanel();
                }
            } else if (focusedWindow instanceof ISeekDocumentFrame) {
                viewersPanel = ((ISeekDocumentFrame) focusedWindow).getDocumentPanel();
            }
        }

        if (viewersPanel == null) {
            return;
        }

        viewersPanel.refreshFocusOwner();
        // Fetching the map first clears all wrappers, so a wrapper whose identifier no showing
        // viewer offers stays unbound after this pass.
        Map<String, List<GeneiousActionWrapper>> actionMap = getExternalActionMap();

        List<DocumentViewerWrapper> viewerWrappers = viewersPanel.getViewerWrappersWithSelectedFirst();
        // The selected viewer is processed last, so for an identifier offered by several viewers,
        // its setInternalAction call comes after all the others.
        Collections.reverse(viewerWrappers);
        final AbstractViewersPanel docPanel = viewersPanel;
        for (final DocumentViewerWrapper viewerWrapper : viewerWrappers) {
            ActionProvider actionProvider = viewerWrapper.getActionProvider();
            if (actionProvider == null) continue;
            for (GeneiousAction action : actionProvider.getExternalActions()) {
                List<GeneiousActionWrapper> wrappers = actionMap.get(action.getIdentifier());
                if (wrappers == null) {
                    String message = "A DocumentViewer returned an external action (" + action.getName() + ") which was not returned by DocumentViewerFactory.getPossibleExternalActions()";
                    // Missing identifiers listed in unavailableActionIds are only logged; any
                    // other throws unless ListSearch says to ignore it, and in either case the
                    // action is skipped.
                    if (unavailableActionIds.contains(action.getIdentifier())) {
                        Logs.info("This should only happen if you disabled a plugin while the sequence viewer was showing: " + message);
                    } else {
                        if (!ListSearch.shouldIgnoreMissingExternalActions()) {
                            throw new RuntimeException(message);
                        }
                    }
                    continue;
                }
                for (GeneiousActionWrapper wrapper : wrappers) {
                    // Copied into a final local so the runnable sees the table found at the start
                    // of this refresh.
                    final DocumentTablePanel finalDocumentTablePanel = documentTablePanel;
                    // The runnable expands the preview panel when there is a document table, then
                    // selects the viewer that supplied the action, so using the wrapper brings
                    // that viewer forward.
                    wrapper.setInternalAction(action, new Runnable() {
                        public void run() {
                            if (finalDocumentTablePanel != null) {
                                finalDocumentTablePanel.setPreviewPanelNotCollapsed();
                            }

                            docPanel.setSelectedViewer(viewerWrapper);
                        }
                    });
                }
            }
        }
    }

    /**
     * Identifiers whose missing wrapper updateViewerActions logs instead of throwing.
     */
    private Set<String> unavailableActionIds = new HashSet<String>();

    /**
     * Groups all viewer-factory and annotation-generator wrappers by identifier. Several factories
     * can register the same identifier, so each maps to a list. As a side effect, every wrapper's
     * internal action is reset to null.
     */
    final Map<String, List<GeneiousActionWrapper>> getExternalActionMap() {
        Map<String, List<GeneiousActionWrapper>> map = new HashMap<String, List<GeneiousActionWrapper>>();
        for (List<GeneiousActionWrapper> actions : viewerFactoryActions.values()) {
            collectActionsInto(map, actions);
        }
        collectActionsInto(map, annotationGeneratorActions.values());

        return map;
    }

    /**
     * Lists keep encounter order; for example, two factories both registering identifier X give X
     * mapped to the first wrapper, then the second.
     */
    private static void collectActionsInto(Map<String, List<GeneiousActionWrapper>> map, Collection<GeneiousActionWrapper> actions) {
        for (GeneiousActionWrapper wrapper : actions) {
            wrapper.setInternalAction(null, null);
            String id = ((GeneiousAction) wrapper).getIdentifier();
            if (map.get(id) == null) {
                map.put(id, new ArrayList<GeneiousActionWrapper>());
            }
            map.get(id).add(wrapper);
        }
    }

    /**
     * Stores a copy of the service's actions against its node, then adds each with increment true
     * and addToPopupActionsList false, so this path does not put service actions in the table
     * popup list.
     */
    void registerServiceActions(GeneiousServiceNode newSelection) {
        List<GeneiousAction> newItems = getServiceActions(newSelection);

        if (newItems == null) {
            return;
        }

        // store a copy of the service's actions for later referencing
        actionStorage.registerActions(newSelection, new ArrayList<GeneiousAction>(newItems));

        // create and register all the of the service's menu actions
        for (GeneiousAction newItem : newItems) {
            addActionInternal(newItem, true, false, null);
        }
    }

    /**
     * Returns the enabled-when-selected actions followed by the always-enabled ones. As a side
     * effect, the first group is marked disabled in actionStorage and the second is then removed
     * from that set, so an action in both lists ends up not disabled. A null list or a node
     * without a service throws.
     */
    private List<GeneiousAction> getServiceActions(GeneiousServiceNode newSelection) {
        GeneiousService internalService = newSelection.getService();
        if (internalService != null) {
            List<GeneiousAction> newActions = internalService.getActionsEnabledWhenServiceSelected();
            if (newActions == null) {
                throw new NullPointerException("GeneiousService cannot return null from getActionsEnabledWhenServiceSelected(). Use Collections.emptyList() instead");
            }
            List<GeneiousAction> newItems = new ArrayList<GeneiousAction>(newActions);

            // set the services actions for automatic enabling
            for (GeneiousAction newItem : newItems) {
                actionStorage.addDisabledAction(newItem);
            }

            List<GeneiousAction> alwaysEnabledActions = internalService.getActionsAlwaysEnabled();

            if (alwaysEnabledActions == null) {
                throw new NullPointerException("GeneiousService cannot return null from getActionsAlwaysEnabled(). Use Collections.emptyList() instead");
            }

            // set the services actions for automatic status
            for (GeneiousAction newItem : alwaysEnabledActions) {
                actionStorage.removeDisabledAction(newItem);
            }

            newItems.addAll(alwaysEnabledActions);
            return newItems;
        } else {
            throw new IllegalArgumentException("ServiceWrapper has no internal service!!!\n" +
                    "when getting service actions for menu");
        }
    }

    /**
     * For each main menu location of the action, adds that menu's divider actions that
     * shouldAddDivider accepts; a null action or location returns early.
     */
    private void addDividerActions(GeneiousAction action) {
        if (action == null || action.getMainMenuLocation() == null) {
            return;
        }

        for (GeneiousActionOptions.MainMenu menu : action.getMainMenuLocations()) {
            List<? extends GeneiousAction> dividers = menu.getDividers();

            for (GeneiousAction divider : dividers) {
                if (shouldAddDivider(divider)) {
                    addAction(divider);
                }
            }
        }
    }

    /**
     * Finds the slot the divider would take from the recorded positions, and refuses it at either
     * end of the menu or directly after an existing separator. For example, File positions [0.0,
     * 0.78, 0.79] and a divider at 0.5 give slot 1; component 0 is the New submenu, not a
     * separator, so the divider is added. A divider at 0.95 would get slot 3, the end, and is
     * refused.
     */
    private boolean shouldAddDivider(GeneiousAction divider) {
        JMenu menu = mainMenuMap.get(divider.getMainMenuLocation());
        double dividerPosition = divider.getOptions().getMainMenuPosition();

        // find the index of the position slot we should occupy
        List<Double> positions = menuPositions.get(divider.getMainMenuLocation());
        int itemIndex = positions.size();
        for (int i = 0; i < positions.size(); i++)
        {
            Double pos = positions.get(i);
            if (pos > dividerPosition) {
                itemIndex = i;
                break;
            }
        }

        // if the divider would be in the first or last position then don't add it
        if (itemIndex == 0 || itemIndex == positions.size()) {
            return false;
        }

        // The component just above the slot; if it is already a separator, adding another would
        // double it.
        Component c = menu.getMenuComponent(itemIndex - 1);
        if (c instanceof JPopupMenu.Separator) {
            return false;
        }

        return true;
    }

    /**
     * Public entry point: counts the action for shortcuts and also adds it to the table popup list
     * when it is flagged for popups; no mnemonic is forced.
     */
    public void addAction(GeneiousAction newItem) {
        addActionInternal(newItem, true, true, null);
    }

    /**
     * Central add path. It records the action for shortcuts, replaces a child with its parent's
     * rebuilt SubMenu, adds the result to the popup list and toolbar when flagged, places it in
     * its menus and adds menu dividers. With incrementExistingActionCount false, a changed
     * shortcut is reset to its default.
     */
    void addActionInternal(GeneiousAction newItem, boolean incrementExistingActionCount, boolean addToPopupActionsList, Character mnemonic) {
        // shortcutsOwner keeps the action as passed, before any wrapping below, and getAllActions
        // reads from it.
        shortcutsOwner.add(newItem);

        // Only plain actions with a non-empty toolbar name become shortcut candidates, and only on
        // counted additions.
        if (!(newItem instanceof GeneiousAction.SubMenu) && !(newItem instanceof GeneiousAction.Divider) && incrementExistingActionCount && !newItem.getOptions().getToolbarName().isEmpty()) {
            shortcutActions.put(newItem.getIdentifier(), newItem.getOptions());
        }

        // On uncounted additions, an action whose current shortcut is not the default object gets
        // its override set back to the default shortcut.
        if (!incrementExistingActionCount && newItem.getShortcut() != newItem.getOptions().getDefaultShortcut()) {
            newItem.getOptions().setOverrideShortcut(newItem.getOptions().getDefaultShortcut());
        }

        GeneiousActionOptions parent = newItem.getOptions().getParentOptions();
        if (parent != null) {
            Logs.fine("addAction: " + parent.getName() + ">>" + newItem.getName());
            GeneiousAction.SubMenu parentAction = popupSubMenus.get(parent);

            final GeneiousAction originalAction = newItem;
            // As in the document frame, a child with a main menu location is copied with
            // NotPresent, and the copy forwards actionPerformed to the original.
            if (newItem.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent) {
                newItem = new GeneiousAction(originalAction) {
                    public void actionPerformed(ActionEvent e) {
                        originalAction.actionPerformed(e);
                    }
                }.setMainMenuLocation(GeneiousActionOptions.MainMenu.NotPresent);
            }
            if (parent.isInMainToolbar()) {
                addToToolbar(newItem);
            }

            if (parent == GeneiousActionOptions.ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS && newItem.isInPopupMenu() && addToPopupActionsList) {
                popupActions.add(newItem); // just the alignments that are included directly in the popup menu
            }
            addToMenus(newItem, mnemonic);

            List<GeneiousAction> currentSubmenuActions = new ArrayList<GeneiousAction>();
            currentSubmenuActions.add(newItem);
            // Any previous SubMenu is removed from the menus and the popup list, and only its
            // non-divider children are carried over; dividers are then re-created from the
            // parent's positions, so they do not pile up with each new child. For example, divider
            // positions [0.5] with three children still give one divider.
            if (parentAction != null) {
                removeAction(parentAction);
                popupActions.remove(parentAction);

                List<GeneiousAction> parentActions = parentAction.getSubMenuActions();
                for (GeneiousAction subAction : parentActions) {
                    if (!(subAction instanceof GeneiousAction.Divider)) {
                        currentSubmenuActions.add(subAction);
                    }
                }
            }
            for (Double position : parent.getSubmenuDividerPositions()) {
                currentSubmenuActions.add(new GeneiousAction.Divider().setInPopupMenu(true, position));
            }

            currentSubmenuActions = GeneiousAction.getActionsInPopupMenuOrder(currentSubmenuActions);
            // From here on newItem is the rebuilt SubMenu, so the popup, toolbar, menu and divider
            // steps below apply to it rather than to the child.
            newItem = new GeneiousAction.SubMenu(parent, currentSubmenuActions);
            popupSubMenus.put(parent, (GeneiousAction.SubMenu) newItem);
        }

        if (newItem.isInPopupMenu() && addToPopupActionsList) {
            popupActions.add(newItem);
        }

        //add the action to the main toolbar if it is allowed and either a non-divider main menu action or a toolbar action
        if (((!(newItem instanceof GeneiousAction.Divider)
                && newItem.getMainMenuLocation() != GeneiousActionOptions.MainMenu.NotPresent)
                || newItem.isInMainToolbar())
                && newItem.isAllowedInCustomizeMenu()) {
            addToToolbar(newItem);
        }

        addToMenus(newItem, mnemonic);

        // do not do dividers as dividers shouldn't have dividers and would otherwise go infinitely
        if (!(newItem instanceof GeneiousAction.Divider)) {
            addDividerActions(newItem);
        }
    }

    /**
     * Runs on the event dispatch thread and waits for it. actionStorage.addToMenu yields one
     * component per main menu location, in the same order; each non-null one gets the description
     * as its tooltip and is inserted at the slot its position earns.
     */
    private void addToMenus(final GeneiousAction newItem, final Character mnemonic) {
        if (newItem.getName() == null) {
            throw new NullPointerException("action has no name");
        }
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                final List<?> newMenuItems = actionStorage.addToMenu(newItem, mnemonic);

                final List<GeneiousActionOptions.MainMenu> menuNames = newItem.getMainMenuLocations();

                // Checks that alignment, but only when assertions are enabled.
                assert newMenuItems.size() == 0 || newMenuItems.size() == menuNames.size() : "Adding " + newMenuItems.size() + " JComponents, but only have " + menuNames.size() + " menu locations for this action";
                for (int index = 0; index < newMenuItems.size(); index++) {
                    JComponent newMenuItem = (JComponent) newMenuItems.get(index);
                    if (newMenuItem == null) {
                        continue;
                    }

                    if (newItem.getDescription() != null && !newItem.getDescription().equals("")) {
                        newMenuItem.setToolTipText(newItem.getDescription());
                    }


                    GeneiousActionOptions.MainMenu selectedMenuName = menuNames.get(index);

                    // Returns from run, so no later location in the list is placed either.
                    if (selectedMenuName == GeneiousActionOptions.MainMenu.NotPresent) {
                        return;
                    }
                    // The order matters: the index is found before the position is recorded,
                    // otherwise the new position would be compared with itself.
                    final double position = getMenuPosition(selectedMenuName, newItem);
                    int insertLocation = findInsertIndex(selectedMenuName, position, newItem.getName());
                    recordMenuPosition(selectedMenuName, position);

                    addComponentToMenu(newMenuItem, selectedMenuName, insertLocation, newItem);
                }

            }
        });
    }

    /**
     * The toolbar popup menus use the toolbar popup position and all other menus the main menu
     * position; removeAction makes the same choice, so removal finds the value that was recorded.
     */
    private double getMenuPosition(GeneiousActionOptions.MainMenu selectedMenuName, GeneiousAction newItem) {
        final double position;
        if (isToolBarMenu(selectedMenuName)) {
            position = newItem.getOptions().getToolbarPopupPosition();
        } else {
            position = newItem.getOptions().getMainMenuPosition();
        }
        return position;
    }

    /**
     * Scans the ascending positions alongside the menu's items and returns the first index whose
     * position is greater, or equal with a name that sorts after the new one ignoring case.
     * Otherwise it returns -1, which Swing's add(component, index) treats as append. For example,
     * positions [0.0, 0.78, 0.79] and 0.5 give 1, and 0.78 with the name "Alpha" against an item
     * named "Zeta" also gives 1.
     */
    private int findInsertIndex(GeneiousActionOptions.MainMenu selectedMenuName, double position, String name) {
        List<Double> menuItemPositions = menuPositions.get(selectedMenuName);
        int insertLocation = -1;

        GMenu menu = mainMenuMap.get(selectedMenuName);
        if (menu == null) {
            throw new NullPointerException("No such menu " + selectedMenuName + " for " + name);
        }

        // Bounded by both the list and the item count, so no index past either is read.
        for (int i = 0; i < menuItemPositions.size() && i < menu.getItemCount(); i++)
        {
            Double pos = menuItemPositions.get(i);
            if (pos > position) {
                insertLocation = i;
                break;
            } else if (pos == position) {
                JMenuItem menuItem = menu.getItem(i);
                // JMenu.getItem returns null for components that are not menu items, such as
                // separators, which are then compared using the name "Divider".
                String itemName = menuItem == null ? "Divider" : menuItem.getText();
                if (name.compareToIgnoreCase(itemName) < 0) {
                    insertLocation = i;
                    break;
                }
            }
        }
        return insertLocation;
    }

    /**
     * Appends and re-sorts to keep the list ascending and aligned with menu order; duplicate
     * positions are kept, one per item.
     */
    private void recordMenuPosition(GeneiousActionOptions.MainMenu selectedMenuName, double position) {
        this.menuPositions.get(selectedMenuName).add(position);
        Collections.sort(menuPositions.get(selectedMenuName));

    }

    /**
     * Inserts into the menu field for the location; NotPresent has no case and adds nothing. Only
     * non-divider items make the collaboration or grid menu visible, so a menu holding just
     * dividers stays hidden.
     */
    private void addComponentToMenu(JComponent newMenuItem, GeneiousActionOptions.MainMenu selectedMenuName, int insertLocation, GeneiousAction newItem) {
        switch (selectedMenuName) {
            case File:
                fileMenu.add(newMenuItem, insertLocation);
                break;
            case Export:
                exportMenu.add(newMenuItem, insertLocation);
                break;
            case Import:
                importMenu.add(newMenuItem, insertLocation);
                break;
            case Edit:
                editMenu.add(newMenuItem, insertLocation);
                break;
            case View:
                viewMenu.add(newMenuItem, insertLocation);
                break;
            case Tools:
                toolsMenu.add(newMenuItem, insertLocation);
                break;
            case Collaboration:
                collaborationMenu.add(newMenuItem, insertLocation);
                //set visible
                if (!(newItem instanceof GeneiousAction.Divider)) {
                    collaborationMenu.setVisible(true);
                    collaborationMenuUsed = true;
                }
                break;


            case Grid:
                gridMenu.add(newMenuItem, insertLocation);
                //display the grid menu
                if (!(newItem instanceof GeneiousAction.Divider)) {
                    gridMenu.setVisible(true);
                    gridMenuUsed = true;
                }
                break;

            case Sequence:
                sequenceMenu.add(newMenuItem, insertLocation);
                break;

            case New:
                newMenu.add(newMenuItem, insertLocation);
                break;
            case AnnotateAndPredict:
                annotateMenu.add(newMenuItem, insertLocation);
                break;
            case ToolBar_Add:
                toolBarAddMenu.add(newMenuItem, insertLocation);
                break;
            case ToolBar_Add_Other:
                toolBarAddOtherMenu.add(newMenuItem, insertLocation);
                break;
            case ToolBar_Export:
                toolBarExportMenu.add(newMenuItem, insertLocation);
                break;
            case ToolBar_Export_Other:
                toolBarExportOtherMenu.add(newMenuItem, insertLocation);
                break;
            case Help:
                helpMenu.add(newMenuItem, insertLocation);
                break;
        }
    }

    /**
     * May run later on the event thread. The two named actions first get a one-time removal from
     * the stored toolbar preferences; a null button from actionStorage means nothing is added to
     * the toolbar.
     */
    private void addToToolbar(final GeneiousAction newItem) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                if (newItem.getName().equals("Contact Support")
                        || (newItem.getName().equals("Back Up Data..."))) {
                    // apply a one-time removal from the user's toolbar preferences for these actions
                    toolBar.applyOneTimeRemovalFromToolbarPreferences(newItem);
                }

                AbstractButton button = actionStorage.addToToolbar(newItem);
                if (button != null) {
                    button.setFont(UI.Misc.getMainToolbarFont());
                    toolBar.addButton(button, newItem.isInMainToolbar());
                    toolBar.revalidate();
                }
            }
        });
    }

    /**
     * Every action passed to addActionInternal and not yet removed. removeAction updates it on the
     * calling thread, outside its event-thread work, so access goes through a synchronized
     * wrapper.
     */
    private Set<GeneiousAction> shortcutsOwner = Collections.synchronizedSet(new HashSet<GeneiousAction>());

    /**
     * @return set of all actions with no name collisions.
     */
    public Set<GeneiousAction> getAllActions() {
        // Collects one entry per identifier from shortcutsOwner, the viewer-factory wrappers, the
        // annotation-generator wrappers and the selected service chain, with later sources
        // replacing earlier ones. It then sorts by name ignoring case and drops submenus and
        // dividers.
        Map<String, List<GeneiousAction>> collisions = new HashMap<String, List<GeneiousAction>>();
        // Copying through the ArrayList constructor uses the set's synchronized toArray, so the
        // loop does not iterate the shared set directly.
        for (GeneiousAction action : new ArrayList<GeneiousAction>(shortcutsOwner)) {
            List<GeneiousAction> list = collisions.computeIfAbsent(action.getIdentifier(), s -> new ArrayList<GeneiousAction>());
            list.add(action);
        }
        for (List<GeneiousActionWrapper> wrappers: viewerFactoryActions.values()) {
            for (GeneiousActionWrapper wrapper: wrappers) {
                GeneiousAction action = (GeneiousAction)wrapper;
                collisions.put(action.getIdentifier(), Collections.singletonList(action));
            }
        }
        for (Map.Entry<SequenceAnnotationGenerator, GeneiousActionWrapper> entry : annotationGeneratorActions.entrySet()) {
            GeneiousAction action = (GeneiousAction) entry.getValue();
            collisions.put(action.getIdentifier(), Collections.singletonList(action));
        }

        // keep only the first batch alignment action
        if(collisions.get("Cloning Validation:Automated batch sequence alignment for plasmid validation") != null) {
            collisions.put("Cloning Validation:Automated batch sequence alignment for plasmid validation", Collections.singletonList(collisions.get("Cloning Validation:Automated batch sequence alignment for plasmid validation").get(0)));
        }

        List<GeneiousAction> actions = new ArrayList<GeneiousAction>();
        // Through getServiceActions, this also updates actionStorage's disabled set for the
        // selected service and each of its ancestors.
        Collection<GeneiousAction> serviceActions = collectServiceActions(mainFrameHelper.getSelectedService());

        for (GeneiousAction action: serviceActions) {
            collisions.put(action.getIdentifier(), Collections.singletonList(action));
        }

        for (List<GeneiousAction> list: collisions.values()) {
            GeneiousAction action = list.get(0);
            // A registered identifier with several actions contributes its first action only when
            // that action is disabled, and nothing otherwise. Unregistered duplicates throw unless
            // they are workflows, in which case all of them are kept.
            if (actionStorage.isRegistered(action) && list.size() > 1) {
                if (!action.isEnabled()) {
                    // We want to add the disabled action if there's a choice
                    actions.add(action);
                }
            } else {
                if (list.size() > 1 && !action.getOptions().isWorkflow()) {
                    throw new IllegalStateException("Duplicate actions for " + action.getName() + " size=" + list.size());
                }
                actions.addAll(list);
            }
        }
        // Service actions are added again here; the LinkedHashSet at the end collapses entries
        // that are equal while keeping the sorted order.
        actions.addAll(serviceActions);

        Collections.sort(actions, new Comparator<GeneiousAction>() {
            @Override
            public int compare(GeneiousAction o1, GeneiousAction o2) {
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        });

        // hide submenu and divider actions
        List<GeneiousAction> filteredActions = actions.stream().filter(action ->
                !(action instanceof GeneiousAction.SubMenu) && !(action instanceof GeneiousAction.Divider)).collect(Collectors.toList());


        return new LinkedHashSet<GeneiousAction>(filteredActions);
    }

    /**
     * @param serviceWrapper the service to get actions for
     * @return a Collection of all the Actions from the {@link GeneiousService#getActionsEnabledWhenServiceSelected()}
     *         and {@link GeneiousService#getActionsAlwaysEnabled()} for this service and all its parent services if it has any
     */
    private Collection<GeneiousAction> collectServiceActions(GeneiousServiceNode serviceWrapper) {
        // Walks from the service up through its parents. putIfAbsent keeps the nearest service's
        // action for a shared identifier, so a child and its parent both offering X yield the
        // child's. A null node gives an empty collection.
        Map<String, GeneiousAction> allActions = new HashMap<String, GeneiousAction>();
        while (serviceWrapper != null) {
            for (GeneiousAction action : getServiceActions(serviceWrapper)) {
                allActions.putIfAbsent(action.getIdentifier(), action);
            }
            serviceWrapper = serviceWrapper.getParent();
        }
        return allActions.values();
    }

    /**
     * Drops the action from shortcutsOwner at once; the rest runs on the event thread, now or
     * later. For a child it rebuilds the parent SubMenu without it, then removes the action's menu
     * components, their recorded positions, its toolbar button and its popup entry.
     */
    void removeAction(final GeneiousAction oldItem) {
        shortcutsOwner.remove(oldItem);
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                GeneiousActionOptions parent = oldItem.getOptions().getParentOptions();
                if (parent != null) {
                    GeneiousAction.SubMenu parentAction = popupSubMenus.get(parent);
                    Logs.fine("removeAction: " + parent.getName() + ">>" + oldItem.getName());
                    // A child whose parent has no recorded SubMenu throws, with the whole map in
                    // the message.
                    if (parentAction == null) {
                        throw new IllegalStateException("popupParentActions is null for " + parent.getName() + ", map:\n" + popupSubMenus);
                    }
                    List<GeneiousAction> children = new ArrayList<GeneiousAction>(parentAction.getSubMenuActions());
                    for (GeneiousAction child : new ArrayList<GeneiousAction>(children)) {
                        // Matched by identifier, so the wrapped copy made in addActionInternal is
                        // found from the original action.
                        if (oldItem.getIdentifier().equals(child.getIdentifier())) {
                            children.remove(child);
                        }
                    }
                    popupSubMenus.remove(parent);
                    if (parent.isInPopupMenu()) {
                        popupActions.remove(oldItem);
                    }
                    // A parent left with only dividers counts as empty; its submenu is then not
                    // rebuilt, so the parent disappears from the menus.
                    boolean empty = true;
                    for (GeneiousAction child : children) {
                        if (!(child instanceof GeneiousAction.Divider)) {
                            empty = false;
                            break;
                        }
                    }
                    // The old SubMenu is removed recursively; a rebuilt one goes back in through
                    // addAction, which also re-enters it into the popup list when it is flagged
                    // for popups.
                    removeAction(parentAction);

                    if (!empty) {
                        GeneiousAction.SubMenu newParentAction = new GeneiousAction.SubMenu(parent, children);
                        popupSubMenus.put(parent, newParentAction);
                        addAction(newParentAction);
                    }
                }

                //some menu items affect more that one menu, so each component needs to be monitored
                List<JComponent> items = actionStorage.removeFromMenu(oldItem);
                if (items != null) {
                    JMenu root;
                    for (JComponent item : items) {
                        if (item == null) {
                            continue;
                        }

                        for (GeneiousActionOptions.MainMenu location : oldItem.getMainMenuLocations()) {
                            root = mainMenuMap.get(location);
                            // Only menus that actually contain the component are changed, since an
                            // action can list several locations.
                            if (root.isMenuComponent(item)) {
                                root.remove(item);
                                if (oldItem.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Collaboration) {
                                    hideIfEmpty(collaborationMenu);
                                } else if (oldItem.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Grid) {
                                    hideIfEmpty(gridMenu);
                                }
                                final double position = getMenuPosition(location, oldItem);
                                // The primitive double is boxed, so this calls List.remove(Object)
                                // and deletes one matching entry, keeping the list aligned with
                                // the menu's components.
                                menuPositions.get(location).remove(position);
                            }
                        }
                    }
                }

                if (actionStorage.removeFromToolbar(oldItem) != null)
                    toolBar.removeAction(oldItem);

                popupActions.remove(oldItem);
            }
        });
    }

    /**
     * JMenu.getItem returns null for separators, so a menu holding only separators counts as empty
     * and is hidden.
     */
    private static void hideIfEmpty(JMenu menu) {
        boolean empty = true;
        for (int i = 0; i < menu.getItemCount(); i++) {
            if (menu.getItem(i) != null) {
                empty = false;
                break;
            }
        }
        if (empty) {
            menu.setVisible(false);
        }
    }

    /**
     * If the departing node is the selected service, enabled states are refreshed first. Then each
     * action registered for it is removed from the menus and from the disabled set, and the node's
     * registration is dropped; a node with nothing registered stops after the refresh step.
     */
    void unregisterServiceActions(GeneiousServiceNode oldSelection) {
        if (oldSelection != null && oldSelection.getService() == ServiceUtilities.getSelectedService()) {
            serviceUnselected();
        }


        final List<GeneiousAction> oldItems = actionStorage.getRegisteredActions(oldSelection);
        if (oldItems == null) {
            return;
        }

        // remove all the old service's menu items from the JMenus and the ActionStorage
        for (GeneiousAction item : oldItems) {

            // remove the appropriate JMenuItem from the correct JMenu and from the ActionStorage map
            removeAction(item);
            actionStorage.removeDisabledAction(item);
        }
        // remove the mapping of all the actions to the ServiceWrapper
        actionStorage.unregisterActions(oldSelection);
    }


    /**
     * Refreshes each action registered for the newly selected node; a node with no registered
     * actions is ignored.
     */
    public void serviceSelected(GeneiousServiceNode service) {
        // enable specific service actions
        enableServiceActions(service);
    }

    private void enableServiceActions(GeneiousServiceNode selectedService) {
        // get the ServiceWrappers saved action entry for this ServiceWrapper
        final List<GeneiousAction> newItems = actionStorage.getRegisteredActions(selectedService);
        if (newItems == null) {
            return;
        }

        // enable all the Actions applicable for the selected ServiceWrapper
        for (GeneiousAction item : newItems) {
            actionStorage.refreshAction(item);
        }
    }

    public void serviceUnselected() {
        actionStorage.updateEnabledStates();
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<GeneiousAction> getTablePopupActions() {
        return this.popupActions;
    }

    /**
     * Builds the popup list for one service node. It takes the always-enabled actions; for
     * writable databases, the folder-size action and, inside the deleted-items tree, a restore
     * action; then the enabled-when-selected actions, a colour action when any selected service is
     * colourable, and delete and restore actions except for alias services and the favourites
     * service. Only actions flagged for popups are returned.
     */
    public List<GeneiousAction> getPopupActions(GeneiousServiceNode selectedService) {
        List<GeneiousAction> popupActions = new ArrayList<GeneiousAction>();
        List<GeneiousAction> serviceActions = new ArrayList<GeneiousAction>(selectedService.getService().getActionsAlwaysEnabled());
        if (selectedService.getService() instanceof WritableDatabaseService) {
            serviceActions.add(selectedService.getShowFolderSizeAction());

            WritableDatabaseService wrds = (WritableDatabaseService) selectedService.getService();
            // Inside the deleted-items tree but not at its root, this offers restore for the
            // selected writable databases.
            if (wrds.isDeletedItemsRootOrChildFolder() && !wrds.isDeletedItemsRootFolder()) {
                serviceActions.add(DeletedItemsManager.createRestoreAction(mainFrameHelper.getSelectedWritableDatabaseServices(true, false)));
            }
        }
        List<GeneiousAction> actions = selectedService.getService().getActionsEnabledWhenServiceSelected();
        // Checked only when assertions are enabled; a null list would instead fail in addAll.
        assert actions != null;
        serviceActions.addAll(actions);

        List<ColorableService> colorableServices = mainFrameHelper.getSelectedServices(true).stream().filter(s -> s instanceof ColorableService).map(s -> (ColorableService)s).collect(Collectors.toList());
        if(!colorableServices.isEmpty()) {
            serviceActions.add(ServiceTree.getColorAction(colorableServices));
        }

        if (!ServiceUtilities.isAliasService(selectedService.getService()) && !"com.nordedex.plugins.favorites.FavoritesService".equals(selectedService.getService().getUniqueID())) {
            List<WritableDatabaseService> writable = mainFrameHelper.getSelectedWritableDatabaseServices(true, false);
            serviceActions.addAll(ServiceTree.getDeleteAndRestoreActions(selectedService, writable));
        }
        if (serviceActions.isEmpty()) {
            return popupActions;
        }
        for (GeneiousAction action : serviceActions) {
            if (action.isInPopupMenu()) {
                // Renames the export "Folder..." action to "Export Folder..."; setName changes the
                // action object itself, so the new name stays wherever that action is shown.
                if(action.getName().equals("Folder...") && action.getMainMenuLocation() == GeneiousActionOptions.MainMenu.Export){
                    action.setName("Export Folder...");
                }
                popupActions.add(action);
            }
        }
        return popupActions;
    }

    public MainFrameHelperBase getMainFrameHelper() {
        return mainFrameHelper;
    }

    /**
     * Bindings on the main frame's root pane that fire while the main window has focus.
     */
    public InputMap getInputMap() {
        return GuiUtilities.getMainFrame().getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public ActionMap getActionMap() {
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        if (mainFrame == null) {
            throw new NullPointerException("GuiUtilities.setMainFrame() hasn't been called yet");
        }
        return mainFrame.getRootPane().getActionMap();
    }


    /**
     * The four toolbar popup menus, whose items are placed by toolbar popup position rather than
     * main menu position.
     */
    static boolean isToolBarMenu(GeneiousActionOptions.MainMenu selectedMenuName) {
        return selectedMenuName == GeneiousActionOptions.MainMenu.ToolBar_Export
                || selectedMenuName == GeneiousActionOptions.MainMenu.ToolBar_Export_Other
                || selectedMenuName == GeneiousActionOptions.MainMenu.ToolBar_Add
                || selectedMenuName == GeneiousActionOptions.MainMenu.ToolBar_Add_Other;
    }

}
