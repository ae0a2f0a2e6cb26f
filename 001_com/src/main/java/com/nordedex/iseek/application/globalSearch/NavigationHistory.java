/*
 * Keeps a persisted, newest-first history of viewed services and document selections, and drives
 * Back and Forward actions over it. refreshTask reads the current selection and records it through
 * recordEntry and insertEntry, which remove duplicates, prepend the entry and save the list as one
 * string under recentlyViewedKey. findTarget locates the current entry, named by the static
 * lastViewedKey, and steps toward older entries (up) or newer ones, either one entry at a time or
 * a whole run of one service at a time. navigate moves lastViewedKey before selecting the target,
 * so when that selection is reported again recordEntry returns early and the list keeps its order.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.core.services.MainFrameHelperBase;
import com.nordedex.core.services.GeneiousServiceNode;
import com.nordedex.geneious.publicapi.components.OverlayIcons;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.MalformedURNException;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.doctable.DocumentTablePanel;
import com.nordedex.utilities.GuiUtils;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javax.swing.KeyStroke;

public class NavigationHistory {

    /**
     * Read once when the class loads, so every icon, toolbar group and toolbar placement below
     * keeps the value it had at startup.
     */
    private static final boolean showDoubleButtons = UserEditablePreferences.getBooleanSettingIfNotPresent("History.ShowDoubleBackAndForwardButtons (restart required)", false);

    /**
     * In double-button mode every arrow gets a small folder or document overlay; otherwise only
     * the folder variants overlay the arrow on a folder icon, and the plain variants use the bare
     * arrow.
     */
    private static Icons buildIcons(boolean isBack, boolean isFolder) {
        Icons baseIcons = isBack ? StandardIcons.leftArrow.getIcons() : StandardIcons.rightArrow.getIcons();
        if(showDoubleButtons) {
            Icons overlayedIcons = isFolder ? StandardIcons.folder.getIcons() : StandardIcons.document.getIcons();
            return new OverlayIcons(baseIcons, 0.5, 1.0, 0.5, 0.5, 0.25, 0.5, 0.5, 0.75, overlayedIcons);
        } else if(isFolder) {
            return new OverlayIcons(StandardIcons.folder.getIcons(), 1.0, 1.0, 1.0, 0.5, 0.5, 0.75, isBack ? 0.5 : 0.55, 0.5, baseIcons);
        } else {
            return baseIcons;
        }
    }
    /**
     * macOS uses the bracket keys and other platforms use the arrow keys, each with the menu
     * shortcut mask; the folder variants below add Shift to the same keys.
     */
    private static final KeyStroke backShortcut = KeyStroke.getKeyStroke(
            SystemUtilities.isMac() ? KeyEvent.VK_OPEN_BRACKET : KeyEvent.VK_LEFT,
            GuiUtils.menuShortcutKeyMask);
    private static final KeyStroke forwardShortcut = KeyStroke.getKeyStroke(
            SystemUtilities.isMac() ? KeyEvent.VK_CLOSE_BRACKET : KeyEvent.VK_RIGHT,
            GuiUtils.menuShortcutKeyMask);
    private static final KeyStroke backFolderShortcut = KeyStroke.getKeyStroke(
            SystemUtilities.isMac() ? KeyEvent.VK_OPEN_BRACKET : KeyEvent.VK_LEFT,
            GuiUtils.menuShortcutKeyMask | KeyEvent.SHIFT_DOWN_MASK);
    private static final KeyStroke forwardFolderShortcut = KeyStroke.getKeyStroke(
            SystemUtilities.isMac() ? KeyEvent.VK_CLOSE_BRACKET : KeyEvent.VK_RIGHT,
            GuiUtils.menuShortcutKeyMask | KeyEvent.SHIFT_DOWN_MASK);


    public static final GeneiousActionOptions backButtonOptions = new GeneiousActionOptions("Back", null, StandardIcons.leftArrow.getIcons());
    public static final GeneiousActionOptions forwardButtonOptions = new GeneiousActionOptions("Forward", null, StandardIcons.leftArrow.getIcons());

    /**
     * A toolbar group is set only in double-button mode, pairing each folder action with its plain
     * action under "Back" or "Forward".
     */
    private static final GeneiousActionOptions backFolderOptions = new GeneiousActionOptions("Back (Folder)", "", buildIcons(true, true)).setToolbarGroup(showDoubleButtons ? "Back" : null);
    private static final GeneiousActionOptions backOptions = new GeneiousActionOptions("Back", "Back (shift click for folder)", buildIcons(true, false)).setToolbarGroup(showDoubleButtons ? "Back" : null);
    private static final GeneiousActionOptions forwardFolderOptions = new GeneiousActionOptions("Forward (Folder)", "", buildIcons(false, true)).setToolbarGroup(showDoubleButtons ? "Forward" : null);
    private static final GeneiousActionOptions forwardOptions = new GeneiousActionOptions("Forward", "Forward (shift click for folder)", buildIcons(false, false)).setToolbarGroup(showDoubleButtons ? "Forward" : null);

    /**
     * Shift on a plain Back or Forward click switches it to folder navigation, matching the "shift
     * click for folder" tooltip.
     */
    private static boolean isShiftClick(ActionEvent e) {
        return (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0;
    }

    /**
     * The plain actions stay out of the main toolbar and the customise menu, and sit in the View
     * menu at 0.01 (Back) and 0.03 (Forward).
     */
    private static final GeneiousAction backAction = new GeneiousAction(backOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            navigate(true, isShiftClick(e));
        }
    }.setShortcutKey(backShortcut).setInMainToolbar(false).setAllowedInCustomizeMenu(false).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.01);
    private static final GeneiousAction forwardAction = new GeneiousAction(forwardOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            navigate(false, isShiftClick(e));
        }
    }.setShortcutKey(forwardShortcut).setInMainToolbar(false).setAllowedInCustomizeMenu(false).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.03);
    /**
     * The folder actions go into the main toolbar only when double buttons are enabled.
     */
    private static final GeneiousAction backFolderAction = new GeneiousAction(backFolderOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            navigate(true, true);
        }
    }.setShortcutKey(backFolderShortcut).setInMainToolbar(showDoubleButtons, 0.0099);
    private static final GeneiousAction forwardFolderAction = new GeneiousAction(forwardFolderOptions) {
        @Override
        public void actionPerformed(ActionEvent e) {
            navigate(false, true);
        }
    }.setShortcutKey(forwardFolderShortcut).setInMainToolbar(showDoubleButtons, 0.0301);

    public static List<GeneiousAction> getActions() {
        return Arrays.asList(backFolderAction, backAction, forwardAction, forwardFolderAction);
    }

    /**
     * Each action is enabled exactly when findTarget finds somewhere to go; every call reloads the
     * list from preferences.
     */
    public static void updateActionStates() {
        backAction.setEnabled(canNavigate(true, false));
        forwardAction.setEnabled(canNavigate(false, false));
        backFolderAction.setEnabled(canNavigate(true, true));
        forwardFolderAction.setEnabled(canNavigate(false, true));
    }

    private static java.util.prefs.Preferences getPreferences() {
        return GlobalSearchManager.getPreferences();
    }

    /**
     * With no current entry, findTarget allows only Back, which goes to the newest entry.
     */
    public static void clearLastViewed() {
        lastViewedKey = null;
    }

    /**
     * One visited place. An empty URN set marks a service-only entry, whose description and
     * document type are null when recorded by recordService.
     */
    public static class HistoryEntry {
        String description;
        Set<String> urns;
        String serviceId;
        long timestamp;
        String documentType;

        public HistoryEntry(String serviceId, List<String> urns, String description, long timestamp, String documentType) {
            this.serviceId = serviceId;
            this.timestamp = timestamp;
            this.description = description;
            // The LinkedHashSet keeps URN order for the key and the saved string, and drops
            // duplicate URNs.
            this.urns = new LinkedHashSet<>(urns);
            this.documentType = documentType;
        }

        /**
         * Parses on every call; a malformed stored URN becomes a RuntimeException that callers
         * such as insertEntry and getRecentEntries do not catch.
         */
        public List<URN> getUrns() {
            return urns.stream().map(urnString -> {
                try {
                    return new URN(urnString);
                } catch (MalformedURNException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());
        }

        /**
         * Set equality ignores order, so the same documents selected in another order still match.
         */
        public boolean matches(HistoryEntry other) {
            return hasSameService(other) && hasSameUrns(other);
        }

        public boolean hasSameUrns(HistoryEntry other) {
            return urns.equals(other.urns);
        }

        public boolean hasSameService(HistoryEntry other) {
            return serviceId.equals(other.serviceId);
        }

        /**
         * The key is the service id, a dash, then the URNs joined by dashes; description,
         * timestamp and type play no part in identity.
         */
        public String getKey() {
            return serviceId + "-" + StringUtilities.join("-", urns);
        }

        /**
         * Saved as timestamp;list;documentType, where the list holds only the service id for
         * service-only entries, and otherwise the service id, the description, then each URN.
         */
        @Override
        public String toString() {
            List<String> parts;
            if(urns.isEmpty()) {
                parts = Collections.singletonList(serviceId);
            } else {
                parts = new ArrayList<>();
                parts.add(serviceId);
                parts.add(description);
                parts.addAll(urns);
            }

            return timestamp + ";" + StringUtilities.listToString(parts) + ";" + documentType;
        }

        /**
         * Returns null when the string does not split into exactly three parts, for example when
         * the description contains ';'. A non-numeric timestamp throws NumberFormatException.
         */
        public static HistoryEntry parse(String string) {
            String[] split = string.split(";");
            if(split.length != 3) {
                return null;
            }
            long timestamp = Long.parseLong(split[0]);
            List<String> serviceAndUrns = StringUtilities.stringToList(split[1]);
            String serviceId = serviceAndUrns.get(0);
            String description = null;
            List<String> urns = Collections.emptyList();
            // With more than one element the second is the description and the rest are URNs; the
            // subList view is copied into a new set by the constructor.
            if(serviceAndUrns.size() > 1) {
                description = serviceAndUrns.get(1);
                urns = serviceAndUrns.subList(2, serviceAndUrns.size());
            }
            String documentType = split[2];
            return new HistoryEntry(serviceId, urns, description, timestamp, documentType);
        }
    }

    private static List<HistoryEntry> loadEntries() {
        // Missing preferences give "", and strings that do not parse are dropped. The saved order
        // is newest first.
        return StringUtilities.stringToList(getPreferences().get(recentlyViewedKey, "")).stream().map(HistoryEntry::parse).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public static List<HistoryEntry> getRecentEntries(boolean urnsOnly) {
        // urnsOnly keeps every document entry. Otherwise only the newest entry of each service is
        // kept, with service ids compared case-sensitively.
        if(urnsOnly) {
            return loadEntries().stream().filter(e -> !e.getUrns().isEmpty()).collect(Collectors.toList());
        } else {
            List<HistoryEntry> entries = new ArrayList<>();
            Set<String> servicesAlreadyIn = new HashSet<>();
            for (HistoryEntry entry : loadEntries()) {
                if(servicesAlreadyIn.add(entry.serviceId)) {
                    entries.add(entry);
                }
            }
            return entries;
        }

    }

    /**
     * Refreshes the saved description of any entry whose URN set equals this selection, for
     * example after a rename, and saves only if something changed.
     */
    private static void updateEntryName(List<AnnotatedPluginDocument> documents) {
        String description = describeDocuments(documents);
        List<HistoryEntry> entries = loadEntries();
        Set<String> urnStrings = documents.stream().map(a -> a.getURN().toString()).collect(Collectors.toSet());
        boolean foundAndUpdated = false;
        for (HistoryEntry entry : entries) {
            // Service-only entries have a null description but an empty URN set, and callers pass
            // a non-empty selection, so the URN test fails first and the equals call is never made
            // on null.
            if (entry.urns.equals(urnStrings) && !entry.description.equals(description)) {
                entry.description = description;
                foundAndUpdated = true;
            }
        }
        if(foundAndUpdated) {
            saveEntries(entries);
        }

    }
    /**
     * Skips recording when the entry matches the newest saved entry, or when it is the entry the
     * user just navigated to. Otherwise, if the user is on an older entry, that entry moves to the
     * front with a fresh timestamp before the new one is prepended. Example: [C,B,A] with B
     * current, then viewing D: B moves first, giving [B,C,A], then D is added, giving [D,B,C,A].
     */
    private static void recordEntry(String serviceId, List<String> urns, String name, String documentType) {
        HistoryEntry entry = new HistoryEntry(serviceId, urns, name, SystemUtilities.currentTimeMillis(), documentType);
        List<HistoryEntry> entries = loadEntries();
        if(!entries.isEmpty() && entry.matches(entries.get(0))) {
            return;
        }
        if(entry.getKey().equalsIgnoreCase(lastViewedKey)) {
            return;
        }
        HistoryEntry lastViewedEntry = findLastViewed(entries);
        if(lastViewedEntry != null) {
            lastViewedEntry.timestamp = SystemUtilities.currentTimeMillis();
            insertEntry(entries, lastViewedEntry);
            // Cleared so the next line starts from a clean state; insertEntry then sets it to the
            // new entry.
            lastViewedKey = null;
        }
        insertEntry(entries, entry);
    }

    /**
     * A document entry replaces the service-only entry of its own service and any entry with the
     * same URN set, whatever its service. A service-only entry replaces only the previous
     * service-only entry of that service. The entry then goes first, the list is saved and the
     * entry becomes current.
     */
    private static void insertEntry(List<HistoryEntry> entries, HistoryEntry entry) {
        if(!entry.getUrns().isEmpty()) {
            entries.removeIf(candidate -> candidate.getUrns().isEmpty() && candidate.hasSameService(entry));
            entries.removeIf(cand -> cand.hasSameUrns(entry));
        } else {
            entries.removeIf(candidate -> candidate.getUrns().isEmpty() && candidate.hasSameService(entry));
        }
        entries.add(0, entry);
        saveEntries(entries);
        lastViewedKey = entry.getKey();
    }

    /**
     * Keys are compared ignoring case; returns null when there is no current key or it no longer
     * appears in the list.
     */
    private static HistoryEntry findLastViewed(List<HistoryEntry> entries) {
        if(lastViewedKey == null) {
            return null;
        }
        for (HistoryEntry entry : entries) {
            if(entry.getKey().equalsIgnoreCase(lastViewedKey)) {
                return entry;
            }
        }
        return null;
    }

    private static void saveEntries(List<HistoryEntry> recentlyViewed) {
        String saveString = StringUtilities.listToString(recentlyViewed.stream().map(HistoryEntry::toString).collect(Collectors.toList()), 8192);
        getPreferences().put(recentlyViewedKey, saveString);
    }

    /**
     * URNs are stored as selected, without following aliases. The description and type come from
     * the followed documents, and the type is set only when exactly one document remains.
     */
    private static void recordDocuments(List<AnnotatedPluginDocument> docs, String serviceId) {
        updateEntryName(docs);
        List<String> urnStrings = docs.stream().map(a -> a.getURN().toString()).collect(Collectors.toList());
        List<AnnotatedPluginDocument> followed = AliasDocument.followAliases(docs, false);
        String documentType = followed.size() == 1 ? followed.get(0).getDocumentType().humanReadableName : null;
        recordEntry(serviceId, urnStrings, describeDocuments(followed), documentType);
    }

    /**
     * The list must not be empty. One document gives its name, two give "2 documents: A and B",
     * and five give "5 documents: A ...".
     */
    private static String describeDocuments(List<AnnotatedPluginDocument> followed) {
        String name = followed.get(0).getName();
        if(followed.size() > 1) {
            String countString = StringUtilities.commaFormat(followed.size()) + " documents: " + name;
            if(followed.size() == 2) {
                name = countString + " and " + followed.get(1).getName();
            } else {
                name = countString + " ...";
            }
        }
        return name;
    }

    /**
     * Records a service visit with no URNs, description or document type.
     */
    public static void recordService(String serviceId) {
        recordEntry(serviceId, Collections.emptyList(), null, null);
    }

    static final String recentlyViewedKey = "recentlyViewed";

    /**
     * Key of the entry the user is currently on. insertEntry and navigate set it; recordEntry and
     * clearLastViewed clear it.
     */
    private static String lastViewedKey = null;


    /**
     * Prefers the current entry when it belongs to this service (exact id match), then the newest
     * entry for the service (case-insensitive), and otherwise returns an empty list.
     */
    public static List<URN> getUrnsForService(String id) {
        List<HistoryEntry> recentlyViewed = loadEntries();
        HistoryEntry lastViewed = findLastViewed(recentlyViewed);
        if(lastViewed != null && lastViewed.serviceId.equals(id)) {
            return lastViewed.getUrns();
        }

        for (HistoryEntry historyEntry : recentlyViewed) {
            if(historyEntry.serviceId.equalsIgnoreCase(id)) {
                return historyEntry.getUrns();
            }
        }
        return Collections.emptyList();
    }

    private static boolean canNavigate(boolean up, boolean byFolder) {
        return findTarget(up, byFolder) != null;
    }

    /**
     * The target is looked up again because the list or the key may have changed since the action
     * was enabled; when none is found the actions are re-synced instead.
     */
    private static void navigate(boolean up, boolean byFolder) {
        HistoryEntry target = findTarget(up, byFolder);
        if(target == null) {
            Logs.fine("canGoBackOrForwards returned false for " + up + "/" + byFolder + " so the menu item that called this should have been disabled. But that's probably because the back/forward button was pressed too quickly in succession");
            updateActionStates();
            return;
        }
        // Set before selecting, so recording the same entry later returns early rather than
        // reordering the list. It moves even when the service id no longer resolves to a service.
        lastViewedKey = target.getKey();
        GeneiousService service = ServiceUtilities.getService(target.serviceId);
        if(service != null) {
            if(target.getUrns().isEmpty()) {
                GlobalSearchManager.selectServiceInTree(service);
            } else {
                GlobalSearchManager.selectDocuments(target.description, target.getUrns(), service);
            }
        }
    }

    /**
     * up means older, that is, a higher index. With no current key, Back goes to the newest entry
     * and Forward has no target. An unknown key or a move past either end gives null.
     */
    private static HistoryEntry findTarget(boolean up, boolean byFolder) {
        List<HistoryEntry> recentlyViewed = loadEntries();
        if(recentlyViewed.isEmpty()){
            return null;
        }
        if(lastViewedKey == null) {
            if(up) {
                return recentlyViewed.get(0);
            }
            return null;
        }
        int currentIndex = recentlyViewed.stream().map(HistoryEntry::getKey).collect(Collectors.toList()).indexOf(lastViewedKey);
        if(currentIndex < 0) {
            return null;
        }

        if(up && currentIndex == recentlyViewed.size() - 1) {
            return null;
        }
        if(!up && currentIndex == 0) {
            return null;
        }

        int targetIndex;
        // Folder mode walks past the current service's run, then moves to the newest entry of the
        // run it reached. Example: [X1,Y1,Y2,Z1], Back from X1 gives Y1; Forward from Z1 reaches
        // Y2 and then steps back to Y1.
        if(byFolder) {
            HistoryEntry current = recentlyViewed.get(currentIndex);
            targetIndex = currentIndex;
            // The index starts at the current entry, so the loop always runs at least once.
            while(current.serviceId.equalsIgnoreCase(recentlyViewed.get(targetIndex).serviceId)) {
                targetIndex = targetIndex + (up ? 1: -1);
                if(targetIndex < 0 || targetIndex >= recentlyViewed.size()) {
                    return null;
                }
            }
            if(!up) {
                while(targetIndex > 0 && recentlyViewed.get(targetIndex - 1).serviceId.equalsIgnoreCase(recentlyViewed.get(targetIndex).serviceId)) {
                    targetIndex--;
                }
            }
        } else {
            targetIndex = currentIndex + (up ? 1 : -1);
        }

        return recentlyViewed.get(targetIndex);
    }

    /**
     * Queues the refresh through CallSoon instead of running it at once; runRefresh runs it on the
     * calling thread.
     */
    public static void scheduleRefresh() {
        CallSoon.add(refreshTask, 100, true);
    }

    public static void runRefresh() {
        refreshTask.run();
    }

    /**
     * Records the selected service when no documents are selected, or the documents when fewer
     * than 100 are selected; 100 or more record nothing. Action states are refreshed whenever a
     * main frame exists.
     */
    private static Runnable refreshTask = () -> {
        ISeekFrame frame = (ISeekFrame) GuiUtilities.getMainFrame();
        if(frame == null) return;
        MainFrameHelperBase frameHelper = frame.getMainFrameHelper();
        MainMenuManager menuHelper = frame.getMenuHelper();
        GeneiousServiceNode service = frameHelper.getSelectedService();
        if(service != null) {
            List<AnnotatedPluginDocument> documents = Collections.emptyList();
            DocumentTablePanel documentTablePanel = getDocumentPanel(service, menuHelper, frameHelper);
            if (documentTablePanel != null) {
                documents = documentTablePanel.getDocumentTable().getSelectedDocumentsWithoutFollowingAliases();
            }
            if(documents.isEmpty()) {
                recordService(service.getUniqueId());
            } else if(documents.size() < 100) {
                recordDocuments(documents, service.getUniqueId());
            }
        }
        updateActionStates();
    };

    /**
     * Only a database service panel has a document table; any other panel, or a service with no
     * panel, gives null.
     */
    private static DocumentTablePanel getDocumentPanel(GeneiousServiceNode service, MainMenuManager menuHelper, MainFrameHelperBase helper) {
        if(service == null) {
            return null;
        }
        if(!service.hasServicePanel() || !(service.getPanel2(menuHelper, helper) instanceof DatabaseServicePanel)) {
            return null;
        }
        return ((DatabaseServicePanel) service.getPanel2(menuHelper, helper)).getDocumentTablePanel();
    }
}
