/*
 * Builds a one-row search bar for a database panel: a BasicQueryInput (search field plus the
 * service's extended options), a busy throbber, the shared search/cancel button, and optional More
 * Options and Close buttons. setModel creates queryInput and lays out the row on its first call,
 * so getSearchText returns "" and focusSearchField does nothing before that, while several other
 * methods dereference queryInput and need setModel to have run. A search reads the query from
 * queryInput, saves the text to the field's history, logs usage and passes the query to
 * servicePanel.searchDatabase. BasicQueryInput guesses the match type as the user types and sets
 * the match-type combo. A counter tells those automatic changes apart from the user's own picks,
 * and a user pick turns guessing off until the panel is hidden or a type is forced back on.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jebl.evolution.sequences.SequenceType;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Subclasses supply showAdvanced, which the More Options button calls; everything else about the
 * row is built here and in setModel.
 */
public abstract class BasicSearchPanel extends JPanel {
    /**
     * Read by the listeners and actions only when they fire, so setDatabasePanel redirects
     * searches, cancels and the Close action to the new panel.
     */
    DatabasePanel servicePanel;
    final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    private JButton searchButton;
    /**
     * Its text switches between the full "More Options"/"Fewer Options" labels and empty labels
     * with a tooltip, depending on how wide the search field is.
     */
    MoreOptionsButton showAdvancedButton = new MoreOptionsButton(true, false);
    JButton closeSearchButton;
    private JLabel busyIcon;
    /**
     * Stays true until setModel replaces it with servicePanel.isAdvancedSearchable(); it decides
     * whether the More Options button is added to the row.
     */
    boolean advancedEnabled = true;
    BasicQueryInput queryInput;
    /**
     * Leaves a 10 pixel gap to the right of each extended option component in BasicQueryInput.
     */
    private static final Insets DEFAULT_INSETS = new Insets(0, 0, 0, 10);
    private MainMenuManager menuHelper;
    /**
     * Below this width the More Options button loses its text, which gives the search field more
     * room.
     */
    private static final int MIN_PREFERRED_TEXTFIELD_WIDTH = 150;
    /**
     * Static, so every panel shares it; the first setModel call measures it and -1 means it has
     * not been measured yet.
     */
    private static int buttonWidthDifference = -1;  // the amount of space taken up by the buttons text
    /**
     * Keeps a reference on the panel to the listener registered with the service in setModel.
     */
    private DatabaseServiceListener listener;

