/*
 * Keeps view-related user settings in the java.util.prefs node for this package, caching some in
 * static fields and pushing others into GuiUtils and Utils. Setters write the new value both to
 * the live setting and to the preferences node, and the public ones then fire changeListeners.
 * Listeners registered with PreferencesReload when the class loads re-read stored values, so a
 * reload refreshes both the cached fields and the GuiUtils and Utils settings.
 * getDestinationPolicy maps one stored policy onto another before returning it.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.core.services.ServiceRegistry;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.utilities.WeakSimpleListenerManager;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.util.prefs.Preferences;

import javax.swing.UIManager;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class ViewPreferences {
    /**
     * Values persist between runs under these exact key strings, so changing a string makes the
     * stored value unreachable and its default apply.
     */
    private static final String ASK_WHERE_TO_PUT_DOCS_KEY = "askWhereToPutDocs2";
    private static final String SHOW_WINDOWS_SHORTCUT_ICONS_KEY = "showWindowsShortcutIcons";
    private static final String SELECT_GENERATED_DOCS_KEY = "selectGeneratedDocs";
    private static final String STORE_DOCUMENT_HISTORY_KEY = "storeDocumentHistory";
    private static final String SHOULD_TRY_CREATE_ACTIVE_LINKS_KEY = "shouldTryCreateActiveLinks";
    private static final String SHOW_MEMORY_MONITOR_BAR_KEY = "showMemoryMonitorBar";
    private static final String SHOW_BREADCRUMBS_FOLDER_PATH_KEY = "showBreadcrumbsFolderPath";
    private static final String USE_PER_DOCUMENT_SEQUENCE_VIEW_PREFS_KEY = "usePerDocumentSequenceViewPrefs2";
    private static final String SHOW_DOTPLOT_SELF_KEY = "showDotplotSelf";
    private static final String SHOW_DNA_FOLD_ON_ALL_KEY = "showDnaFoldOnAll";
    private static final String LENGTHS_GRAPH_THRESHOLD_KEY = "lengthsGraphThreshold";
    private static final String DOCUMENT_TABLE_STATISTICS_MAX_RESIDUES_KEY = "documentTableStatisticsMaximumResidues";


    /**
     * Looked up on every call rather than cached; every read and write goes to the node for this
     * class's package.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(ViewPreferences.class);
    }


    /**
     * Static initializers run in textual order, so these fields and changeListeners are set before
     * the static block below, which reads showWindowsShortcutIcons and fires changeListeners.
     */
    private static boolean selectGeneratedDocs = getPreferences().getBoolean(SELECT_GENERATED_DOCS_KEY, true);
    private static boolean showWindowsShortcutIcons = getPreferences().getBoolean(SHOW_WINDOWS_SHORTCUT_ICONS_KEY, true);
    /**
     * Falls back to SelectedLocalFolderOtherwiseAsk when the stored name matches no constant,
     * because valueOf throws IllegalArgumentException.
     */
    private static GeneratedDocumentsDestinationPolicy destinationPolicy = readStoredDestinationPolicy();

    private static GeneratedDocumentsDestinationPolicy readStoredDestinationPolicy() {
        try {
            return GeneratedDocumentsDestinationPolicy.valueOf(getPreferences().get(ASK_WHERE_TO_PUT_DOCS_KEY, GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));
        } catch (IllegalArgumentException e) {
            return GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
        }
    }

    /**
     * Fired by the public setters; it must be initialised before the static block, since
     * refreshProperties reaches it through setShowWindowsShortcutIcons.
     */
    public static final SimpleListenerManager changeListeners = new SimpleListenerManager();

    static {
        // On reload this listener re-reads only selectGeneratedDocs and destinationPolicy, and
        // fires no change listeners for them.
        com.nordedex.core.preferences.PreferencesReload.listeners.add(new SimpleListener() {
            public void objectChanged() {
                selectGeneratedDocs = getPreferences().getBoolean(SELECT_GENERATED_DOCS_KEY, true);
                // Local variable shadowing the field; the field is assigned only after the lookup
                // or its fallback completes.
                GeneratedDocumentsDestinationPolicy destinationPolicy;
                try {
                    destinationPolicy = GeneratedDocumentsDestinationPolicy.valueOf(getPreferences().get(ASK_WHERE_TO_PUT_DOCS_KEY, GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk.name()));
                } catch (IllegalArgumentException e) {
                    destinationPolicy = GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
                }
                ViewPreferences.destinationPolicy = destinationPolicy;
            }
        });

        // Pushes stored values into GuiUtils and Utils using the same defaults as the setters'
        // keys; it runs once immediately so they take effect at class load, then is registered for
        // later reloads.
        SimpleListener refreshProperties = new SimpleListener() {
            public void objectChanged() {
                Preferences prefs = getPreferences();
                GuiUtils.setUsePerDocumentSequenceViewPrefs(prefs.getBoolean(USE_PER_DOCUMENT_SEQUENCE_VIEW_PREFS_KEY, false));
                GuiUtils.setShowDotplotSelf(prefs.getBoolean(SHOW_DOTPLOT_SELF_KEY, false));
                GuiUtils.setShowDnaFoldOnAll(prefs.getBoolean(SHOW_DNA_FOLD_ON_ALL_KEY, false));
                GuiUtils.setLengthsGraphThreshold(prefs.getInt(LENGTHS_GRAPH_THRESHOLD_KEY, 20));
                GuiUtils.setDocumentTableStatisticsMaxResidues(prefs.getInt(DOCUMENT_TABLE_STATISTICS_MAX_RESIDUES_KEY, 10000));
                Utils.setStoreDocumentHistory(prefs.getBoolean(STORE_DOCUMENT_HISTORY_KEY, true));
                Utils.setShouldTryCreateActiveLinks(prefs.getBoolean(SHOULD_TRY_CREATE_ACTIVE_LINKS_KEY, true));
                // Re-applies the cached value rather than re-reading the node: each run rewrites
                // the node, updates UIManager and fires changeListeners.
                setShowWindowsShortcutIcons(isShowWindowsShortcutIcons());

                notifyServicesChanged();
            }
        };
        refreshProperties.objectChanged();

        com.nordedex.core.preferences.PreferencesReload.listeners.add(refreshProperties);
    }

    /**
     * Asks the service registered under ListSearch's key to refresh its status; nothing happens if
     * no such service is registered.
     */
    public static void notifyServicesChanged() {
        GeneiousServiceNode serviceList = ServiceRegistry.getServiceNode(ListSearch.getServiceKey());
        if (serviceList != null) {
            serviceList.refreshStatus();
        }
    }

    public static void fireChangeListeners() {
        changeListeners.fire();
    }

    /**
     * The UIManager key takes the inverse value: icons shown means noPlacesBar is false.
     */
    public static void setShowWindowsShortcutIcons(boolean showWindowsShortcutIcons) {
        ViewPreferences.showWindowsShortcutIcons = showWindowsShortcutIcons;
        getPreferences().putBoolean(SHOW_WINDOWS_SHORTCUT_ICONS_KEY, showWindowsShortcutIcons);
        UIManager.put("FileChooser.noPlacesBar", !showWindowsShortcutIcons);
        changeListeners.fire();
    }

    public static boolean isShowWindowsShortcutIcons() {
        return showWindowsShortcutIcons;
    }


    public static void setDestinationPolicy(GeneratedDocumentsDestinationPolicy destinationPolicy) {
        // An unchanged value causes no write and no listener notification.
        if (destinationPolicy == ViewPreferences.destinationPolicy) {
            return;
        }
        ViewPreferences.destinationPolicy = destinationPolicy;
        getPreferences().put(ASK_WHERE_TO_PUT_DOCS_KEY, destinationPolicy.name());
        changeListeners.fire();
    }

    /**
     * Example: after setDestinationPolicy(AlwaysToDefaultDestination) the field and the node hold
     * that constant, yet this getter returns SelectedLocalFolderOtherwiseAsk.
     */
    public static GeneratedDocumentsDestinationPolicy getDestinationPolicy() {
        // AlwaysToDefaultDestination is treated as SelectedLocalFolderOtherwiseAsk
        if (destinationPolicy == GeneratedDocumentsDestinationPolicy.AlwaysToDefaultDestination) {
            return GeneratedDocumentsDestinationPolicy.SelectedLocalFolderOtherwiseAsk;
        }
        return destinationPolicy;
    }

    /**
     * Starts as an empty anonymous subclass so it is non-null until setDocumentService replaces
     * it.
     */
    private static MainFrameHelperBase documentService = new MainFrameHelperBase() {};

    public static void setDocumentService(MainFrameHelperBase documentService) {
        ViewPreferences.documentService = documentService;
    }


    /**
     * Read from the node on each call instead of a cached field, so a reload needs no refresh step
     * for it.
     */
    public static boolean isShowMemoryMonitorBar() {
        return getPreferences().getBoolean(SHOW_MEMORY_MONITOR_BAR_KEY, false);
    }

    /**
     * Always writes and fires, even when the value is unchanged.
     */
    public static void setShowMemoryMonitorBar(boolean showMemoryMonitorBar) {
        getPreferences().putBoolean(SHOW_MEMORY_MONITOR_BAR_KEY, showMemoryMonitorBar);
        changeListeners.fire();
    }

    public static boolean isShowBreadcrumbsFolderPath() {
        return getPreferences().getBoolean(SHOW_BREADCRUMBS_FOLDER_PATH_KEY, false);
    }

    /**
     * Fires the general change listeners first, then the breadcrumbs-specific ones.
     */
    public static void setShowBreadcrumbsFolderPath(boolean showBreadcrumbsFolderPath) {
        getPreferences().putBoolean(SHOW_BREADCRUMBS_FOLDER_PATH_KEY, showBreadcrumbsFolderPath);
        changeListeners.fire();
        breadcrumbsListeners.fire();
    }

    public static void addBreadcrumbsListener(SimpleListener listener) {
        breadcrumbsListeners.add(listener);
    }


    /**
     * Separate from changeListeners; only setShowBreadcrumbsFolderPath fires it, and the static
     * block above does not touch it.
     */
    private static final WeakSimpleListenerManager breadcrumbsListeners = new WeakSimpleListenerManager();


    /**
     * Constant names are what gets stored in preferences, so renaming one makes
     * readStoredDestinationPolicy fall back to the default; toString supplies the display text.
     */
    public static enum GeneratedDocumentsDestinationPolicy {
        AlwaysAsk("To a folder I choose each time"),
        SelectedLocalFolderOtherwiseAsk("To selected local folder, or ask if none selected"),
        AlwaysToDefaultDestination("To the saved default folder");

        private final String string;

        GeneratedDocumentsDestinationPolicy(String description) {
            this.string = description;
        }

        public String toString() {
            return string;
        }
    }

    public static void setSelectGeneratedDocs(boolean selectGeneratedDocs) {
        // An unchanged value causes no write and no listener notification.
        if (selectGeneratedDocs == ViewPreferences.selectGeneratedDocs) {
            return;
        }
        ViewPreferences.selectGeneratedDocs = selectGeneratedDocs;
        getPreferences().putBoolean(SELECT_GENERATED_DOCS_KEY, selectGeneratedDocs);
        changeListeners.fire();
    }

    public static boolean isSelectGeneratedDocs() {
        return selectGeneratedDocs;
    }


    /**
     * Held only in memory for other code to fetch; it is not written to preferences.
     */
    private static GeneiousActionToolbar actionToolbar;
    public static void setActionToolbar(GeneiousActionToolbar actionToolbar) {
        ViewPreferences.actionToolbar = actionToolbar;
    }

    public static GeneiousActionToolbar getActionToolbar() {
        return actionToolbar;
    }


    /**
     * Compares against GuiUtils rather than a cached field, since GuiUtils holds the live value
     * here.
     */
    public static void setUsePerDocumentSequenceViewPrefs(boolean usePerDocumentSequenceViewPrefs) {
        if (usePerDocumentSequenceViewPrefs == GuiUtils.isUsePerDocumentSequenceViewPrefs()) {
            return;
        }
        GuiUtils.setUsePerDocumentSequenceViewPrefs(usePerDocumentSequenceViewPrefs);
        getPreferences().putBoolean(USE_PER_DOCUMENT_SEQUENCE_VIEW_PREFS_KEY, usePerDocumentSequenceViewPrefs);
        changeListeners.fire();
    }

    /**
     * This and the package-private setters below update the live value and the node but fire no
     * change listeners, unlike the public setters above.
     */
    static void setStoreDocumentHistory(boolean storeDocumentHistory) {
        Utils.setStoreDocumentHistory(storeDocumentHistory);
        getPreferences().putBoolean(STORE_DOCUMENT_HISTORY_KEY, storeDocumentHistory);
    }

    static void setShouldTryCreateActiveLinks(boolean shouldTryCreateLinks) {
        Utils.setShouldTryCreateActiveLinks(shouldTryCreateLinks);
        getPreferences().putBoolean(SHOULD_TRY_CREATE_ACTIVE_LINKS_KEY, shouldTryCreateLinks);
    }

    static void setShowDotplotSelf(boolean showDotplotSelfFrame) {
        GuiUtils.setShowDotplotSelf(showDotplotSelfFrame);
        getPreferences().putBoolean(SHOW_DOTPLOT_SELF_KEY, showDotplotSelfFrame);
    }

    static void setShowDnaFoldOnAll(boolean showDnaFoldOnAll) {
        GuiUtils.setShowDnaFoldOnAll(showDnaFoldOnAll);
        getPreferences().putBoolean(SHOW_DNA_FOLD_ON_ALL_KEY, showDnaFoldOnAll);
    }

    static void setLengthsGraphThreshold(int lengthsGraphThreshold) {
        GuiUtils.setLengthsGraphThreshold(lengthsGraphThreshold);
        getPreferences().putInt(LENGTHS_GRAPH_THRESHOLD_KEY, lengthsGraphThreshold);
    }

    static void setDocumentTableStatisticsMaxResidues(int documentTableStatisticsMaxResidues) {
        GuiUtils.setDocumentTableStatisticsMaxResidues(documentTableStatisticsMaxResidues);
        getPreferences().putInt(DOCUMENT_TABLE_STATISTICS_MAX_RESIDUES_KEY, documentTableStatisticsMaxResidues);
    }
}
