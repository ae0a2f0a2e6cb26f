/*
 * Switches a database search area between a basic and an advanced search panel that share one
 * SearchOrCancelAction, so one button state decides whether a click starts or stops a search. Each
 * child is an anonymous subclass whose showAdvanced or showBasic copies the current term across,
 * repoints the shared action and swaps which child is visible. setState and getState map three
 * string keys onto the visibility of this panel and its children. setModel connects both children
 * to a database service and listens for searchable-status changes, which disable the basic panel
 * and force the basic view.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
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
 * Makes basic/advanced search panels available along with a search/cancel button to handle basic/advanced search changes.
 */
public class SearchPanel extends JPanel {

    private final BasicSearchPanel basicSearchPanel;
    private final AdvancedSearchPanel advancedSearchPanel;
    private final SearchOrCancelAction searchOrCancelAction;

    /**
     * Keys accepted by setState and returned by getState; setState ignores any other key except
     * for the menu sync at its end.
     */
    public static final String KEY_HIDDEN = "hidden";
    public static final String KEY_BASIC = "basic";
    public static final String KEY_ADVANCED = "advanced";
    private MainMenuManager menuHelper;

    public SearchPanel(final DatabasePanel databasePanel, MainMenuManager menuHelper, boolean showAdvancedByDefault) {
        this.menuHelper = menuHelper;
        // Created before either child because both child constructors receive it.
        searchOrCancelAction = new SearchOrCancelAction();
        setLayout(new BorderLayout());
        setBorder(new MatteBorder(0, 0, 1, 0, UI.General.getBorderDarkColor()));
        basicSearchPanel = new BasicSearchPanel(databasePanel, searchOrCancelAction, menuHelper) {
            @Override
            public void showAdvanced() {
                // The basic term and match type are carried over so the advanced view opens with
                // the same query.
                String termText = getSearchText();
                MatchType matchType = getSelectedSearchType();
                advancedSearchPanel.setTermText(termText, matchType);
                // The shared action is repointed before the swap, so the next click runs the
                // advanced search action; setVisible here hides the basic child itself, not
                // SearchPanel.
                searchOrCancelAction.toAdvanced();
                setVisible(false);
                advancedSearchPanel.setVisible(true);

            }
        };
        advancedSearchPanel = new AdvancedSearchPanel(databasePanel, searchOrCancelAction, menuHelper) {
            @Override
            public void showBasic() {
                String searchText = getMainTermText();
                // Only the advanced panel's main term text is copied back into the basic field.
                basicSearchPanel.setTermText(searchText, false);
                searchOrCancelAction.toBasic();
                setVisible(false);
                basicSearchPanel.setVisible(true);
                basicSearchPanel.focusSearchField();
            }
        };

        // Exactly one child starts visible, and the action's current search action is set to match
        // it.
        if(showAdvancedByDefault) {
            searchOrCancelAction.toAdvanced();
            basicSearchPanel.setVisible(false);
        } else {
            advancedSearchPanel.setVisible(false);
            searchOrCancelAction.toBasic();
        }
        // update asserts the event dispatch thread, so this panel must be built on it.
        searchOrCancelAction.update();


        // BorderLayout lays out only visible components, so the hidden child takes no space.
        add(basicSearchPanel, BorderLayout.SOUTH);
        add(advancedSearchPanel, BorderLayout.NORTH);
    }

    /**
     * With focusSearchField true, the overridden setVisible also focuses the basic field; false
     * calls super to leave focus alone.
     */
    public void setState(String key, boolean focusSearchField) {
        if (key.equals(KEY_HIDDEN)) {
            setVisible(false);
        }
        if (key.equals(KEY_BASIC)) {
            if (focusSearchField){
                setVisible(true);
            }
            else{
                super.setVisible(true);
            }
            // Switching goes through the visible child's show method so the term is copied and the
            // shared action repointed; showBasic focuses the basic field even when
            // focusSearchField is false.
            if(!basicSearchPanel.isVisible()){
               advancedSearchPanel.showBasic();
            }
        }
        if (key.equals(KEY_ADVANCED)) {
            if (focusSearchField){
                setVisible(true);
            }
            else{
                super.setVisible(true);
            }
            if(!advancedSearchPanel.isVisible()){
                basicSearchPanel.showAdvanced();
            }
        }
        // isShowing also requires every ancestor to be displayed, so the menu's search toggle is
        // synced only while the panel is on screen.
        if (isShowing()) {
            menuHelper.getStandardActions().setSearchSelected(isVisible());
        }
    }

