/*
 * Builds and keeps up a vertical stack of rule rows for an advanced search against a
 * DatabaseService. Each row is a TermPanel with a field combo, a condition combo, a value input
 * and add/remove buttons, backed by a TermControls that callers read through SearchTerm. The
 * constructor seeds the rows from a null, single-term or compound query. addRule and removeRule
 * keep the Swing children, termPanels and terms aligned by index. Choosing a field refills the
 * conditions, and choosing a condition swaps the kind of value input. A lone automatically built
 * row can be regenerated from basic search text until the user changes something.
 */
package com.nordedex.iseek.gui;

import com.nordedex.components.AddButton;
import com.nordedex.components.RemoveButton;
import com.nordedex.components.SearchInputComponent;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.CompoundSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceListener;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.iseek.databasepanel.BasicSearchPanel;
import com.nordedex.iseek.standard.preferences.PreferencesDialog;
import com.nordedex.utilities.ExtendableInteger;
import com.nordedex.utilities.ExtendableLong;
import com.nordedex.utilities.LongDisplayedAsBytes;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Panel holding the whole list of search rules, one row per rule, not a single rule.
 */
public class SearchTermsPanel extends JPanel {
    /**
     * Kept so that rows added after addKeyListener also get the listener; it stays null until
     * addKeyListener is called.
     */
    private KeyListener keyListener = null;

    /**
     * Read-only view of one row's current field, condition and value, as handed out by getTerms.
     */
    public interface SearchTerm {
        QueryField getQueryField();

        Condition getCondition();

        Object getValue();

        SearchInputComponent getInputComponent();
    }

    /**
     * Wraps a Condition which prints its name when toString() is called.
     */
    private static class ConditionItem {
        public final Condition condition;

        public ConditionItem(Condition condition) {
            this.condition = condition;
        }

        /**
         * hashCode and equals delegate to the wrapped Condition, so a fresh wrapper built from a
         * query term can be matched against the combo items in setSelectedItem.
         */
        public int hashCode() {
            return condition.hashCode();
        }

        public boolean equals(Object obj) {
            if (! (obj instanceof ConditionItem)) {
                return false;
            }
            return condition.equals(((ConditionItem) obj).condition);
        }

        public String toString() {
            return condition.name;
        }
    }

    /**
     * Returns one wrapper per condition in the same order as the input array, so a combo index
     * maps straight back to an index in the conditions array.
     */
    private Object[] wrapConditions(Condition[] conditions) {
        ArrayList list = new ArrayList();
        for (Condition condition : conditions) {
            list.add(new ConditionItem(condition));
        }
        return list.toArray();
    }

    /**
     * Wraps a QueryField which prints its fields name when toString() is called.
     */
    public static class QueryFieldItem implements GComboBox.DescriptionProvider {
        public final QueryField queryField;

        /**
         * A null description becomes "", so hashCode and equals never dereference null.
         */
        private String getFieldDescription() {
            final String s = queryField.field.getDescription();
            if (s == null) {
                return "";
            }
            return s;
        }

        public QueryFieldItem(QueryField queryField) {
            this.queryField = queryField;
        }

        public String getFieldName() {
            return queryField.field.getName();
        }
        
        /**
         * Identity is the field name plus description, not the QueryField itself. That is why a
         * wrapper built with an empty condition list in the TermPanel constructor still equals the
         * combo entry for the same field.
         */
        public int hashCode() {
            return 31 * getFieldName().hashCode() + getFieldDescription().hashCode();
        }

        public boolean equals(Object obj) {
            if (! (obj instanceof QueryFieldItem)) {
                return false;
            }
            final QueryFieldItem queryFieldItem = (QueryFieldItem) obj;
            return queryFieldItem.getFieldName().equals(getFieldName()) &&
                    queryFieldItem.getFieldDescription().equals(getFieldDescription());
        }

        /**
         * Returns "" when the description merely repeats the name, so the combo shows no redundant
         * description text.
         */
        public String getDescription() {
            String name = queryField.field.getName();
            String s = getFieldDescription();
            if(s != null && s.equals(name)) {
                return "";
            }
            return s;
        }

