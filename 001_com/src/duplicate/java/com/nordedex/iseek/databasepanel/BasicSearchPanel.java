/*
 * Builds a one-row Swing search bar for a DatabasePanel, with a text field, match-type options, a
 * busy spinner, a Search/Cancel button and optional More Options and Close buttons. The bar is
 * built in setModel, so getSelectedSearchType, setTermText, setSearchMatchType and setEnabled
 * would throw a NullPointerException if called before it. Enter clicks the search button, and the
 * shared SearchOrCancelAction then runs either searchAction or cancelSearchAction. searchAction
 * builds a Query from BasicQueryInput, saves the text to the field's history, logs usage and
 * passes the query to the DatabasePanel. BasicQueryInput re-guesses the match type from the text
 * as the caret moves, until the user picks a type by hand; hiding the panel turns guessing back
 * on.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.HistorySearchField;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.MoreOptionsButton;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Subclasses decide what showAdvanced does; all other layout and search handling is shared here.
 */
public abstract class BasicSearchPanel extends JPanel {
    /**
     * Receives searches, cancels and browse requests. It can be replaced through setDatabasePanel,
     * but isAdvancedSearchable and isBrowsable are read from it only during the first setModel
     * call.
     */
    private DatabasePanel servicePanel;

    /**
     * Shared with the wider search UI; its changeListener fires when it switches between search
     * mode and cancel mode, and the constructor uses that to show or hide the spinner.
     */
    private final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    private JButton searchButton;
    /**
     * Starts out with its long "More Options" text; the resize listener in setModel removes or
     * restores that text to suit the width of the search field.
     */
    private MoreOptionsButton showAdvancedButton = new MoreOptionsButton(true, false);
    private JButton closeSearchButton;
    private JLabel busyIcon;

    //True if the database this panel is searching supports advanced search.  False if the panel is in quick search mode only
    private boolean advancedEnabled = true;
    /**
     * Stays null until the first setModel call creates it.
     */
    private BasicQueryInput queryInput;
    private static final Insets DEFAULT_INSETS = new Insets(0, 0, 0, 10);
    private MainMenuManager menuHelper;
    private static final int MIN_PREFERRED_TEXTFIELD_WIDTH = 150;
    /**
     * Static, so it is measured only once and then shared by every panel; -1 means it has not been
     * measured yet. Holds how many pixels the advanced button loses when its text is removed.
     */
    private static int buttonWidthDifference = -1;

    private DatabaseServiceListener listener;

