package com.nordedex.geneious.publicapi.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.KeyStroke;

/**
 * Describes how an action is presented: its name, description and icons, where it appears (main menu, toolbar,
 * popup menu, a submenu of another action) and its keyboard shortcut. The setters return this object so calls
 * can be chained.
 * <p>
 * A keyboard shortcut the user chose in place of the default is kept in the user's preferences under the
 * action's {@link #getIdentifier() identifier}.
 */
public class GeneiousActionOptions {

    /** Position used for a menu, popup or toolbar placement that is switched on without a position. */
    private static final double DEFAULT_POSITION = 0.5;
    /** Preferences keys are limited in length; longer identifiers are shortened with their hash. */
    private static final int MAX_PREFERENCE_KEY_LENGTH = Preferences.MAX_KEY_LENGTH;
    /** Stored as the override of an action whose shortcut the user removed. */
    private static final String NO_SHORTCUT = "";

    private static final List<ShortcutChangeListener> shortcutChangeListeners = new CopyOnWriteArrayList<>();

    /**
     * The Align/Assemble submenu that alignment and assembly operations are placed in (see
     * {@link #createSubmenuActionOptions}). Its dividers separate sequence alignment, whole genome alignment and
     * structure alignment.
     */
    public static final GeneiousActionOptions ALIGN_ASSEMBLE_MENU_ACTION_OPTIONS =
            new GeneiousActionOptions("Align/Assemble", "Align or assemble the selected sequences")
                    .setMainMenuLocation(MainMenu.Tools, 0.05)
                    .setInPopupMenu(true, 0.2)
                    .setInMainToolbar(true, 0.21)
                    .setSubmenuDividerPositions(0.5, 0.8);

    /** The Primers submenu of the Import menu. */
    public static final GeneiousActionOptions PRIMERS_MENU_ACTION_OPTIONS =
            new GeneiousActionOptions("Primers", "Import primers")
                    .setMainMenuLocations(Arrays.asList(MainMenu.Import, MainMenu.ToolBar_Add_Other), 0.4);

    private String name;
    private String description;
    private Icons icons;
    private final Category category;

    private List<MainMenu> mainMenuLocations = Collections.singletonList(MainMenu.NotPresent);
    private double mainMenuPosition = DEFAULT_POSITION;
    private boolean inPopupMenu = false;
    private double popupMenuPosition = DEFAULT_POSITION;
    private boolean inMainToolbar = false;
    private double mainToolbarPosition = DEFAULT_POSITION;
    private String toolbarName = null;
    private String toolbarPopupName = null;
    private Double toolbarPopupPosition = null;
    private String toolbarGroup = null;
    private String searchName = null;
    private boolean searchable = true;
    private KeyStroke defaultShortcut = null;
    private boolean licensedOnly = false;
    private boolean availableToWorkflows = true;
    private boolean workflow = false;
    private GeneiousActionOptions parentOptions = null;
    private List<Double> submenuDividerPositions = Collections.emptyList();

    public GeneiousActionOptions(String name) {
        this(name, null);
    }

    public GeneiousActionOptions(String name, String description) {
        this(name, description, null);
    }

    public GeneiousActionOptions(String name, String description, Icons icons) {
        this(name, description, icons, Category.None);
    }

    /**
     * @param category the kind of operation, used to group operations of the same kind (for example all aligners)
     *                 under one action
     */
    public GeneiousActionOptions(String name, String description, Icons icons, Category category) {
        this.name = name;
        this.description = description;
        this.icons = icons;
        this.category = category == null ? Category.None : category;
    }

    /**
     * @param mainMenuLocation the main menu the action is in ({@link MainMenu#NotPresent} for none)
     * @param inPopupMenu      true to show the action in popup menus
     * @param inMainToolbar    true to show the action in the main toolbar
     * @param shortcut         the default keyboard shortcut, or null
     * @param proOnly          true if the action needs an active licence
     */
    public GeneiousActionOptions(String name, String description, Icons icons, Category category, MainMenu mainMenuLocation,
                                 boolean inPopupMenu, boolean inMainToolbar, KeyStroke shortcut, boolean proOnly) {
        this(name, description, icons, category);
        setMainMenuLocation(mainMenuLocation);
        setInPopupMenu(inPopupMenu);
        setInMainToolbar(inMainToolbar);
        setShortcutKey(shortcut);
        setProOnly(proOnly);
    }

