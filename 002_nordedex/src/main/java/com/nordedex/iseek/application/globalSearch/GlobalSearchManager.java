/*
 * Connects the toolbar search field to a popup of results backed by one shared GlobalSearch model.
 * Key, mouse and search-panel listeners open the popup, push the typed text into the model and
 * pass navigation keys to the result panel. openPopup builds a SearchResultPanel, runs the search
 * at once and registers a result listener. hidePopup, closeSearch and a dispose listener tear that
 * state down again. The static popup field is the shared state: it is non-null exactly while
 * results are showing, and most methods assert that they run on the Swing event dispatch thread.
 * Each opening and closing is written to the usage log with its trigger method and the time the
 * popup was open, and helpers select services or documents in the main frame after a result is
 * chosen.
 */
package com.nordedex.iseek.application.globalSearch;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.GRichPopupWindow;
import com.nordedex.components.PopupDisposeAdapter;
import com.nordedex.components.PopupDisposeListener;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.plugins.NordedexAction;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.DocumentUtilitiesImplementation;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.databasepanel.DatabaseServicePanel;
import com.nordedex.iseek.gui.ServiceTreePanel;
import com.google.gag.annotation.remark.Hack;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.annotation.Nullable;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.Element;
import org.virion.jam.framework.AbstractFrame;
import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;

/**
 * Manages the state of the global search panel.
 */
public final class GlobalSearchManager {
    /**
     * The one model shared by every popup; its state listener is attached once in the static
     * initializer, while each SearchPopup adds and removes its own result listener.
     */
    private static final GlobalSearch model = new GlobalSearch();
    /**
     * The shortcut hint comes from getShortcutText, which reads only the platform, so it can be
     * evaluated during static field initialization.
     */
    private static final SearchPanel searchPanel = new SearchPanel("Search tools or files", null, true, false, getShortcutText(),
            StandardIcons.search.getIcons().getIcon16(), StandardIcons.platformClose.getIcons().getIcon16(),
            StandardIcons.platformCloseRollover.getIcons().getIcon16());
    /**
     * Non-null only between openPopup and either hidePopup or a focus-loss or outside-click
     * disposal; isShowing tests nothing but this field.
     */
    @Nullable private static SearchPopup popup;
    /**
     * Keys that never open a closed popup: modifiers pressed alone, the arrow keys and Escape.
     */
    private static final int[] ignoredKeyCodes = new int[] {KeyEvent.VK_CONTROL, KeyEvent.VK_SHIFT, KeyEvent.VK_META, KeyEvent.VK_ALT, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_ESCAPE};
    /**
     * Toggles the popup from the View menu or from the shortcut key that setupShortcut assigns.
     */
    public static final GeneiousAction searchAction = new NordedexAction(new GeneiousActionOptions("Search tools or files", "Search for documents, folders and actions everywhere").setSearchable(false).setMainMenuLocation(GeneiousActionOptions.MainMenu.View, 0.109)) {
        final String triggerMethod = "shortcutOrFromMenu";

        @Override public void actionDone(ActionEvent e) {
            // A second trigger while open only hides the popup (not closeSearch), so the typed
            // query survives; when opening, focus moves to the field first so later keystrokes
            // land there.
            if (isShowing()) {
                hidePopup(triggerMethod);
            } else {
                searchPanel.requestFocusInWindow();
                openPopup(triggerMethod);
            }
        }
    };

    static {
        // Status changes are deferred through CallSoon instead of being applied directly, because
        // updateSearchStatus asserts it is on the event dispatch thread.
        model.addStateListener(newStatus -> CallSoon.add(GlobalSearchManager::updateSearchStatus));
        // Static fields initialize in textual order before this block, so searchPanel and
        // searchAction already exist when these setup calls use them.
        setupSearchPanel();
        setupShortcut();
    }

    private static void updateSearchStatus() {
        assert SwingUtilities.isEventDispatchThread();

        // With no popup the status is dropped; openPopup passes model.getState() to each new
        // panel, so a later popup still starts with the current status.
        if (popup != null) {
            popup.resultPanel.setSearchStatus(model.getState(), model.getSecondaryState());
        }
    }

