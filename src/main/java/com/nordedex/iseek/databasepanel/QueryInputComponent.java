package com.nordedex.iseek.databasepanel;

import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.TextOrSimilaritySearchOption;

import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The part of a search panel where the user enters a query for a database service. Subclasses supply the input for
 * the search terms; this class builds the inputs for the service's extended search options
 * ({@link DatabaseService#getExtendedSearchOptions(boolean)}) and reads their values back for the query.
 * <p>
 * A {@link TextOrSimilaritySearchOption} is entered with a combo box offering the {@link BasicSearchPanel.MatchType}s;
 * any other option is an on/off setting entered with a check box.
 */
public abstract class QueryInputComponent extends JPanel {

    /**
     * The code of the extended option choosing whether sub folders are searched too.
     */
    private static final String INCLUDE_SUBFOLDERS_CODE = "includeSubfolders";

    /**
     * The combo box values of {@link BasicSearchPanel.MatchType}, in its order: the search panels recognise the match
     * type combo by them. (Listed here rather than read from the enum so that this class builds before the panels.)
     */
    private static final String[] MATCH_TYPE_VALUES = {"Name", "Any", "Nucleotide Similarity", "Protein Similarity"};

    /**
     * The inputs for the extended options offered in basic search, by option code.
     */
    protected final Map<String, JComponent> basicExtendedInputComponents = new LinkedHashMap<>();

    /**
     * The inputs for all the extended options (offered in advanced search), by option code.
     */
    protected final Map<String, JComponent> advancedExtendedInputComponents = new LinkedHashMap<>();

    private JToggleButton.ToggleButtonModel sharedModelForIncludeSubfoldersCheckbox = null;

    /**
     * @return the query the user has entered, including the values of the extended options
     */
    public abstract Query getQuery();

    /**
     * Rebuilds the inputs for the extended options (e.g. after the service changed what it offers), keeping the values
     * of the current query.
     */
    public abstract void reloadExtendedOptions();

    /**
     * Makes the "include sub folders" check box of this input share its state with the one of another input, so that
     * basic and advanced search agree on it.
     *
     * @param model the model to share
     */
    public void setSharedModelForIncludeSubfoldersCheckbox(JToggleButton.ToggleButtonModel model) {
        sharedModelForIncludeSubfoldersCheckbox = model;
        for (Map<String, JComponent> components : List.of(basicExtendedInputComponents, advancedExtendedInputComponents)) {
            JComponent component = components.get(INCLUDE_SUBFOLDERS_CODE);
            if (model != null && component instanceof JCheckBox) {
                ((JCheckBox) component).setModel(model);
            }
        }
    }

    /**
     * Creates the inputs for a service's extended options; they replace the ones of an earlier call with the same
     * <code>advanced</code> value.
     *
     * @param service       the service searched
     * @param advanced      true for all the options (advanced search), false for those offered in basic search
     * @param initialValues a query whose extended option values the inputs start with, or null for none
     * @return an input, with its label, for each option
     */
    protected List<LabeledComponent> getExtendedComponents(DatabaseService service, boolean advanced, Query initialValues) {
        Map<String, JComponent> components = advanced ? advancedExtendedInputComponents : basicExtendedInputComponents;
        components.clear();
        List<LabeledComponent> labeledComponents = new ArrayList<>();
        ExtendedSearchOption[] options = service.getExtendedSearchOptions(advanced);
        if (options == null) {
            return labeledComponents;
        }
        for (ExtendedSearchOption option : options) {
            Object initialValue = initialValues == null ? null : initialValues.getExtendedOptionValue(option.getCode());
            LabeledComponent labeledComponent;
            if (option instanceof TextOrSimilaritySearchOption) {
                labeledComponent = createMatchTypeInput(option, initialValue);
            } else {
                labeledComponent = createCheckBoxInput(option, initialValue);
            }
            components.put(option.getCode(), labeledComponent.getComponent());
            labeledComponents.add(labeledComponent);
        }
        return labeledComponents;
    }

    private static LabeledComponent createMatchTypeInput(ExtendedSearchOption option, Object initialValue) {
        GComboBox<String> combo = new GComboBox<>(MATCH_TYPE_VALUES);
        if (initialValue != null) {
            combo.setSelectedItem(initialValue.toString());
        }
        GPanel panel = new GPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
        panel.setOpaque(false);
        panel.add(new GLabel(option.getLabel()));
        panel.add(combo);
        return new LabeledComponent<>(combo, option.getLabel(), panel);
    }

    private LabeledComponent createCheckBoxInput(ExtendedSearchOption option, Object initialValue) {
        GCheckBox checkBox = new GCheckBox(option.getLabel());
        checkBox.setOpaque(false);
        if (INCLUDE_SUBFOLDERS_CODE.equals(option.getCode()) && sharedModelForIncludeSubfoldersCheckbox != null) {
            checkBox.setModel(sharedModelForIncludeSubfoldersCheckbox);
        }
        if (initialValue instanceof Boolean) {
            checkBox.setSelected((Boolean) initialValue);
        }
        return new LabeledComponent<>(checkBox, null, checkBox);
    }

    /**
     * @param advanced true for the values of the inputs made for advanced search, false for basic search
     * @return the value of each extended option input, by option code (a new map the caller may add to)
     */
    protected Map<String, Object> getExtendedOptionsValues(boolean advanced) {
        Map<String, JComponent> components = advanced ? advancedExtendedInputComponents : basicExtendedInputComponents;
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, JComponent> entry : components.entrySet()) {
            JComponent component = entry.getValue();
            if (component instanceof JCheckBox) {
                values.put(entry.getKey(), ((JCheckBox) component).isSelected());
            } else if (component instanceof JComboBox) {
                values.put(entry.getKey(), ((JComboBox<?>) component).getSelectedItem());
            }
        }
        return values;
    }
}