    /**
     * A copy of another options object, with the same identifier.
     */
    protected GeneiousActionOptions(GeneiousActionOptions other) {
        this(other.name, other.description, other.icons, other.category);
        mainMenuLocations = other.mainMenuLocations;
        mainMenuPosition = other.mainMenuPosition;
        inPopupMenu = other.inPopupMenu;
        popupMenuPosition = other.popupMenuPosition;
        inMainToolbar = other.inMainToolbar;
        mainToolbarPosition = other.mainToolbarPosition;
        toolbarName = other.toolbarName;
        toolbarPopupName = other.toolbarPopupName;
        toolbarPopupPosition = other.toolbarPopupPosition;
        toolbarGroup = other.toolbarGroup;
        searchName = other.searchName;
        searchable = other.searchable;
        defaultShortcut = other.defaultShortcut;
        licensedOnly = other.licensedOnly;
        availableToWorkflows = other.availableToWorkflows;
        workflow = other.workflow;
        parentOptions = other.parentOptions;
        submenuDividerPositions = other.submenuDividerPositions;
    }

    /**
     * Makes the child options an item of the submenu described by the parent options.
     *
     * @return the child options
     */
    public static GeneiousActionOptions createSubmenuActionOptions(GeneiousActionOptions parentOptions, GeneiousActionOptions childOptions) {
        childOptions.parentOptions = parentOptions;
        return childOptions;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Icons getIcons() {
        return icons;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * @return the options of the submenu this action is an item of, or null
     */
    public GeneiousActionOptions getParentOptions() {
        return parentOptions;
    }

    /**
     * @return a name that identifies the action these options describe ("name:description", or the name alone if
     * it has no description): actions whose options have the same name, description and parent count as the same
     * action, for example in menus and for keyboard shortcuts
     */
    public String getIdentifier() {
        String identifier = description == null ? name : name + ":" + description;
        return parentOptions == null ? identifier : parentOptions.getIdentifier() + ">" + identifier;
    }

    public GeneiousActionOptions setMainMenuLocation(MainMenu location) {
        return setMainMenuLocations(Collections.singletonList(location), mainMenuPosition);
    }

    /**
     * @param position the order within the menu, from 0 (top) to 1 (bottom); dividers separate each tenth
     */
    public GeneiousActionOptions setMainMenuLocation(MainMenu location, double position) {
        return setMainMenuLocations(Collections.singletonList(location), position);
    }

    public GeneiousActionOptions setMainMenuLocations(List<MainMenu> locations, double position) {
        if (locations == null || locations.isEmpty()) {
            throw new IllegalArgumentException("An action needs at least one main menu location (MainMenu.NotPresent for none)");
        }
        this.mainMenuLocations = Collections.unmodifiableList(new ArrayList<>(locations));
        this.mainMenuPosition = position;
        return this;
    }

    /**
     * @return the first main menu this action is in, or {@link MainMenu#NotPresent}
     */
    public MainMenu getMainMenuLocation() {
        return mainMenuLocations.get(0);
    }

    public List<MainMenu> getMainMenuLocations() {
        return mainMenuLocations;
    }

    public double getMainMenuPosition() {
        return mainMenuPosition;
    }

    /**
     * @return where the action is found in the menus, such as "Tools > Align/Assemble > Pairwise/Multiple Align...",
     * or nothing if it isn't in a main menu
     */
    public Optional<String> getLocationInMenu() {
        GeneiousActionOptions top = this;
        StringBuilder path = new StringBuilder(name == null ? "" : name);
        while (top.parentOptions != null) {
            top = top.parentOptions;
            path.insert(0, top.name + " > ");
        }
        MainMenu menu = top.getMainMenuLocation();
        if (menu == MainMenu.NotPresent) {
            return Optional.empty();
        }
        return Optional.of(menu + " > " + path);
    }

    public GeneiousActionOptions setInPopupMenu(boolean inPopupMenu) {
        return setInPopupMenu(inPopupMenu, popupMenuPosition);
    }

    public GeneiousActionOptions setInPopupMenu(boolean inPopupMenu, double position) {
        this.inPopupMenu = inPopupMenu;
        this.popupMenuPosition = position;
        return this;
    }

    public boolean isInPopupMenu() {
        return inPopupMenu;
    }

    public double getPopupMenuPosition() {
        return popupMenuPosition;
    }

    public GeneiousActionOptions setInMainToolbar(boolean inMainToolbar) {
        return setInMainToolbar(inMainToolbar, mainToolbarPosition);
    }

    public GeneiousActionOptions setInMainToolbar(boolean inMainToolbar, double position) {
        this.inMainToolbar = inMainToolbar;
        this.mainToolbarPosition = position;
        return this;
    }

    public boolean isInMainToolbar() {
        return inMainToolbar;
    }

    public double getMainToolbarPosition() {
        return mainToolbarPosition;
    }

    /**
     * @param toolbarName the shorter name shown on a toolbar button
     */
    public GeneiousActionOptions setToolbarName(String toolbarName) {
        this.toolbarName = toolbarName;
        return this;
    }

    /**
     * @return the name shown on a toolbar button; unless set, the name without a trailing "..."
     */
    public String getToolbarName() {
        if (toolbarName != null) {
            return toolbarName;
        }
        String result = name == null ? "" : name;
        return result.endsWith("...") ? result.substring(0, result.length() - 3) : result;
    }

    /**
     * @param toolbarPopupName the name shown in the popup menus of the toolbar's Add and Export buttons
     */
    public GeneiousActionOptions setToolbarPopupName(String toolbarPopupName) {
        this.toolbarPopupName = toolbarPopupName;
        return this;
    }

    public String getToolbarPopupName() {
        return toolbarPopupName != null ? toolbarPopupName : name;
    }

    public GeneiousActionOptions setToolbarPopupPosition(double toolbarPopupPosition) {
        this.toolbarPopupPosition = toolbarPopupPosition;
        return this;
    }

    /**
     * @return the position in the popup menus of the toolbar's Add and Export buttons; unless set, the main menu position
     */
    public double getToolbarPopupPosition() {
        return toolbarPopupPosition != null ? toolbarPopupPosition : mainMenuPosition;
    }

    /**
     * @param toolbarGroup toolbar buttons with the same group name are shown joined together; null for none
     */
    public GeneiousActionOptions setToolbarGroup(String toolbarGroup) {
        this.toolbarGroup = toolbarGroup;
        return this;
    }

    public String getToolbarGroup() {
        return toolbarGroup;
    }

    /**
     * @param searchName the name the action is found under when searching for actions
     */
    public GeneiousActionOptions setSearchName(String searchName) {
        this.searchName = searchName;
        return this;
    }

    public String getSearchName() {
        return searchName != null ? searchName : name;
    }

    /**
     * @param searchable false to keep the action out of action searches
     */
    public GeneiousActionOptions setSearchable(boolean searchable) {
        this.searchable = searchable;
        return this;
    }

    public boolean isSearchable() {
        return searchable;
    }

    /**
     * @param shortcut the default keyboard shortcut, or null for none
     */
    public GeneiousActionOptions setShortcutKey(KeyStroke shortcut) {
        this.defaultShortcut = shortcut;
        return this;
    }

    public KeyStroke getDefaultShortcut() {
        return defaultShortcut;
    }

    /**
     * @return the keyboard shortcut in use: the one the user chose in place of the default, else the default
     * (null if none)
     */
    public KeyStroke getShortcut() {
        String stored = getShortcutPreferences().get(getShortcutPreferenceKey(), null);
        if (stored == null) {
            return defaultShortcut;
        }
        return stored.equals(NO_SHORTCUT) ? null : KeyStroke.getKeyStroke(stored);
    }

    /**
     * Replaces the keyboard shortcut of this action and remembers the choice in the user's preferences.
     *
     * @param shortcut the new shortcut, or null for no shortcut; the default shortcut removes the override
     */
    public void setOverrideShortcut(KeyStroke shortcut) {
        Preferences preferences = getShortcutPreferences();
        String key = getShortcutPreferenceKey();
        if (shortcut == null ? defaultShortcut == null : shortcut.equals(defaultShortcut)) {
            preferences.remove(key);
        } else {
            preferences.put(key, shortcut == null ? NO_SHORTCUT : shortcut.toString());
        }
        KeyStroke newShortcut = getShortcut();
        for (ShortcutChangeListener listener : shortcutChangeListeners) {
            listener.shortcutChanged(getIdentifier(), newShortcut);
        }
    }

    private static Preferences getShortcutPreferences() {
        return Preferences.userNodeForPackage(GeneiousActionOptions.class).node("shortcuts");
    }

    private String getShortcutPreferenceKey() {
        String identifier = getIdentifier();
        if (identifier.length() <= MAX_PREFERENCE_KEY_LENGTH) {
            return identifier;
        }
        String hash = Integer.toHexString(identifier.hashCode());
        return identifier.substring(0, MAX_PREFERENCE_KEY_LENGTH - hash.length() - 1) + "#" + hash;
    }

    /**
     * @param listener told whenever the user changes the keyboard shortcut of an action
     */
    public static void addShortcutChangeListener(ShortcutChangeListener listener) {
        shortcutChangeListeners.add(listener);
    }

    /**
     * Is told when the keyboard shortcut of an action changes.
     */
    public interface ShortcutChangeListener {
        /**
         * @param actionId    the {@link #getIdentifier() identifier} of the action
         * @param newShortcut its shortcut now, or null if it has none
         */
        void shortcutChanged(String actionId, KeyStroke newShortcut);
    }

    /**
     * @param proOnly true if the action needs an active licence
     */
    public GeneiousActionOptions setProOnly(boolean proOnly) {
        this.licensedOnly = proOnly;
        return this;
    }

    public boolean isProOnly() {
        return licensedOnly;
    }

    /**
     * Same as {@link #setProOnly(boolean)}.
     */
    public GeneiousActionOptions setLicensedOnly(boolean licensedOnly) {
        return setProOnly(licensedOnly);
    }

    public boolean isLicensedOnly() {
        return licensedOnly;
    }

    /**
     * @param availableToWorkflows false if the action can't be used as a step of a workflow
     */
    public GeneiousActionOptions setAvailableToWorkflows(boolean availableToWorkflows) {
        this.availableToWorkflows = availableToWorkflows;
        return this;
    }

    public boolean isAvailableToWorkflows() {
        return availableToWorkflows;
    }

    public boolean isWorkflow() {
        return workflow;
    }

    /**
     * @param positions where dividers go among the popup menu positions of the items of the submenu these
     *                  options describe
     */
    private GeneiousActionOptions setSubmenuDividerPositions(Double... positions) {
        this.submenuDividerPositions = Collections.unmodifiableList(Arrays.asList(positions));
        return this;
    }

    public List<Double> getSubmenuDividerPositions() {
        return submenuDividerPositions;
    }

    @Override
    public String toString() {
        return getIdentifier();
    }

    /**
     * The kind of operation an action runs. Operations of one kind (other than None) are offered together under
     * a single action.
     */
    public enum Category {
        None,
        Alignment,
        GenomeVsGenomeAlignment,
        StructureAlignment,
        TreeBuilding
    }

    /**
     * The menus of the main window (and the popup menus of the toolbar's Add and Export buttons) an action can
     * be placed in.
     */
    public enum MainMenu {
        File("File"),
        New("New"),
        Import("Import"),
        Export("Export"),
        Edit("Edit"),
        View("View"),
        Tools("Tools"),
        Sequence("Sequence"),
        AnnotateAndPredict("Annotate & Predict"),
        Grid("Grid"),
        Collaboration("Collaboration"),
        Help("Help"),
        ToolBar_Add("Add"),
        ToolBar_Add_Other("Other"),
        ToolBar_Export("Export"),
        ToolBar_Export_Other("Other"),
        NotPresent("Not Present");

        /** Dividers separate the items of a menu by tenths of their position. */
        private static final int DIVIDERS_PER_MENU = 9;

        private final String label;
        private List<GeneiousAction.Divider> dividers;

        MainMenu(String label) {
            this.label = label;
        }

        /**
         * @return dividers in this menu at each tenth of the menu positions (0.1, 0.2 ... 0.9)
         */
        public synchronized List<GeneiousAction.Divider> getDividers() {
            if (dividers == null) {
                List<GeneiousAction.Divider> result = new ArrayList<>();
                if (this != NotPresent) {
                    for (int i = 1; i <= DIVIDERS_PER_MENU; i++) {
                        GeneiousAction.Divider divider = new GeneiousAction.Divider();
                        divider.getOptions().setMainMenuLocation(this, i / 10.0);
                        result.add(divider);
                    }
                }
                dividers = Collections.unmodifiableList(result);
            }
            return dividers;
        }

        /**
         * @return the menu's name as shown to the user
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