    /**
     * Hidden takes priority over which child is visible.
     */
    public String getState() {
        if (!isVisible()) {
            return KEY_HIDDEN;
        }
        if (advancedSearchPanel.isVisible()) {
            return KEY_ADVANCED;
        }
        return KEY_BASIC;
    }

    /**
     * Only the basic field is ever focused; in the advanced view or with the basic panel disabled
     * nothing happens.
     */
    public void focusSearchField() {
        if (basicSearchPanel.isVisible() && basicSearchPanel.isEnabled()) {
            basicSearchPanel.focusSearchField();
        }
    }


    /**
     * Every call that shows this panel also focuses the basic field; setVisibleNoFocusChange
     * bypasses that.
     */
    @Override
    public void setVisible(boolean isVisible){
        super.setVisible(isVisible);
        if(isVisible){
            focusSearchField();
        }
    }

    public void setVisibleNoFocusChange(boolean visible){
        super.setVisible(visible);
    }

    public void setModel(DatabaseService dbService, DatabaseServiceModel dbServiceModel) {
        // Both children get the same toggle model, so the include-subfolders option stays in step
        // across views.
        basicSearchPanel.setModel(dbService, dbServiceModel.getBasicListeners(), includeSubfoldersSearchOptionSharedModel);
        advancedSearchPanel.setModel(dbService, dbServiceModel.getAdvancedListeners(), includeSubfoldersSearchOptionSharedModel);

        // The listener is kept in a field, so it stays reachable as long as this panel while
        // registered through the weak-listener method.
        dbService.addWeakDatabaseServiceListener(databaseServiceListener);
    }

    /**
     * Instance field initializers run before the constructor body, so this model exists before
     * setModel can be called.
     */
    private final JToggleButton.ToggleButtonModel includeSubfoldersSearchOptionSharedModel = new JToggleButton.ToggleButtonModel();

