/*
 * Provides an advanced search form for a database service: the user builds field rules or a single
 * text query plus extended options, and the panel runs it through the owning DatabasePanel. The
 * outer panel owns the buttons, keyboard bindings and usage tracking, and borrows its input and
 * option panels from an AdvancedQueryInput that it creates on the first setModel call. A shared
 * search-or-cancel action switches the main button between starting and cancelling a search, while
 * the model listener and a change listener restore the button and show the loading throbber.
 * AdvancedQueryInput turns its widgets into an AND or OR query of field terms, or into one
 * any-field contains query when the service has no search fields.
 */
package com.nordedex.iseek.databasepanel;

import com.nordedex.components.HistorySearchField;
import com.nordedex.core.documents.Field;
import com.nordedex.core.documents.SearchQuery;
import com.nordedex.geneious.common.privateapi.ListSearch;
import com.nordedex.geneious.privateApi.FlatLineBorder;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.MoreOptionsButton;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.usagetracking.UsageTrackingConstants;
import com.nordedex.iseek.application.MainMenuManager;
import com.nordedex.iseek.gui.SearchTermsPanel;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jdom.Element;
import org.virion.jam.panels.StatusProvider;
import org.virion.jam.util.SimpleListener;

/**
 * Subclasses supply showBasic, which the more-options button calls to switch back to the basic
 * search view.
 */
public abstract class AdvancedSearchPanel extends JPanel {

    /**
     * Read only when a button or action fires, so assigning it at the end of the constructor is
     * enough; setDatabasePanel can replace it later.
     */
    private DatabasePanel servicePanel;

    private JButton searchButton;
    /**
     * Its click listener is attached once, in the first setModel call.
     */
    private MoreOptionsButton showBasicButton = new MoreOptionsButton(false, false);
    private JButton closeSearchButton;
    /**
     * Shared with the search panel; it flips between a search state and a cancel state, and its
     * change listener drives the throbber.
     */
    final SearchPanel.SearchOrCancelAction searchOrCancelAction;
    private JLabel loadingThrobber = GuiUtilities.getAnimatedLoadingThrobber(16);

    /**
     * Stays null until the first setModel call, which is why getMainTermText and setTermText check
     * for null.
     */
    AdvancedQueryInput queryInput;
    private GPanel centerPanel;
    /**
     * The combo box holds these exact constants, so getQuery can compare the selected item with ==
     * instead of equals.
     */
    private static final String ANY = "any";
    private static final String ALL = "all";
    private MainMenuManager menuHelper;

