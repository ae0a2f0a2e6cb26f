/*
 * Hosts a basic and an advanced search panel in one component, shows one of them at a time, and
 * routes a single Search/Stop action between them. Switching goes through the overridden
 * showAdvanced and showBasic, which copy the term text across, retarget the shared
 * SearchOrCancelAction and swap visibility. setState and getState turn the hidden, basic and
 * advanced keys into that visibility, and setModel wires both panels to a DatabaseServiceModel's
 * basic and advanced listener lists.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.border.MatteBorder;

import org.virion.jam.util.SimpleListenerManager;

/**
 * Holds both basic and advanced search panels and handles making one show at a time.
 *
 */
public class SearchPanel extends JPanel {
    private final BasicSearchPanel basicSearchPanel;
    private final AdvancedSearchPanel advancedSearchPanel;
    private final SearchOrCancelAction searchOrCancelAction;
    /**
     * String keys accepted by setState and returned by getState; setState compares them with
     * equals, so any other string leaves the panels unchanged.
     */
    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_BASIC = "basic";
    public static final String KEY_ADVANCED = "advanced";
    private MainMenuManager mainMenuManager;
    //one toggle model shared by the basic and advanced panels
    private final JToggleButton.ToggleButtonModel sharedModelForIncludeSubfoldersSearchOption = new JToggleButton.ToggleButtonModel();

    /**
     *
     * @param databasePanel panel this search panel is to default to searching
     * @param mainMenuManager used to get the standard actions
     * @param defaultToAdvanced shows the *advanced search* panel as default
     */
    public SearchPanel(DatabasePanel databasePanel, MainMenuManager mainMenuManager, boolean defaultToAdvanced) {
        this.mainMenuManager = mainMenuManager;
        searchOrCancelAction = new SearchOrCancelAction();
        setLayout(new BorderLayout());
        setBorder(new MatteBorder(0, 0, 1, 0, UI.General.getBorderDarkColor()));

        // Switching to advanced carries the typed text and the selected match type into the
        // advanced panel's main term before the visibility swap, so the query is not lost. The
        // action is retargeted first, so a search started afterwards runs the advanced search.
        basicSearchPanel = new BasicSearchPanel(databasePanel, searchOrCancelAction, mainMenuManager) {
            @Override
            public void showAdvanced() {
                String searchTerm = getSearchText();
                BasicSearchPanel.MatchType searchType = getSelectedSearchType();
                advancedSearchPanel.setTermText(searchTerm, searchType);
                searchOrCancelAction.toAdvanced();
                setVisible(false);
                advancedSearchPanel.setVisible(true);
            }
        };

        advancedSearchPanel = new AdvancedSearchPanel(databasePanel, searchOrCancelAction, mainMenuManager) {
            @Override
            public void showBasic() {
                // Only the main term text is carried back to the basic panel, and focus then goes
                // to its search field.
                String searchText = getMainTermText();
                basicSearchPanel.setTermText(searchText, false);
                searchOrCancelAction.toBasic();
                setVisible(false);
                basicSearchPanel.setVisible(true);
                basicSearchPanel.focusSearchField();
            }
        };

        // Exactly one panel starts hidden, and the action is pointed at the matching search
        // action. update then labels any buttons already registered.
        if (defaultToAdvanced) {
            basicSearchPanel.setVisible(false);
        } else {
            advancedSearchPanel.setVisible(false);
        }

        if (defaultToAdvanced) {
            searchOrCancelAction.toAdvanced();
        } else {
            searchOrCancelAction.toBasic();
        }
        searchOrCancelAction.update();

        add(basicSearchPanel, BorderLayout.SOUTH);
        add(advancedSearchPanel, BorderLayout.NORTH);
    }

    /**
     * With focus true, the public setVisible runs, which also focuses the basic search field; with
     * false, only the superclass visibility changes. If the wanted panel is not visible, the other
     * panel's switch method swaps them and carries the text across. The main menu's search-panel
     * state is updated only while this panel is on screen.
     */
    public void setState(String state, boolean focus) {
        if(state.equals(KEY_HIDDEN)) {
            setVisible(false);
        }
        if(state.equals(KEY_BASIC)) {
            if(focus) {
                setVisible(true);
            }else {
                super.setVisible(true);
            }
            if(!basicSearchPanel.isVisible()) {
                advancedSearchPanel.showBasic();
            }
        }
        if(state.equals(KEY_ADVANCED)) {
            if(focus) {
                setVisible(true);
            }else {
                super.setVisible(true);
            }
            if(!advancedSearchPanel.isVisible()) {
                basicSearchPanel.showAdvanced();
            }
        }
        if(isShowing()) {
            mainMenuManager.getStandardActions().setSearchPanelShown(isVisible());
        }
    }