    private DatabaseServiceListener databaseServiceListener = new DatabaseServiceListener() {
        @Override
        public void searchableStatusChanged(final boolean isSearchable, final String message) {
            // Status changes may arrive off the event dispatch thread; setSearchableStatus touches
            // Swing components, so it is run on that thread.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    setSearchableStatus(isSearchable, message);
                }
            });
        }
    };

    public void setDatabasePanel(DatabasePanel dbPanel) {
        basicSearchPanel.setDatabasePanel(dbPanel);
        advancedSearchPanel.setDatabasePanel(dbPanel);
    }

    /**
     * True if either array has an element: no query fields but one extended option gives true,
     * both null or empty gives false.
     */
    public static boolean isAdvancedSearchable(DatabaseService dbService) {
        QueryField[] queryFields = dbService.getSearchFields();
        ExtendedSearchOption[] extendedOptions = dbService.getExtendedSearchOptions(true);
        return (queryFields != null && queryFields.length > 0) ||
                (extendedOptions != null && extendedOptions.length > 0);
    }

    /**
     * When not searchable, a visible panel is first forced to the basic view without a focus
     * change, then the basic panel is disabled with the message.
     */
    public void setSearchableStatus(boolean isSearchable, String message) {
        if (isSearchable) {
            basicSearchPanel.setEnabled(true, null);
        } else {
            if (isVisible()) {
                setState(KEY_BASIC, false);
            }
            basicSearchPanel.setEnabled(false, message);
        }
    }

    /**
     * If a search is running, the "stop" event toggles to search mode and runs the recorded cancel
     * action; the "go" event is queued to run later and then toggles back to cancel mode and runs
     * the current search action, which setState has just made the basic one.
     */
    public void doBasicSearch(String searchText, BasicSearchPanel.MatchType matchType, boolean allowFurtherMatchTypeGuessing) {
        setState(KEY_BASIC, true);
        basicSearchPanel.setTermText(searchText, false);
        basicSearchPanel.setSearchMatchType(matchType, allowFurtherMatchTypeGuessing);
        if(searchOrCancelAction.isCancelAction()) {
            searchOrCancelAction.actionPerformed(new ActionEvent(this, -1, "stop"));
        }
        Utils.invokeLater(new Runnable() {
            public void run() {
                searchOrCancelAction.actionPerformed(new ActionEvent(this, -1, "go"));
            }
        });

    }

    /**
     * One instance drives several buttons; isCancelAction true means a search is running and the
     * buttons read "Stop".
     */
    public static class SearchOrCancelAction extends AbstractAction {
        private boolean isCancelAction = false;
        private static final String searchDesc = "Search this service for the given keywords and constraints";
        private static final String cancelDesc = "Stop the currently running search";
        /**
         * Fired at the end of every update, after all button labels and tooltips are refreshed.
         */
        public SimpleListenerManager changeListener = new SimpleListenerManager();
        private boolean overrideToolTip = false;

        /**
         * @param searchButton the button that might be clicked
         * @param extraDescriptionForSearchButton extra text appended to the search description in the search button's tooltip.
         */
        public void addSearchButton(JButton searchButton, String extraDescriptionForSearchButton) {
            // The two lists are parallel: extra text at index i belongs to button i in
            // setToolTipText and update.
            searchButtons.add(searchButton);
            searchButtonsExtraText.add(extraDescriptionForSearchButton);
        }

        /**
         * Call this to inform the SearchOrCancelAction, that the "Advanced" view is now showing.
         * Basic and Advanced views can have separate Search and Cancel Actions. To keep track of which actions
         * we should call, we call these methods to notify SearchOrCancelAction of which one is currently showing.
         */
        public void toAdvanced() {
            // Only the search side changes; the cancel action is picked when a search starts, so
            // switching views mid-search still cancels with the action that started it.
            currentSearchAction = advancedSearchAction;
        }

        public void toBasic() {
             currentSearchAction = basicSearchAction;
        }

        public void setAdvancedActions(Action advancedSearchAction, Action advancedCancelAction) {
            this.advancedSearchAction = advancedSearchAction;
            this.advancedCancelAction = advancedCancelAction;
        }

        public void setBasicActions(Action basicSearchAction, Action basicCancelAction) {
            this.basicSearchAction = basicSearchAction;
            this.basicCancelAction = basicCancelAction;
        }

        /**
         * Null restores the per-button default descriptions and lets update manage tooltips again;
         * any other text is put on all buttons and kept through updates until null is passed.
         */
        public void setToolTipText(String toolTip) {
            if(toolTip == null) {
                int size = searchButtons.size();
                for (int i = 0; i < size; i++) {
                    String description = isCancelAction ? cancelDesc : (searchDesc + searchButtonsExtraText.get(i));
                    searchButtons.get(i).setToolTipText(description);
                }
                overrideToolTip = false;
            } else {
                overrideToolTip = true;
                for (JButton button : searchButtons) {
                    button.setToolTipText(toolTip);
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

        /**
         * Changes the mode and refreshes the buttons without running a search or cancel action.
         */
        public void setCancel(boolean value) {
            isCancelAction = value;
            update();
        }

        public void update() {
            Utils.assertEventDispatchThread();
            int size = searchButtons.size();
            for(int i = 0; i < size; i++) {
                JButton button = searchButtons.get(i);
                button.setText(getName());
                if(!overrideToolTip) {
                    String description = isCancelAction ? cancelDesc : (searchDesc + searchButtonsExtraText.get(i));
                    button.setToolTipText(description);
                }

            }

            changeListener.fire();
        }

        /**
         * Trace: when idle the cancel action for the current view is recorded, the flag becomes
         * true, the buttons read "Stop" and the current search action runs; when running the flag
         * becomes false, the buttons read "Search" and the recorded cancel action runs.
         */
        public void actionPerformed(ActionEvent e) {
            if(!isCancelAction) {
                if(currentSearchAction == basicSearchAction) {
                    currentCancelAction = basicCancelAction;
                } else if(currentSearchAction == advancedSearchAction) {
                    currentCancelAction = advancedCancelAction;
                }
            }
            isCancelAction = !isCancelAction;
            update();
            if(!isCancelAction) {
                currentCancelAction.actionPerformed(e);
            } else {
                currentSearchAction.actionPerformed(e);
            }
        }

    }

}