    public BasicSearchPanel(DatabasePanel browsePanel, SearchPanel.SearchOrCancelAction searchOrCancelAction, MainMenuManager menuHelper) {
        this.menuHelper = menuHelper;
        setBorder(new EmptyBorder(10, 3, 10, 5));

        this.searchOrCancelAction = searchOrCancelAction;
        // The animated icon is stored once so that it can be put back each time the action
        // switches into cancel mode, that is, while a search runs.
        busyIcon = GuiUtilities.getAnimatedLoadingThrobber(16);
        final Icon busyIconAnimation = busyIcon.getIcon();
        searchOrCancelAction.changeListener.add(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (BasicSearchPanel.this.searchOrCancelAction.isCancelAction()) {
                    busyIcon.setIcon(busyIconAnimation);
                } else {
                    // The preferred size is saved and set again after the icon is removed, so the
                    // throbber keeps its space and the buttons do not shift when a search starts
                    // or stops.
                    Dimension oldSize = busyIcon.getPreferredSize();
                    busyIcon.setIcon(null);
                    busyIcon.setPreferredSize(oldSize);
                }
            }
        });

        setOpaque(false);
        setLayout(new GridBagLayout());

        // Instance field initializers run before this constructor body, so searchAction and
        // cancelSearchAction already exist when they are handed to the shared action.
        searchButton = new JButton(searchOrCancelAction);
        searchOrCancelAction.addSearchButton(searchButton, "");
        searchOrCancelAction.setBasicActions(searchAction, cancelSearchAction);

        closeSearchButton = new GButton("Close");
        // Close hides the container that holds this panel, unticks the search menu item and runs a
        // browse query so the list shows the browse results again.
        closeSearchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                BasicSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);
                BasicSearchPanel.this.servicePanel.searchDatabase(SearchQuery.Factory.createBrowseQuery());
            }
        });

        this.servicePanel = browsePanel;
    }

    public void focusSearchField() {
        if (queryInput != null) {
            queryInput.focusSearchField();
        }
    }

    public MatchType getSelectedSearchType() {
        return queryInput.getSelectedMatchType();
    }

    /**
     * One listener instance is reused so that setModel can remove it from the previous model
     * before adding it to the next one.
     */
    SearchListener modelListener = new BasicSearchFinishedListener(this);
    private boolean modelSet = false;
    private SearchListenerManager currentModel = null;
    ComponentAdapter visibilityListener;

    /**
     * this only needs to be set once per search panel
     */
    public void setModel(DatabaseService service, SearchListenerManager model, JToggleButton.ToggleButtonModel sharedIncludeSubFoldersModel) {
        // Each call moves the listener to the new model. Only the first call builds the input and
        // the layout, because later calls return once modelSet is true. For example, a second call
        // with another model removes the listener from the old model, adds it to the new one and
        // returns.
        if (currentModel != null) {
            currentModel.removeListener(modelListener);
        }
        model.addListener(modelListener);
        currentModel = model;
        if (modelSet) {
            return;
        }
        // A null query gives an empty search field, and the 16-pixel search icon is drawn inside
        // it.
        queryInput = new BasicQueryInput(service, null, StandardIcons.search.getIcons().getIcon16());
        queryInput.setSharedModelForIncludeSubfoldersCheckbox(sharedIncludeSubFoldersModel);
        // Finds how much width the labels add by measuring the button with and without them. For
        // example, 120 with text and 30 without gives 90. The labels are then restored.
        if (buttonWidthDifference == -1) {
            int w = (int)showAdvancedButton.getPreferredSize().getWidth();
            showAdvancedButton.setText("", "");
            showAdvancedButton.setToolTipText("More Options");
            buttonWidthDifference = w - (int)showAdvancedButton.getPreferredSize().getWidth();
            showAdvancedButton.setText("More Options", "Fewer Options");
        }
        // Uses hysteresis: the button collapses when the field is narrower than 150, but expands
        // only when the field would still be at least 150 after losing the label width. With a
        // difference of 90, a 140-wide field collapses it, and a 200-wide field leaves it
        // collapsed because 110 is below 150. A 240-wide field expands it. Widths from 150 to 239
        // keep the current state, so the button does not flip on every resize.
        final ComponentAdapter resizeListener = new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                if (queryInput.getSearchTextField().getSize().getWidth() < MIN_PREFERRED_TEXTFIELD_WIDTH) {
                    showAdvancedButton.setText("", "");
                    showAdvancedButton.setToolTipText("More Options");
                } else if (queryInput.getSearchTextField().getSize().getWidth() - buttonWidthDifference >= MIN_PREFERRED_TEXTFIELD_WIDTH) {
                    showAdvancedButton.setText("More Options", "Fewer Options");
                    showAdvancedButton.setToolTipText(null);
                }
            };
        };
        queryInput.getSearchTextField().addComponentListener(resizeListener);
        // When the panel is attached to a window, the check runs again so the button matches the
        // field's width. A zero width means there has been no layout yet, so the check is skipped.
        // The event argument is not read, so null is passed.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent event) {
                if ((int)getSize().getWidth() == 0)
                    return;
                resizeListener.componentResized(null);
            }
            public void ancestorRemoved(AncestorEvent event) {}
            public void ancestorMoved(AncestorEvent event) {}
        });

        // Set before the layout is built, so every later setModel call only swaps the model
        // listener.
        modelSet = true;
        removeAll();
        // The query input takes all extra horizontal space (weightx 1), and the throbber and the
        // buttons keep their preferred widths.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weighty = 0.0;
        constraints.insets = new Insets(0,0,0,0);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        add(queryInput, constraints);
        constraints.weightx = 0.0;
        constraints.insets = new Insets(0,5,0,5);
        add(busyIcon, constraints);
        searchButton.setOpaque(false);
        constraints.weightx = 0.0;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(searchButton, constraints);
        showAdvancedButton.setOpaque(false);
        showAdvancedButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showAdvanced();
            }
        });
        advancedEnabled = servicePanel.isAdvancedSearchable();
        if (advancedEnabled) {
            add(showAdvancedButton, constraints);
        }
        // The listener receives the same constraints object, which the next line changes to fill
        // NONE, so it sees whatever state the object holds when it uses it.
        listener = new BasicSearchFieldsListener(this, constraints);
        service.addWeakDatabaseServiceListener(listener);
        constraints.fill = GridBagConstraints.NONE;
        if (servicePanel.isBrowsable()) {
            add(closeSearchButton, constraints);
        }

        // Enter pressed anywhere inside the panel clicks the search button, so it goes through the
        // shared action in whichever mode that action is in.
        AbstractAction enterAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                searchButton.doClick();
            }
        };
        // Escape does the same as the Close button and is registered only for browsable panels,
        // the same case in which Close is shown.
        AbstractAction escapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                getParent().setVisible(false);
                BasicSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);
                BasicSearchPanel.this.servicePanel.searchDatabase(SearchQuery.Factory.createBrowseQuery());
            }
        };
        registerKeyboardAction(enterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        if (servicePanel.isBrowsable()) {
            registerKeyboardAction(escapeAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        // The null check prevents duplicate registration. The listener is added to the parent as
        // well, because Close hides the parent, and hiding a parent does not fire componentHidden
        // on its children. getParent() must be non-null when setModel first runs.
        if (visibilityListener == null) {
            visibilityListener = new ComponentAdapter() {
                @Override
                public void componentHidden(ComponentEvent e) {
                    queryInput.enableTypeGuessing();
                }
            };
            addComponentListener(visibilityListener);
            getParent().addComponentListener(visibilityListener);
        }
    }

    AbstractAction searchAction = new AbstractAction("Search") {
        public void actionPerformed(ActionEvent event) {
            // The query is built before the text is saved to the history, and the text is read
            // through getSearchText, which builds the query a second time.
            Query query = getQuery();
            String enteredSearchText = queryInput.getSearchText();
            queryInput.getSearchTextField().saveDictionaryWord(enteredSearchText);
            repaint();
            logUsageTrackingEvents(query);
            servicePanel.searchDatabase(query);
            revalidate();
            repaint();
        }

        // Logs the service's class name and an XML element of the options. String.valueOf writes
        // "null" for any option the query does not carry.
        private void logUsageTrackingEvents(Query query) {
            String databaseClass = servicePanel.getService().getClass().getName();
            UsageTrackingConstants.logUsageEvent("serviceBasicSearchClass="+databaseClass);
            Element xmlSearchOptions = new Element("serviceBasicSearchOptions");
            xmlSearchOptions.setAttribute("matchType", String.valueOf(query.getExtendedOptionValue("searchType")));
            xmlSearchOptions.setAttribute("includeSubFolders", String.valueOf(query.getExtendedOptionValue("includeSubfolders")));
            xmlSearchOptions.setAttribute("databaseClass", databaseClass);
            UsageTrackingConstants.logUsageEvent("serviceBasicSearchOptionsXml="+ StringUtilities.formatElement(xmlSearchOptions));
        }
    };

    private Query getQuery() {
        return queryInput.getQuery();
    }

    /**
     * Installed as the shared action's cancel behaviour and delegates to the current service
     * panel.
     */
    AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent ae) {
            servicePanel.cancelSearch();
        }
    };

    /**
     * Returns "" until setModel has created queryInput.
     */
    public String getSearchText() {
        if (queryInput != null) {
            return queryInput.getSearchText();
        } else {
            return "";
        }
    }

    public void setDatabasePanel(DatabasePanel newServicePanel) {
        this.servicePanel = newServicePanel;
    }

    public void setTermText(String searchText, boolean loadMode) {
        // Changing the text fires the field's document listener, so type guessing may switch the
        // match-type combo as a result.
        queryInput.getSearchTextField().setText(searchText);
    }

    /**
     * With enableGuessing true, guessing is turned back on after the selection. With false, the
     * combo change made here counts as a user pick and turns guessing off.
     */
    public void setSearchMatchType(MatchType matchType, boolean enableGuessing) {
        queryInput.setSelectedMatchType(matchType, enableGuessing);
    }

    abstract public void showAdvanced();

    /**
     * The action's tooltip is set only while the panel is disabled and is cleared on enable.
     */
    public void setEnabled(boolean enable, String toolTip) {
        super.setEnabled(enable);
        queryInput.setEnabled(enable, toolTip);
        searchButton.setEnabled(enable);
        showAdvancedButton.setEnabled(enable);
        if (!enable) {
            searchOrCancelAction.setToolTipText(toolTip);
        } else {
            searchOrCancelAction.setToolTipText(null);
        }
    }

    /**
     * A {@link QueryInputComponent} for "Search by text".
     *
     * Besides the search field it guesses the match type (text, nucleotide or protein similarity)
     * from the entered text.
     */
    public static class BasicQueryInput extends QueryInputComponent {
        private final HistorySearchField searchTextField;
        /**
         * Cleared when the combo changes while no automatic change is running. It is set again by
         * enableTypeGuessing or by setSelectedMatchType with true.
         */
        private boolean typeGuessingEnabled = true;
        /**
         * Above zero only while detectSearchType is changing the combo, which tells the combo's
         * item listener that the change was not the user's.
         */
        private int settingTypeAutomatically = 0;
        private final DatabaseService databaseService;

        /**
         * The last selected search type that is not {@link MatchType#NUCLEOTIDE_SIMILARITY} or {@link MatchType#PROTEIN_SIMILARITY}.
         */
        private MatchType lastSearchTypeThatIsNotSimilaritySearch = null;

        /**
         * The search type currently selected in the match type combo.
         *
         * NOTE: This field will be null until {@link #initializeExtendedInputAndLayout(Query, Icon)} has found the match type combo.
         */
        private MatchType selectedSearchType = null;
        private final Icon icon;

        public BasicQueryInput(DatabaseService databaseService, Query query) {
            // Builds an input with no icon.
            this(databaseService, query, null);
        }

        public BasicQueryInput(DatabaseService databaseService, Query query, @Nullable Icon icon) {
            this.databaseService = databaseService;
            this.icon = icon;
            BasicSearchQuery q = null;
            // Only a BasicSearchQuery prefills the text field. Any other query still reaches the
            // extended option setup.
            if (query instanceof BasicSearchQuery) {
                q = (BasicSearchQuery) query;
            }
            searchTextField = new HistorySearchField("searchHistory", "Enter search text");
            searchTextField.addFocusListener(new FocusListener() {
                // Selecting all of the text on focus means that new typing replaces the previous
                // search.
                public void focusGained(FocusEvent focusEvent) {
                    int length = searchTextField.getText().length();
                    if(length > 0) {
                        searchTextField.setSelectionStart(0);
                        searchTextField.setSelectionEnd(length);
                    }
                }

                public void focusLost(FocusEvent focusEvent) {
                }
            });
            if (q != null) {
                searchTextField.setText(q.getSearchText());
            }

            initializeExtendedInputAndLayout(query, icon);
        }

        @Override
        public void reloadExtendedOptions() {
            // The rebuild runs on the event thread and uses the query that the current inputs
            // produce.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    initializeExtendedInputAndLayout(getQuery(), icon);
                }
            });
        }

        /**
         * Initialise layout.
         * Notice that:
         * - This method sets {@link #selectedSearchType}
         * - This method creates listeners for the combo, so if you want to update the selected type, you should do it by changing the combo selection
         *
         * @param query Current user query, may be null
         * @param icon Optional icon, pass in null if no icon is wanted
         */
        private void initializeExtendedInputAndLayout(Query query, @Nullable Icon icon) {
            // Clears the previous build so that reloading does not duplicate components.
            removeAll();
            setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.weighty = 0.0;
            constraints.insets = DEFAULT_INSETS;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 0.0;
            List<LabeledComponent> extendedComponents = getExtendedComponents(databaseService, false, query);
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.weightx = 1.0;
            constraints.insets = new Insets(0, 4, 0, 10);
            if (icon != null) {
                add(new HistorySearchFieldWithIcon(searchTextField, icon), constraints);
            } else {
                add(searchTextField, constraints);
            }
            constraints.insets = DEFAULT_INSETS;
            constraints.ipady = 0;
            constraints.weightx = 0.0;
            // Each component's aux component is added. Only a GComboBox whose label matches the
            // TextOrSimilaritySearchOption label counts as the match-type combo; the "dummy"
            // option exists only so its label can be read.
            for (LabeledComponent component : extendedComponents) {

                JComponent actualComponent = component.getComponent();

                if (actualComponent instanceof GComboBox) {
                    String searchTypeLabelValue = new TextOrSimilaritySearchOption("dummy").getLabel();
                    if (component.getLabel().equals(searchTypeLabelValue)) {

                        final GComboBox matchTypeComboBox = (GComboBox) actualComponent;

                        // Get the current search type that the user has selected.
                        updateSearchType(matchTypeComboBox);

                        // Only SELECTED events are handled, because the combo also fires
                        // DESELECTED for the old item. With the counter at zero, the change came
                        // from outside detectSearchType, so guessing stops.
                        matchTypeComboBox.addItemListener(e -> {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                // check if this was a change outside of calls to detectSearchType()
                                if (settingTypeAutomatically == 0) {
                                    typeGuessingEnabled = false;
                                }

                                updateSearchType(matchTypeComboBox);
                            }
                        });
                    }
                }

                add(component.getAuxComponent(), constraints);
            }
            // Every edit, insertion or removal runs the guess again.
            searchTextField.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    detectSearchType();
                }

                public void removeUpdate(DocumentEvent e) {
                    detectSearchType();
                }

                public void changedUpdate(DocumentEvent e) {
                    detectSearchType();
                }
            });
            revalidate();
            repaint();
        }

        /**
         * This method should be called on {@link #initializeExtendedInputAndLayout(Query, Icon)} and every time the search type
         * combo selection has been changed.
         *
         * This method will record the current search type selected in the combo.
         *
         * Notice that:
         * - if the argument given is {@link MatchType#NUCLEOTIDE_SIMILARITY} or {@link MatchType#PROTEIN_SIMILARITY}
         *   it will not update the lastSearchType field, but instead it will save the type in the selectedSearchType field.
         * - if the combo has any other selection, then it is considered a Guessable type and will be saved in both
         *   selectedSearchType and lastSearchType
         *
         * @param matchTypeCombo Current combo that held search types
         */
        private void updateSearchType(GComboBox<?> matchTypeCombo) {
            // Both similarity types update only the current selection. For example, choosing
            // "Name" sets both fields to TEXT_NAME, and then choosing "Protein Similarity" changes
            // only selectedSearchType.
            MatchType matchType = getSearchTypeValue(matchTypeCombo);
            if (matchType != MatchType.NUCLEOTIDE_SIMILARITY && matchType != MatchType.PROTEIN_SIMILARITY) {
                lastSearchTypeThatIsNotSimilaritySearch = matchType;
            }

            selectedSearchType = matchType;
        }

        /**
         * Maps the shown string to the MatchType with the same combo value. For example, "Any"
         * maps to TEXT_ANY. A non-String item or an unknown string throws IllegalStateException.
         */
        private MatchType getSearchTypeValue(GComboBox<?> matchTypeComboBox) {
            Object selectedItemVal = matchTypeComboBox.getSelectedItem();
            if (selectedItemVal instanceof String) {
                String selectedItemStr = (String) selectedItemVal;
                MatchType matchType = null;
                for (MatchType mt : MatchType.values()) {
                    if (mt.getComboBoxValue().equals(selectedItemStr)) {
                        matchType = mt;
                        break;
                    }
                }

                if (matchType == null) {
                    throw new IllegalStateException("Selected match criteria type is not supported. Got=" + selectedItemStr);
                }
                return matchType;
            } else {
                throw new IllegalStateException("Unexpected value type in match type combo. Got="
                        + selectedItemVal.getClass() + ", expected=" + String.class.toString());
            }
        }

        public Query getQuery() {
            String text = searchTextField.getText();
            // Empty text always gives an extended query with "" and the current option values,
            // whatever kind of service this is.
            if (text.isEmpty()) {
                return SearchQuery.Factory.createExtendedQuery("", getExtendedOptionsValues(false));
            }
            Query query;
            Map<String, Object> extendedOptionsValues = getExtendedOptionsValues(false);
            // Only writable services get the name and special-symbol handling; every other service
            // gets a plain extended query.
            if (databaseService instanceof WritableDatabaseService) {
                query = getDatabaseServiceQuery(text, extendedOptionsValues);
            } else {
                query = getDefaultQuery(text, extendedOptionsValues);
            }
            return Objects.requireNonNull(query);
        }

        private Query getDefaultQuery(String text, Map<String, Object> extendedOptionsValues) {
            return SearchQuery.Factory.createExtendedQuery(text, extendedOptionsValues);
        }

        private Query getDatabaseServiceQuery(String text, Map<String, Object> extendedOptionsValues) {
            // When the match-type combo is found, the options ask for special query symbols and
            // for matches that are not limited to whole words. With "Name" selected, the result is
            // a field query in which the name contains the text. Otherwise it is an extended
            // query.
            GComboBox residueTypeCombo = findResidueTypeCombo();
            if (residueTypeCombo != null) {
                extendedOptionsValues.put("processSpecialQuerySymbols", true);
                extendedOptionsValues.put("wholeWordsOnly", false);
                if ("Name".equals(residueTypeCombo.getSelectedItem())) {
                    return Query.Factory.createFieldQuery(DocumentField.NAME_FIELD, Condition.CONTAINS, new Object[]{text},  extendedOptionsValues);
                }
            }

            return SearchQuery.Factory.createExtendedQuery(text, extendedOptionsValues);
        }

        public void focusSearchField() {
            // The popup is turned off while the field takes focus and selects its text, and it is
            // turned on again in a later queued task.
            Utils.invokeLater(() -> {
                if (searchTextField != null) {
                    searchTextField.setPopupEnabled(false);
                    searchTextField.requestFocusInWindow();
                    searchTextField.selectAll();
                    Utils.invokeLater(() -> {
                        searchTextField.setPopupEnabled(true);
                    });
                }
            });
        }

        public HistorySearchField getSearchTextField() {
            return searchTextField;
        }

        private void detectSearchType() {
            // Does nothing while guessing is off or when the service offers no match-type combo.
            if (!typeGuessingEnabled) {
                return;
            }
            GComboBox residueTypeCombo = findResidueTypeCombo();
            if (residueTypeCombo == null) {
                return;
            }
            // increase this temporarily, so that the item listener we have on the combo
            // does not immediately disable type guessing
            ++settingTypeAutomatically;

            String searchText = getSearchText();
            MatchType matchType = guessSearchMatchType(searchText);

            // TEXT_NAME is never guessed, so only these branches apply. Text that is not a
            // sequence restores the last non-similarity type. For example, with "Name" remembered,
            // pasting a protein switches the combo to Protein Similarity, and clearing the text
            // switches it back to Name.
            if (matchType == MatchType.NUCLEOTIDE_SIMILARITY || matchType == MatchType.PROTEIN_SIMILARITY) {
                setSelectedMatchType(matchType, true);
            } else if (matchType == MatchType.TEXT_ANY) {
                // not a sequence, so go back to the last non-similarity type if there is one
                if (lastSearchTypeThatIsNotSimilaritySearch != null) {
                    setSelectedMatchType(lastSearchTypeThatIsNotSimilaritySearch, true);
                } else {
                    setSelectedMatchType(matchType, true);
                }
            }

            --settingTypeAutomatically;
        }

        /**
         * The length thresholds keep short words from becoming sequence searches. Text guessed as
         * amino acid needs 4 or more characters. Text guessed as nucleotide needs 11 or more, so a
         * 10-base string stays TEXT_ANY.
         */
        public static MatchType guessSearchMatchType(String text) {
            SequenceType sequenceType = Utils.guessSequenceType(text);
            if (sequenceType == SequenceType.AMINO_ACID && text.length() > 3) {
                return MatchType.PROTEIN_SIMILARITY;
            } else if (sequenceType == SequenceType.NUCLEOTIDE && text.length() > 10) {
                return MatchType.NUCLEOTIDE_SIMILARITY;
            } else {
                return MatchType.TEXT_ANY;
            }
        }

        /**
         * Set current match type of this instance.
         *
         * @param matchType Desired match type
         * @param canChangeMatchOnceAgain When set to true, automatic guessing of the type is enabled again.
         */
        private void setSelectedMatchType(MatchType matchType, boolean canChangeMatchOnceAgain) {
            // Selecting an item fires the combo's item listener, which turns guessing off when the
            // counter is zero. Guessing is turned back on only after that, so with true the call
            // still ends with guessing enabled.
            GComboBox residueTypeCombo = findResidueTypeCombo();
            if (residueTypeCombo != null) {
                residueTypeCombo.setSelectedItem(matchType.getComboBoxValue());
                residueTypeCombo.repaint();
            }
            if (canChangeMatchOnceAgain) {
                typeGuessingEnabled = true;   // if we are forcing this thing, lets enable the guessing back
            }
        }

        @Nullable
        private GComboBox<?> findResidueTypeCombo() {
            for (JComponent component : basicExtendedInputComponents.values()) {
                if (component instanceof GComboBox && comboOffersAllMatchTypes((GComboBox<?>) component)) {
                    return (GComboBox<?>) component;
                }
            }
            return null;
        }

        /**
         * Extra items are allowed and non-String items are ignored, but a combo missing any one of
         * the four values does not qualify.
         */
        private static boolean comboOffersAllMatchTypes(GComboBox<?> combo) {
            Set<String> comboItems = new HashSet<>();
            for (int i = 0; i < combo.getItemCount(); i++) {
                Object item = combo.getItemAt(i);
                if (item instanceof String) {
                    comboItems.add((String)item);
                }
            }
            for (MatchType type : MatchType.values()) {
                if (!comboItems.contains(type.getComboBoxValue())) {
                    return false;
                }
            }
            return true;
        }

        public String getSearchText() {
            // The text is read back from the query that the inputs build. For example, with "Name"
            // selected on a writable service, it is the first value of the field query. Any other
            // kind of query throws.
            Query query = getQuery();
            String text;
            if (query instanceof BasicSearchQuery) {
                text = ((BasicSearchQuery)query).getSearchText();
            } else if (query instanceof SearchQuery.SimilarityQuery) {
                text = (String)((SearchQuery.SimilarityQuery)query).getValues()[0];
            } else if (query instanceof SearchQuery.FieldQuery) {
                text = (String)((SearchQuery.FieldQuery)query).getValues()[0];
            } else {
                throw new RuntimeException("unsupported basic search type: " + query.getClass());
            }
            return text;
        }

        /**
         * The outer panel calls this when it or its parent is hidden, so a reopened search bar
         * guesses types again.
         */
        public void enableTypeGuessing() {
            typeGuessingEnabled = true;
        }

        private String toolTip = null;

        /**
         * Disabling shows the tooltip passed in. Enabling ignores the argument and passes this
         * instance's toolTip field.
         */
        public void setEnabled(boolean enabled, String toolTip) {
            if (!enabled) {
                searchTextField.setEnabled(enabled, toolTip);
            } else {
                searchTextField.setEnabled(enabled, this.toolTip);
            }
        }

        /**
         * Null until the match-type combo has been found and read.
         */
        public MatchType getSelectedMatchType() {
            return selectedSearchType;
        }
    }

    /**
     * A JComponent that puts an icon to the left hand side of the search field.
     */
    private static final class HistorySearchFieldWithIcon extends JPanel {

        /**
         * A null icon throws NullPointerException with the message. The field's own border becomes
         * the outer border of the wrapper and is removed from the field, and the backgrounds are
         * matched, so the icon and the text appear to sit inside one field.
         */
        public HistorySearchFieldWithIcon(HistorySearchField searchTextField, @Nonnull Icon icon) {
            Objects.requireNonNull(icon, "Icon must not be null. If no icons are needed, instantiate HistorySearchField directly instead.");

            // Incorporate the border of the search text field - except we want a empty border around the whole thing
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
     * Each combo value must equal a combo item exactly: getSearchTypeValue matches items by these
     * strings, and findResidueTypeCombo accepts only a combo that contains all four.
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
     * Returns null until setModel has run.
     */
    public QueryInputComponent getQueryInput() {
        return queryInput;
    }
}