    public AdvancedSearchPanel(DatabasePanel databasePanel, SearchPanel.SearchOrCancelAction searchOrCancelAction, MainMenuManager menuHelper) {
        this.menuHelper = menuHelper;
        setOpaque(false);

        this.searchOrCancelAction = searchOrCancelAction;

        // The action is in its cancel state while a search is running, so the throbber is visible
        // exactly for that time.
        searchOrCancelAction.changeListener.add(new SimpleListener() {
            public void objectChanged() {
                if(AdvancedSearchPanel.this.searchOrCancelAction.isCancelAction()) {
                    loadingThrobber.setVisible(true);
                }
                else {
                    loadingThrobber.setVisible(false);
                }
            }
        });

        searchButton = new JButton(searchOrCancelAction);
        // The ctrl hint matches searchAction, which reads CTRL_MASK from the event modifiers.
        searchOrCancelAction.addSearchButton(searchButton, ". When searching your local documents, hold down the ctrl key to display the search text passed to the database.");
        // searchAction and cancelSearchAction are instance field initializers, which run before
        // this constructor body, so neither is null here.
        searchOrCancelAction.setAdvancedActions(searchAction, cancelSearchAction);

        closeSearchButton = new GButton("Close");
        // Closing hides the containing component, clears the search menu toggle and returns the
        // database panel to a plain browse query; the Escape binding does the same.
        closeSearchButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AdvancedSearchPanel.this.getParent().setVisible(false);
                AdvancedSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);
                servicePanel.searchDatabase(SearchQuery.Factory.createBrowseQuery());
            }
        });

        this.servicePanel = databasePanel;
    }



    /**
     * Restores the search button on the Swing thread when the current model reports that its
     * search has finished.
     */
    SearchListener modelListener = new SearchListener() {
        public void onSearchFinished() {
            Utils.runInSwingThread(new RestoreSearchButtonRunnable(AdvancedSearchPanel.this));
        }

        public void onSearchStarted() {}
    };

    /**
     * Ensures the input, layout, key bindings and service listener are built only once.
     */
    private boolean modelSet = false;
    SearchListenerManager currentModel;
    public void setModel(DatabaseService databaseService, SearchListenerManager serviceModel, JToggleButton.ToggleButtonModel sharedModelForIncludeSubfoldersCheckbox) {
        // Moves the finish listener from the old model to the new one, so only the current model
        // can restore the button; this part runs on every call.
        if(currentModel != null) {
            currentModel.removeListener(modelListener);
        }
        serviceModel.addListener(modelListener);

        currentModel = serviceModel;
        // Later calls stop here, so the query input, layout and service listener keep using the
        // databaseService from the first call.
        if(modelSet) {
            return;
        }

        modelSet = true;
        searchButton.setOpaque(false);
        showBasicButton.setOpaque(false);

        showBasicButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showBasic();
            }
        });

        // A null query starts the input with empty rules and default options.
        queryInput = new AdvancedQueryInput(databaseService, null);
        queryInput.setSharedModelForIncludeSubfoldersCheckbox(sharedModelForIncludeSubfoldersCheckbox);

        // Either the per-field rule panel or the single text field panel, depending on whether the
        // service offers search fields.
        centerPanel = queryInput.getFieldInputPanel();

        // Needs queryInput and centerPanel, which are set just above.
        initializeLayout();

        Action onEnterAction = new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                // Enter goes through the button, so it follows the shared action and cancels
                // instead of searching while a search is running.
                searchButton.doClick();
            }
        };
        Action onEscapeAction = new AbstractAction() {
            public void actionPerformed(ActionEvent ae) {
                AdvancedSearchPanel.this.getParent().setVisible(false);
                AdvancedSearchPanel.this.menuHelper.getStandardActions().setSearchSelected(false);
                servicePanel.searchDatabase(SearchQuery.Factory.createBrowseQuery());
            }
        };

        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the key fire while focus is in any child, such
        // as a rule text field.
        registerKeyboardAction(onEnterAction, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Escape, like the Close button, only exists for browsable services.
        if (servicePanel.isBrowsable()) {
            registerKeyboardAction(onEscapeAction, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        // Listen to the service
        if(listeningTo != databaseService) {
            // Only the listener field holds the listener object, and this panel holds that field
            // for its whole lifetime.
            if(listeningTo != null) {
                listeningTo.removeDatabaseServiceListener(listener);
            }
            listeningTo = databaseService;
            listeningTo.addWeakDatabaseServiceListener(listener);
        }
    }

    /**
     * Rebuilds this panel's children from the panels owned by queryInput: the input panel goes in
     * the centre, and the option panel goes either in the button row or in its own block.
     */
    private void initializeLayout() {
        removeAll();
        setLayout(new BorderLayout(0, 5));

        final JPanel extendedInputPanel = queryInput.getExtendedInputPanel();
        // Detaches both panels from queryInput's own layout so that they can be placed in this
        // panel.
        queryInput.remove(centerPanel);
        queryInput.remove(extendedInputPanel);

        add(centerPanel, BorderLayout.CENTER);

        //BUTTON PANEL STUFF
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        // GridBagLayout copies the constraints on each add, so later changes to weightx or
        // gridwidth affect only the components added after them.
        GridBagConstraints constraints = new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0);
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(new EmptyBorder(0, 5, 0, 5));

        constraints.weightx = 0;
        // With at most MANY_OPTIONS_LIMIT option components, the options sit at the left of the
        // button row; otherwise they go in the bottom block built below.
        if(!queryInput.hasManyExtendedOptions()) {
            buttonPanel.add(extendedInputPanel, constraints);
        }

        // A weighted empty filler takes up the spare width, pushing the throbber and buttons to
        // the right edge.
        constraints.weightx = 1;
        buttonPanel.add(new GPanel(), constraints);

        constraints.weightx = 0;
        /* Show loading throbber when searching */
        GPanel throbberHolder = new GPanel(new BorderLayout());
        // The fixed size keeps a 16 pixel slot for the 16 pixel throbber.
        throbberHolder.setPreferredSize(new Dimension(16, 16));
        throbberHolder.add(loadingThrobber, BorderLayout.CENTER);
        buttonPanel.add(throbberHolder, constraints);
        buttonPanel.add(searchButton, constraints);
        constraints.weightx = 0;

        //only a browsable database also gets the close button
        if (servicePanel.isBrowsable()) {
            buttonPanel.add(showBasicButton, constraints);
            // REMAINDER on the last button ends the grid row.
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            buttonPanel.add(closeSearchButton, constraints);
        } else {
            constraints.gridwidth = GridBagConstraints.REMAINDER;
            buttonPanel.add(showBasicButton, constraints);
        }
            //END BUTTON PANEL STUFF

        if(queryInput.hasManyExtendedOptions()) {
            // Many options get their own row above the buttons, with 10 pixel struts on both
            // sides.
            GPanel bottomPanel = new GPanel(new BorderLayout(0, 10));
            bottomPanel.add(extendedInputPanel, BorderLayout.CENTER);
            bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
            bottomPanel.add(Box.createHorizontalStrut(10), BorderLayout.EAST);
            bottomPanel.add(Box.createHorizontalStrut(10), BorderLayout.WEST);
            add(bottomPanel, BorderLayout.SOUTH);
        } else {
            add(buttonPanel, BorderLayout.SOUTH);
        }
        // Children were replaced on a panel that may already be showing, so layout and paint are
        // requested again.
        revalidate();
        repaint();
    }

    private DatabaseService listeningTo = null;
    DatabaseServiceListener listener = new AdvancedSearchFieldsListener(this);

    public StatusProvider getStatusProvider() {
        return null;
    }
    AbstractAction searchAction = new AbstractAction("Search") {
        public void actionPerformed(ActionEvent ae) {
            Query query;
            try {
                // Holding ctrl while clicking turns on display of the search text, as the button's
                // tooltip describes for local documents.
                ListSearch.setShowSearchText((ae.getModifiers() & ActionEvent.CTRL_MASK) != 0);
                // An IllegalArgumentException while building the query shows an error dialog, and
                // no search is sent.
                query = constructQuery();
            } catch(IllegalArgumentException e) {
                Dialogs.showMessageDialog("Error building query: " + e.getMessage(), "Error building query", null, Dialogs.DialogIcon.ERROR);
                return;
            }

            AdvancedSearchPanel.this.repaint();
            // Usage is logged before the search is dispatched.
            logUsageTrackingEvents(query);
            servicePanel.searchDatabase(query);
            revalidate();
            repaint();
        }

        // Sends two tracking events: the service class name, then an XML element with the
        // condition names used, how often each was used, the distinct field codes, the
        // includeSubfolders option and the class name again.
        private void logUsageTrackingEvents(Query query) {
            String name = servicePanel.getService().getClass().getName();
            UsageTrackingConstants.trackEvent("serviceAdvancedSearchClass=" + name);
            SearchMetrics metrics = new SearchMetrics();
            findOccurrence(query, metrics);
            Element element = new Element("serviceAdvancedSearchOptions");
            // keySet and values of an unchanged HashMap iterate in the same order, so position n
            // in conditions matches position n in conditionFrequency.
            element.setAttribute("conditions", StringUtilities.listToString(new ArrayList(metrics.conditionCounts.keySet())));
            element.setAttribute("conditionFrequency", StringUtilities.listToString(metrics.conditionCounts.values().stream().map(String::valueOf).collect(Collectors.toList())));
            element.setAttribute("fieldCodes", StringUtilities.listToString(new ArrayList(metrics.fieldCodes)));
            // An unset option is written as the string "null" by String.valueOf.
            element.setAttribute("includeSubFolders", String.valueOf(query.getExtendedOptionValue("includeSubfolders")));
            element.setAttribute("databaseClass", name);
            UsageTrackingConstants.trackEvent("serviceAdvancedSearchOptionsXml=" + StringUtilities.formatElement(element));
        }

        // Walks the query tree: leaf terms add their condition and field, compounds recurse into
        // every child, and any other query type adds nothing. Example: an AND of two terms with
        // the same condition on fields a and b gives that condition a count of 2 and the field
        // codes a and b.
        private void findOccurrence(Query query, SearchMetrics metrics) {
            if (query instanceof AdvancedSearchQueryTerm) {
                AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm) query;
                Condition condition = term.getCondition();
                if (condition != null) {
                    // The first occurrence stores 1, and each later one adds 1.
                    metrics.conditionCounts.compute(condition.name, (k, oldFreq) -> oldFreq == null ? 1 : oldFreq + 1);
                }
                DocumentField field = term.getField();
                if (field != null) {
                    metrics.fieldCodes.add(field.getCode());
                }
            } else if (query instanceof CompoundSearchQuery) {
                for (Query query1 : ((CompoundSearchQuery) query).getChildren()) {
                    findOccurrence(query1, metrics);
                }
            }
        }
    };

    /**
     * Class to hold aggregation of search metrics from a query.
     */
    private static final class SearchMetrics {

        private final Map<String, Integer> conditionCounts = new HashMap<>();
        private final Set<String> fieldCodes = new HashSet<>();
    }

    /**
     * Delegates to the database panel; the button is restored separately through modelListener.
     */
    AbstractAction cancelSearchAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent ae) {
            AdvancedSearchPanel.this.repaint();
            servicePanel.cancelSearch();
            revalidate();
            repaint();
        }
    };



    /**
     * Rebuilds the query from the current widgets on every call; in field mode this also saves
     * String rule values to the search history.
     */
    public Query constructQuery() {

        return queryInput.getQuery();
    }

    public void setDatabasePanel(DatabasePanel databasePanel) {
        this.servicePanel = databasePanel;
    }  
    
    /**
     * Returns the first value of a single term, or the first value of a compound as given by
     * SearchQuery.Factory.getValues, but only when that value is a String; otherwise, and before
     * setModel, it returns an empty string.
     */
    public String getMainTermText() {
        if (queryInput == null)
            return "";
        
        Query query = constructQuery();
        String s = "";
        if (query instanceof AdvancedSearchQueryTerm) {
            AdvancedSearchQueryTerm term = (AdvancedSearchQueryTerm)query;
            if (term.getValues()[0] instanceof String) {
                s = (String)term.getValues()[0];
            }
        }
        if (query instanceof CompoundSearchQuery) {
            CompoundSearchQuery term = (CompoundSearchQuery)query;
            Object o = (SearchQuery.Factory.getValues(term))[0];            
            if (o instanceof String) {
                s = (String)o;
            }
        }
        return s;
    }

    public abstract void showBasic();

    /**
     * Carries text from the basic search into the first rule of this form, keeping the basic match
     * type where the rule can follow it.
     */
    public void setTermText(String text, BasicSearchPanel.MatchType matchTypeCarryOver) {
        if (queryInput == null)
            return;      
        Query query = constructQuery();
        _setTermText(query, text, matchTypeCarryOver);
    }
    
    /**
     * Descends through the first child of each compound until it reaches a leaf term; a compound
     * with no children leaves the form unchanged.
     */
    private void _setTermText(Query query, String text, BasicSearchPanel.MatchType matchTypeCarryOver) {
        if (query instanceof AdvancedSearchQueryTerm) {
            // The first rule is regenerated before its value is set, so that the text lands in a
            // rule that matches the carried-over match type.
            queryInput.maybeRegenerateFirstRuleBasedOnBasicSearchCriteria(text, matchTypeCarryOver);
            queryInput.setFirstValue(new Object[]{text});
            return;
        } else if (query instanceof CompoundSearchQuery) {
            CompoundSearchQuery compound = (CompoundSearchQuery) query;
            List children = compound.getChildren();
            if (children.size() > 0) {
                _setTermText((Query) children.get(0), text, matchTypeCarryOver);
            }
        }
    }

    public QueryInputComponent getQueryInput() {
        return queryInput;
    }

    /**
     * Holds the widgets for one advanced query, either field rules or a single text field, plus
     * the extended option panel, and converts them back into a Query.
     */
    public static class AdvancedQueryInput extends QueryInputComponent {

        private SearchTermsPanel searchTermsPanel;

        /**
         * Uses the same history key as the saveDictionaryWord call in getQuery.
         */
        private HistorySearchField basicSearchField = new HistorySearchField("searchHistory", "");

        private JComboBox anyAllCombo;
        GPanel centerPanel;
        GPanel basicCenterPanel;
        private JPanel bottomPanel;
        
        /**
         * Set to false in initializeLayout when the service has no search fields; it chooses both
         * the panel that is shown and the way getQuery builds the query.
         */
        boolean fieldsShowing = true;

        private boolean hasManyExtendedOptions;
        /**
         * More than this many option components switch to the two-column options block; in the
         * inline layout, every fifth component also ends a grid row.
         */
        private static final int MANY_OPTIONS_LIMIT = 5;

        private final DatabaseService databaseService;

        /**
         * A basic query becomes an any-field contains term on its search text, and only the
         * service's extended options with non-null values are copied. Terms, compounds and null
         * are used as given, and any other query type is rejected.
         */
        public AdvancedQueryInput(DatabaseService databaseService, Query query) {
            this.databaseService = databaseService;

            if(query instanceof BasicSearchQuery) {
                Map<String, Object> extendedOptionValues = new HashMap<String, Object>();
                //Get extended option values
                ExtendedSearchOption[] extendedSearchOptions = databaseService.getExtendedSearchOptions(false);
                for(ExtendedSearchOption option : extendedSearchOptions) {
                    String code = option.getCode();
                    Object optionValue = query.getExtendedOptionValue(code);
                    if(optionValue != null)
                        extendedOptionValues.put(code, optionValue);
                }

                query = SearchQuery.Factory.createFieldQuery(SearchQuery.ANY_FIELD, Condition.CONTAINS, new Object[]{((BasicSearchQuery)query).getSearchText()}, extendedOptionValues);
            } else if(!(query instanceof AdvancedSearchQueryTerm || query instanceof CompoundSearchQuery || query == null)) {
                throw new IllegalArgumentException("Unknown query type");
            }

            // Both panels must exist before initializeLayout adds them.
            initializeCenterPanel(query);
            initializeExtendedInput(query);
            initializeLayout();
        }

        private void initializeCenterPanel(Query query) {
            if(centerPanel == null) {
                centerPanel = new GPanel(new BorderLayout());
            }
            else {
                centerPanel.removeAll();
            }

            if(basicCenterPanel == null) {
                basicCenterPanel = new GPanel(new BorderLayout(10, 0));
            }
            else {
                basicCenterPanel.removeAll();
            }

            // A new rule panel is created on each call, and it is seeded from the query.
            searchTermsPanel = new SearchTermsPanel(databaseService, query);
             centerPanel.add(searchTermsPanel, BorderLayout.CENTER);
            centerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));


            CompoundSearchQuery compoundSearchQuery = null;

            if(query instanceof CompoundSearchQuery) {
                compoundSearchQuery = (CompoundSearchQuery)query;
            }

            //A single term also fills the basic search field with its first value.
            if(query != null && compoundSearchQuery == null) {
                AdvancedSearchQueryTerm advancedSearchQueryTerm = (AdvancedSearchQueryTerm)query;
                String start = advancedSearchQueryTerm.getValues()[0].toString();
                basicSearchField.setText(start);
            }

            basicCenterPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

            basicCenterPanel.add(basicSearchField, BorderLayout.CENTER);

            basicCenterPanel.add(new GLabel("Search for:", false), BorderLayout.WEST);

            // ALL is the first item and therefore the default; ANY is chosen only for a compound
            // with the OR operator.
            anyAllCombo = new GComboBox(new String[] {ALL, ANY});
            if(compoundSearchQuery != null && compoundSearchQuery.getOperator().equals(CompoundSearchQuery.Operator.OR)) {
                anyAllCombo.setSelectedItem(ANY);
            }
            anyAllCombo.setOpaque(false);
            String firstPart = "Match";
            String secondPart = "of the following:";

            JLabel firstLabel = new JLabel(firstPart);
            JLabel secondLabel = new JLabel(secondPart);
            
            firstLabel.setOpaque(false);
            secondLabel.setOpaque(false);

            FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT, 3, 3);
            JPanel showLabel = new JPanel(flowLayout);
            showLabel.setOpaque(false);
            showLabel.add(firstLabel);
            showLabel.add(anyAllCombo);
            showLabel.add(secondLabel);
            showLabel.setOpaque(false);

            centerPanel.add(showLabel, BorderLayout.NORTH);
        }

        private void initializeExtendedInput(Query initialValues) {
            if(bottomPanel == null) {
                bottomPanel = new GPanel(new GridBagLayout());
            }
            else {
                bottomPanel.removeAll();
                bottomPanel.setLayout(new GridBagLayout());
            }

            List<LabeledComponent> labeledComponents = getExtendedComponents(databaseService, true, initialValues);

            // Also read by the outer panel to decide where this panel is placed.
            hasManyExtendedOptions = labeledComponents.size() > MANY_OPTIONS_LIMIT;

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.anchor = GridBagConstraints.WEST;
            constraints.weighty = 0;
            constraints.insets = new Insets(0, 0, 5, 10);
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 0;

            if(!hasManyExtendedOptions) {
                for(int i = 0; i < labeledComponents.size(); i++) {
                    JComponent comp = labeledComponents.get(i).getAuxComponent();

                    // Example: with 5 components, i=4 gives (4+1)%5==0 and ends the row; with 3
                    // components, only i=2, the last one, ends it.
                    if((i + 1) % MANY_OPTIONS_LIMIT == 0 || i == labeledComponents.size() - 1) {
                        constraints.gridwidth = GridBagConstraints.REMAINDER;
                    }
                    else {
                        constraints.gridwidth = 1;
                    }
                    bottomPanel.add(comp, constraints);
                }
            }
            else {
                OptionsPanel leftPanel = new OptionsPanel(false, false);
                OptionsPanel rightPanel = new OptionsPanel(false, false);

                for(int i = 0; i < labeledComponents.size(); i++) {
                    LabeledComponent labeledComponent = labeledComponents.get(i);
                    // Even indices go to the left column and odd ones to the right, so 7 options
                    // give 4 on the left and 3 on the right.
                    OptionsPanel panelToUse = i % 2 == 0 ? leftPanel : rightPanel;
                    JComponent component = labeledComponent.getComponent();
                    // Shrinks the preferred widths of combo boxes and text fields so that their
                    // natural size does not set the column widths.
                    if(component instanceof GComboBox) {
                        ((GComboBox)component).setPrototypeDisplayValue("asdf");
                    }
                    else if(component instanceof JTextField) {
                        ((JTextField)component).setColumns(1);
                    }
                    if(labeledComponent.getLabel() == null) {
                        panelToUse.addComponent(component, true);
                    }
                    else {
                        panelToUse.addComponentWithLabel(labeledComponent.getLabel(), component, true);
                    }
                }

                JPanel optionsPanel = new GPanel(new GridLayout(1, 2));
                optionsPanel.add(leftPanel);
                optionsPanel.add(rightPanel);

                GLabel label = new GLabel("Options", false);
                label.setHorizontalTextPosition(SwingConstants.LEFT);
                // The layout becomes BorderLayout here, which is why a rebuild sets GridBagLayout
                // again before adding.
                bottomPanel.setLayout(new BorderLayout());
                bottomPanel.setBorder(new FlatLineBorder());
                bottomPanel.add(optionsPanel, BorderLayout.CENTER);
                bottomPanel.add(label, BorderLayout.NORTH);
            }
        }

        /**
         * Regenerates the labeled components for the extended options using the current query's values.
         */
        @Override
        public void reloadExtendedOptions() {
            // Runs on the Swing thread and rebuilds from getQuery, so the option values currently
            // entered carry into the new components.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    initializeExtendedInput(getQuery());
                }
            });
        }
        /**
         * Called once from the constructor; a service with no search fields gets the text field
         * panel, and fieldsShowing is set to false.
         */
        private void initializeLayout() {
            removeAll();

            setLayout(new BorderLayout(0, 5));

            QueryField[] fields = databaseService.getSearchFields();
            if(fields != null && fields.length != 0) {
                add(centerPanel, BorderLayout.CENTER);
            }
            else {
                add(basicCenterPanel, BorderLayout.CENTER);
                fieldsShowing = false;
            }
            add(bottomPanel, BorderLayout.SOUTH);
        }

        public Query getQuery() {
            Query query;
            if(!fieldsShowing) {
                // Text field mode gives one any-field contains term that carries the extended
                // options.
                query = SearchQuery.Factory.createFieldQuery(SearchQuery.ANY_FIELD, Condition.CONTAINS, new Object[] {basicSearchField.getText()}, getExtendedOptionsValues(true));
            }
            else {
                List<SearchTermsPanel.SearchTerm> terms = searchTermsPanel.getTerms();
                int size = terms.size();

                SearchQuery[] subQueries = new SearchQuery[size];

                for(int i = 0; i < size; i++) {
                    SearchTermsPanel.SearchTerm searchTerm = terms.get(i);
                    Field field = new Field(searchTerm.getQueryField().field);
                    Condition condition = searchTerm.getCondition();
                    Object termValue = searchTerm.getValue();

                    // An empty rule is not dropped: numeric fields get Integer 0 and all other
                    // fields get an empty string.
                    if(termValue == null) {
                        if(Number.class.isAssignableFrom(field.getType())) {
                            termValue = Integer.valueOf(0);
                        }
                        else {
                            termValue = "";
                        }
                    }

                    // Enumerated values containing a space are wrapped in double quotes, so two
                    // words becomes "two words".
                    if(field.isEnumeratedType() && termValue.toString().contains(" ")) {
                        termValue = "\"" + termValue + "\"";
                    }

                    Object[] conditionValues;
                    // Multi-value conditions supply an array, and its null entries are replaced
                    // with empty strings in place.
                    if(termValue instanceof Object[]) {
                        conditionValues = (Object[])termValue;
                        for(int j = 0; j < conditionValues.length; j++) {
                            if(conditionValues[j] == null) {
                                conditionValues[j] = "";
                            }
                        }
                    }
                    else {
                        conditionValues = new Object[] {termValue};    
                    }
                    
                    if (field.getType() == String.class) {
                        // Saves the rule's raw value, before any quoting, under the same history
                        // key as the text field.
                        HistorySearchField.saveDictionaryWord("searchHistory", (String)searchTerm.getValue());
                    }

                    // With several rules, the extended options are attached only to the combined
                    // query; a single rule also carries them on its own term.
                    if(size > 1) {
                        subQueries[i] = SearchQuery.Factory.createFieldQuery(field, condition, conditionValues);
                    }
                    else {
                        subQueries[i] = SearchQuery.Factory.createFieldQuery(field, condition, conditionValues, getExtendedOptionsValues(true));
                    }
                }

                // Identity comparison works because the combo box items are the ANY and ALL
                // constants themselves.
                if(anyAllCombo.getSelectedItem() == ANY) {
                    query = SearchQuery.Factory.createOrQuery(subQueries, getExtendedOptionsValues(true));
                }
                else {
                    query = SearchQuery.Factory.createAndQuery(subQueries, getExtendedOptionsValues(true));
                }
            }
            return query;
        }

        public boolean hasManyExtendedOptions() {
            return hasManyExtendedOptions;
        }

        /**
         * Depends on fieldsShowing, so it is valid only after the constructor has run
         * initializeLayout.
         */
        public GPanel getFieldInputPanel() {
            return fieldsShowing ? centerPanel : basicCenterPanel;
        }

        public JPanel getExtendedInputPanel() {
            return bottomPanel;
        }

        /**
         * In field mode the values go to the first rule; in text field mode the first value
         * becomes the text, except that a Date is ignored.
         */
        public void setFirstValue(Object[] objects) {
            if(fieldsShowing || objects[0] instanceof Date) {
                if(fieldsShowing) {
                    searchTermsPanel.setFirstValue(objects);
                }
            }
            else {
                basicSearchField.setText(objects[0].toString());
            }
        }
        
        /**
         * Delegates to the rule panel, which initializeCenterPanel always creates, even when text
         * field mode is shown.
         */
        public void maybeRegenerateFirstRuleBasedOnBasicSearchCriteria(String text, BasicSearchPanel.MatchType matchTypeCarryOverFromBasicSearch) {
            searchTermsPanel.maybeRegenerateFirstRuleToBeConsistentWithBasicSearchCriteria(text, matchTypeCarryOverFromBasicSearch);
        }
    }

}