    /**
     * Hidden takes priority over the inner panels; otherwise the advanced panel's visibility
     * decides, so basic is also returned when neither inner panel is visible.
     */
    public String getState() {
        if(!isVisible()) {
            return KEY_HIDDEN;
        }
        if(advancedSearchPanel.isVisible()) {
            return KEY_ADVANCED;
        }
        return KEY_BASIC;
    }

    /**
     * Focuses the basic search field if it is visible and enabled, otherwise does nothing.
     */
    public void focusSearchField() {
        if(basicSearchPanel.isVisible() && basicSearchPanel.isEnabled()) {
            basicSearchPanel.focusSearchField();
        }
    }

    /**
     * Making the panel visible also puts focus in the basic field when that field is visible and
     * enabled; hiding moves no focus.
     */
    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);
        if(b) {
            focusSearchField();
        }
    }

    /**
     * Like {@link #setVisible(boolean)} but without calling {@link #focusSearchField()}.
     */
    public void setVisibleNoFocusChange(boolean b) {
        super.setVisible(b);
    }

    /**
     * Each panel gets the listener list that DatabaseServiceModel fires for its query type: basic
     * listeners for BasicSearchQuery, and advanced listeners for AdvancedSearchQueryTerm and
     * CompoundSearchQuery. Passing the same toggle model to both keeps a single include-subfolders
     * setting across a switch.
     */
    public void setModel(DatabaseService service, DatabaseServiceModel model) {
        basicSearchPanel.setModel(service, model.getBasicListeners(), sharedModelForIncludeSubfoldersSearchOption);
        advancedSearchPanel.setModel(service, model.getAdvancedListeners(), sharedModelForIncludeSubfoldersSearchOption);
        service.addWeakDatabaseServiceListener(databaseServiceListener);
    }

    /**
     * Kept in a field for this panel's lifetime and registered on each service passed to setModel.
     */
    private DatabaseServiceListener databaseServiceListener = new SearchPanelClosure3(this);

    public void setDatabasePanel(DatabasePanel databasePanel) {
        basicSearchPanel.setDatabasePanel(databasePanel);
        advancedSearchPanel.setDatabasePanel(databasePanel);
    }

    /**
     * Is this service at ALL capable of advanced search queries?
     * @param service Service to determine if capable of advanced search
     */
    public static boolean isAdvancedSearchable(DatabaseService service) {
        // A service counts as advanced-searchable if it offers at least one query field or at
        // least one extended search option; null arrays count as empty.
        QueryField[] searchFields = service.getSearchFields();
        ExtendedSearchOption[] extendedSearchOptions = service.getExtendedSearchOptions(true);

        return (searchFields != null && searchFields.length > 0) || (extendedSearchOptions != null && extendedSearchOptions.length > 0);
    }

    /**
     * Disabling first drops a visible panel back to basic without moving focus, then disables the
     * basic panel with the reason. Enabling clears the reason. The advanced panel's enabled state
     * is not changed here.
     */
    public void setSearchableStatus(boolean enabled, String reason) {
        if (enabled) {
            basicSearchPanel.setEnabled(true, null);
        } else {
            if(isVisible()) {
                setState(KEY_BASIC, false);
            }
            basicSearchPanel.setEnabled(false, reason);
        }
    }

    /**
     * If a search is running, the action is in its Stop state, so the first call stops it and
     * flips back to Search. The new start is then queued through Utils.invokeLater instead of
     * running at once, so it runs with the action in Search mode.
     */
    public void doBasicSearch(final String searchString, final BasicSearchPanel.MatchType searchType, boolean canChangeSettingPermanently) {
        setState(SearchPanel.KEY_BASIC, true);
        basicSearchPanel.setTermText(searchString, false);
        basicSearchPanel.setSearchMatchType(searchType, canChangeSettingPermanently);
        if (searchOrCancelAction.isCancelAction()) {
            searchOrCancelAction.actionPerformed(new ActionEvent(this,-1,"stop"));
        }
        Utils.invokeLater(new Runnable() {
            public void run() {
                searchOrCancelAction.actionPerformed(new ActionEvent(this,-1,"go"));
            }
        });
    }

    /**
     * A single toggle action: each invocation alternates between running the current panel's
     * search action and running a cancel action, and keeps every registered button's label and
     * tooltip in step.
     */
    public static class SearchOrCancelAction extends AbstractAction {
        private boolean isCancelAction = false;
        private static final String searchDesc = "Search this service for the given keywords and constraints";
        private static final String cancelDesc = "Stop the currently running search";
        public SimpleListenerManager changeListener = new SimpleListenerManager();
        private boolean overrideToolTip = false;



        /**
         * Buttons and their extra tooltip texts are stored at the same index of two parallel
         * lists, which update and setToolTipText rely on when pairing them.
         */
        public void addSearchButton(JButton searchButtonRepresented, String tooltipExtraText) {
            this.searchButtons.add(searchButtonRepresented);
            this.searchButtonsExtraText.add(tooltipExtraText);
        }

        /**
         * Only the search target changes here; the cancel target is chosen when a search starts.
         */
        public void toAdvanced() {
            currentSearchAction = advancedSearchAction;
        }

        public void toBasic() {
            currentSearchAction = basicSearchAction;
        }

        public void setAdvancedActions(Action searchAction, Action cancelAction) {
            this.advancedSearchAction = searchAction;
            advancedCancelAction = cancelAction;
        }

        public void setBasicActions(Action searchAction, Action cancelAction) {
            this.basicSearchAction = searchAction;
            basicCancelAction = cancelAction;
        }

        /**
         * Null restores the default tooltips and lets update manage them again. Any other text is
         * set on every button and survives later update calls until null is passed. The extra text
         * is appended to the search description only, never to the Stop description.
         */
        public void setToolTipText(String newTooltip) {
            if (newTooltip == null) {
                //By default just add the "extra" text to the tooltip
                int sz = searchButtons.size();
                for (int i=0; i < sz;i++) {
                    searchButtons.get(i).setToolTipText(isCancelAction ? cancelDesc : searchDesc + searchButtonsExtraText.get(i));
                }

                overrideToolTip = false;
            } else {
                overrideToolTip = true;
                for (JButton b : searchButtons) {
                    b.setToolTipText(newTooltip);
                }
            }
        }

        private List<JButton> searchButtons = new ArrayList<JButton>();
        private List<String> searchButtonsExtraText = new ArrayList<String>();
        private Action basicSearchAction;
        private Action basicCancelAction;
        private Action advancedCancelAction;
        private Action advancedSearchAction;
        private Action currentSearchAction;
        private Action currentCancelAction;

        private String getName() {
            return isCancelAction ? "Stop" : "Search";
        }

        public boolean isCancelAction() {
            return isCancelAction;
        }

        public void setCancel(boolean cancel) {
            this.isCancelAction = cancel;
            update();
        }

        /**
         * Must run on the event thread. It labels every button Search or Stop, refreshes tooltips
         * unless they are overridden, and then notifies changeListener.
         */
        public void update() {
            Utils.assertEventThread();
            int sz = searchButtons.size();
            for (int i=0; i < sz;i++) {
                JButton b = searchButtons.get(i);
                b.setText(getName());
                if (!overrideToolTip) {
                    b.setToolTipText(isCancelAction ? cancelDesc : searchDesc + searchButtonsExtraText.get(i));
                }
            }
            changeListener.fire();
        }

        /**
         * The cancel action is fixed when a search starts, so switching panels while a search runs
         * still stops the search that was started. The flag is flipped and the buttons relabelled
         * before the delegate runs. For example, in Search mode with the basic panel current, a
         * call records basicCancelAction, switches to Stop, then runs basicSearchAction.
         */
        public void actionPerformed(ActionEvent e) {
            if (!isCancelAction) {
                //starting a search: remember the cancel action that matches the current search action
                if (currentSearchAction == basicSearchAction) {
                    currentCancelAction = basicCancelAction;
                } else if (currentSearchAction == advancedSearchAction) {
                    currentCancelAction = advancedCancelAction;
                }
            }
            isCancelAction = !isCancelAction;
            update();
            if (!isCancelAction) {
                currentCancelAction.actionPerformed(e);
            } else {
                currentSearchAction.actionPerformed(e);
            }

        }
    }
}