    public BasicSearchPanel(DatabasePanel databasePanel, SearchPanel.SearchOrCancelAction searchOrCancelAction, MainMenuManager menuHelper) {
        this.menuHelper = menuHelper;
        setBorder(new EmptyBorder(10, 3,10,5));
        this.searchOrCancelAction = searchOrCancelAction;
        busyIcon = GuiUtilities.getAnimatedLoadingThrobber(16);
        final Icon spinnerIcon = busyIcon.getIcon();
        // Spinner on while the action is in cancel mode, meaning a search is running; otherwise it
        // is blanked.
        searchOrCancelAction.changeListener.add(new SimpleListener(){
            public void objectChanged() {
                if(BasicSearchPanel.this.searchOrCancelAction.isCancelAction()) {
                    busyIcon.setIcon(spinnerIcon);
                }else {
                    // The icon is removed but the old preferred size is kept, so the row does not
                    // shift when the spinner disappears and reappears.
                    final Dimension preferredSize = busyIcon.getPreferredSize();
                    busyIcon.setIcon(null);
                    busyIcon.setPreferredSize(preferredSize);
                }
            }
        });

        setOpaque(false);
        setLayout(new GridBagLayout());
        // The button and the Enter key both go through this one action, so they search or cancel
        // depending on the action's current mode.
        searchButton = new JButton(searchOrCancelAction);
        searchOrCancelAction.addSearchButton(searchButton, "");
        // Instance field initializers run before the constructor body, so searchAction and
        // cancelSearchAction already exist at this point.
        searchOrCancelAction.setBasicActions(searchAction, cancelSearchAction);
        closeSearchButton = new GButton("Close");
        // Close hides the parent container, clears the menu's search-visible state and asks the
        // database panel for a browse query. The Escape action in setModel repeats these same
        // three steps.
        closeSearchButton.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                BasicSearchPanel.this.menuHelper.getStandardActions().setSearchVisible(false);
                BasicSearchPanel.this.servicePanel.searchDatabase(((SearchQuery.QueryFactory)null).createBrowseQuery());
            }
        });

        this.servicePanel = databasePanel;
    }

    
    /**
     * Does nothing before setModel has created the input.
     */
    public void focusSearchField() {
        if(queryInput != null) {
            queryInput.focusSearchField();
        }
    }

    public MatchType getSelectedSearchType() {
        return queryInput.getSelectedMatchType();
    }

    /**
     * Registered on whichever ServiceModel is current; setModel moves it from the old model to the
     * new one.
     */
    LifecycleListener modelListener = new BasicSearchFinishedListener(this);

    private boolean modelSet = false;

    private ServiceModel currentModel = null;
    ComponentAdapter visibilityListener;

    /**
     * Only the listener swap runs on every call. Building the layout runs once because of the
     * modelSet guard, so later calls with a different dbService or toggle model keep the first
     * input and the first service listener. The panel must already have a parent, because
     * getParent() is used near the end.
     */
    public void setModel(DatabaseService dbService, ServiceModel dataBaseServiceModel, JToggleButton.ToggleButtonModel toggleButtonModel) {
        if(currentModel != null) {
            currentModel.removeListener(modelListener);
        }
        dataBaseServiceModel.addListener(modelListener);
        currentModel = dataBaseServiceModel;

        if(modelSet) {
            return;
        }
        queryInput = new BasicQueryInput(dbService, null, StandardIcons.search.getIcons().getIcon16());
        queryInput.setSharedModelForIncludeSubfoldersCheckbox(toggleButtonModel);

        // Measures the button's preferred width with its text and without it. If it is 110 px with
        // text and 30 px without, buttonWidthDifference becomes 80, and the long text is then put
        // back.
        if(buttonWidthDifference == -1) {
            int advancedButtonLongTextWidth = (int)showAdvancedButton.getPreferredSize().getWidth();
            showAdvancedButton.setText("","");
            showAdvancedButton.setToolTipText("More Options");
            int advancedButtonShortTextWidth = (int)showAdvancedButton.getPreferredSize().getWidth();
            buttonWidthDifference = advancedButtonLongTextWidth-advancedButtonShortTextWidth;
            showAdvancedButton.setText("More Options", "Fewer Options");
        }

        // Uses two thresholds so the label does not flicker. Below 150 px the text is dropped. It
        // returns only when the field would still be at least 150 px after giving the text back
        // its 80 px, which means 230 px or more. Between 150 and 229 px the current state is kept.
        final ComponentAdapter resizeListener = new ComponentAdapter(){
            public void componentResized(ComponentEvent e) {
                if(queryInput.getSearchTextField().getSize().getWidth() < MIN_PREFERRED_TEXTFIELD_WIDTH) {
                    showAdvancedButton.setText("","");
                    showAdvancedButton.setToolTipText("More Options");
                }else if(queryInput.getSearchTextField().getSize().getWidth()-buttonWidthDifference >= MIN_PREFERRED_TEXTFIELD_WIDTH) {
                    showAdvancedButton.setText("More Options", "Fewer Options");
                    showAdvancedButton.setToolTipText(null);
                }
            }
        };
        queryInput.getSearchTextField().addComponentListener(resizeListener);
        // A zero width means the panel is not laid out yet, and a real resize event will follow.
        // Otherwise the resize check runs now, and passing null is fine because the listener never
        // reads the event.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                if((int)getSize().getWidth() == 0) {
                    //we are not showing, so we will get a resize when we are
                    return;
                }
                resizeListener.componentResized(null);
            }

            public void ancestorRemoved(AncestorEvent event) {
            }

            public void ancestorMoved(AncestorEvent event) {
            }
        });

        // Set before the layout is built, and removeAll clears anything added to this panel before
        // the first setModel call.
        modelSet = true;
        removeAll();

        // Everything goes on a single row: the query input takes all spare width (weightx 1), and
        // the spinner and buttons keep their preferred widths.
        GridBagConstraints c = new GridBagConstraints();
        c.weighty = 0;
        c.insets = new Insets(0, 0, 0, 0);
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1;
        add(queryInput, c);
        c.weightx = 0;
        c.insets = new Insets(0, 5, 0, 5);
        add(busyIcon, c);

        searchButton.setOpaque(false);
        c.weightx = 0; c.fill = GridBagConstraints.HORIZONTAL;
        add(searchButton, c);

        showAdvancedButton.setOpaque(false);
        showAdvancedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAdvanced();
            }
        });
        // The advanced button is added only when the service supports advanced search;
        // advancedEnabled keeps that result.
        advancedEnabled = servicePanel.isAdvancedSearchable();
        if(advancedEnabled) {
            add(showAdvancedButton, c);
        }
        // Stored in a field so the listener stays reachable as long as this panel does, even
        // though it is registered through the weak-listener method.
        listener = new BasicSearchFieldsListener(this, c);
        dbService.addWeakDatabaseServiceListener(listener);

        c.fill = GridBagConstraints.NONE;
        // Close is offered only for browsable services, because closing falls back to a browse
        // query. Escape below follows the same rule.
        if(servicePanel.isBrowsable()) {
            add(closeSearchButton, c);
        }

        // Put the default button action on the text field.
        AbstractAction hitEnterAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                searchButton.doClick();
            }
        };

        // Put the escape key to close query panel.
        AbstractAction closeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                BasicSearchPanel.this.menuHelper.getStandardActions().setSearchVisible(false);
                BasicSearchPanel.this.servicePanel.searchDatabase(((SearchQuery.QueryFactory)null).createBrowseQuery());
            }
        };

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Enter work from any focused child, including
        // inside the query input. doClick goes through the shared action, so while a search is
        // running Enter cancels it instead.
        registerKeyboardAction(hitEnterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        if(servicePanel.isBrowsable()) {
            registerKeyboardAction(closeAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }


        // Guarded so the listener is attached only once. It watches both this panel and its
        // parent, so hiding either one re-enables type guessing for the next time the bar is
        // shown.
        if(visibilityListener == null) {
            visibilityListener = new ComponentAdapter() {
                public void componentHidden(ComponentEvent e) {
                    queryInput.enableTypeGuessing();
                }
            };
            addComponentListener(visibilityListener);
            getParent().addComponentListener(visibilityListener);
        }
    }

    /**
     * The query is built before the text is saved to history, so the query reflects exactly what
     * was typed. The search is handed off only after usage is logged, and revalidate/repaint then
     * refresh the row.
     */
    AbstractAction searchAction = new AbstractAction("Search") {
        public void actionPerformed(ActionEvent ae) {
            Query query = getQuery();
            String text = queryInput.getSearchText();
            queryInput.getSearchTextField().saveDictionaryWord(text);

            repaint();

            logUsageTrackingEvents(query);

            servicePanel.searchDatabase(query);

            revalidate();
            repaint();
        }

        private void logUsageTrackingEvents(Query query) {
            // Logs the runtime class name of the service object.
            String serviceBasicSearchClass = ((Object) BasicSearchPanel.this.servicePanel.getService()).getClass().getName();
            UsageTrackingConstants.logUsage("serviceBasicSearchClass=" + serviceBasicSearchClass);

            // Builds one XML element with matchType, includeSubFolders and databaseClass
            // attributes. String.valueOf turns a missing option into the text "null"; for example,
            // a searchType of "Name" gives matchType="Name".
            Element options = new Element("serviceBasicSearchOptions");
            Object optionVal = query.getExtendedOptionValue("searchType");
            options.setAttribute("matchType", String.valueOf(optionVal));

            optionVal = query.getExtendedOptionValue("includeSubfolders");
            options.setAttribute("includeSubFolders", String.valueOf(optionVal));
                    
            options.setAttribute("databaseClass", serviceBasicSearchClass);

            String serializedOptions = StringUtilities.formatElement(options);

            UsageTrackingConstants.logUsage("serviceBasicSearchOptionsXml=" + serializedOptions);
        }
    };

    private Query getQuery() {
        return queryInput.getQuery();
    }


    /**
     * Selected by the shared action while it is in cancel mode.
     */
    AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent ae) {
            servicePanel.cancelSearch();
        }
    };

    /**
     * Returns an empty string before setModel. Otherwise the text is taken from the built query
     * rather than read straight from the field.
     */
    public String getSearchText(){
        if (queryInput!= null)
            return queryInput.getSearchText();
        else
            return "";
    }
    public void setDatabasePanel(DatabasePanel servicePanel) {
        this.servicePanel = servicePanel;
    }

    public void setTermText(String term, boolean includeSubfolders) {
        queryInput.getSearchTextField().setText(term);
    }


    /**
     * Passing true turns guessing back on afterwards. Passing false leaves it off whenever the
     * combo selection actually changes, because that change reaches the combo listener with
     * settingTypeAutomatically at 0.
     */
    public void setSearchMatchType(MatchType selectedSearchType, boolean allowFurtherMatchTypeGuessing) {
        queryInput.setSelectedMatchType(selectedSearchType, allowFurtherMatchTypeGuessing);
    }

    public abstract void showAdvanced();

    /**
     * The disabling reason goes both to the query input and to the shared action's tooltip;
     * enabling clears the action's tooltip again.
     */
    public void setEnabled(boolean enabled, String reasonForDisabling) {
        super.setEnabled(enabled);
        queryInput.setEnabled(enabled, reasonForDisabling);
        searchButton.setEnabled(enabled);
        showAdvancedButton.setEnabled(enabled);
        if(!enabled) {
            searchOrCancelAction.setToolTipText(reasonForDisabling);
        }else {
            searchOrCancelAction.setToolTipText(null);
        }
    }

    /**
     * Each comboBoxValue must match one of the strings shown in the match-type combo exactly,
     * because getSearchTypeValue maps the selection back by string equality.
     */
    public enum MatchType {
        TEXT_NAME("Name"),
        TEXT_ANY("Any"),
        NUCLEOTIDE_SIMILARITY("Nucleotide Similarity"),
        PROTEIN_SIMILARITY("Protein Similarity");

        private final String comboBoxValue;

        MatchType(String comboBoxValue) {
            this.comboBoxValue = comboBoxValue;
        }

        public String getComboBoxValue() {
            return comboBoxValue;
        }
    }

    /**
     * Holds the search text field and the service's extended options. It tracks the chosen match
     * type and switches it automatically between text and similarity searches as the text changes.
     */
    public static class BasicQueryInput extends QueryInputComponent {
        private final HistorySearchField searchTextField;
        /**
         * Turned off when the user picks a type in the combo; turned back on by enableTypeGuessing
         * or by setSelectedMatchType with true.
         */
        private boolean typeGuessingEnabled = true;
        /** Keeps track of whether the system is currently setting the type as a result of the
         * search terms changing, as opposed to as a result of the user forcing the type in the match criteria combo. */
        private int settingTypeAutomatically = 0;
        private final DatabaseService databaseService;

        /** Remembered so it can be restored instead of a similarity search when the text no longer looks like a sequence */
        private MatchType lastSearchTypeThatIsNotSimilaritySearch = null;

        /**
         * Stays null until a combo with the match-type label has been found while the layout is
         * built.
         */
        private MatchType selectedSearchType = null;
        private final Icon icon;

        public BasicQueryInput(DatabaseService databaseService, Query query) {
            this(databaseService, query, null);
        }

        /**
         * Only a BasicSearchQuery fills in the text field. Any other query still reaches
         * initializeExtendedInputAndLayout to set the extended options.
         */
        public BasicQueryInput(DatabaseService databaseService, Query query, @Nullable Icon icon) {
            this.databaseService = databaseService;
            this.icon = icon;

            BasicSearchQuery searchQuery = null;
            if (query instanceof BasicSearchQuery) {
                searchQuery = (BasicSearchQuery) query;
            }

            searchTextField = new HistorySearchField("searchHistory", "Enter search text");

            // Selecting all text when the field gains focus means the next keystroke replaces the
            // old search instead of adding to it.
            searchTextField.addFocusListener(new FocusListener() {
                public void focusGained(FocusEvent e) {
                    final int length = searchTextField.getText().length();
                    if(length > 0) {
                        searchTextField.setSelectionStart(0);
                        searchTextField.setSelectionEnd(length);
                    }
                }

                public void focusLost(FocusEvent e) {
                }
            });
            if (searchQuery != null) {
                searchTextField.setText(searchQuery.getSearchText());
            }

            initializeExtendedInputAndLayout(query, icon);
        }


        /**
         * Rebuilds from the current query on the event thread, so option values already entered
         * are passed back into the new components.
         */
        @Override
        public void reloadExtendedOptions() {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    initializeExtendedInputAndLayout(getQuery(), icon);
                }
            });
        }

        /**
         * Clears and rebuilds the whole row: first the text field, with the icon wrapper when an
         * icon is given, then the aux component of each extended option. The match-type combo is
         * recognised by its label, and the throwaway TextOrSimilaritySearchOption is created only
         * to read that label.
         */
        private void initializeExtendedInputAndLayout(Query query, @Nullable Icon icon) {
            removeAll();
            setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.weighty = 0;
            c.insets = DEFAULT_INSETS;
            c.fill = GridBagConstraints.BOTH;
            c.weightx = 0;

            List<LabeledComponent> userInputComponents = getExtendedComponents(databaseService, false, query);

            c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
            c.insets = new Insets(0, 4, 0, 10);
            if (icon != null) {
                add(new HistorySearchFieldWithIcon(searchTextField, icon), c);
            } else {
                add(searchTextField, c);
            }

            c.insets = BasicSearchPanel.DEFAULT_INSETS; c.ipady = 0; c.weightx = 0;
            for(final LabeledComponent input : userInputComponents) {
                JComponent component = input.getComponent();
                // The match type combo is tracked so that type guessing can follow user changes.
                if(component instanceof GComboBox) {
                    String labelForMatchTypeCombo = new TextOrSimilaritySearchOption("dummy").getLabel();
                    final String label = input.getLabel();
                    if(label.equals(labelForMatchTypeCombo)) {
                        final GComboBox<String> matchTypeCombo = (GComboBox<String>)component;
                        // Records the combo's current selection at once, so selectedSearchType is
                        // correct before any change event arrives.
                        updateSearchType(matchTypeCombo);
                        matchTypeCombo.addItemListener(e -> {
                            // Only SELECTED events count. If settingTypeAutomatically is 0, the
                            // change came from outside detectSearchType, so guessing stops and the
                            // user's choice is kept.
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                if (settingTypeAutomatically == 0) {
                                    typeGuessingEnabled = false;
                                }
                                updateSearchType(matchTypeCombo);
                            }
                        });
                    }
                }
                add(input.getAuxComponent(), c);
            }
            searchTextField.addCaretListener(e -> detectSearchType());

            revalidate();
            repaint();
        }

        /**
         * Remembers the last selection that was not a similarity type, so detectSearchType can
         * restore it once the text no longer looks like a sequence.
         */
        private void updateSearchType(GComboBox<?> matchTypeCombo) {
            final MatchType searchType = getSearchTypeValue(matchTypeCombo);
            if(searchType != MatchType.NUCLEOTIDE_SIMILARITY && searchType != MatchType.PROTEIN_SIMILARITY) {
                lastSearchTypeThatIsNotSimilaritySearch = searchType;
            }
            selectedSearchType = searchType;
        }

        /**
         * Maps the combo's string back to a MatchType; for example "Any" gives TEXT_ANY. A value
         * that is not a String, or that matches no constant, throws.
         */
        private MatchType getSearchTypeValue(GComboBox<?> matchTypeComboBox) {
            final Object selectedItem = matchTypeComboBox.getSelectedItem();
            if (!(selectedItem instanceof String)) {
                throw new IllegalStateException("Unexpected value type in match type combo. Got=" + selectedItem.getClass() + ", expected=" + String.class.toString());
            }
            MatchType selectedTypeValue = null;
            for (MatchType type : MatchType.values()) {
                if (type.getComboBoxValue().equals(selectedItem)) {
                    selectedTypeValue = type;
                    break;
                }
            }
            if (selectedTypeValue == null) {
                throw new IllegalStateException("Selected match criteria type is not supported. Got=" + selectedItem);
            }
            return selectedTypeValue;
        }

        /**
         * Empty text skips the service-specific branch and returns a query with an empty string
         * plus the current options. Writable services can instead get a name field query.
         */
        @Override
        public Query getQuery() {
            String searchText = searchTextField.getText();
            if(searchText.isEmpty()) {
                Map<String, Object> basic = getExtendedOptionsValues(false);
                return ((SearchQuery.QueryFactory)null).createQuery("", basic);
            }

            Map<String, Object> options = getExtendedOptionsValues(false);
            Query query;
            if (databaseService instanceof WritableDatabaseService) {
                query = getDatabaseServiceQuery(searchText, options);
            } else {
                query = getDefaultQuery(searchText, options);
            }
            return Objects.requireNonNull(query);
        }

        private Query getDefaultQuery(String searchText, Map<String, Object> options) {
            return ((SearchQuery.QueryFactory) null).createQuery(searchText, options);
        }

        /**
         * Uses the first GComboBox in basicExtendedInputComponents. The two extra options are
         * added only when a combo exists. A "Name" selection gives a NAME_FIELD CONTAINS query;
         * any other selection falls back to a general text query.
         */
        private Query getDatabaseServiceQuery(String searchText, Map<String, Object> options) {
            GComboBox<?> combo = null;
            for (JComponent component : basicExtendedInputComponents.values()) {
                if (component instanceof GComboBox<?>) {
                    combo = (GComboBox<?>) component;
                    break;
                }
            }
            if (combo != null) {
                options.put("processSpecialQuerySymbols", true);
                options.put("wholeWordsOnly", false);
                Object selectedSearchType = combo.getSelectedItem();
                if ("Name".equals(selectedSearchType)) {
                    return Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.CONTAINS, new Object[]{searchText}, options);
                }
            }
            return ((SearchQuery.QueryFactory) null).createQuery(searchText, options);
        }

        /**
         * The history popup is off while focus moves and selectAll runs. Turning it back on is
         * queued behind this task, so it runs after the focus request has been handled.
         */
        public void focusSearchField() {
            Utils.invokeLater(() -> {
                if (searchTextField != null) {
                    searchTextField.setPopupEnabled(false);
                    searchTextField.requestFocusInWindow();
                    searchTextField.selectAll();

                    // Re-enable the history popup once focus has settled.
                    Utils.invokeLater(() -> searchTextField.setPopupEnabled(true));
                }
            });
        }
        
        public HistorySearchField getSearchTextField() {
            return searchTextField;
        }

        /**
         * The counter is raised around the automatic change, so the combo listener knows the
         * change was not made by the user and leaves guessing on. The text is read through
         * getSearchText, which means through the built query.
         */
        private void detectSearchType() {
            if(!typeGuessingEnabled) {
                return;
            }
            settingTypeAutomatically++;
            MatchType guess = guessSearchMatchType(getSearchText());
            // Sequence-like text switches to the matching similarity type. Plain text restores the
            // last non-similarity type, or uses TEXT_ANY if there was none.
            if(guess == MatchType.NUCLEOTIDE_SIMILARITY || guess == MatchType.PROTEIN_SIMILARITY) {
                setSelectedMatchType(guess, true);
            } else if(guess == MatchType.TEXT_ANY) {
                // if a type other than a similarity search was chosen before, restore it
                if(lastSearchTypeThatIsNotSimilaritySearch != null){
                    setSelectedMatchType(lastSearchTypeThatIsNotSimilaritySearch, true);
                } else {
                    setSelectedMatchType(guess, true);
                }
            }
            settingTypeAutomatically--;
        }

        /**
         * Length limits: amino-acid text needs more than 3 characters and nucleotide text more
         * than 10. A 4-character amino-acid string gives PROTEIN_SIMILARITY; a 10-character
         * nucleotide string stays TEXT_ANY.
         */
        public static MatchType guessSearchMatchType(String searchValue) {
            SequenceType type = Utils.guessSequenceType(searchValue);
            if(type == SequenceType.AMINO_ACID && searchValue.length() > 3) {
                return MatchType.PROTEIN_SIMILARITY;
            }else if(type == SequenceType.NUCLEOTIDE && searchValue.length() > 10) {
                return MatchType.NUCLEOTIDE_SIMILARITY;
            }
            return MatchType.TEXT_ANY;
        }

        /**
         * Sets every GComboBox among the extended inputs to the type's combo string. That fires
         * the item listener, which updates selectedSearchType.
         */
        private void setSelectedMatchType(MatchType guess, boolean allowFurtherMatchTypeGuessing) {
            for(String key : basicExtendedInputComponents.keySet()) {
                JComponent comp = basicExtendedInputComponents.get(key);
                if(comp instanceof GComboBox) {
                    GComboBox<String> combo = (GComboBox<String>) comp;
                    combo.setSelectedItem(guess.getComboBoxValue());
                    combo.repaint();
                }
            }
            if(allowFurtherMatchTypeGuessing) {
                typeGuessingEnabled = true;
            }            
        }

        /**
         * Reads the term back from the built query: from the search text of a BasicSearchQuery, or
         * from the first value of a similarity or field query. Any other query type throws.
         */
        public String getSearchText() {
            Query query = getQuery();
            String term;
            if (query instanceof BasicSearchQuery) {
                term = ((BasicSearchQuery) query).getSearchText();
            } else if (query instanceof SearchQuery.SimilarityQuery) {
                term = (String)((SearchQuery.SimilarityQuery) query).getValues()[0];
            } else if (query instanceof SearchQuery.FieldQuery) {
                term = (String)((SearchQuery.FieldQuery) query).getValues()[0];
            } else {
                throw new RuntimeException("unsupported basic search type: "+query.getClass());
            }
            return term;
        }

        /**
         * Called by the outer panel's visibility listener when the panel or its parent is hidden.
         */
        public void enableTypeGuessing() {
            typeGuessingEnabled = true;
        }

        /**
         * Set on the field when it is enabled again, in place of the disabling reason.
         */
        private String toolTip = null;

        public void setEnabled(boolean enabled, String reasonForDisabling) {
            if(!enabled) {
                searchTextField.setEnabled(enabled, reasonForDisabling);
            }else {
                searchTextField.setEnabled(enabled, toolTip);
            }
        }

        /**
         * Null until a match-type combo has been seen.
         */
        public MatchType getSelectedMatchType() {
            return selectedSearchType;
        }
    }

    /**
     * Moves the field's own border onto this wrapper and puts the icon to its left, with the
     * field's background, so the icon appears to sit inside the text box.
     */
    private static final class HistorySearchFieldWithIcon extends JPanel {

        public HistorySearchFieldWithIcon(HistorySearchField searchTextField, @Nonnull Icon icon) {
            Objects.requireNonNull(icon, "Icon must not be null. If no icons are needed, instantiate HistorySearchField directly instead.");
            setBorder(BorderFactory.createCompoundBorder(searchTextField.getBorder(), BorderFactory.createEmptyBorder(1, 2, 1, 2)));
            setLayout(new BorderLayout());
            searchTextField.setBorder(null);
            setBackground(searchTextField.getBackground());
            add(searchTextField, BorderLayout.CENTER);
            JLabel iconLabel = new JLabel();
            iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));
            iconLabel.setIcon(icon);
            add(iconLabel, BorderLayout.WEST);
        }
    }

    /**
     * Returns null before setModel has run.
     */
    public QueryInputComponent getQueryInput() {
        return queryInput;
    }
}