        public String toString() {
            return queryField.field.getName();
        }
    }

    // defines methods from one row
    static class TermControls implements SearchTerm {
        /**
         * These three controls stay null until the TermPanel constructor assigns them; the getters
         * below rely on that having happened.
         */
        GComboBox fieldCombo;
        private JComboBox conditionCombo;
        SearchInputComponent valueInput;

        public QueryField getQueryField() {
            // The cast holds because every model put on fieldCombo is built from QueryFieldItem
            // arrays.
            return ((QueryFieldItem) fieldCombo.getSelectedItem()).queryField;
        }

        public Condition getCondition() {
            return ((ConditionItem) conditionCombo.getSelectedItem()).condition;
        }

        /**
         * A non-empty string for a field whose value type is not String is parsed into Integer,
         * LongDisplayedAsBytes, Double or Float. For example, "42" for an Integer field gives 42.
         * Text that cannot be parsed throws NumberFormatException, a subclass of
         * IllegalArgumentException. Values of any other type are passed through unchanged.
         */
        public Object getValue() throws IllegalArgumentException {
            Object value = valueInput.getValue();

            Class valueType = getQueryField().field.getValueType();
            if (value instanceof String && !((String)value).isEmpty() && !value.getClass().isAssignableFrom(valueType)) {
                if (valueType == Integer.class) {
                    return Integer.parseInt((String) value);
                } else if (valueType == LongDisplayedAsBytes.class) {
                    return new LongDisplayedAsBytes(Long.parseLong((String) value));
                } else if (valueType == Double.class) {
                    return Double.parseDouble((String) value);
                } else if (valueType == Float.class) {
                    return Float.parseFloat((String) value);
                }
            }

            // Any string for a Boolean field, including an empty one, goes through
            // Boolean.valueOf, so only "true" in any letter case gives true.
            if (value instanceof String && valueType == Boolean.class) {
                return Boolean.valueOf((String) value);
            }

            return value;
        }

        @Override
        public SearchInputComponent getInputComponent() {
            return valueInput;
        }
    }

    /**
     * Wraps each field and sorts them, putting a field whose code is "all" (case-insensitive)
     * first and the rest by name, ignoring case. For example, All, Name and accession become All,
     * accession, Name.
     */
    private QueryFieldItem[] orderFields(QueryField[] fields) {
        QueryFieldItem[] items = new QueryFieldItem[fields.length];
        for (int i = 0; i < fields.length; i++) {
            QueryField queryField = fields[i];
            items[i] = new QueryFieldItem(queryField);
        }

        // A raw Comparator is used, so compare casts both arguments before delegating to
        // compareFields.
        Arrays.sort(items, new Comparator() {
            public int compareFields(QueryFieldItem c1, QueryFieldItem c2) {
                if (c1.queryField.field.getCode().equalsIgnoreCase("all")) {
                    return -1;
                }
                if (c2.queryField.field.getCode().equalsIgnoreCase("all")) {
                    return 1;
                }
                return c1.queryField.field.getName().compareToIgnoreCase(c2.queryField.field.getName());
            }

            public int compare(Object o, Object o1) {
                return compareFields((QueryFieldItem) o, (QueryFieldItem) o1);
            }
        });
        return items;
    }

    public SearchTermsPanel(DatabaseService searchable, Query query) {
        // Must be assigned before any addRule call, because the TermPanel constructor reads
        // searchable to load the fields.
        this.searchable = searchable;

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setOpaque(false);

        /*
            The query is null (as when opening the advanced search), a single AdvancedSearchQueryTerm,
            or a CompoundSearchQuery whose children are AdvancedSearchQueryTerms.
            Build up the rows from the given query.
        */
        if (query != null) {
            if (query instanceof AdvancedSearchQueryTerm) {
                AdvancedSearchQueryTerm queryTerm = (AdvancedSearchQueryTerm) query;
                addRule(null, queryTerm);
                // The flag is set after addRule, because addRule always clears it.
                canRegenerateFirstTermAutomatically = true;
            } else if (query instanceof CompoundSearchQuery) {
                CompoundSearchQuery compoundQuery = (CompoundSearchQuery) query;
                SearchTerm prev = null;
                for (Query aChildren : compoundQuery.getChildren()) {
                    if (aChildren instanceof AdvancedSearchQueryTerm) {
                        AdvancedSearchQueryTerm queryTerm = (AdvancedSearchQueryTerm) aChildren;
                        addRule(prev, queryTerm);
                    } else {
                        throw new IllegalArgumentException("SearchTermsPanel can only be constructed from a CompoundQuery containing AdvancedTermQuerys");
                    }
                }
                canRegenerateFirstTermAutomatically = false;
            } else {
                throw new IllegalArgumentException("SearchTermsPanel can only be constructed from a Compound or AdvancedTerm query");
            }
        } else {
            // With no query, one empty row is created, and it stays eligible for regeneration from
            // the basic search.
            addRule(null, null);
            canRegenerateFirstTermAutomatically = true;
        }

        setOpaque(false);
    }