    private static void setupSearchPanel() {
        // Keeps the panel's natural height but fixes its preferred width at 160 pixels.
        int height = (int) searchPanel.getPreferredSize().getHeight();
        searchPanel.setPreferredSize(new Dimension(160, height));

        searchPanel.addEscapePressedWhenEmptyListener(() -> closeSearch("escapeKey"));

        KeyAdapter keyListener = new KeyAdapter() {
            @Override public void keyPressed(KeyEvent event) {
                // While a popup is open, Escape closes and clears the whole search, and every
                // other key goes to handleKey, which acts only on Up, Down and Enter.
                if (popup != null) {
                    if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
                        closeSearch("escapeKey");
                    } else {
                        popup.handleKey(event);
                    }
                } else {
                    // With no popup, ignored keys and Ctrl/Cmd combinations other than V return
                    // early; for example Ctrl+V opens the popup so pasted text gets results, while
                    // Ctrl+A does not.
                    boolean isIgnored = Arrays.stream(ignoredKeyCodes).anyMatch(k -> event.getKeyCode() == k);
                    if (isIgnored) {
                        return;
                    }
                    if ((event.isControlDown() || event.isMetaDown()) && event.getKeyCode() != KeyEvent.VK_V) {
                        return;
                    }
                    openPopup("keyPressInSearchPanel");
                }
            }
        };

        GuiUtilities.addUndoSupport(searchPanel.getSearchTextField());
        searchPanel.getSearchTextField().addKeyListener(keyListener);
        searchPanel.getSearchTextField().addMouseListener(new MouseAdapter() {
            final String method = "mousePressInSearchPanel";
            @Override public void mousePressed(MouseEvent event) {
                // A click opens a closed popup; on an open popup it hides it only when the field
                // is empty, so clicking inside a typed query to move the caret keeps the results.
                if (!isShowing()) {
                    openPopup(method);
                } else if (searchPanel.getSearchText().isEmpty()) {
                    hidePopup(method);
                }
            }
        });

        // Both events push the field's current text into the model, but only while a popup exists.
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            @Override public void searchStarted(String s) {
                if (popup != null) {
                    popup.pushSearchText();
                }
            }

