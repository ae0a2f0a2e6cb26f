/*
 * An option in an options framework whose value is an ordered list of PossibleValue entries, shown
 * and edited in an EditableObjectOrderingPanel. The constructor's default list becomes a backing
 * list that the panel displays and that updatePanel refills in place. The add, edit and remove
 * handlers each copy the backing list, change the copy and pass it to setValue, never touching the
 * backing list directly. A dialog collects each new or edited entry and rejects an empty label or
 * a clashing name or label.
 */
package com.nordedex.iseek.plugin.wrapperplugins;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;

public class PossibleValueOption extends Options.Option<List<PossibleValue>, EditableObjectOrderingPanel> {
    /**
     * The same list object as the default value and the list given to the panel, so it is only
     * ever changed in place, never reassigned.
     */
    private final List<PossibleValue> possibleValues;

    PossibleValueOption(String name, String label, List<PossibleValue> defaultValue) {
        super(name, label, defaultValue);
        this.possibleValues = defaultValue;
    }

    /**
     * Ignores the string and returns the live backing list.
     */
    public List<PossibleValue> getPossibleValues(String valueAsString) {
        return possibleValues;
    }

    protected void updatePanel(EditableObjectOrderingPanel panel, List<PossibleValue> value) {
        // The copy is taken before clearing because value may be the backing list itself; clearing
        // first would then empty both and addAll would add nothing.
        List<PossibleValue> newValues = new ArrayList<PossibleValue>(value);
        possibleValues.clear();
        possibleValues.addAll(newValues);
        panel.contentsChanged();
    }

    protected EditableObjectOrderingPanel createOrderingPanel() {
        EditableObjectOrderingPanel.AddClickHandler adder = new EditableObjectOrderingPanel.AddClickHandler() {
            // Inserts the new entry just after the selection and returns its index, so a selection
            // at 2 puts it at 3; returns -1 when the dialog is cancelled or the entry is rejected.
            public int addClick(int currentSelectedIndex) {
                PossibleValue newValue = showValueDialog("Add Possible Value", null, possibleValues);
                if (newValue == null) return -1;

                List<PossibleValue> newValues = new ArrayList<PossibleValue>(possibleValues);
                newValues.add(currentSelectedIndex + 1, newValue);
                setValue(newValues);
                return currentSelectedIndex + 1;
            }
        };

        EditableObjectOrderingPanel.EditClickHandler editor = new EditableObjectOrderingPanel.EditClickHandler() {
            public boolean editClick(int currentSelectedIndex, ActionEvent inputEvent) {
                // The current entry is passed as the default so the duplicate check in
                // showValueDialog skips it by identity.
                PossibleValue newName = showValueDialog("Edit possible value:", possibleValues.get(currentSelectedIndex), possibleValues);
                if (newName == null) return false;

                List<PossibleValue> newValues = new ArrayList<PossibleValue>(possibleValues);
                newValues.set(currentSelectedIndex, newName);
                setValue(newValues);
                return true;
            }
        };

        EditableObjectOrderingPanel.RemoveClickHandler remover = new EditableObjectOrderingPanel.RemoveClickHandler() {
            public boolean removeClick(int currentSelectedIndex) {
                // Removes straight away with no confirmation dialog.
                List<PossibleValue> newValues = new ArrayList<PossibleValue>(possibleValues);
                newValues.remove(currentSelectedIndex);
                setValue(newValues);
                return true;
            }
        };

        EditableObjectOrderingPanel orderingPanel = new EditableObjectOrderingPanel(possibleValues, 10, adder, editor, remover, true, false);

        orderingPanel.getObjectOrderingComponent().addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // Items may have been reordered, so set the value again to notify listeners
                PossibleValueOption.this.setValue(new ArrayList<PossibleValue>(possibleValues));
            }
        });
        return orderingPanel;
    }

    /**
     * Returns null when the dialog is cancelled, the label is empty, or the name or label clashes
     * with another entry; otherwise a fresh PossibleValue built from the trimmed fields.
     */
    private static PossibleValue showValueDialog(String dialogTitle, PossibleValue defaultValue, List<PossibleValue> currentValues) {
        Options options = new Options(PossibleValueOption.class);
        Options.StringOption nameOption = options.addStringOption("name", "Command Line Text:", defaultValue == null ? "" : defaultValue.name,
                "Text appearing on command line");
        nameOption.setHelp("<html>Specifies the text that appears on the command after the 'Command Line Switch' and 'Name-Value Separator'. "+
                "If the command line text is empty, then when the user selects this value, the option command line switch, name-value separator, and value will all be excluded from the command line.</html>");
        Options.StringOption labelOption = options.addStringOption("label", "Nice name:", defaultValue == null ? "" : defaultValue.label, "Nice name for the user to see in options");
        Options.StringOption descriptionOption = options.addStringOption("description", "Description:",
                defaultValue == null ? "" : defaultValue.description, "An optional more detailed description of the option");

        if (!Dialogs.showOptionsDialog(options, dialogTitle, false)) {
            return null;
        }

        // An empty name is allowed, since only the label is required.
        String name = nameOption.getValue().trim();
        String label = labelOption.getValue().trim();
        String description = descriptionOption.getValue().trim();

        if (label.isEmpty()) {
            Dialogs.showMessageDialog("Label can't be empty");
            return null;
        }

        for (PossibleValue currentValue : currentValues) {
            // Identity, not equality, so an edited entry keeping its own name "x" is not reported
            // as clashing with itself.
            if (currentValue == defaultValue) {
                continue;
            }
            // Names are checked before labels, so an entry clashing on both only reports the name.
            if (currentValue.name.equals(name)) {
                Dialogs.showMessageDialog("There is already an option called '"+name+"'");
                return null;
            }
            if (currentValue.label.equals(label)) {
                Dialogs.showMessageDialog("There is already an option with label '"+label+"'");
                return null;
            }
        }
        return new PossibleValue(name, label, description);
    }

    List<Options.OptionValue> getOptionValues() {
        // Lists.transform gives a lazy view, so each element access builds a new OptionValue from
        // the current list returned by getValue.
        return Lists.transform(getValue(), new Function<PossibleValue, Options.OptionValue>() {
            public Options.OptionValue apply(PossibleValue value) {
                return new Options.OptionValue(value.name, value.label, value.description);
            }
        });
    }

    public void setOptionValues(List<Options.OptionValue> values) {
        // The lazy converted view is passed to setValue; updatePanel copies its elements into the
        // backing list, so the panel holds concrete PossibleValue objects.
        setValue(Lists.transform(values, new Function<Options.OptionValue, PossibleValue>() {
            public PossibleValue apply(Options.OptionValue value) {
                return new PossibleValue(value.getName(), value.getLabel(), value.getDescription());
            }
        }));
    }

    protected EditableObjectOrderingPanel createComponent() {
        return createOrderingPanel();
    }

    protected void setValueOnComponent(EditableObjectOrderingPanel component, List<PossibleValue> value) {
        updatePanel(component, value);
    }

    /**
     * The string is never parsed; the current backing list is returned whatever it contains.
     */
    @Override
    public List<PossibleValue> getValueFromString(String string) {
        return getPossibleValues(string);
    }
}