    @Override
    public void addKeyListener(KeyListener keyListener) {
        this.keyListener = keyListener;
        // The double cast is needed because terms is typed as SearchTerm but holds only
        // TermControls.
        for (TermControls panel : (ArrayList<TermControls>) (ArrayList) terms) {
            panel.valueInput.addKeyListener(keyListener);
        }
    }

    /**
     * fired when a row is added/deleted
     */
    public SimpleListenerManager termCountListeners = new SimpleListenerManager();

    public List<SearchTerm> getTerms() {
        // The returned view is unmodifiable but live, so it reflects later adds and removes.
        return Collections.unmodifiableList(terms);
    }

    /**
     * Sums each row's preferred height plus a 6 pixel gap. For example, two 28 pixel rows give 68.
     * The current preferred width is kept.
     */
    private void calculateHeight() {
        int h = 0;
        for (Component component : getComponents()) {
            if (component instanceof TermPanel) {
                h += ((TermPanel) component).getPreferredSize().height + 6;
            }
        }
        Dimension size = getPreferredSize();
        size.height = h;
        setPreferredSize(size);
        updateUI();
    }

    /**
     * Inserts the new row just after term1, or at the top when term1 is null or not found, since
     * indexOf then gives -1 and pos + 1 is 0. The Swing children, termPanels and terms all use the
     * same index, so they stay aligned.
     */
    private void addRule(SearchTerm term1, AdvancedSearchQueryTerm query) {
        TermControls term = new TermControls();
        TermPanel panel = new TermPanel(term, query);
        term.valueInput.addKeyListener(keyListener);

        if (term1 != null) {
            int pos = terms.indexOf(term1);
            add(panel, pos + 1);
            termPanels.add(pos + 1, panel);
            terms.add(pos + 1, term);
            // termCountListeners fire only when a row is inserted after another row, not on top
            // inserts such as those made by the constructor or by regeneration.
            termCountListeners.fire();
        } else {
            add(panel, 0);
            termPanels.add(0, panel);
            terms.add(0, term);
        }

        // Remove is disabled when one row is left, so the buttons can never empty the panel.
        removeAction.setEnabled(terms.size() > 1);
        // Any add clears the flag; callers that want regeneration to stay possible set it again
        // afterwards.
        canRegenerateFirstTermAutomatically = false;

        calculateHeight();
        validate();
        repaint();
    }

    /**
     * The row's index in terms is also its index among the panel's Swing children, because every
     * child is a TermPanel inserted at the same position.
     */
    private void removeRule(SearchTerm term) {
        // remove it
        int i = terms.indexOf(term);
        remove(i);
        // Unregisters the row's global preference listener so a removed row no longer refreshes on
        // preference changes.
        termPanels.get(i).removeListener();
        termPanels.remove(i);
        terms.remove(i);

        removeAction.setEnabled(terms.size() > 1);
        canRegenerateFirstTermAutomatically = false;

        calculateHeight();
        validate();
        repaint();
        // Fired after relayout, so listeners see the updated row count and sizes.
        termCountListeners.fire();
    }

    public void setFirstValue(Object[] value) {
        // Always targets the top row.
        terms.get(0).getInputComponent().setValue(value);
    }