            @Override public void searchStopped() {
                if (popup != null) {
                    popup.pushSearchText();
                }
            }
        });

        searchPanel.getSearchTextField().addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) {
                super.focusGained(e);
                // Putting the caret at the end on focus makes typing extend the existing query
                // instead of inserting at the start.
                int length = searchPanel.getSearchText().length();
                searchPanel.getSearchTextField().setCaretPosition(length);
            }
        });

        // This subclass calls back only when the field is emptied by something other than the
        // Escape, Backspace or X keys, and that case is treated as the clear button.
        searchPanel.getSearchTextField().getDocument().addDocumentListener(new SearchTextListener(searchPanel) {
            @Override
            protected void onSearchTextChanged() {
                GlobalSearchManager.closeSearch("clearButtonPressed");
            }
        });
    }

    private static void setupShortcut() {
        // Cmd+Shift+F on Mac and Ctrl+Shift+F elsewhere; getShortcutText must show the same
        // combination.
        if (SystemUtilities.isMac()) {
            searchAction.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.META_DOWN_MASK));
        } else {
            // Set Ctrl+Shift+f as the shortcut for search
            searchAction.setShortcutKey(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.SHIFT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK));
        }
    }

    public static boolean isShowing() {
        return popup != null;
    }

    /**
     * Unlike hidePopup alone, this also empties the field, resets the result panel and resets the
     * model.
     */
    public static void closeSearch(String method) {
        hidePopup(method);
        clearSearchState();
    }

    /**
     * Does nothing when no popup is showing, so repeated calls are harmless; the session time is
     * measured from the popup's openedAt.
     */
    private static void hidePopup(String method) {
        assert SwingUtilities.isEventDispatchThread();

        if (popup != null) {
            popup.close();
            logDeactivation(method, SystemUtilities.milliTime() - popup.openedAt);
            popup = null;
        }
    }

    /**
     * Removes the stored recently viewed list, then clears the search after the short delay used
     * by scheduleSearchClear.
     */
    public static void clearRecentlyViewed() {
        getPreferences().remove("recentlyViewed");
        scheduleSearchClear();
    }

    public static void scheduleSearchClear() {
        // The clear runs about 10 ms later through CallSoon instead of inside the caller.
        CallSoon.add(GlobalSearchManager::clearSearchState, 10, true);
    }

    private static void clearSearchState() {
        assert SwingUtilities.isEventDispatchThread();
        searchPanel.clearSearchText();
        // The open popup's panel is reset before the model, so both end up empty together.
        if (popup != null) {
            popup.resetResults();
        }
        model.reset();
    }

    public static void showSearch(String query, String triggerMethod, boolean selectDocument) {
        assert SwingUtilities.isEventDispatchThread();
        // The scope is set before openPopup, which reads model.getSearchScope to build the new
        // panel's options, so the panel opens showing THIS_FOLDER.
        if (selectDocument) {
            model.setSearchScope(SearchScope.THIS_FOLDER);
        }
        if (!isShowing()) {
            openPopup(triggerMethod);
        }
        if (!searchPanel.hasFocus()) {
            searchPanel.requestFocusInWindow();
        }
        // Text is set last, once the popup exists, so searchStarted can find a popup and push the
        // query to the model.
        searchPanel.setSearchText(query);
    }

    static Optional<SearchResultPanel> getSearchResultPanel() {
        assert SwingUtilities.isEventDispatchThread();
        // Both checks test the same field, so the result is empty whenever no popup is showing.
        if (!isShowing()) {
            return Optional.empty();
        }
        if (popup == null) {
            return Optional.empty();
        }
        return Optional.of(popup.resultPanel);
    }

    static void refreshSearchText() {
        // Re-applies the field's own text through setSearchText, the same call showSearch uses to
        // start a query.
        searchPanel.setSearchText(searchPanel.getSearchText());
    }

    /**
     * Tells a clear-button emptying apart from keyboard edits. It records the last key pressed
     * and, when a removal leaves the field empty, checks about 10 ms later. Example: with "abc"
     * typed, pressing the clear button leaves lastKeyCode at the C key, so the check calls
     * onSearchTextChanged; pressing Escape instead suppresses it.
     */
    @Hack private static abstract class SearchTextListener implements DocumentListener {
        private final SearchPanel searchPanel;
        private final KeyAdapter keyListener;
        /**
         * -1 until any key is seen, and never reset afterwards, so it always holds the most recent
         * key pressed, however long ago.
         */
        private int lastKeyCode = -1;
        // True after an insert or change, false after a removal.
        private boolean pendingUpdate = false;
        /**
         * Held in a field so the same Runnable instance is handed to CallSoon on every removal.
         */
        private final Runnable deferredCheck = this::notifyIfNeeded;

        public SearchTextListener(SearchPanel searchPanel) {
            this.searchPanel = searchPanel;
            keyListener = new KeyAdapter() {
                @Override public void keyPressed(KeyEvent event) {
                    lastKeyCode = event.getKeyCode();
                }
            };
            searchPanel.getSearchTextField().addKeyListener(keyListener);
        }

        private void notifyIfNeeded() {
            // A last key of Escape, Backspace or X counts as a keyboard clear and produces no
            // callback.
            if (lastKeyCode == KeyEvent.VK_ESCAPE || lastKeyCode == KeyEvent.VK_BACK_SPACE || lastKeyCode == KeyEvent.VK_X) {
                // The text was cleared by a key stroke, not by the clear button
            } else {
                // Skipped when an insert or change followed the removal within the delay, as when
                // the whole text is replaced by a paste.
                if (!pendingUpdate) {
                    onSearchTextChanged();
                }
            }
        }

        protected abstract void onSearchTextChanged();

        /**
         * Removes only the key listener added by the constructor; the document listener itself
         * stays registered.
         */
        public void detachListener() {
            searchPanel.getSearchTextField().removeKeyListener(keyListener);
        }

        @Override public void removeUpdate(DocumentEvent documentEvent) {
            // Only a removal that empties the field from offset 0 schedules the check; deleting
            // one character from "ab" leaves "a" and just marks the last edit as a removal.
            if (searchPanel.getSearchText().isEmpty() && documentEvent.getOffset() == 0) {
                // Might have cleared by pressing X or Esc.  Defer for now.  It'll look at the key code to see if it was X/Esc
                pendingUpdate = false;
                CallSoon.add(deferredCheck, 10, true);
            }
            setEditing(false);
        }

        @Override public void insertUpdate(DocumentEvent documentEvent) {
            setEditing(true);
        }

        @Override public void changedUpdate(DocumentEvent documentEvent) {
            setEditing(true);
        }

        private void setEditing(boolean s) {
            pendingUpdate = s;
        }
    }

    public static Preferences getPreferences() {
        // The node is keyed by the databasepanel SearchPanel class, not this package;
        // clearRecentlyViewed and every result panel use this same node.
        return Preferences.userNodeForPackage(com.nordedex.iseek.databasepanel.SearchPanel.class);
    }

    /**
     * One opening of the popup window: the constructor registers a result listener with the model
     * and shows the window, close undoes both, and openedAt is captured when the popup is
     * constructed so the session time can be logged.
     */
    private static class SearchPopup {
        private final GRichPopupWindow popupWindow;
        private final SearchResultPanel resultPanel;
        private final Consumer<SearchResultGroup> resultsListener;
        private final long openedAt = SystemUtilities.milliTime();

        public SearchPopup(JComponent parent, SearchResultPanel resultPanel) {
            popupWindow = new GRichPopupWindow(resultPanel);
            this.resultPanel = resultPanel;
            // Reads the model's state at each update, so new results are always shown with the
            // current status.
            resultsListener = newResults -> resultPanel.updateResults(newResults, model.getState(), model.getSecondaryState());
            model.addResultListener(resultsListener);
            popupWindow.setClampOrientation(GRichPopupWindow.ClampOrientation.RIGHT);
            popupWindow.setOwnerComponent(searchPanel);
            // Placed at the parent's left edge, directly below it, since y equals the parent's
            // height.
            popupWindow.showRelativeTo(parent, 0, parent.getHeight());
        }

        public void showAt(JComponent parent, int x, int y) {
            popupWindow.showRelativeTo(parent, x, y);
        }

        /**
         * The panel is told, model results are reset and the listener is removed before the window
         * closes; the dispose listener ignores reasons other than focus loss and outside clicks.
         */
        public void close() {
            resultPanel.popupDismissed();
            model.resetResults();
            model.removeResultListener(resultsListener);
            popupWindow.closePopup();
        }

        /**
         * Each handled key is consumed so it does not also move the caret in the text field.
         */
        public void handleKey(KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.VK_DOWN) {
                event.consume();
                resultPanel.keyDownPressed();
            }
            if (event.getKeyCode() == KeyEvent.VK_UP) {
                event.consume();
                resultPanel.keyUpPressed();
            }
            if (event.getKeyCode() == KeyEvent.VK_ENTER) {
                event.consume();
                resultPanel.keyEnterPressed();
            }
        }

        public void pushSearchText() {
            String text = searchPanel.getSearchText();
            model.setSearchText(text);
        }

        public void resetResults() {
            resultPanel.resetState();
        }
    }

    public static SearchPanel getSearchPanel() {
        return searchPanel;
    }

    private static void openPopup(String method) {
        assert SwingUtilities.isEventDispatchThread();
        // The navigation history refresh runs even when a popup is already open, because it
        // precedes the early return.
        NavigationHistory.runRefresh();

        if (popup != null) {
            return;
        }

        // The new panel starts from the model's current depth, scope and state, so choices made in
        // an earlier popup carry over.
        SearchScope scope = model.getSearchScope();
        SearchDepth depth = model.getSearchDepth();
        SearchState state = model.getState();
        SearchOptions options = new SearchOptions(depth, scope);
        SearchResultPanel resultPanel = new SearchResultPanel(getPreferences(), options, state);
        resultPanel.setBorder(new LineBorder(UI.General.getBorderDarkColor()));

        // Options edited in the panel are written back into the shared model.
        resultPanel.addSearchOptionsChangedListener(() -> {
            SearchOptions newOptions = resultPanel.getSearchOptions();
            SearchDepth newDepth = newOptions.getDepth();
            SearchScope newScope = newOptions.getScope();
            model.setSearchDepth(newDepth);
            model.setSearchScope(newScope);
        });
        resultPanel.addHeightChangeListener(newHeight -> {
            // The null check matters because the listener can fire before the popup field is
            // assigned below or after a disposal has cleared it.
            if (popup != null) {
                popup.popupWindow.setPopupWidth(resultPanel.getPanelWidth());
                popup.popupWindow.setPopupHeight(newHeight);
            }
        });

        // The search runs and the panel is filled before the window is shown, so the popup opens
        // already holding results.
        model.markSearchStart();
        model.runSearchNow();
        resultPanel.updateResults(model.getResults(), model.getState(), model.getSecondaryState());
        PopupDisposeListener listener = createPopupListener();
        popup = new SearchPopup(searchPanel, resultPanel);
        // Attached after the popup field is set, because the dispose listener reads that field.
        popup.popupWindow.addDisposeListener(listener);

        logActivation(method);
    }

    private static PopupDisposeListener createPopupListener() {
        return new PopupDisposeAdapter() {
            // Handles only focus loss and clicks outside the popup; unlike hidePopup it does not
            // call close, so the panel is not told and the model's results are not reset.
            @Override public void popupDisposed(GRichPopupWindow.DisposeReason reason) {
                if (popup != null) {
                    String method = null;
                    if (reason == GRichPopupWindow.DisposeReason.FOCUS_LOST) {
                        method = "popupLostFocus";
                    } else if (reason == GRichPopupWindow.DisposeReason.MOUSE_CLICK_OUT_OF_BOUNDS) {
                        method = "mousePressOutOfBounds";
                    }
                    if (method != null) {
                        model.removeResultListener(popup.resultsListener);
                        logDeactivation(method, SystemUtilities.milliTime() - popup.openedAt);
                        popup = null;
                    }
                }
            }
        };
    }

    private static void logActivation(String method) {
        Element element = new Element("globalSearchActivated");
        element.setAttribute("method", method);
        UsageTrackingConstants.trackUsage("globalSearchActivatedXml=" + StringUtilities.formatElement(element));
    }

    /**
     * Collects the query length and the model's counts per result kind; the searchOptions element
     * is added only for a non-empty query, so with an empty field the record holds the cell
     * parameters, queryLength of 0 and the summary.
     */
    static void logCellSelection(AbstractActionCell cell, String method) {
        Component component = cell;
        while (component.getParent() != null) {
            component = component.getParent();
        }
        int queryLength = searchPanel.getSearchTextField().getText().length();
        int documentResults = model.getDocumentCount();
        int folderResults = model.getServiceCount();
        int withinDocumentResults = model.getDatabaseCount();
        int actionResults = model.getActionCount();

        Element element = new Element("globalSearchCellSelected");
        cell.appendCellSelectionUsageParameters(element);
        // String.valueOf writes the text "null" when method is null.
        element.setAttribute("cellSelectionMethod", String.valueOf(method));
        element.setAttribute("queryLength", String.valueOf(queryLength));

        if (queryLength > 0) {
            Element optionsElement = new Element("searchOptions");
            optionsElement.setAttribute("searchDepth", model.getSearchDepth().name());
            optionsElement.setAttribute("searchScope", model.getSearchScope().name());
            element.addContent(optionsElement);
        }

        Element summary = new Element("resultSummary");
        summary.setAttribute("documentResults", String.valueOf(documentResults));
        summary.setAttribute("folderResults", String.valueOf(folderResults));
        summary.setAttribute("withinDocumentResults", String.valueOf(withinDocumentResults));
        summary.setAttribute("actionResults", String.valueOf(actionResults));
        element.addContent(summary);
        UsageTrackingConstants.trackUsage("globalSearchCellSelectedXml=" + StringUtilities.formatElement(element));
    }

    /**
     * Records in the usage log that the user went from the global search to another part of the program.
     *
     * @param destination where the user went, e.g. "toAdvancedSearch"
     */
    public static void trackUsage(String destination) {
        Element element = new Element("globalSearchNavigated");
        element.setAttribute("destination", destination);
        UsageTrackingConstants.trackUsage("globalSearchNavigatedXml=" + StringUtilities.formatElement(element));
    }

    /**
     * timeOpen is the number of milliseconds since the popup's openedAt, stored as sessionTimeMs.
     */
    private static void logDeactivation(String method, long timeOpen) {
        Element element = new Element("globalSearchDeactivated");
        element.setAttribute("method", method);
        element.setAttribute("sessionTimeMs", String.valueOf(timeOpen));
        UsageTrackingConstants.trackUsage("globalSearchDeactivatedXml=" + StringUtilities.formatElement(element));
    }

    public static void selectServiceInTree(GeneiousService service) {
        AbstractFrame abstractFrame = GuiUtilities.getMainFrame();
        // Returns silently when there is no main frame or service tree; the cast expects the main
        // frame to be an ISeekFrame.
        if (abstractFrame == null) {
            return;
        }
        ServiceTreePanel tree = ((ISeekFrame) abstractFrame).getServiceTree();
        if (tree == null) {
            return;
        }
        tree.selectService(service, false);
        tree.getTree().requestFocusInWindow();
    }

    public static void selectDocuments(String document, List<URN> urns, GeneiousService service) {
        // Carries the found documents out of the task; it stays null when the lookup throws or any
        // document's database is shutting down.
        AtomicReference<List<AnnotatedPluginDocument>> docSelection = new AtomicReference<>(null);
        LinkedHashSet<DatabaseService> services = new LinkedHashSet<>();

        // Each document adds its own database, or else the passed service when that is a
        // DatabaseService; the LinkedHashSet drops duplicates and keeps first-seen order.
        Runnable task = () -> {
            try {
                List<AnnotatedPluginDocument> docs = DocumentUtilities.getDocumentsByURN(urns, true);
                for (AnnotatedPluginDocument doc : docs) {
                    DatabaseService databaseService = doc.getDatabase();
                    if (databaseService != null && databaseService.hasShutdownOrStartedShuttingDown()) {
                        // Returning here skips docSelection.set, so the caller shows the
                        // can't-find dialog.
                        return;
                    }
                    if (databaseService != null) {
                        services.add(databaseService);
                    } else if (service instanceof DatabaseService) {
                        services.add((DatabaseService) service);
                    }
                }
                docSelection.set(docs);
            } catch (DocumentOperationException ignore) {
            }
        };
        AbstractFrame mainFrame = GuiUtilities.getMainFrame();
        // docSelection is read right after this call, which relies on executeTask having finished
        // the task by the time it returns.
        DelayDialog.executeTask(mainFrame.getRootPane(), task, "Finding " + document, true);
        List<AnnotatedPluginDocument> docs = docSelection.get();
        if (docs == null) {
            // The title is pluralized from the URN count: two URNs give "Can't find documents".
            Dialogs.showMessageDialog("Can't find '" + document + "'. Maybe it has been deleted or you aren't connected " +
                            "to the database where you accessed this item.",
                    "Can't find document" + (urns.size()>1?"s":""));
        } else {
            if (!DocumentUtilitiesImplementation.selectDocumentsInServices(services, docs, null)) {
                Dialogs.showMessageDialog("Can't select '" + document + "'");
            }
            Logs.fine("docs="+docs.hashCode());
        }
        // Focus the document table shortly after the selection
        CallSoon.add(() -> {
            // Runs about 100 ms later even after the failure dialog, and focuses the document
            // table only when the selected panel is a DatabaseServicePanel.
            if (mainFrame instanceof ISeekFrame) {
                ServicePanel sp = ((ISeekFrame) mainFrame).getSelectedServicePanel();
                if (sp instanceof DatabaseServicePanel) {
                    ((DatabaseServicePanel) sp).getDocumentTablePanel().getDocumentTable().requestFocusInWindow();
                }
            }
        }, 100, true);
    }

    private static String getShortcutText() {
        // The returned text must describe the same keys that setupShortcut assigns on each
        // platform.
        if (SystemUtilities.isMac()) {
            // \u21e7 is an up arrow which is used as the symbol for shift on macs
            // \u2318 is the cloverleaf icon which is used as the symbol for command on macs
            return "\u2318\u21e7F";
        }
        return "Ctrl+Shift+F";
    }
}