    /**
     * True only while the panel holds its initial rows untouched. It is cleared by addRule,
     * removeRule and any action event from a row's field or condition combo.
     */
    private boolean canRegenerateFirstTermAutomatically;

    public void maybeRegenerateFirstRuleToBeConsistentWithBasicSearchCriteria(String queryText, BasicSearchPanel.MatchType matchTypeCarryOverFromBasicSearch) {
        // Runs only when there is exactly one row and the flag is still set. The row is rebuilt as
        // a CONTAINS query, on the name field for TEXT_NAME and on all fields otherwise.
        if(terms.size() == 1 && canRegenerateFirstTermAutomatically) {
            Query query = Query.Factory.createFieldQuery(
                    matchTypeCarryOverFromBasicSearch == BasicSearchPanel.MatchType.TEXT_NAME ? DocumentField.NAME_FIELD : DocumentField.ALL, //if we match against name then use name field otherwise all fields
                    Condition.CONTAINS,
                    queryText
            );

            if(query instanceof AdvancedSearchQueryTerm) {
                removeRule(terms.get(0));
                addRule(null, (AdvancedSearchQueryTerm)query);
                // Restored because the removeRule and addRule calls above both clear the flag.
                canRegenerateFirstTermAutomatically = true;
            }
            else {
                assert false : "Regenerated query is not advanced query";
            }
        }
    }

    /**
     * One rule row. It listens to both the database service and the global preferences so that its
     * field list is rebuilt when either changes.
     */
    class TermPanel extends JPanel {
        DatabaseServiceListener databaseServiceListener;
        SimpleListener prefListener;
        private QueryFieldItem[] searchFields;
        private final TermControls term;
        /**
         * Rebuilds the field model from the service's current fields. An empty or null list falls
         * back to a single all-fields CONTAINS entry, and the earlier selection is reselected by
         * name.
         */
        private Runnable fieldsChanged = new Runnable() {
            public void run() {
                // the selected field is remembered by name and restored over the new items
                if (term == null || term.fieldCombo == null) {
                    return;
                }
                QueryFieldItem selectedField = (QueryFieldItem) term.fieldCombo.getSelectedItem();
                String selitem = selectedField != null ? selectedField.queryField.field.getName() : "";
                QueryField[] queryFields = searchable.getSearchFields();

                if(queryFields == null || queryFields.length == 0) {
                    searchFields = orderFields(new QueryField[] {new QueryField(DocumentField.ALL, new Condition[] {Condition.CONTAINS})});
                }
                else {
                    searchFields = orderFields(queryFields);
                }
                term.fieldCombo.setModel(new DefaultComboBoxModel(searchFields));
                // If several items share the remembered name, the last match ends up selected; if
                // none match, the model's default selection stays.
                for (int i = 0; i < searchFields.length; i++) {
                    if (selitem.equals(searchFields[i].queryField.field.getName())) {
                        term.fieldCombo.setSelectedIndex(i);
                        continue;
                    }
                }
                // fire item listeners explicitly by the selection set here including for the case where we selected the item that was already selected.
                ItemListener[] listeners = term.fieldCombo.getItemListeners();
                for (ItemListener listener : listeners) {
                    listener.itemStateChanged(new ItemEvent(term.fieldCombo, ItemEvent.ITEM_STATE_CHANGED, term.fieldCombo.getSelectedItem(), ItemEvent.SELECTED));
                }
            }
        };

        TermPanel(final TermControls term, AdvancedSearchQueryTerm queryTerm) {
            super();
            this.term = term;

            databaseServiceListener = new DatabaseServiceListener() {
                public void fieldsChanged() {
                    // Defers the refresh through CallSoon with a delay of 100, rather than
                    // rebuilding the combo inside the service callback.
                    CallSoon.add(fieldsChanged, 100, true);
                }
            };

            // refresh the search fields when the preferences change
            prefListener = new SimpleListener() {
                public void objectChanged() {
                    // Preference changes go through the same service listener, so both sources
                    // share the deferred refresh.
                    databaseServiceListener.fieldsChanged();
                }
            };

            PreferencesDialog.addGlobalListener(prefListener);

            setLayout(new java.awt.GridBagLayout());
            setOpaque(false);

            QueryField[] queryFields = searchable.getSearchFields();
            // A null field list is treated as empty, and the empty case then falls back to the
            // all-fields entry below.
            if(queryFields == null) {
                queryFields = new QueryField[0];
            }
            searchFields = orderFields(queryFields);
            // Registered before the combos exist, which is why fieldsChanged checks
            // term.fieldCombo for null.
            searchable.addWeakDatabaseServiceListener(databaseServiceListener);

            if (searchFields == null || searchFields.length == 0) {
                searchFields = orderFields(new QueryField[] {new QueryField(DocumentField.ALL, new Condition[] {Condition.CONTAINS})});
            }
            term.fieldCombo = new GComboBox(searchFields);
            term.fieldCombo.setFastRoughCalculationOfDropDownWidth(true);
            term.fieldCombo.setPrototypeCellValueForItemHeightInDropDownList("Some text for calculating drop down item height");
            term.fieldCombo.setMaximumRowCount(25);
            term.fieldCombo.setOpaque(false);
            term.fieldCombo.setPrototypeDisplayValue("A very long field name...");
            // A user action on either combo ends automatic regeneration of the first rule.
            term.fieldCombo.addActionListener(e -> canRegenerateFirstTermAutomatically = false);

            // The initial conditions come from the field that the new combo shows as selected.
            term.conditionCombo = new GComboBox(wrapConditions(term.getQueryField().conditions));
            term.conditionCombo.setOpaque(false);
            term.conditionCombo.addActionListener(e -> canRegenerateFirstTermAutomatically = false);

            term.conditionCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    QueryField queryField = term.getQueryField();
                    // The selected index is valid in queryField.conditions because wrapConditions
                    // keeps the array's order.
                    TermPanel.this.setInputComponent(queryField,  term, term.conditionCombo.getSelectedIndex());
                    revalidate();
                }
            });
            term.fieldCombo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent ie) {
                    QueryField field = term.getQueryField();
                    Condition[] conditions = field.conditions;
                    // A new DefaultComboBoxModel selects its first condition, so the input
                    // component is rebuilt for that condition.
                    term.conditionCombo.setModel(new DefaultComboBoxModel(wrapConditions(conditions)));
                    TermPanel.this.setInputComponent(field, term, term.conditionCombo.getSelectedIndex());
                    revalidate();
                }
            });

            // Created before the preselection below, because the item listeners that preselection
            // fires call setInputComponent on valueInput. It starts with selector 13, the same one
            // setInputComponent uses for String fields.
            term.valueInput = new SearchInputComponent(13);

            if (queryTerm != null) {
                // An empty condition list is enough here, because QueryFieldItem equality looks
                // only at name and description.
                QueryFieldItem fieldItem = new QueryFieldItem(new QueryField(queryTerm.getField(), new Condition[0]));
                // Selecting the field first refills the condition model, so the condition lookup
                // below searches the conditions of the query's field. If no item matches, the
                // selection is left unchanged.
                setSelectedItem(term.fieldCombo, fieldItem);

                ConditionItem conditionItem = new ConditionItem(queryTerm.getCondition());
                setSelectedItem(term.conditionCombo, conditionItem);

                // The values are set last, after the combos have switched valueInput to the
                // matching component.
                term.valueInput.setValue(queryTerm.getValues());
            }

            // Minimum sizes are pinned to the preferred sizes, so GridBagLayout does not squeeze
            // the combos when space is short.
            term.fieldCombo.setMinimumSize(term.fieldCombo.getPreferredSize());
            term.conditionCombo.setMinimumSize(term.conditionCombo.getPreferredSize());
            term.valueInput.getSelectedComponent().setMinimumSize(term.valueInput.getSelectedComponent().getPreferredSize());


            // The two actions are shared by all rows and find their row through the button's
            // parent, so the buttons must remain direct children of this TermPanel.
            JButton addButton = new AddButton(addAction);
            addButton.putClientProperty("JButton.buttonType", "toolbar");
            addButton.setToolTipText("Add search condition");
            addButton.setEnabled(true);
            JButton removeButton = new RemoveButton(removeAction);
            removeButton.putClientProperty("JButton.buttonType", "toolbar");
            removeButton.setToolTipText("Remove search condition");

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridx = GridBagConstraints.RELATIVE;
            gbc.insets = new Insets(0, 3, 0, 3);

            add(term.fieldCombo, gbc);
            add(term.conditionCombo, gbc);
            // Only the value input takes extra horizontal space; the combos and buttons keep their
            // natural width.
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.BOTH;
            add(term.valueInput, gbc);

            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            add(addButton, gbc);
            add(removeButton, gbc);
        }

        /**
         * Compares items with equals and selects the first match; with no match, the selection is
         * left as it was.
         */
        private void setSelectedItem(JComboBox combo, Object itemToSetAsSelected) {
            for(int i = 0; i < combo.getItemCount(); i++) {
                Object item = combo.getItemAt(i);
                if(itemToSetAsSelected.equals(item)) {
                    combo.setSelectedIndex(i);
                    break;
                }
            }
        }

        /**
         * Called by removeRule; it unregisters only the preference listener.
         */
        public void removeListener() {
            PreferencesDialog.removeGlobalListener(prefListener);
        }

        /**
         * Picks the input kind from the field's value type, checked in order: Date, enumerated,
         * integer types, other Number, String, then anything else. Each of these except enumerated
         * and String also depends on whether the condition takes two arguments. For example, a
         * Long field with a two-argument condition gets 14, and with one argument gets 6.
         */
        private void setInputComponent(QueryField queryField, TermControls term, int selectedConditionIndex) {

            boolean doubleValue = queryField.conditions[selectedConditionIndex].numberOfArgs() == 2;

            if (queryField.field.getValueType() == java.util.Date.class) {
                if (doubleValue) {
                    term.valueInput.setSelectedComponent(3, null);
                } else {
                    term.valueInput.setSelectedComponent(1, null);
                }
            } else if (queryField.field.isEnumeratedField()) {
                term.valueInput.setSelectedComponent(9, queryField.field.getEnumerationValues());
            } else if (isIntegerField(queryField)) {
                if (doubleValue) {
                    term.valueInput.setSelectedComponent(14, null);
                } else {
                    term.valueInput.setSelectedComponent(6, null);
                }
            } else if (Number.class.isAssignableFrom(queryField.field.getValueType())) {
                if (doubleValue) {
                    term.valueInput.setSelectedComponent(15, null);
                } else {
                    term.valueInput.setSelectedComponent(7, null);
                }
            } else if (queryField.field.getValueType() == String.class) {
                term.valueInput.setSelectedComponent(13, null);
            } else {
                term.valueInput.setSelectedComponent(2, null);
            }
        }

        public SearchTerm getTerm() {
            return term;
        }
    }

    private boolean isIntegerField(QueryField queryField) {
        // Matches these four types and their subclasses, so such fields get integer inputs instead
        // of the general number inputs.
        Class[] integerFields = {Integer.class, Long.class, ExtendableInteger.class, ExtendableLong.class};
        for (Class integerField : integerFields) {
            if (integerField.isAssignableFrom(queryField.field.getValueType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One enabled state covers every row's remove button, and it is updated in addRule and
     * removeRule.
     */
    private AbstractAction removeAction = new AbstractAction("-") {
        @Override
        public void actionPerformed(ActionEvent ae) {
            // The cast assumes the event comes from a button placed directly inside a TermPanel.
            TermPanel source = ((TermPanel) ((JComponent) ae.getSource()).getParent());
            removeRule(source.getTerm());
        }
    };
    private AbstractAction addAction = new AbstractAction("+") {
        @Override
        public void actionPerformed(ActionEvent ae) {
            TermPanel source = ((TermPanel) ((JComponent) ae.getSource()).getParent());
            // The new empty row is inserted just below the row whose button was clicked.
            addRule(source.getTerm(), null);
        }
    };

    private DatabaseService searchable;
    /**
     * terms and termPanels are parallel lists whose indexes match the order of the panel's Swing
     * children.
     */
    private ArrayList<SearchTerm> terms = new ArrayList<SearchTerm>();
    private ArrayList<TermPanel> termPanels = new ArrayList<TermPanel>();
}
